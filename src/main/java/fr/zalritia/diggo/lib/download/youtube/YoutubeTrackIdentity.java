package fr.zalritia.diggo.lib.download.youtube;

import java.util.regex.Pattern;

/**
 * The artist and title a YouTube video stands for: an {@code Artist - Title} video title gives
 * both; otherwise the title is the video's and the artist its cleaned channel name. Decorations
 * such as "(Official Video)" or "[Lyrics]" are dropped.
 */
public record YoutubeTrackIdentity(String artist, String title) {

    /** Bracketed decorations that name the upload, not the recording. */
    private static final Pattern DECORATION = Pattern.compile(
            "\\s*[(\\[][^)\\]]*\\b(official|lyrics?|lyric video|audio|video|visuali[sz]er|hd|hq|4k|clip officiel)\\b[^)\\]]*[)\\]]",
            Pattern.CASE_INSENSITIVE);
    /** A separator between artist and title: a dash or an en/em dash between spaces. */
    private static final Pattern SEPARATOR = Pattern.compile("\\s+[-\u2013\u2014]\\s+");
    /**
     * Strips a trailing "- Topic", in any case and with any spaces before it.
     */
    private static final Pattern TOPIC_SUFFIX = Pattern.compile("(?i)\\s*-\\s*topic$");
    /**
     * Strips a glued "VEVO" tail, e.g. "ArtistVEVO" gives "Artist".
     */
    private static final Pattern VEVO_SUFFIX = Pattern.compile("(?i)vevo$");
    private static final Pattern OFFICIAL_SUFFIX = Pattern.compile("(?i)\\s*(official|\\(official\\))$");

    /** The identity of a video titled {@code videoTitle} on the channel {@code uploader}. */
    public static YoutubeTrackIdentity of(String videoTitle, String uploader) {
        // Decorations go before splitting, so "A - B (Official Video)" yields title "B" rather
        // than "B (Official Video)".
        String title = videoTitle == null ? "" : DECORATION.matcher(videoTitle).replaceAll("").strip();
        // Limit 2 splits on the first separator only: "A - B - Remix" gives artist "A" and title
        // "B - Remix".
        String[] parts = SEPARATOR.split(title, 2);
        if (parts.length == 2 && !parts[0].isBlank() && !parts[1].isBlank()) {
            return new YoutubeTrackIdentity(parts[0].strip(), parts[1].strip());
        }
        String channel = cleanUploader(uploader);
        // With no usable split, the title stays whole and an empty cleaned channel leaves the
        // artist null.
        return new YoutubeTrackIdentity(channel.isEmpty() ? null : channel, title);
    }

    /** The channel name without " - Topic", a "VEVO" tail or an "Official" tail; empty for null. */
    public static String cleanUploader(String uploader) {
        if (uploader == null) {
            return "";
        }
        // The tails are stripped in this order, each once and only at the end.
        String s = TOPIC_SUFFIX.matcher(uploader.strip()).replaceAll("");
        s = VEVO_SUFFIX.matcher(s).replaceAll("");
        s = OFFICIAL_SUFFIX.matcher(s).replaceAll("");
        return s.strip();
    }
}
