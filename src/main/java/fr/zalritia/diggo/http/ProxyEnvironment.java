package fr.zalritia.diggo.http;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges the standard {@code *_PROXY} environment variables to the JVM networking properties
 * ({@code http.proxyHost}, {@code http.proxyPort}, {@code https.proxyHost}, {@code https.proxyPort},
 * {@code http.nonProxyHosts}).
 *
 * <p>Safety properties:</p>
 * <ul>
 *   <li>An explicitly-set JVM proxy property always wins; the environment never overrides it.</li>
 *   <li>Calling {@link #install()} more than once is a no-op for already-set properties.</li>
 *   <li>{@code localhost}, {@code 127.*} and {@code [::1]} are always excluded from the proxy,
 *       together with the entries of {@code NO_PROXY}.</li>
 * </ul>
 */
public final class ProxyEnvironment {

    private static final Logger log = LoggerFactory.getLogger(ProxyEnvironment.class);

    private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*)://(.*)$");

    /** Hosts that must never be routed through the proxy, regardless of the environment. */
    private static final Set<String> ALWAYS_DIRECT = Set.of("localhost", "127.*", "[::1]");

    private ProxyEnvironment() {
    }

    /** Reads proxy settings from the real environment and applies them to the JVM. */
    public static void install() {
        apply(System.getenv(), System.getProperties());
    }

    /**
     * Applies proxy settings derived from {@code env} into {@code props}. Exposed with injectable
     * inputs so the mapping is testable without mutating the process-wide environment.
     */
    static void apply(Map<String, String> env, Properties props) {
        boolean applied = false;
        // HTTPS goes first; both run with no short-circuit, so each protocol can be set
        // independently.
        applied |= applyOne(env, props, "HTTPS_PROXY", "https");
        applied |= applyOne(env, props, "HTTP_PROXY", "http");
        // nonProxyHosts is written only when this call installed a proxy, and never over an
        // existing value.
        if (applied && props.getProperty("http.nonProxyHosts") == null) {
            props.setProperty("http.nonProxyHosts", nonProxyHosts(lookup(env, "NO_PROXY")));
        }
    }

    /**
     * Applies one proxy variable if it is set and the corresponding JVM property is not already set.
     *
     * @return true when a proxy host was installed.
     */
    private static boolean applyOne(Map<String, String> env, Properties props, String variable, String protocol) {
        // An existing JVM property always wins, which also keeps repeated installs from changing
        // anything.
        if (props.getProperty(protocol + ".proxyHost") != null) {
            return false;
        }
        String value = lookup(env, variable);
        if (value == null) {
            return false;
        }
        String[] hostPort = parse(value);
        if (hostPort == null) {
            log.debug("Ignoring unsupported {} value", variable);
            return false;
        }
        props.setProperty(protocol + ".proxyHost", hostPort[0]);
        props.setProperty(protocol + ".proxyPort", hostPort[1]);
        log.debug("Using {} proxy {}:{} from {}", protocol, hostPort[0], hostPort[1], variable);
        return true;
    }

    /** Returns the trimmed value of an upper- or lowercase env var, or null when unset/blank. */
    private static String lookup(Map<String, String> env, String upperName) {
        // Uppercase takes precedence; a blank uppercase value falls through to lowercase.
        for (String name : new String[] {upperName, upperName.toLowerCase(Locale.ROOT)}) {
            String v = env.get(name);
            if (v != null && !v.isBlank()) {
                return v.strip();
            }
        }
        return null;
    }

    /**
     * Parses a proxy URL (for example {@code http://127.0.0.1:8090}) into {@code {host, port}}.
     *
     * @return the host/port pair, or null when the value is not a usable HTTP(S) proxy URL.
     */
    private static String[] parse(String value) {
        String scheme = "http";
        String rest = value;
        Matcher m = SCHEME.matcher(value);
        // A value without a scheme, such as "host:3128", is read as http.
        if (m.matches()) {
            scheme = m.group(1).toLowerCase(Locale.ROOT);
            rest = m.group(2);
        }
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return null;
        }
        // Strip any path/query/fragment, then an optional user-info.
        int end = rest.length();
        for (char c : new char[] {'/', '?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0) {
                end = Math.min(end, i);
            }
        }
        String authority = rest.substring(0, end);
        // Everything up to the last '@' is user-info and is dropped, e.g. "u:p@h:8080" gives
        // "h:8080".
        authority = authority.substring(authority.lastIndexOf('@') + 1);

        String host = authority;
        String port = scheme.equals("https") ? "443" : "80";
        int colon = authority.lastIndexOf(':');
        // Only treat a trailing segment as a port when no ']' follows the colon (bracketed IPv6).
        if (colon >= 0 && authority.indexOf(']', colon) < 0) {
            host = authority.substring(0, colon);
            port = authority.substring(colon + 1);
        }
        // Ports are only checked as 1 to 5 digits, so a value like 99999 is passed through
        // unchanged.
        if (host.isBlank() || !port.matches("\\d{1,5}")) {
            return null;
        }
        return new String[] {host, port};
    }

    /** Builds the {@code http.nonProxyHosts} value: always-direct hosts plus entries of {@code noProxy}. */
    private static String nonProxyHosts(String noProxy) {
        Set<String> hosts = new LinkedHashSet<>(ALWAYS_DIRECT);
        if (noProxy != null) {
            for (String raw : noProxy.split(",")) {
                String e = raw.strip();
                // Drop a `host:PORT` suffix; entries containing a bracketed IPv6 literal are kept as is.
                int colon = e.lastIndexOf(':');
                // colon > 0 keeps entries starting with ':'; "example.com:443" becomes
                // "example.com".
                if (colon > 0 && e.indexOf(']') < 0) {
                    e = e.substring(0, colon);
                }
                // Entries containing '/' such as CIDR ranges are skipped because they cannot be
                // written as host patterns here.
                if (e.isEmpty() || e.contains("/")) {
                    continue;
                }
                // A leading dot becomes a wildcard: ".corp" gives "*.corp". The linked set drops
                // duplicates and keeps the fixed hosts first.
                hosts.add(e.startsWith(".") ? "*" + e : e);
            }
        }
        return String.join("|", hosts);
    }
}
