/*
 * Supplies TheAudioDB's web extras: an i18n classpath prefix and a static asset root, with no
 * routes and no player backend.
 */
package fr.zalritia.diggo.provider.theaudiodb;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

public final class TheAudioDbProviderWebContribution implements ProviderWebContribution {

    @Override
    public List<ProviderRoute> routes() {
        // An empty list adds no HTTP endpoints for this provider.
        return List.of();
    }

    @Override
    public Optional<String> i18nClasspathPrefix() {
        return Optional.of("META-INF/diggo/i18n/theaudiodb");
    }

    @Override
    public Optional<String> staticRoot() {
        return Optional.of("static/plugins/theaudiodb");
    }

    @Override
    public Optional<String> playerBackendId() {
        return Optional.empty();
    }
}
