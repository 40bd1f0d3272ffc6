/*
 * Recognises open.spotify.com track, playlist and album URLs and extracts their kind and id;
 * `supportsUrl` simply checks that `parse` produced a value. Malformed input never throws. A null
 * or blank string, an unparsable URI, another host, too few path segments, an unknown kind, or an
 * id failing the pattern each yield an empty result.
 */
package fr.zalritia.diggo.lib.download.spotify;

import java.net.URI;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SpotifyUrlSupport {

    private static final Set<String> SPOTIFY_HOSTS = Set.of("open.spotify.com");
    /**
     * The id segment must consist entirely of 10 to 32 ASCII letters or digits.
     */
    private static final Pattern SPOTIFY_ID = Pattern.compile("[A-Za-z0-9]{10,32}");

    private SpotifyUrlSupport() {
    }

    public static boolean supportsUrl(String url) {
        return parse(url).isPresent();
    }

    public static Optional<SpotifyResource> parse(String url) {
        if (url == null || url.isBlank()) {
            return Optional.empty();
        }

        final URI uri;
        try {
            // `URI.create` throws `IllegalArgumentException` on bad syntax, which is turned into
            // an empty result below.
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }

        String host = uri.getHost();
        if (host == null) {
            return Optional.empty();
        }
        // The host is lowercased first, so "OPEN.SPOTIFY.COM" is accepted, but any other host or
        // subdomain is not.
        if (!SPOTIFY_HOSTS.contains(host.toLowerCase(Locale.ROOT))) {
            return Optional.empty();
        }

        String path = uri.getPath();
        if (path == null || path.isEmpty()) {
            return Optional.empty();
        }

        // For example, "/intl-fr/playlist/abc123XYZ0" splits into "", "intl-fr", "playlist" and
        // "abc123XYZ0". The index ends on "playlist", and the id is the next segment; any further
        // segments are ignored.
        String[] segments = path.split("/");
        int i = 0;
        if (segments.length > 0 && segments[0].isEmpty()) {
            i = 1; // skip leading empty segment caused by absolute path
        }
        // Skip an optional locale segment (e.g. intl-en/) before the kind segment.
        if (i < segments.length && segments[i].startsWith("intl-")) {
            i++;
        }
        // At least a kind segment and an id segment must remain after the skips.
        if (i + 1 >= segments.length) {
            return Optional.empty();
        }

        SpotifyResourceType type = typeFromSegment(segments[i]);
        if (type == null) {
            return Optional.empty();
        }
        String id = firstId(segments[i + 1]);
        if (id == null) {
            return Optional.empty();
        }
        return Optional.of(new SpotifyResource(type, id));
    }

    private static SpotifyResourceType typeFromSegment(String segment) {
        if (segment == null) {
            return null;
        }
        return switch (segment.toLowerCase(Locale.ROOT)) {
            case "track" -> SpotifyResourceType.TRACK;
            case "playlist" -> SpotifyResourceType.PLAYLIST;
            case "album" -> SpotifyResourceType.ALBUM;
            default -> null;
        };
    }

    private static String firstId(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        // Anything from '?' onward is cut off before the whole remaining segment is matched
        // against the id pattern.
        int q = raw.indexOf('?');
        if (q >= 0) {
            raw = raw.substring(0, q);
        }
        Matcher m = SPOTIFY_ID.matcher(raw);
        if (m.matches()) {
            return m.group();
        }
        return null;
    }
}
