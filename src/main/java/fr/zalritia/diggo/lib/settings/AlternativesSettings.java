package fr.zalritia.diggo.lib.settings;

/**
 * Settings for the alternatives lookahead and its cache.
 */
public class AlternativesSettings {

    private AlternativesCacheSettings cache = new AlternativesCacheSettings();
    private int parallelism;

    public AlternativesCacheSettings getCache() {
        return cache;
    }

    public void setCache(AlternativesCacheSettings cache) {
        this.cache = cache;
    }

    /** The configured parallelism before clamping; {@code 0} is automatic. */
    public int getParallelism() {
        return parallelism;
    }

    public void setParallelism(int parallelism) {
        // Negative input is stored as 0, so it falls into the automatic branch.
        this.parallelism = Math.max(0, parallelism);
    }

    /** Manual values cap at the core count; automatic falls back to the default analysis parallelism. */
    public int effectiveParallelism(int cores) {
        // A core count of zero or less still allows one worker.
        int safeCores = Math.max(1, cores);
        // Example: parallelism 12 on 8 cores gives 8, and 0 defers to the plugins default.
        return parallelism >= 1 ? Math.min(parallelism, safeCores)
                : PluginsSettings.defaultAnalysisParallelism(cores);
    }
}
