package fr.zalritia.diggo.provider.bandcamp.collection;

import java.io.IOException;

/**
 * The stored cookie cannot read the collection: none configured, expired, or
 * the fan page answered as signed out. Distinct from an I/O error because the
 * remediation is the same for the caller and the user: paste a fresh cookie.
 */
public class BandcampAuthException extends IOException {
    /**
     * Subclassing IOException lets it pass through every IOException-declaring signature, while
     * callers that care can still catch it first.
     */
    public BandcampAuthException(String message) {
        super(message);
    }
}
