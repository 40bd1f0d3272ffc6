package fr.zalritia.diggo.core.download.batch;

/**
 * One of the three stages of a batch.
 */
public enum BatchStage {
    /** Download stage, from the source up to the complete file. */
    DOWNLOAD,
    /** Import stage, from the file to the library. */
    IMPORT,
    /** Analysis stage, specific to {@code AUTO_ANALYZE} batches. */
    ANALYSE
}
