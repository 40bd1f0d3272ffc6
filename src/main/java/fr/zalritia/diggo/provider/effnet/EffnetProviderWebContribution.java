package fr.zalritia.diggo.provider.effnet;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

/**
 * What the EffNet provider brings to a Diggo host: no routes, its i18n bundle prefix,
 * its static root and no player backend.
 */
public final class EffnetProviderWebContribution implements ProviderWebContribution {

    @Override
    public List<ProviderRoute> routes() {
        return List.of();
    }

    @Override
    public Optional<String> i18nClasspathPrefix() {
        // Classpath prefix under which the host looks up this provider's i18n bundle.
        return Optional.of("META-INF/diggo/i18n/effnet");
    }

    @Override
    public Optional<String> staticRoot() {
        // Static assets are served from this plugin-specific directory.
        return Optional.of("static/plugins/effnet");
    }

    @Override
    public Optional<String> playerBackendId() {
        // EffNet does not register a player.
        return Optional.empty();
    }
}
