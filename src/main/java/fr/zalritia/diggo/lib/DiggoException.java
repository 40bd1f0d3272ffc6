package fr.zalritia.diggo.lib;

/** Common parent for the application's runtime errors. */
public class DiggoException extends RuntimeException {
    /**
     * Use this for failures that carry no underlying cause.
     */
    public DiggoException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause so the original stack trace is preserved.
     */
    public DiggoException(String message, Throwable cause) {
        super(message, cause);
    }
}
