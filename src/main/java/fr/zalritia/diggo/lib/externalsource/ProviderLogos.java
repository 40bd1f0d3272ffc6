package fr.zalritia.diggo.lib.externalsource;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single source of truth for a connector's logo.
 *
 * <p>In precedence order:
 * <ol>
 *   <li>an explicitly declared {@link ExternalProvider#logo() logo()}: an
 *       absolute {@code /…} path renders as an {@code <img>}, anything else
 *       as a Font Awesome class chain. A declared-but-invalid value is
 *       skipped, not rendered broken;</li>
 *   <li>{@link ProviderCatalogInfo#iconClass()};</li>
 *   <li>a bundled {@code static/plugins/<id>/logo.svg}, only when the
 *       resource exists: the {@link #resolve(ExternalProvider) convenience
 *       overload} probes the classpath, while
 *       {@link #resolve(ExternalProvider, Predicate)} takes the existence
 *       check as a parameter;</li>
 *   <li>otherwise {@link ProviderLogo#NONE}: the host renders nothing rather
 *       than a broken image.</li>
 * </ol>
 *
 * <p>Values are validated before any template sees them: a logo path must
 * start with {@code /static/}, must not contain {@code ..}, spaces, quotes or
 * angle brackets, while Font Awesome class chains are restricted to tokens
 * like {@code fa-brands fa-youtube}.
 */
public final class ProviderLogos {

    private static final Logger log = LoggerFactory.getLogger(ProviderLogos.class);

    /**
     * Restricting the id to lowercase letters, digits, dash and underscore keeps slashes and dots
     * out of the probed classpath path.
     */
    private static final Pattern SAFE_ID = Pattern.compile("^[a-z0-9_-]+$");
    /**
     * Example: "fa-brands fa-youtube" passes. "fa-brands  fa-x" (double space) and "FA-x" fail.
     */
    private static final Pattern FA_CLASSES = Pattern.compile("^fa-[a-z0-9-]+( fa-[a-z0-9-]+)*$");
    private static final String STATIC_PREFIX = "/static/";

    private ProviderLogos() {
    }

    /**
     * Resolve {@code provider}'s logo against the real classpath: bundled
     * fallbacks are only emitted when the {@code .svg} actually resolves.
     */
    public static ProviderLogo resolve(ExternalProvider provider) {
        // The predicate gets paths without a leading slash, which is the form
        // ClassLoader.getResource expects.
        return resolve(provider, path -> {
            // The provider's own classloader first, then the thread context loader.
            var cl = provider.getClass().getClassLoader();
            // A null classloader means the class came from the bootstrap loader, so the system
            // loader is used instead.
            if (cl == null) {
                cl = ClassLoader.getSystemClassLoader();
            }
            if (cl.getResource(path) != null) {
                return true;
            }
            var context = Thread.currentThread().getContextClassLoader();
            return context != null && context.getResource(path) != null;
        });
    }

    /**
     * The pure resolver: {@code resourceExists} answers "does the classpath
     * resource {@code path} exist?".
     */
    static ProviderLogo resolve(ExternalProvider provider, Predicate<String> resourceExists) {
        // Anything a provider returns, whether null, a thrown exception or an invalid value, ends
        // in a tier falling through; nothing here propagates an exception.
        if (provider == null) {
            return ProviderLogo.NONE;
        }
        // Each tier is best-effort: a throwing implementation must degrade to
        // the next tier.
        try {
            Optional<String> explicit = provider.logo();
            // This guards against a provider that returns null instead of Optional.empty().
            if (explicit != null && explicit.isPresent()) {
                ProviderLogo logo = fromValue(explicit.get());
                if (!logo.isNone()) {
                    return logo;
                }
            }
        } catch (RuntimeException e) {
            // An exception from provider.id() inside this handler would still propagate.
            log.debug("Logo of {} unavailable, falling back: {}", provider.id(), e.getMessage());
        }
        try {
            Optional<ProviderCatalogInfo> info = provider.catalogInfo();
            if (info != null && info.isPresent()) {
                ProviderLogo logo = fromValue(info.get().iconClass());
                if (!logo.isNone()) {
                    return logo;
                }
            }
        } catch (RuntimeException e) {
            log.debug("Catalog icon of {} unavailable, falling back: {}", provider.id(), e.getMessage());
        }
        // Bundled convention — but only if the resource actually ships.
        // SAFE_ID keeps the checked path within the packaging convention.
        String id = provider.id();
        if (id != null && SAFE_ID.matcher(id).matches()) {
            String path = "static/plugins/" + id + "/logo.svg";
            try {
                if (resourceExists.test(path)) {
                    // The leading slash makes it a same-origin URL path, which also passes the
                    // fromValue checks.
                    return new ProviderLogo(ProviderLogo.Kind.IMAGE, "/" + path);
                }
            } catch (RuntimeException e) {
                log.debug("Bundled logo of {} unavailable: {}", id, e.getMessage());
            }
        }
        return ProviderLogo.NONE;
    }

    /**
     * Classify and validate a declared logo value: an absolute {@code /…}
     * path becomes an {@link ProviderLogo.Kind#IMAGE image}, otherwise a Font
     * Awesome {@link ProviderLogo.Kind#FA class chain}. Values failing the
     * relevant whitelist yield {@link ProviderLogo#NONE}.
     */
    public static ProviderLogo fromValue(String raw) {
        if (raw == null) {
            return ProviderLogo.NONE;
        }
        // The stripped value is the one stored, so surrounding whitespace never reaches a
        // template.
        String value = raw.strip();
        if (value.isEmpty()) {
            return ProviderLogo.NONE;
        }
        // Any value starting with "/" is treated as an image path and never falls back to the Font
        // Awesome check.
        if (value.startsWith("/")) {
            // Own static path only; whitespace, quotes or angle brackets could
            // escape an HTML attribute context, so those are refused too.
            boolean safe = value.startsWith(STATIC_PREFIX)
                    && !value.contains("..")
                    && value.chars().noneMatch(c -> c == ' ' || c == '"' || c == '\'' || c == '<' || c == '>');
            return safe ? new ProviderLogo(ProviderLogo.Kind.IMAGE, value) : ProviderLogo.NONE;
        }
        return FA_CLASSES.matcher(value).matches()
                ? new ProviderLogo(ProviderLogo.Kind.FA, value)
                : ProviderLogo.NONE;
    }
}
