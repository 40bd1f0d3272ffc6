package fr.zalritia.diggo.lib;

/** Thrown when a write action is attempted against the bundled demo library. */
public class DemoLibraryException extends DiggoException {
    /**
     * The message is fixed, so callers can show it directly to the user.
     */
    public DemoLibraryException() {
        super("Connect your Rekordbox library to make changes");
    }
}
