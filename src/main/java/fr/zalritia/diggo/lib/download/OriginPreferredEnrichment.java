/*
 * Combines provider-side track facts with audio-derived enrichment: title, album, year and
 * duration prefer the origin, while BPM, bitrate, key and comment come only from the audio side,
 * and cover art prefers non-empty origin bytes.
 */
package fr.zalritia.diggo.lib.download;

/** Merge source-origin metadata with best-effort audio enrichment. */
public final class OriginPreferredEnrichment {

    private OriginPreferredEnrichment() {
    }

    /**
     * Applies origin metadata where available, while keeping audio-derived BPM, bitrate, cover
     * fallback, and comment data. Returns null when the result still carries no useful tags.
     */
    public static TrackEnrichment merge(OriginTrack origin, TrackEnrichment audioEnrichment, byte[] originCoverArt) {
        // Without origin facts the audio enrichment is returned unchanged, even when it is null or
        // empty.
        if (origin == null) {
            return audioEnrichment;
        }
        // Title and album fall back to the audio value only when the origin one is null or blank;
        // year and duration fall back only when null.
        String title = firstNonBlank(origin.title(), audioEnrichment != null ? audioEnrichment.title() : null);
        String album = firstNonBlank(origin.album(), audioEnrichment != null ? audioEnrichment.album() : null);
        Integer year = origin.year() != null ? origin.year()
                : audioEnrichment != null ? audioEnrichment.year() : null;
        Integer duration = origin.durationSeconds() != null ? origin.durationSeconds()
                : audioEnrichment != null ? audioEnrichment.durationSeconds() : null;
        Double bpm = audioEnrichment != null ? audioEnrichment.bpm() : null;
        Integer bitRate = audioEnrichment != null ? audioEnrichment.bitRateKbps() : null;
        String key = audioEnrichment != null ? audioEnrichment.key() : null;
        String comment = audioEnrichment != null ? audioEnrichment.comment() : null;
        byte[] cover = originCoverArt != null && originCoverArt.length > 0 ? originCoverArt
                : audioEnrichment != null ? audioEnrichment.coverArt() : null;
        TrackEnrichment merged = new TrackEnrichment(title, album, year, bpm, duration, cover, bitRate, key, comment);
        // Returns null rather than an all-empty record; for example, an origin with only an artist
        // and no audio enrichment yields null.
        return merged.isEmpty() ? null : merged;
    }

    private static String firstNonBlank(String preferred, String fallback) {
        if (preferred != null && !preferred.isBlank()) {
            return preferred;
        }
        return fallback;
    }
}
