package fr.zalritia.diggo.provider.spotify;

import fr.zalritia.diggo.lib.externalsource.PairingTokenStore;
import fr.zalritia.diggo.lib.externalsource.ProviderHttpExchange;
import fr.zalritia.diggo.lib.logging.DiggoLog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Route handlers for the Spotify user connection (Authorization Code grant on the loopback redirect
 * URI) and for the Web Playback SDK's user token.
 *
 * <p>The authorize route sends the browser to Spotify with a single-use {@code state}; the callback
 * accepts only a state it issued, trades the code for tokens and stores them through the
 * credential mutator, then returns to the Spotify settings page with {@code ?oauth=ok} or
 * {@code ?oauth=error}. The Tracks page's catalog folder starts it at the connect path with
 * {@code return_to=tracks}, and comes back to {@code /tracks} once connected.</p>
 */
public final class SpotifyOAuthHandlers {

    /**
     * One shared instance, so the authorize and callback routes read the same state store; a state
     * issued by one instance is rejected by any other.
     */
    public static final SpotifyOAuthHandlers SHARED = new SpotifyOAuthHandlers("https://accounts.spotify.com");

    static final String AUTHORIZE_PATH = "/oauth/spotify/authorize";
    static final String CONNECT_PATH = "/oauth/spotify/connect";
    static final String CALLBACK_PATH = "/oauth/spotify/callback";
    static final String PLAYER_TOKEN_PATH = "/oauth/spotify/player-token";

    /** Playback through the Web Playback SDK, plus the user's playlists and saved tracks. */
    static final String SCOPES = "streaming user-read-email user-read-private user-read-playback-state "
            + "user-modify-playback-state playlist-read-private playlist-read-collaborative user-library-read";

    private static final String SETTINGS_PAGE = "/settings/plugins/spotify";

    private static final Logger log = LoggerFactory.getLogger(SpotifyOAuthHandlers.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final String accountsBaseUrl;

    /** Issued {@code state} values: single use, ten minutes to come back from Spotify. */
    private final PairingTokenStore states =
            new PairingTokenStore(java.time.Duration.ofMinutes(10), java.time.Clock.systemUTC());

    /** Issued states whose connection returns to the Tracks page. */
    private final Set<String> tracksStates = ConcurrentHashMap.newKeySet();

    public SpotifyOAuthHandlers(String accountsBaseUrl) {
        this.accountsBaseUrl = accountsBaseUrl.endsWith("/")
                ? accountsBaseUrl.substring(0, accountsBaseUrl.length() - 1) : accountsBaseUrl;
    }

    /** {@code GET /oauth/spotify/authorize} or {@code /connect}: redirects to Spotify's consent page. */
    public void handleAuthorize(ProviderHttpExchange ex) {
        // Read before the check, but get() is called only once hasAll has confirmed the id is
        // present.
        Optional<String> clientId = ex.credentials().get("clientId");
        // The token exchange needs the secret too, so a half-configured app never starts.
        if (!ex.credentials().hasAll("clientId", "clientSecret")) {
            ex.redirect(303, SETTINGS_PAGE + "?oauth=error");
            return;
        }
        // A state is issued only after the credential check, so a refused start leaves nothing in
        // the store.
        String state = states.issue();
        // The Tracks flag is tied to this state and read back in the callback.
        if ("tracks".equals(ex.queryParam("return_to"))) {
            tracksStates.add(state);
        }
        // The redirect_uri sent here and in the token request both come from redirectUri, because
        // the token endpoint rejects a code whose redirect URI differs.
        String url = accountsBaseUrl + "/authorize"
                + "?response_type=code"
                + "&client_id=" + encode(clientId.get())
                + "&scope=" + encode(SCOPES)
                + "&redirect_uri=" + encode(redirectUri(ex))
                + "&state=" + encode(state);
        ex.redirect(302, url);
    }

    /** {@code GET /oauth/spotify/callback}: trades the code for the user's tokens. */
    public void handleCallback(ProviderHttpExchange ex) {
        String error = ex.queryParam("error");
        String code = ex.queryParam("code");
        String state = ex.queryParam("state");
        // The state is spent whatever follows, so a replayed callback cannot be retried.
        boolean stateOk = states.consume(state);
        // The flag is removed whatever the outcome, so a failed attempt does not leave it behind.
        // The null check is needed because a ConcurrentHashMap key set throws on a null key.
        boolean toTracks = state != null && tracksStates.remove(state);
        // An error or a bad state always returns to the settings page, even when the flow began on
        // the Tracks page.
        if (error != null || code == null || code.isBlank() || !stateOk) {
            // Logs Spotify's own error when given, otherwise "no code" for a valid state and
            // "unknown state" for an unissued, expired or replayed one.
            log.info("Spotify authorization not completed: {}",
                    error != null ? error : (stateOk ? "no code" : "unknown state"));
            ex.redirect(303, SETTINGS_PAGE + "?oauth=error");
            return;
        }
        // Credentials are read again because they may have been cleared in the settings while the
        // user was at Spotify.
        String clientId = ex.credentials().get("clientId").orElse(null);
        String clientSecret = ex.credentials().get("clientSecret").orElse(null);
        if (clientId == null || clientSecret == null) {
            ex.redirect(303, SETTINGS_PAGE + "?oauth=error");
            return;
        }
        try {
            // The timing covers both the token exchange and the credential patch.
            long startedNs = System.nanoTime();
            Map<String, String> tokens = exchangeCode(ex, clientId, clientSecret, code);
            ex.credentialMutator().patch("spotify", tokens);
            DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Spotify account connected in {} ms",
                    (System.nanoTime() - startedNs) / 1_000_000L);
            ex.redirect(303, (toTracks ? "/tracks" : SETTINGS_PAGE) + "?oauth=ok");
        } catch (Exception e) {
            log.info("Spotify token exchange failed: {}", e.toString());
            ex.redirect(303, SETTINGS_PAGE + "?oauth=error");
        }
    }

    /**
     * {@code GET /oauth/spotify/player-token}: the user access token for the Web Playback SDK,
     * refreshed when needed; 404 while no account is connected.
     */
    public void handlePlayerToken(ProviderHttpExchange ex) {
        // A disabled provider answers exactly like an unconnected one, so the client cannot tell
        // the two apart.
        if (!ex.providerEnabled()) {
            ex.status(404);
            ex.json(Map.of("ok", false));
            return;
        }
        Optional<ProviderHttpExchange.PlaybackToken> token = ex.userPlaybackToken();
        if (token.isEmpty()) {
            ex.status(404);
            ex.json(Map.of("ok", false));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", true);
        body.put("accessToken", token.get().accessToken());
        // An absolute time in epoch milliseconds, not a lifetime.
        body.put("expiresAt", token.get().expiresAtEpochMs());
        ex.status(200);
        ex.json(body);
    }

    /** The token answer as credential patches: access token, refresh token and lifetime. */
    private Map<String, String> exchangeCode(ProviderHttpExchange ex, String clientId, String clientSecret,
                                             String code) throws java.io.IOException {
        HttpPost post = new HttpPost(accountsBaseUrl + "/api/token");
        // The client id and secret joined by a colon, then Base64, e.g. "a" and "b" give "a:b",
        // encoded as "YTpi".
        String basic = Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        post.setHeader("Authorization", "Basic " + basic);
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        post.setEntity(new StringEntity("grant_type=authorization_code&code=" + encode(code)
                + "&redirect_uri=" + encode(redirectUri(ex)), StandardCharsets.UTF_8));
        // Status and body are copied out inside the handler, so the response is consumed before
        // execute returns; no entity gives an empty body.
        String[] answer = ex.httpClient().execute(post, response -> new String[] {
                Integer.toString(response.getCode()),
                response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)});
        // Anything but 200 is a failure, other 2xx codes included.
        if (!"200".equals(answer[0])) {
            throw new java.io.IOException("Spotify token endpoint answered HTTP " + answer[0]);
        }
        JsonNode json = MAPPER.readTree(answer[1]);
        // A missing or non-text field gives null here rather than throwing.
        String accessToken = json.path("access_token").asString(null);
        if (accessToken == null || accessToken.isBlank()) {
            throw new java.io.IOException("Spotify token answer carried no access token");
        }
        Map<String, String> patches = new LinkedHashMap<>();
        patches.put("accessToken", accessToken);
        // A missing refresh token is left out of the patch, so the saved one is kept rather than
        // blanked.
        String refreshToken = json.path("refresh_token").asString(null);
        if (refreshToken != null && !refreshToken.isBlank()) {
            patches.put("refreshToken", refreshToken);
        }
        // A lifetime in seconds, 3600 when Spotify omits it, stored as text because patches are
        // string maps.
        patches.put("expiresInSeconds", Long.toString(json.path("expires_in").asLong(3600L)));
        return patches;
    }

    /** The loopback redirect URI registered for the Spotify app, on this server's port. */
    private static String redirectUri(ProviderHttpExchange ex) {
        return "http://127.0.0.1:" + ex.serverPort() + CALLBACK_PATH;
    }

    private static String encode(String value) {
        // Null encodes as an empty string.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
