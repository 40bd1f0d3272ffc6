package fr.zalritia.diggo.provider.bandcamp;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

/**
 * The Bandcamp provider's web contribution: the cookie-capture routes, the message bundle and the
 * static assets — no player backend.
 */
public final class BandcampProviderWebContribution implements ProviderWebContribution {

    private final BandcampCookieHandlers cookie;

    /**
     * @param cookie the cookie handlers; {@code null} falls back to {@link BandcampCookieHandlers#SHARED}
     */
    public BandcampProviderWebContribution(BandcampCookieHandlers cookie) {
        // A null argument falls back to the shared handlers, so cookie is never null when the
        // routes are built.
        this.cookie = cookie != null ? cookie : BandcampCookieHandlers.SHARED;
    }

    public BandcampProviderWebContribution() {
        this(BandcampCookieHandlers.SHARED);
    }

    @Override
    public List<ProviderRoute> routes() {
        // Both routes are POST and live under the settings panel's own form path; the pair URL
        // matches the data-pair-url rendered by the settings panel.
        return List.of(
                new ProviderRoute("POST", "/settings/plugins/bandcamp/cookie/pair", cookie::handlePair),
                new ProviderRoute("POST", "/settings/plugins/bandcamp/cookie", cookie::handleCookieCapture));
    }

    @Override
    public Optional<String> i18nClasspathPrefix() {
        return Optional.of("META-INF/diggo/i18n/bandcamp");
    }

    @Override
    public Optional<String> staticRoot() {
        return Optional.of("static/plugins/bandcamp");
    }

    @Override
    public Optional<String> playerBackendId() {
        // Empty: this provider contributes no player backend.
        return Optional.empty();
    }
}
