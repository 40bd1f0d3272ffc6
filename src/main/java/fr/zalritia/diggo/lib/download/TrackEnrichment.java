package fr.zalritia.diggo.lib.download;

/**
 * Metadata fetched from external providers to enrich a downloaded track: real
 * title + album, cover art, and BPM. Returned by
 * {@link Downloader#enrichMetadata} so the pipeline can write
 * provider-correct tags.
 *
 * @param title recording title
 * @param album release title
 * @param year release year
 * @param bpm beats per minute, possibly fractional
 * @param durationSeconds provider-side duration
 * @param coverArt raw cover bytes, null when unknown
 * @param bitRateKbps local audio bitrate in kilobits per second
 * @param key best-effort musical key
 * @param comment free-text comment tag
 */
public record TrackEnrichment(String title, String album, Integer year,
                              Double bpm, Integer durationSeconds, byte[] coverArt,
                              Integer bitRateKbps, String key, String comment) {

    /**
     * Shorter form that leaves key and comment null.
     */
    public TrackEnrichment(String title, String album, Integer year,
                           Double bpm, Integer durationSeconds, byte[] coverArt,
                           Integer bitRateKbps) {
        this(title, album, year, bpm, durationSeconds, coverArt, bitRateKbps, null, null);
    }

    /**
     * Audio-only form: only BPM, duration and cover are set, so origin-side fields stay null for a
     * later merge.
     */
    public TrackEnrichment(Double bpm, Integer durationSeconds, byte[] coverArt) {
        this(null, null, null, bpm, durationSeconds, coverArt, null, null, null);
    }

    public boolean isEmpty() {
        // An empty cover array counts as absent; every other field counts only when it is null.
        return title == null && album == null && year == null && bpm == null && durationSeconds == null
                && (coverArt == null || coverArt.length == 0) && bitRateKbps == null && key == null
                && comment == null;
    }

    /**
     * Returns a copy; the coverArt array is shared, not copied, between the two records.
     */
    public TrackEnrichment withBitRateKbps(Integer bitRateKbps) {
        return new TrackEnrichment(title, album, year, bpm, durationSeconds, coverArt, bitRateKbps, key, comment);
    }

    public TrackEnrichment withKey(String key) {
        return new TrackEnrichment(title, album, year, bpm, durationSeconds, coverArt, bitRateKbps, key, comment);
    }

    public TrackEnrichment withComment(String comment) {
        return new TrackEnrichment(title, album, year, bpm, durationSeconds, coverArt, bitRateKbps, key, comment);
    }
}
