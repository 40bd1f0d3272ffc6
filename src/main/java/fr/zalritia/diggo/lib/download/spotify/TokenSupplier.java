package fr.zalritia.diggo.lib.download.spotify;

import java.io.IOException;

/**
 * Supplies the OAuth access token for Spotify Web API calls.
 */
@FunctionalInterface
public interface TokenSupplier {

    /**
     * Returns an access token.
     *
     * @return access token
     * @throws IOException when the token cannot be obtained
     */
    String getToken() throws IOException;
}
