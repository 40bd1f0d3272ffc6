package fr.zalritia.diggo.lib.web;

/** Shared state for the tag-sync scan and write background jobs. */
final class TagSyncJobs {
    /**
     * Shared monitor so scan and write jobs can coordinate starting against each other.
     */
    static final Object LOCK = new Object();

    private TagSyncJobs() {}

    static boolean anyRunning() {
        // True if either the scan or the write job currently has an unfinished future.
        return TagSyncScanJob.get().isRunning() || TagSyncWriteJob.get().isRunning();
    }
}
