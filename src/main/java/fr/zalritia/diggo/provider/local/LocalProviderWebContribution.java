package fr.zalritia.diggo.provider.local;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

/**
 * Local-files provider — no HTTP routes, no static assets, but does
 * contribute i18n bundles under {@code META-INF/diggo/i18n/local}.
 */
public final class LocalProviderWebContribution implements ProviderWebContribution {

    @Override public List<ProviderRoute> routes() { return List.of(); }
    /**
     * Bundles are looked up under this classpath prefix; it must stay in step with the provider id
     * "local".
     */
    @Override public Optional<String> i18nClasspathPrefix() {
        return Optional.of("META-INF/diggo/i18n/local");
    }
    /**
     * No static assets and no player backend, so both stay empty.
     */
    @Override public Optional<String> staticRoot() { return Optional.empty(); }
    @Override public Optional<String> playerBackendId() { return Optional.empty(); }
}
