package fr.zalritia.diggo.lib.enrich.source;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.LongSupplier;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Manages the SoundCloud OAuth2 <em>Client Credentials</em> flow.
 * Tokens are obtained lazily and renewed shortly before they expire.
 */
public class SoundCloudTokenProvider {

    private static final Logger log = LoggerFactory.getLogger(SoundCloudTokenProvider.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /** How many nanoseconds before expiry we consider a token stale (60 s). */
    private static final long EXPIRY_MARGIN_NS = 60_000_000_000L;

    private final String authBaseUrl;
    private final String clientId;
    private final String clientSecret;
    private final HttpClient httpClient;
    private final LongSupplier nanoTime;

    private String accessToken;
    /**
     * Measured on the nanoTime clock, so it is only meaningful compared with that same supplier.
     */
    private long expiresAtNanos;

    public SoundCloudTokenProvider(String authBaseUrl, String clientId, String clientSecret,
            HttpClient httpClient) {
        this(authBaseUrl, clientId, clientSecret, httpClient, System::nanoTime);
    }

    /** Allows injecting a custom clock. */
    SoundCloudTokenProvider(String authBaseUrl, String clientId, String clientSecret,
            HttpClient httpClient, LongSupplier nanoTime) {
        this.authBaseUrl = authBaseUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.httpClient = httpClient;
        this.nanoTime = nanoTime;
    }

    /** Returns {@code true} when {@code clientId} and {@code clientSecret} are both set. */
    public boolean hasCredentials() {
        return clientId != null && !clientId.isBlank()
                && clientSecret != null && !clientSecret.isBlank();
    }

    /**
     * Returns a valid OAuth2 access token. Fetches a new one (or renews the cached one)
     * if necessary.
     *
     * @throws IOException if the token endpoint is unreachable or returns an error status
     */
    public synchronized String getToken() throws IOException {
        long now = nanoTime.getAsLong();
        // The token is renewed 60 s early; with expires_in 3600 the cached token is reused for
        // 3540 s after fetching.
        if (accessToken != null && now < expiresAtNanos - EXPIRY_MARGIN_NS) {
            return accessToken;
        }
        // Runs under the getToken lock, so concurrent callers trigger at most one fetch at a time.
        fetchToken();
        return accessToken;
    }

    /** Forces the next {@link #getToken()} call to fetch a fresh token (called on 401). */
    synchronized void invalidateToken() {
        accessToken = null;
        // Zero forces a fetch even if accessToken were set, as now < 0 - margin is false for
        // typical clock values.
        expiresAtNanos = 0;
    }

    private void fetchToken() throws IOException {
        // Client id and secret are sent as HTTP Basic credentials, i.e. base64 of "id:secret".
        String credentials = Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));

        String url = authBaseUrl + "/oauth/token";
        HttpPost request = new HttpPost(url);
        request.setHeader("Accept", "application/json; charset=utf-8");
        request.setHeader("Authorization", "Basic " + credentials);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        request.setEntity(new StringEntity("grant_type=client_credentials", StandardCharsets.UTF_8));

        String responseBody = httpClient.execute(request, response -> {
            if (response.getCode() != 200) {
                String body = response.getEntity() != null
                        ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
                throw new IOException("SoundCloud token endpoint returned HTTP "
                        + response.getCode() + ": " + body);
            }
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        });

        JsonNode json = MAPPER.readTree(responseBody);
        // A response without access_token makes get return null and throws NullPointerException,
        // which is not an IOException.
        this.accessToken = json.get("access_token").asText();
        // A missing expires_in defaults to one hour.
        long expiresIn = json.path("expires_in").asLong(3600);
        // The expiry is timed from when the response arrives rather than when the request was
        // sent.
        this.expiresAtNanos = nanoTime.getAsLong() + expiresIn * 1_000_000_000L;
        log.debug("SoundCloud access token acquired (expires in {}s)", expiresIn);
    }
}
