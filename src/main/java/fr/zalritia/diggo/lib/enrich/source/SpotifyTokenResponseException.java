package fr.zalritia.diggo.lib.enrich.source;

import java.io.IOException;

/**
 * The Spotify accounts service answered a token request with an error status (for instance 400
 * {@code invalid_client} or {@code invalid_grant}, 401 for refused client credentials).
 */
public class SpotifyTokenResponseException extends IOException {

    private final int httpStatus;
    private final String error;

    public SpotifyTokenResponseException(int httpStatus, String error, String message) {
        super(message);
        this.httpStatus = httpStatus;
        this.error = error;
    }

    /** The HTTP status of the answer. */
    public int httpStatus() {
        return httpStatus;
    }

    /** The OAuth {@code error} code of the answer, or {@code null} when it named none. */
    public String error() {
        return error;
    }
}
