package fr.zalritia.diggo.library.rekordbox.internal;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Checks whether Rekordbox is currently running.
 *
 * <p>Used before write operations to reject writes while Rekordbox is open.
 */
final class RekordboxProcessDetector {

    /**
     * Cached answers may be up to 5 seconds old; only the read path's warning uses them.
     */
    private static final long READ_PATH_TTL_NANOS = TimeUnit.SECONDS.toNanos(5L);

    /* Overridable supplier for testing */
    private static BooleanSupplier isRunningSupplier = RekordboxProcessDetector::detectByProcess;

    /* Short-lived cache for the read-only warning path (avoids re-scanning ProcessHandle.allProcesses()) */
    private static final TtlBooleanCache readPathCache = new TtlBooleanCache(
            () -> isRunningSupplier.getAsBoolean(),
            READ_PATH_TTL_NANOS,
            System::nanoTime);

    private RekordboxProcessDetector() {}

    /**
     * @return {@code true} if the Rekordbox DJ application process is running.
     */
    static boolean isRunning() {
        // Uncached on purpose: the write path must see the current process state.
        return isRunningSupplier.getAsBoolean();
    }

    /**
     * TTL-cached variant to balance warning accuracy with scan overhead in read paths.
     *
     * @return {@code true} if Rekordbox DJ was running within the last TTL window.
     */
    static boolean isRunningCached() {
        return readPathCache.get();
    }

    /**
     * Overrides the detection supplier (for testing). Clears the read cache so that the next
     * {@link #isRunningCached()} call evaluates the new supplier immediately.
     *
     * @param supplier a supplier that returns whether Rekordbox is running
     */
    static void setIsRunningSupplier(BooleanSupplier supplier) {
        isRunningSupplier = supplier;
        readPathCache.invalidate();
    }

    /**
     * Resets the detection supplier to the default (process scan). Clears the read cache.
     */
    static void resetIsRunningSupplier() {
        isRunningSupplier = RekordboxProcessDetector::detectByProcess;
        readPathCache.invalidate();
    }

    private static boolean detectByProcess() {
        // Processes whose command cannot be read yield an empty Optional and never match.
        return ProcessHandle.allProcesses()
                .anyMatch(p -> p.info().command()
                        .filter(RekordboxProcessDetector::isRekordboxLibraryProcess)
                        .isPresent());
    }

    /**
     * Matches commands containing <i>rekordbox</i> but excludes the <i>rekordboxagent</i>
     * process.
     */
    static boolean isRekordboxLibraryProcess(String command) {
        if (command == null || command.isBlank()) {
            return false;
        }
        // Uses the default locale; the matched substrings are plain ASCII.
        var lower = command.toLowerCase();
        if (!lower.contains("rekordbox")) {
            return false;
        }
        // Example: a command ending in "rekordbox.app" matches; one ending in "rekordboxAgent"
        // does not.
        return !lower.contains("rekordboxagent");
    }
}
