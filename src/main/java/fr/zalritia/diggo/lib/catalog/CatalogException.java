package fr.zalritia.diggo.lib.catalog;

/**
 * Thrown when a catalog source cannot be read (network failure, refused session, unknown
 * playlist …). The message is shown to the user. Unchecked, so catalog reads can run as plain
 * suppliers (the session cache takes {@code source::listPlaylists}).
 */
public class CatalogException extends RuntimeException {

    public CatalogException(String message) {
        super(message);
    }

    /**
     * The cause is kept for the logs; the message alone must make sense to the user.
     */
    public CatalogException(String message, Throwable cause) {
        super(message, cause);
    }
}
