package fr.zalritia.diggo.provider.itunes;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

/** Web contribution for the iTunes provider: a labeled i18n bundle prefix, no route, no static resource, no player backend. */
public final class ItunesProviderWebContribution implements ProviderWebContribution {

    private static final String I18N_PREFIX = "META-INF/diggo/i18n/itunes";

    @Override
    public List<ProviderRoute> routes() {
        return List.of();
    }

    @Override
    public Optional<String> i18nClasspathPrefix() {
        return Optional.of(I18N_PREFIX);
    }

    @Override
    public Optional<String> staticRoot() {
        // No static resources, unlike Essentia, which serves a static root.
        return Optional.empty();
    }

    @Override
    public Optional<String> playerBackendId() {
        return Optional.empty();
    }
}
