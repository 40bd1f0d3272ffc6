package fr.zalritia.diggo.lib.externalsource;

import java.util.Map;
import java.util.Optional;

import org.apache.hc.client5.http.classic.HttpClient;

/** Narrow HTTP exchange abstraction so {@link ExternalProvider} implementations
 *  can expose OAuth handshakes without depending on web server types. The
 *  web server adapter implements this interface and passes it to
 *  {@link ProviderHttpHandler}. */
public interface ProviderHttpExchange {

    String queryParam(String name);
    /** Returns the value of a form-encoded body field, or {@code null}. */
    String formParam(String name);
    /** All form-encoded body fields. */
    Map<String, String> formParams();
    String body();
    String header(String name);
    boolean isLoopback();

    void redirect(int status, String url);
    void status(int code);
    void json(Object body);

    ProviderCredentialMutator credentialMutator();
    HttpClient httpClient();

    /** Local HTTP port the in-webapp adapter listens on. */
    int serverPort();

    /**
     * Map of host feature-flag slug → enabled. Default returns an empty map.
     */
    default Map<String, Boolean> featureSwitches() {
        return Map.of();
    }

    /**
     * {@code true} once the host has confirmed its capability set.
     * Default {@code false}.
     */
    default boolean featuresConfirmed() {
        return false;
    }

    ProviderCredentials credentials();
    boolean providerEnabled();
    Optional<PlaybackToken> userPlaybackToken();

    /**
     * The expiry is in epoch milliseconds, so callers compare it against
     * System.currentTimeMillis().
     */
    record PlaybackToken(String accessToken, long expiresAtEpochMs) {}
}
