package fr.zalritia.diggo.lib.enrich.source;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.apache.hc.client5.http.classic.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out Spotify Web API tokens. With a connected user (a refresh token, or an access token
 * that has not expired) the user's token is used and refreshed shortly before it expires;
 * otherwise an application token is obtained through the Client Credentials grant.
 * <p>
 * {@link #shared} keeps one provider per application (accounts host, client id and secret), so
 * enrich, download, catalog and alternatives use the same token; {@link #clearShared()} forgets
 * them all, after which the next call rebuilds from the stored credentials.
 */
public class SpotifyTokenProvider {

    private static final Logger log = LoggerFactory.getLogger(SpotifyTokenProvider.class);

    /** A token this close to its expiry is renewed first (60 s). */
    private static final long EXPIRY_MARGIN_MS = 60_000L;

    private static final Map<String, SpotifyTokenProvider> SHARED = new ConcurrentHashMap<>();

    private final SpotifyOAuthClient oauth;
    private final LongSupplier clock;
    private volatile Consumer<SpotifyOAuthTokens> onTokensUpdated;
    private volatile Runnable onTokensCleared;

    /** The user's tokens; expiry as unix epoch milliseconds (0 = unknown, treated as expired). */
    private String userAccessToken;
    private String userRefreshToken;
    private long userExpiresAtEpochMs;

    /** The application (client credentials) token. */
    private String appAccessToken;
    private long appExpiresAtEpochMs;

    public SpotifyTokenProvider(String accountsBaseUrl, String clientId, String clientSecret,
                                String accessToken, String refreshToken, long expiresAtEpochMs,
                                HttpClient httpClient,
                                Consumer<SpotifyOAuthTokens> onTokensUpdated, Runnable onTokensCleared) {
        this(new SpotifyOAuthClient(accountsBaseUrl, clientId, clientSecret, httpClient),
                accessToken, refreshToken, expiresAtEpochMs, onTokensUpdated, onTokensCleared,
                System::currentTimeMillis);
    }

    SpotifyTokenProvider(SpotifyOAuthClient oauth, String accessToken, String refreshToken, long expiresAtEpochMs,
                         Consumer<SpotifyOAuthTokens> onTokensUpdated, Runnable onTokensCleared, LongSupplier clock) {
        this.oauth = oauth;
        this.userAccessToken = blankToNull(accessToken);
        this.userRefreshToken = blankToNull(refreshToken);
        this.userExpiresAtEpochMs = expiresAtEpochMs;
        this.onTokensUpdated = onTokensUpdated;
        this.onTokensCleared = onTokensCleared;
        this.clock = clock;
    }

    /**
     * The provider shared by every caller of the same application. The stored user tokens seed it
     * when it is first built; later calls return it as it is, taking over the callbacks they pass
     * when those are not {@code null}.
     */
    public static SpotifyTokenProvider shared(String accountsBaseUrl, String clientId, String clientSecret,
                                              String accessToken, String refreshToken, long expiresAtEpochMs,
                                              HttpClient httpClient,
                                              Consumer<SpotifyOAuthTokens> onTokensUpdated, Runnable onTokensCleared) {
        String key = accountsBaseUrl + "\0" + clientId + "\0" + clientSecret;
        SpotifyTokenProvider provider = SHARED.computeIfAbsent(key, k -> new SpotifyTokenProvider(
                accountsBaseUrl, clientId, clientSecret, accessToken, refreshToken, expiresAtEpochMs,
                httpClient, onTokensUpdated, onTokensCleared));
        if (onTokensUpdated != null) {
            provider.onTokensUpdated = onTokensUpdated;
        }
        if (onTokensCleared != null) {
            provider.onTokensCleared = onTokensCleared;
        }
        return provider;
    }

    /** Forgets every shared provider (credentials or tokens changed). */
    public static void clearShared() {
        SHARED.clear();
    }

    /**
     * A token for Web API calls: the user's when a user is connected, else an application token.
     *
     * @throws IOException when no token can be obtained
     */
    public synchronized String getToken() throws IOException {
        String user = userToken();
        if (user != null) {
            return user;
        }
        long now = clock.getAsLong();
        if (appAccessToken != null && now < appExpiresAtEpochMs - EXPIRY_MARGIN_MS) {
            return appAccessToken;
        }
        SpotifyOAuthTokens tokens = oauth.clientCredentials();
        appAccessToken = tokens.accessToken();
        appExpiresAtEpochMs = clock.getAsLong() + tokens.expiresInSeconds() * 1000L;
        log.debug("Spotify application token acquired (expires in {}s)", tokens.expiresInSeconds());
        return appAccessToken;
    }

    /**
     * The connected user's access token (for the web player), refreshed when needed; {@code null}
     * when no user is connected.
     */
    public synchronized String getUserPlaybackToken() throws IOException {
        return userToken();
    }

    /** Expiry of the user's access token as unix epoch milliseconds (0 when unknown). */
    public synchronized long userExpiresAtEpochMs() {
        return userExpiresAtEpochMs;
    }

    /** Makes the next {@link #getToken()} fetch a fresh token (called after an HTTP 401). */
    public synchronized void invalidateToken() {
        appAccessToken = null;
        appExpiresAtEpochMs = 0L;
        if (userRefreshToken != null) {
            // The user's token is refreshed rather than dropped: the refresh token still holds.
            userExpiresAtEpochMs = 0L;
        } else {
            userAccessToken = null;
        }
    }

    /** The user's valid access token, refreshing it when possible; null without a user session. */
    private String userToken() throws IOException {
        long now = clock.getAsLong();
        if (userAccessToken != null && now < userExpiresAtEpochMs - EXPIRY_MARGIN_MS) {
            return userAccessToken;
        }
        if (userRefreshToken == null) {
            // An expired access token without a refresh token cannot be renewed.
            userAccessToken = null;
            return null;
        }
        SpotifyOAuthTokens fresh;
        try {
            fresh = oauth.refresh(userRefreshToken);
        } catch (SpotifyTokenResponseException e) {
            if (e.httpStatus() == 400 || e.httpStatus() == 401) {
                // The refresh token was revoked: the user session ends and the stored tokens go.
                log.info("Spotify user session ended ({}), falling back to the application token", e.getMessage());
                userAccessToken = null;
                userRefreshToken = null;
                userExpiresAtEpochMs = 0L;
                Runnable cleared = onTokensCleared;
                if (cleared != null) {
                    cleared.run();
                }
                return null;
            }
            throw e;
        }
        userAccessToken = fresh.accessToken();
        if (fresh.refreshToken() != null && !fresh.refreshToken().isBlank()) {
            userRefreshToken = fresh.refreshToken();
        }
        userExpiresAtEpochMs = clock.getAsLong() + fresh.expiresInSeconds() * 1000L;
        Consumer<SpotifyOAuthTokens> updated = onTokensUpdated;
        if (updated != null) {
            updated.accept(fresh);
        }
        log.debug("Spotify user token refreshed (expires in {}s)", fresh.expiresInSeconds());
        return userAccessToken;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
