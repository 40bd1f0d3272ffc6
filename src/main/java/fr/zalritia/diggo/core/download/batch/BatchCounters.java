package fr.zalritia.diggo.core.download.batch;

/**
 * Count of one batch's items per outcome: fetched from a source, imported into
 * the library, analysed, deliberately skipped, served from the cache, or
 * failed. Immutable; each {@code withX} transition advances one counter by one.
 *
 * @param downloaded items fetched from their source
 * @param imported   items written into the library
 * @param analysed   items analysed after import
 * @param skipped    items excluded before fetch
 * @param cached     items served from the prefetch cache instead of being fetched
 * @param failed     items that failed
 */
public record BatchCounters(int downloaded, int imported, int analysed, int skipped, int cached, int failed) {

    /** All counters at zero. */
    public static BatchCounters zero() {
        // Starting point of every batch's State; counters only ever grow from here, one step per
        // recorded transition.
        return new BatchCounters(0, 0, 0, 0, 0, 0);
    }

    /** One more item fetched from its source. */
    public BatchCounters withDownloaded() {
        // Each transition returns a new record, so a State swaps its whole counters reference
        // under its own lock rather than mutating shared fields.
        return new BatchCounters(downloaded + 1, imported, analysed, skipped, cached, failed);
    }

    /** One more item written into the library. */
    public BatchCounters withImported() {
        return new BatchCounters(downloaded, imported + 1, analysed, skipped, cached, failed);
    }

    /** One more item analysed. */
    public BatchCounters withAnalysed() {
        return new BatchCounters(downloaded, imported, analysed + 1, skipped, cached, failed);
    }

    /** One more item excluded before fetch. */
    public BatchCounters withSkipped() {
        return new BatchCounters(downloaded, imported, analysed, skipped + 1, cached, failed);
    }

    /** One more item served from the prefetch cache. */
    public BatchCounters withCached() {
        return new BatchCounters(downloaded, imported, analysed, skipped, cached + 1, failed);
    }

    /** One more item that failed. */
    public BatchCounters withFailed() {
        // Failed counts toward settlement in remainingCount alongside imported and skipped, so it
        // must be advanced once per track only.
        return new BatchCounters(downloaded, imported, analysed, skipped, cached, failed + 1);
    }
}
