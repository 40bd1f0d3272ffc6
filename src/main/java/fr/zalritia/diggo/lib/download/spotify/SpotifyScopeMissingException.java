package fr.zalritia.diggo.lib.download.spotify;

import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadFailureKind;

/**
 * Thrown when a Spotify API call needs a scope that the current OAuth token
 * doesn't carry. Surfaces as {@link DownloadFailureKind#AUTH_REQUIRED}.
 */
public final class SpotifyScopeMissingException extends DownloadException {
    public SpotifyScopeMissingException(String message) {
        // No cause is attached; the failure kind tells callers the user must re-authorize.
        super(message, null, DownloadFailureKind.AUTH_REQUIRED);
    }
}
