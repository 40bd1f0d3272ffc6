package fr.zalritia.diggo.provider.soundcloud;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

/**
 * Web half of the SoundCloud provider: no routes, no static assets and no
 * player backend, only the i18n bundle prefix.
 */
public final class SoundcloudProviderWebContribution implements ProviderWebContribution {

    @Override
    public List<ProviderRoute> routes() {
        // No routes are contributed, so the provider adds nothing to the web router.
        return List.of();
    }

    @Override
    public Optional<String> i18nClasspathPrefix() {
        // Classpath prefix under which the SoundCloud message bundles are looked up.
        return Optional.of("META-INF/diggo/i18n/soundcloud");
    }

    @Override
    public Optional<String> staticRoot() {
        return Optional.empty();
    }

    @Override
    public Optional<String> playerBackendId() {
        return Optional.empty();
    }

}
