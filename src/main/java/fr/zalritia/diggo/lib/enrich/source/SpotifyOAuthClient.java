package fr.zalritia.diggo.lib.enrich.source;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Token requests to the Spotify accounts service ({@code POST <accountsBaseUrl>/api/token}, the
 * client id and secret sent as HTTP Basic credentials).
 */
public class SpotifyOAuthClient {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /** Lifetime assumed when an answer does not state one. */
    private static final long DEFAULT_EXPIRES_IN = 3600L;

    private final String accountsBaseUrl;
    private final String clientId;
    private final String clientSecret;
    private final HttpClient http;

    public SpotifyOAuthClient(String accountsBaseUrl, String clientId, String clientSecret, HttpClient http) {
        // A trailing slash is dropped so the path joins without a double slash.
        this.accountsBaseUrl = accountsBaseUrl.endsWith("/")
                ? accountsBaseUrl.substring(0, accountsBaseUrl.length() - 1) : accountsBaseUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.http = http;
    }

    /**
     * An application token through the Client Credentials grant (no user, no refresh token).
     *
     * @throws SpotifyTokenResponseException when the service refuses the credentials
     * @throws IOException                   when the service cannot be reached or answers garbage
     */
    public SpotifyOAuthTokens clientCredentials() throws IOException {
        return request("grant_type=client_credentials");
    }

    /**
     * A fresh user access token from a refresh token. The answer's refresh token is {@code null}
     * when Spotify keeps the previous one.
     */
    public SpotifyOAuthTokens refresh(String refreshToken) throws IOException {
        return request("grant_type=refresh_token&refresh_token="
                + URLEncoder.encode(refreshToken, StandardCharsets.UTF_8));
    }

    private SpotifyOAuthTokens request(String form) throws IOException {
        String credentials = Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        HttpPost post = new HttpPost(accountsBaseUrl + "/api/token");
        post.setHeader("Authorization", "Basic " + credentials);
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        post.setEntity(new StringEntity(form, StandardCharsets.UTF_8));
        Answer answer = http.execute(post, response -> new Answer(response.getCode(),
                response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)));

        JsonNode json = parse(answer.body());
        if (answer.status() != 200) {
            String error = json != null ? text(json, "error") : null;
            String description = json != null ? text(json, "error_description") : null;
            throw new SpotifyTokenResponseException(answer.status(), error,
                    "Spotify token endpoint answered HTTP " + answer.status()
                            + (error != null ? " (" + error + (description != null ? ": " + description : "") + ")" : ""));
        }
        String accessToken = json != null ? text(json, "access_token") : null;
        if (accessToken == null || accessToken.isBlank()) {
            throw new IOException("Spotify token answer carried no access token");
        }
        long expiresIn = json.path("expires_in").asLong(DEFAULT_EXPIRES_IN);
        return new SpotifyOAuthTokens(accessToken, text(json, "refresh_token"), expiresIn);
    }

    private static JsonNode parse(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            JsonNode node = MAPPER.readTree(body);
            return node != null && node.isObject() ? node : null;
        } catch (JacksonException e) {
            return null;
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v == null || v.isNull() ? null : v.asString();
    }

    private record Answer(int status, String body) {
    }
}
