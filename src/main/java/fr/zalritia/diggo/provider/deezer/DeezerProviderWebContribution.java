package fr.zalritia.diggo.provider.deezer;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

/**
 * The Deezer provider's web contribution: the ARL pairing, capture, status and test routes, the
 * message bundle and the static assets — no player backend.
 */
public final class DeezerProviderWebContribution implements ProviderWebContribution {

    /**
     * Never null once constructed; every route below binds a handler of this instance.
     */
    private final DeezerArlHandlers arl;

    /**
     * @param arl the ARL handlers; {@code null} falls back to {@link DeezerArlHandlers#SHARED}
     */
    public DeezerProviderWebContribution(DeezerArlHandlers arl) {
        this.arl = arl != null ? arl : DeezerArlHandlers.SHARED;
    }

    @Override
    public List<ProviderRoute> routes() {
        // Under the settings page's own path, like Bandcamp's cookie routes; the test route
        // redirects back to /settings/plugins/deezer for form posts.
        return List.of(
                new ProviderRoute("POST", "/settings/plugins/deezer/arl/pair", arl::handlePair),
                new ProviderRoute("POST", "/settings/plugins/deezer/arl", arl::handleArlCapture),
                new ProviderRoute("GET", "/settings/plugins/deezer/status", arl::handleStatus),
                new ProviderRoute("POST", "/settings/plugins/deezer/test", arl::handleTest));
    }

    @Override
    public Optional<String> i18nClasspathPrefix() {
        // A classpath prefix for the message bundle, not a URL path.
        return Optional.of("META-INF/diggo/i18n/deezer");
    }

    @Override
    public Optional<String> staticRoot() {
        return Optional.of("static/plugins/deezer");
    }

    /**
     * Empty because this provider plays nothing; it only manages the ARL.
     */
    @Override
    public Optional<String> playerBackendId() {
        return Optional.empty();
    }
}
