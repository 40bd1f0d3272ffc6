package fr.zalritia.diggo.lib.web;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;

/**
 * View-layer formatters for the download preview rows — rendering only.
 *
 * <p>Durations render as {@code "M:SS"}, cover bytes as an inline {@code data:} URI, and
 * the providing source via {@link #providerLabel(String)}.
 */
public final class DownloadRowFormat {

    private DownloadRowFormat() {
    }

    /**
     * Renders a duration in seconds as {@code M:SS}, or {@code null} when the duration is
     * unknown (absent or not positive).
     */
    public static String duration(Integer duration) {
        // Zero or negative seconds give null instead of "0:00".
        return duration == null || duration <= 0 ? null : duration(duration.intValue());
    }

    /**
     * Renders a track length as {@code M:SS}.
     * {@code null} when the duration is absent or non-positive.
     */
    public static String duration(Duration duration) {
        // Sub-second remainders are truncated by toSeconds, so 59.9 s renders as "0:59".
        return duration == null || duration.isZero() || duration.isNegative()
                ? null
                : duration(duration.toSeconds());
    }

    private static String duration(long totalSeconds) {
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        // Minutes are not wrapped into hours: 3725 s renders as "62:05".
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * The cover art bytes as a {@code data:image/jpeg;base64,…} URI for an inline
     * {@code <img>}, or {@code null} when there is no cover.
     */
    public static String coverDataUri(byte[] coverArt) {
        // An empty array is treated like no cover, so no empty data URI is produced.
        return coverArt == null || coverArt.length == 0
                ? null
                : "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(coverArt);
    }

    /**
     * The providing source label, or {@code null} when the host is not a known music source:
     * {@code Deezer} ({@code deezer.com}), {@code YouTube} ({@code youtube.com} / {@code youtu.be}),
     * {@code SoundCloud} ({@code soundcloud.com}) and
     * {@code Bandcamp} ({@code *.bandcamp.com}).
     */
    public static String providerLabel(String sourceUrl) {
        if (sourceUrl == null) return null;
        String url = sourceUrl.toLowerCase(Locale.ROOT);
        // Deezer and YouTube are matched as substrings anywhere in the URL, not by host as the two
        // checks below are.
        if (url.contains("deezer.com")) return "Deezer";
        if (url.contains("youtube.com") || url.contains("youtu.be")) return "YouTube";
        if (isSoundcloudHost(sourceUrl)) return "SoundCloud";
        if (isBandcampHost(sourceUrl)) return "Bandcamp";
        return null;
    }

    /**
     * {@code true} only when {@code url}'s <em>host</em> is {@code soundcloud.com} or one of its
     * subdomains, compared case-insensitively — a path mentioning the name does not count.
     */
    private static boolean isSoundcloudHost(String url) {
        try {
            // The URL is stripped first so surrounding whitespace does not make URI.create throw.
            String host = URI.create(url.strip()).getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            return host.equals("soundcloud.com") || host.endsWith(".soundcloud.com");
        } catch (IllegalArgumentException ignored) {
            // A URL that does not parse is treated as an unknown source instead of an error.
            return false;
        }
    }

    /**
     * {@code true} only when {@code url}'s <em>host</em> is {@code bandcamp.com} or one of its
     * subdomains (an artist page is an {@code artist.bandcamp.com} subdomain), compared
     * case-insensitively — a path mentioning the name does not count.
     */
    private static boolean isBandcampHost(String url) {
        try {
            // A string with no scheme gives a null host and so is not matched.
            String host = URI.create(url.strip()).getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            return host.equals("bandcamp.com") || host.endsWith(".bandcamp.com");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * The candidate's deviation from the original duration as a short badge —
     * {@code "+N%"} / {@code "-N%"} of {@code origin}, or {@code null} when either duration is
     * unknown or the origin is not positive. {@code +} only for a longer candidate.
     */
    public static String durationDeltaPercent(Integer origin, Integer candidate) {
        if (origin == null || candidate == null || origin <= 0) return null;
        // Rounded against the origin, e.g. origin 200 s and candidate 230 s give "+15%"; a shorter
        // candidate gets its own minus sign.
        long delta = Math.round((candidate - origin) * 100.0 / origin);
        return (delta > 0 ? "+" : "") + delta + "%";
    }

    /** A YouTube search URL for {@code artist title}. */
    public static String youtubeSearchUrl(String artist, String title) {
        String a = artist != null ? artist.strip() : "";
        String t = title != null ? title.strip() : "";
        // When one part is blank, the outer strip removes the leftover separator space.
        String query = (a + " " + t).strip();
        // The query is form-encoded in UTF-8, so spaces become "+".
        return "https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
    }
}
