package fr.zalritia.diggo.core.download.batch;

/**
 * Why a track failed: shared by the pipeline, which decides between automatic
 * retry and abandonment, and the recap, which groups the failures.
 * {@link #UNKNOWN} covers errors outside the taxonomy, which are never retried.
 */
public enum FailureReason {
    /** Rate limited, the limit on the automatic attempts reached. */
    RATE_LIMITED,
    /** Permanent blocking (private, geoblocked, access required, paid, unavailable): never retried. */
    PERMANENT,
    /** Network failure, the bounded retries exhausted. */
    NETWORK,
    /** Error outside the taxonomy: no retry. */
    UNKNOWN
}
