package fr.zalritia.diggo.lib.download.soundcloud;

import fr.zalritia.diggo.lib.download.url.UrlDownloader;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Recognizes SoundCloud URLs: tracks ({@code soundcloud.com/<user>/<track>}), sets
 * ({@code soundcloud.com/<user>/sets/<set>}) and short links ({@code on.soundcloud.com/<code>}).
 * {@code www.} and {@code m.} hosts are accepted; query and fragment are ignored.
 */
public final class SoundcloudUrlSupport {

    /**
     * NONE stands for every URL that is not a recognized SoundCloud page, including non-http(s)
     * input.
     */
    public enum Kind { TRACK, SET, SHORT, NONE }

    private static final String HOST = "soundcloud.com";
    private static final String SHORT_HOST = "on.soundcloud.com";
    private static final Pattern SLUG = Pattern.compile("[A-Za-z0-9_-]+");

    /** First path segments that are SoundCloud's own pages, never a user. */
    private static final Set<String> RESERVED_USERS = Set.of(
            "discover", "search", "charts", "stream", "you", "upload", "settings", "messages",
            "notifications", "pages", "terms-of-use", "imprint", "jobs", "pro", "mobile", "signin",
            "logout", "popular", "tags", "tracks", "people", "groups");

    /** Second path segments of a user's own listing pages, never a track. */
    private static final Set<String> RESERVED_TRACKS = Set.of(
            "tracks", "albums", "sets", "reposts", "likes", "followers", "following", "popular-tracks",
            "comments", "spotlight", "toptracks");

    /**
     * path is the canonical part after the host, with no leading slash, query or fragment, e.g.
     * "user/sets/mix".
     */
    private record Parsed(Kind kind, String path) {}

    private SoundcloudUrlSupport() {
    }

    public static Kind classify(String url) {
        Parsed parsed = parse(url);
        return parsed == null ? Kind.NONE : parsed.kind();
    }

    /** Whether the URL is a SoundCloud track, set or short link. */
    public static boolean supportsUrl(String url) {
        return classify(url) != Kind.NONE;
    }

    /**
     * {@code https://soundcloud.com/<path>} (or {@code https://on.soundcloud.com/<code>}) without
     * query or fragment; {@code url} unchanged when it is not a SoundCloud page.
     */
    public static String canonicalize(String url) {
        Parsed parsed = parse(url);
        if (parsed == null) {
            return url;
        }
        return "https://" + (parsed.kind() == Kind.SHORT ? SHORT_HOST : HOST) + "/" + parsed.path();
    }

    /**
     * The in-app preview route for a track page, {@code null} when {@code pageUrl} is not a
     * SoundCloud track or short link.
     */
    public static String previewRoute(String pageUrl) {
        Kind kind = classify(pageUrl);
        if (kind != Kind.TRACK && kind != Kind.SHORT) {
            return null;
        }
        // The whole canonical URL is one encoded query value, so its colon and slashes become %3A
        // and %2F.
        return "/tracks/preview/soundcloud?id=" + URLEncoder.encode(canonicalize(pageUrl), StandardCharsets.UTF_8);
    }

    private static Parsed parse(String url) {
        URI uri = UrlDownloader.httpUri(url);
        if (uri == null || uri.getRawPath() == null) {
            return null;
        }
        // httpUri only returns URIs with a host, so getHost is non-null here.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // The raw path keeps percent-escapes, which then fail SLUG. Repeated slashes collapse and
        // edge slashes go, so "//user//track/" gives ["user", "track"]. An empty path gives [""],
        // which no branch accepts.
        String[] segments = uri.getRawPath().replaceAll("/{2,}", "/").replaceAll("^/|/$", "").split("/");
        if (host.equals(SHORT_HOST)) {
            // A short link has exactly one slug segment; anything longer is NONE.
            return segments.length == 1 && SLUG.matcher(segments[0]).matches()
                    ? new Parsed(Kind.SHORT, segments[0]) : null;
        }
        if (!host.equals(HOST) && !host.equals("www." + HOST) && !host.equals("m." + HOST)) {
            return null;
        }
        // The user segment is compared lowercased against the reserved pages, so "/Discover/x" is
        // refused like "/discover/x".
        if (segments.length < 2 || !SLUG.matcher(segments[0]).matches()
                || RESERVED_USERS.contains(segments[0].toLowerCase(Locale.ROOT))) {
            return null;
        }
        if (segments.length == 2) {
            if (!SLUG.matcher(segments[1]).matches() || RESERVED_TRACKS.contains(segments[1].toLowerCase(Locale.ROOT))) {
                return null;
            }
            return new Parsed(Kind.TRACK, segments[0] + "/" + segments[1]);
        }
        // A private track's secret token is a third segment ("/<user>/<track>/s-XXXX").
        if (segments.length == 3 && segments[1].equals("sets") && SLUG.matcher(segments[2]).matches()) {
            return new Parsed(Kind.SET, segments[0] + "/sets/" + segments[2]);
        }
        // A third segment starting with "s-" is kept in the path. The track segment obeys the same
        // slug and reserved-name rules as a two-segment track.
        if (segments.length == 3 && segments[2].startsWith("s-") && SLUG.matcher(segments[1]).matches()
                && !RESERVED_TRACKS.contains(segments[1].toLowerCase(Locale.ROOT))) {
            return new Parsed(Kind.TRACK, segments[0] + "/" + segments[1] + "/" + segments[2]);
        }
        // A private set: "<user>/sets/<set>/s-<token>", with the token kept in the canonical path.
        if (segments.length == 4 && segments[1].equals("sets") && segments[3].startsWith("s-")) {
            return new Parsed(Kind.SET, segments[0] + "/sets/" + segments[2] + "/" + segments[3]);
        }
        return null;
    }
}
