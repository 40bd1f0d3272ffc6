package fr.zalritia.diggo.library.rekordbox;

import fr.zalritia.diggo.lib.LibraryLockedException;

/**
 * Thrown when write access to the Rekordbox database is attempted while Rekordbox is running.
 */
public class RekordboxRunningException extends LibraryLockedException {

    /**
     * Creates an exception with a generic English "Rekordbox is running" message.
     */
    public RekordboxRunningException() {
        // The message tells the user to quit Rekordbox before opening the database in write mode.
        super("Rekordbox is currently running. Quit Rekordbox before opening the database in write mode.");
    }
}
