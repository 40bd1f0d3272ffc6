package fr.zalritia.diggo.wiring;

import fr.zalritia.diggo.lib.enrich.source.SpotifyOAuthTokens;
import fr.zalritia.diggo.lib.enrich.source.SpotifyTokenProvider;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.hc.client5.http.classic.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists Spotify user OAuth tokens rotated by an {@link
 * SpotifyTokenProvider} back into the global settings and credentials file.
 *
 * <p>Encapsulates the on-disk shape of the {@code spotify.*} credential fields
 * so callers can hand off input tokens + the {@code onTokensUpdated} /
 * {@code onTokensCleared} callbacks without duplicating the persistence logic.
 */
public final class SpotifyUserTokenPersistence {

    private static final Logger log = LoggerFactory.getLogger(SpotifyUserTokenPersistence.class);

    private SpotifyUserTokenPersistence() { }

    /**
     * Parses the persisted unix epoch (millis) into a {@code long}, treating
     * blank or malformed values as {@code 0} (= "no known expiry").
     */
    public static long parseExpiresAt(String raw) {
        // 0 means no known expiry; callers must not read it as the epoch.
        if (raw == null || raw.isBlank()) {
            return 0L;
        }
        try {
            // Trimmed so "  1700000000000 " parses; other malformed text falls back to 0.
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Builds the callback that persists freshly acquired (or refreshed)
     * access/refresh tokens to the credentials file. Reads the active
     * settings from {@link SettingsHolder} at call time, mutates the
     * credentials slice, and saves to disk. The expiry is encoded as a
     * unix epoch in milliseconds.
     */
    public static Consumer<SpotifyOAuthTokens> onTokensUpdated() {
        return tokens -> {
            // Settings are fetched on each invocation, so a reload after the callback was built is
            // still honored.
            DiggoSettings settings = SettingsHolder.get();
            CredentialsSettings creds = settings.getCredentials();
            creds.setSpotifyAccessToken(tokens.accessToken());
            // A refresh response may omit the refresh token; the stored one is kept unless a
            // non-blank one arrives.
            if (tokens.refreshToken() != null && !tokens.refreshToken().isBlank()) {
                creds.setSpotifyRefreshToken(tokens.refreshToken());
            }
            // Absolute expiry in millis; for example 3600 seconds becomes now + 3,600,000.
            long expiresAt = System.currentTimeMillis() + (tokens.expiresInSeconds() * 1000L);
            creds.setSpotifyTokenExpiresAt(Long.toString(expiresAt));
            saveQuietly(settings);
        };
    }

    /**
     * Builds the callback that wipes the persisted tokens: reads active
     * settings, blanks the three spotify token fields, and saves to disk.
     */
    public static Runnable onTokensCleared() {
        // All three fields are cleared together, so no stale expiry remains without its token.
        return () -> {
            DiggoSettings settings = SettingsHolder.get();
            CredentialsSettings creds = settings.getCredentials();
            creds.setSpotifyAccessToken(null);
            creds.setSpotifyRefreshToken(null);
            creds.setSpotifyTokenExpiresAt(null);
            saveQuietly(settings);
        };
    }

    /**
     * A save failure is only logged: the in-memory tokens stay updated but may be lost on restart.
     */
    private static void saveQuietly(DiggoSettings settings) {
        try {
            DiggoSettingsWriter.save(settings);
        } catch (IOException e) {
            log.warn("Failed to persist Spotify user tokens to credentials file", e);
        }
    }

    /**
     * Builds the shared {@link SpotifyTokenProvider} from the stored
     * credentials, wired to persist token updates and clears.
     */
    public static SpotifyTokenProvider sharedTokenProvider(CredentialsSettings creds,
                                                           HttpClient httpClient) {
        return SpotifyTokenProvider.shared(
                "https://accounts.spotify.com",
                creds.getSpotifyClientId(),
                creds.getSpotifyClientSecret(),
                creds.getSpotifyAccessToken(),
                creds.getSpotifyRefreshToken(),
                parseExpiresAt(creds.getSpotifyTokenExpiresAt()),
                httpClient,
                onTokensUpdated(),
                onTokensCleared());
    }
}
