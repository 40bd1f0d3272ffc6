/*
 * Declares the YouTube provider's web extras: only an i18n classpath prefix, with no routes,
 * static root or player backend.
 */
package fr.zalritia.diggo.provider.youtube;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

public final class YoutubeProviderWebContribution implements ProviderWebContribution {

    @Override
    public List<ProviderRoute> routes() {
        return List.of();
    }

    @Override
    public Optional<String> i18nClasspathPrefix() {
        return Optional.of("META-INF/diggo/i18n/youtube");
    }

    @Override
    public Optional<String> staticRoot() {
        // Empty, so this provider contributes no static assets of its own.
        return Optional.empty();
    }

    @Override
    public Optional<String> playerBackendId() {
        return Optional.empty();
    }
}
