package fr.zalritia.diggo.provider.spotify;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

/**
 * The Spotify provider's web contribution: the user OAuth routes and the playback token route, the
 * message bundle, the static assets and the Web Playback SDK player backend.
 */
public final class SpotifyProviderWebContribution implements ProviderWebContribution {

    private final SpotifyOAuthHandlers oauth;

    /**
     * @param oauth the OAuth handlers; {@code null} falls back to {@link SpotifyOAuthHandlers#SHARED}
     */
    public SpotifyProviderWebContribution(SpotifyOAuthHandlers oauth) {
        // Falling back to SHARED keeps the routes on the same state store as other users of
        // SHARED.
        this.oauth = oauth != null ? oauth : SpotifyOAuthHandlers.SHARED;
    }

    @Override
    public List<ProviderRoute> routes() {
        // The callback path is the redirect URI the settings show for the Spotify app.
        return List.of(
                new ProviderRoute("GET", SpotifyOAuthHandlers.AUTHORIZE_PATH, oauth::handleAuthorize),
                new ProviderRoute("GET", SpotifyOAuthHandlers.CONNECT_PATH, oauth::handleAuthorize),
                new ProviderRoute("GET", SpotifyOAuthHandlers.CALLBACK_PATH, oauth::handleCallback),
                new ProviderRoute("GET", SpotifyOAuthHandlers.PLAYER_TOKEN_PATH, oauth::handlePlayerToken));
    }

    @Override
    public Optional<String> i18nClasspathPrefix() {
        return Optional.of("META-INF/diggo/i18n/spotify");
    }

    @Override
    public Optional<String> staticRoot() {
        return Optional.of("static/plugins/spotify");
    }

    @Override
    public Optional<String> playerBackendId() {
        // The player backend id the Web Playback SDK player is registered under.
        return Optional.of("spotify");
    }
}
