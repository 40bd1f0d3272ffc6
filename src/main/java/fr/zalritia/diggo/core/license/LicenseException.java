package fr.zalritia.diggo.core.license;

/** A licence operation failed; the message is shown to the user (or is a message key, see {@link LicenseActivationService#errorKeyOf}). */
public class LicenseException extends RuntimeException {

    /**
     * errorKeyOf treats a message that is in its key set as a message key, not as display text.
     */
    public LicenseException(String message) {
        super(message);
    }
}
