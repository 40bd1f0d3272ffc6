/*
 * Adds nothing to the web layer except a classpath prefix for Discogs i18n resources; routes are
 * an empty list and the static root and player backend are empty.
 */
package fr.zalritia.diggo.provider.discogs;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

public final class DiscogsProviderWebContribution implements ProviderWebContribution {

    @Override
    public List<ProviderRoute> routes() {
        return List.of();
    }

    @Override
    public Optional<String> i18nClasspathPrefix() {
        return Optional.of("META-INF/diggo/i18n/discogs");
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
