package fr.zalritia.diggo.library.rekordbox.internal;

/**
 * Public read-only check telling whether Rekordbox DJ is currently open.
 */
public final class RekordboxRunningProbe {

    private RekordboxRunningProbe() {}

    /**
     * @return {@code true} if the Rekordbox application process is still running.
     */
    public static boolean isRunning() {
        // Uncached; each call scans all processes.
        return RekordboxProcessDetector.isRunning();
    }
}
