/*
 * Provider-side track facts whose album and year are optional extras; the seven-argument
 * constructor fills both with null.
 */
package fr.zalritia.diggo.lib.download;

/** Best-effort provider-side track facts. Any field may be absent. */
public record OriginTrack(
        String provider,
        String externalId,
        String title,
        String artist,
        Integer durationSeconds,
        String artworkUrl,
        String pageUrl,
        String album,
        Integer year
) {

    public OriginTrack(
            String provider,
            String externalId,
            String title,
            String artist,
            Integer durationSeconds,
            String artworkUrl,
            String pageUrl
    ) {
        // With null album and year, OriginPreferredEnrichment.merge falls back to the
        // audio-derived values for those fields.
        this(provider, externalId, title, artist, durationSeconds, artworkUrl, pageUrl, null, null);
    }
}
