package fr.zalritia.diggo.lib.enrich;

/**
 * Detection and handling of catalog saturation (HTTP 429) and upstream outages (502/503).
 */
public final class CatalogSaturation {

    private CatalogSaturation() {}

    /**
     * 429 is rate limiting and 502/503 are temporary upstream failures; all three are treated as
     * transient.
     */
    public static boolean isSaturated(int status) {
        return status == 429 || status == 502 || status == 503;
    }

    /**
     * When a source answers with {@code 429} / {@code 502} / {@code 503}: applies the
     * backoff + isolation policy of {@link EnrichSaturationGuard}, then throws a
     * {@link CatalogSaturatedException}. No-ops for any other status.
     */
    public static void throwIfSaturated(String sourceId, int status, String retryAfterHeader) {
        if (!isSaturated(status)) return;
        // Sleeps and marks the source isolated before throwing, so the caller sees the exception
        // only after the wait.
        EnrichSaturationGuard.get().isolateAfterBackoff(sourceId, retryAfterHeader);
        throw new CatalogSaturatedException(sourceId, status);
    }

    /** Rethrows a saturation signal hidden in the cause chain of {@code error}. */
    public static void rethrow(Throwable error) {
        CatalogSaturatedException saturated = CatalogSaturatedException.unwrap(error);
        // Returns normally when no saturation signal is in the chain; the caller keeps handling
        // the original error.
        if (saturated != null) throw saturated;
    }
}
