package fr.zalritia.diggo.lib.download.spotify;

/**
 * Source-side identity of a track on Spotify before it has been matched to another provider.
 *
 * <p>The optional fields ({@link #album()} and {@link #year()}) may be {@code null}.
 */
public record SpotifyTrackRef(
    String id,
    String title,
    String artist,
    Long durationMs,
    String isrc,
    String artworkUrl,
    String pageUrl,
    String album,
    Integer year
) {
    /**
     * Convenience constructor for callers that don't know the album or year.
     */
    public SpotifyTrackRef(String id, String title, String artist, Long durationMs, String isrc,
                           String artworkUrl, String pageUrl) {
        // Album and year are left null for these callers.
        this(id, title, artist, durationMs, isrc, artworkUrl, pageUrl, null, null);
    }
}
