package fr.zalritia.diggo.lib;

/** Thrown when a lock prevents the library from being used. */
public class LibraryLockedException extends DiggoException {
    /**
     * The message explains which lock blocked the library.
     */
    public LibraryLockedException(String message) {
        super(message);
    }
}
