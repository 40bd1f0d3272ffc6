package fr.zalritia.diggo.core.rekordbox;

/**
 * Lets Diggo open Rekordbox itself.
 *
 * <p>Fire-and-forget: the launch returns as soon as the OS accepts the request,
 * while Rekordbox may take a few seconds to actually start.</p>
 *
 * <p>When the operating system cannot start Rekordbox, {@link #NONE} is used.</p>
 */
public interface RekordboxLauncher {

    /** Asks for Rekordbox to start. */
    Result launch();

    /** Whether the OS supports starting Rekordbox. */
    boolean supported();

    /** The outcome of a launch request. */
    enum Result {
        /** Rekordbox was asked to open. */
        LAUNCHED,
        /** This operating system cannot start Rekordbox. */
        UNSUPPORTED,
        /** The OS refused (application not installed, etc.). */
        FAILED
    }

    /** This operating system cannot start Rekordbox at all. */
    RekordboxLauncher NONE = new RekordboxLauncher() {
        // Both methods are constants, so this instance can be shared freely.
        @Override
        public boolean supported() {
            return false;
        }

        @Override
        public Result launch() {
            return Result.UNSUPPORTED;
        }
    };
}
