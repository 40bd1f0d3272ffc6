package fr.zalritia.diggo.provider.essentia;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

/** Web contribution for the Essentia provider: an i18n bundle prefix and a static root, no route, no player backend. */
public final class EssentiaProviderWebContribution implements ProviderWebContribution {

    /**
     * The classpath prefix under which the Essentia i18n bundles must live; renaming the resource
     * folder requires changing this value too.
     */
    private static final String I18N_PREFIX = "META-INF/diggo/i18n/essentia";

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
        // Essentia serves static assets from this path, unlike iTunes, which contributes none.
        return Optional.of("static/plugins/essentia");
    }

    @Override
    public Optional<String> playerBackendId() {
        // Empty because Essentia plays nothing; it only analyzes files.
        return Optional.empty();
    }
}
