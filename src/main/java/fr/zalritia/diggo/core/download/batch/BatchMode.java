package fr.zalritia.diggo.core.download.batch;

/**
 * Processing mode chosen in the preview, fixed for the whole batch.
 *
 * <p>{@link BatchPipeline} runs an {@code AUTO_ANALYZE} batch as {@code AUTO}
 * when no analyser is available.
 */
public enum BatchMode {
    /** Automatic download and import, analysis disabled. */
    AUTO,
    /** Automatic download, import and analysis of the imported tracks. */
    AUTO_ANALYZE,
    /** One track at a time, with confirmation. */
    ONE_BY_ONE
}
