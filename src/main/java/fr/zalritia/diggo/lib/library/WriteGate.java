package fr.zalritia.diggo.lib.library;

import java.util.Collection;

/**
 * Decides whether a library write may run, and observes writes that did run.
 */
public interface WriteGate {

    /**
     * Decides whether a library write may touch the given tracks.
     *
     * @param trackIds ids of every track the write would touch
     * @return true when the write is allowed
     */
    boolean permits(WriteKind kind, Collection<String> trackIds);

    /**
     * Observes a library write that just completed. Default: no-op.
     *
     * @param kind     the library-write kind that ran
     * @param trackIds ids of the tracks the write touched
     */
    default void written(WriteKind kind, Collection<String> trackIds) {
        // default: nothing to record
    }

    /** Permits nothing. */
    static WriteGate denyAll() {
        // The fallback gate when no system property or binding allows writes.
        return (kind, trackIds) -> false;
    }

    /** Permits everything. */
    static WriteGate allowAll() {
        // Permits every write, whatever its kind or track ids.
        return (kind, trackIds) -> true;
    }
}
