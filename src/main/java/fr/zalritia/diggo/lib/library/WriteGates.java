package fr.zalritia.diggo.lib.library;

import fr.zalritia.diggo.lib.LibraryReadOnlyException;

import java.util.Collection;

/**
 * The scoped gate resolver. Two layers compose:
 *
 * <ul>
 *   <li>A process-level FALLBACK ({@link #bind}): what writes consult when no
 *       per-thread override is active. Defaults to deny-all unless the
 *       {@link #DEFAULT_PROPERTY} system property is "allow".</li>
 *   <li>A THREAD-LOCAL OVERRIDE ({@link #override}): the gate bound in the
 *       current thread, restored on scope close.</li>
 * </ul>
 */
public final class WriteGates {

    /** System property read at class init: "allow" installs allow-all; anything else keeps deny-all. */
    public static final String DEFAULT_PROPERTY = "diggo.writeGate.default";

    /**
     * Read once at class initialization; later property changes have no effect. volatile makes a
     * gate set with bind visible to other threads.
     */
    private static volatile WriteGate current = initialFor(
            System.getProperty(DEFAULT_PROPERTY));

    /**
     * A per-thread override shadows the process-wide gate only in the thread that set it.
     */
    private static final ThreadLocal<WriteGate> THREAD_OVERRIDE = new ThreadLocal<>();

    private WriteGates() {
    }

    /** The gate consulted by writes from this thread: the active override if any, else the fallback. */
    public static WriteGate current() {
        var override = THREAD_OVERRIDE.get();
        // The override wins whenever one is set; otherwise the process-wide fallback applies.
        return override != null ? override : current;
    }

    /**
     * Binds the fallback gate and returns the previous one.
     *
     * @param gate newly bound gate (null replaces with deny-all)
     * @return previous gate
     */
    public static WriteGate bind(WriteGate gate) {
        var previous = current;
        // Null is turned into deny-all, so writes never run against a missing gate.
        current = gate != null ? gate : WriteGate.denyAll();
        return previous;
    }

    /**
     * Binds {@code gate} as this thread's gate until the returned scope closes.
     * Nestable and restoring: the previous override (or absence of one) comes back on close.
     *
     * @param gate gate bound for this thread
     * @return the scope guarding the override
     */
    public static Scope override(WriteGate gate) {
        // Capture the prior override so nested scopes unwind in LIFO order. Closing scopes out of
        // order restores a stale gate.
        var previous = THREAD_OVERRIDE.get();
        THREAD_OVERRIDE.set(gate);
        return () -> {
            if (previous == null) {
                // Remove rather than set null, so no thread-local entry is left behind on pooled
                // threads.
                THREAD_OVERRIDE.remove();
            } else {
                THREAD_OVERRIDE.set(previous);
            }
        };
    }

    /**
     * Guards a library write.
     *
     * @param kind     write kind attempted by the caller
     * @param trackIds tracks touched by the caller
     * @throws LibraryReadOnlyException when the current gate does not permit the write
     */
    public static void require(WriteKind kind, Collection<String> trackIds) {
        // Checks before the write; throws instead of returning false, so nothing runs on denial.
        if (!current().permits(kind, trackIds)) {
            throw new LibraryReadOnlyException(kind, trackIds);
        }
    }

    /**
     * Reports a library write to the current gate.
     *
     * @param trackIds tracks the write touched
     */
    public static void written(WriteKind kind, Collection<String> trackIds) {
        // Goes to the gate current at report time, so it should be called inside the same override
        // scope used for require.
        current().written(kind, trackIds);
    }

    static WriteGate initialFor(String propertyValue) {
        // Only the exact, case-sensitive string "allow" enables writes; null or any other value
        // denies.
        return "allow".equals(propertyValue) ? WriteGate.allowAll() : WriteGate.denyAll();
    }

    /** A bound thread gate; closing it restores whatever was bound before. */
    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        /** No checked exception. */
        @Override
        void close();
    }
}
