package fr.zalritia.diggo.lib.download.bandcamp;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Recognizes Bandcamp URLs so other layers can route them without depending on the
 * implementation library.
 *
 * <p>Tracks and albums live under an artist subdomain of {@code bandcamp.com} at
 * {@code /track/<slug>} or {@code /album/<slug>}; profiles live at {@code bandcamp.com/<user>} (or
 * {@code www.bandcamp.com/<user>}).
 *
 * <p>{@link #supportsUrl} accepts tracks and albums only; {@link #supportsDownloadUrl} is wider and
 * also accepts a profile URL.
 */
public final class BandcampUrlSupport {

    /**
     * The leading dot keeps hosts like "notbandcamp.com" from matching.
     */
    private static final String HOST_SUFFIX = ".bandcamp.com";
    private static final String BARE_HOST = "bandcamp.com";

    public enum Kind { TRACK, ALBUM, PROFILE, NONE }

    private record Parsed(String host, Kind kind, String slug) {}

    private static final Pattern SLASHES = Pattern.compile("/{2,}");

    /** Characters a profile slug may consist of. */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_-]+");

    /** First path segments Bandcamp uses itself, which are never treated as a profile. */
    private static final Set<String> RESERVED = Set.of(
            "about", "api", "artists", "bcweekly",
            "cart", "contact",
            "daily", "discover", "download",
            "feed", "fan",
            "gift_cards", "guide",
            "help",
            "jobs",
            "label", "labels", "login", "logout",
            "privacy",
            "radio",
            "search", "settings", "signup",
            "tag", "terms",
            "weekly");

    private BandcampUrlSupport() {}

    /** What kind of Bandcamp page this URL names, {@link Kind#NONE} for anything else. */
    public static Kind classify(String url) {
        Parsed parsed = parse(url);
        return parsed == null ? Kind.NONE : parsed.kind();
    }

    /** Whether this URL is a Bandcamp track or album page. */
    public static boolean supportsUrl(String url) {
        Kind kind = classify(url);
        return kind == Kind.TRACK || kind == Kind.ALBUM;
    }

    /** Whether this URL is a Bandcamp track, album or profile page. */
    public static boolean supportsDownloadUrl(String url) {
        return classify(url) != Kind.NONE;
    }

    /** The Bandcamp account a profile URL names, or {@code null} for anything that is not one. */
    public static String profileName(String url) {
        Parsed parsed = parse(url);
        return parsed == null || parsed.kind() != Kind.PROFILE ? null : parsed.slug();
    }

    /**
     * The canonical page URL, or {@code url} unchanged when it is not a Bandcamp page. Profiles
     * collapse to {@code https://bandcamp.com/<user>}.
     */
    public static String canonicalize(String url) {
        Parsed parsed = parse(url);
        if (parsed == null) {
            return url;
        }
        if (parsed.kind() == Kind.PROFILE) {
            return "https://bandcamp.com/" + parsed.slug();
        }
        String segment = parsed.kind() == Kind.TRACK ? "track" : "album";
        return "https://" + parsed.host() + '/' + segment + '/' + parsed.slug();
    }

    /** Parses a URL into host, kind and slug, or {@code null} when it is not a recognized Bandcamp page. */
    private static Parsed parse(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        URI uri;
        try {
            // Surrounding whitespace is stripped; a URL with illegal characters throws here and is
            // treated as not Bandcamp.
            uri = URI.create(url.strip());
        } catch (IllegalArgumentException e) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return null;
        }
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        host = host.toLowerCase(Locale.ROOT);
        // The raw path keeps percent-encoding, so slugs stay encoded in the canonical URL.
        String path = uri.getRawPath();
        if (path == null) {
            return null;
        }
        // Collapse repeated slashes before splitting.
        String[] segments = SLASHES.matcher(path).replaceAll("/").split("/");
        // The bare and www hosts only ever hold profiles, never tracks or albums.
        if (host.equals(BARE_HOST) || host.equals("www." + BARE_HOST)) {
            return profile(segments);
        }
        // Rejects the host ".bandcamp.com" with an empty subdomain.
        if (!host.endsWith(HOST_SUFFIX) || host.length() == HOST_SUFFIX.length()) {
            return null;
        }
        // Exactly "/<kind>/<slug>"; deeper paths or a missing slug are not recognized.
        if (segments.length != 3 || !segments[0].isEmpty() || segments[2].isEmpty()) {
            return null;
        }
        return switch (segments[1]) {
            case "track" -> new Parsed(host, Kind.TRACK, segments[2]);
            case "album" -> new Parsed(host, Kind.ALBUM, segments[2]);
            default -> null;
        };
    }

    private static Parsed profile(String[] segments) {
        // Only a single segment such as "/someuser" is a profile; "/someuser/music" is not.
        if (segments.length != 2 || !segments[0].isEmpty()) {
            return null;
        }
        String username = segments[1];
        // The reserved check is case-insensitive, so "/Help" is rejected like "/help".
        if (!USERNAME.matcher(username).matches()
                || RESERVED.contains(username.toLowerCase(Locale.ROOT))) {
            return null;
        }
        return new Parsed(BARE_HOST, Kind.PROFILE, username);
    }
}
