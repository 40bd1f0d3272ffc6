/*
 * Contributes no HTTP routes and no player backend, only a classpath i18n prefix and a static
 * asset folder.
 */
package fr.zalritia.diggo.provider.mistral;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

/** Mistral provider — contributes i18n + a static asset folder for its logo. */
public final class MistralLlmWebContribution
        implements ProviderWebContribution {
    @Override public List<ProviderRoute> routes() { return List.of(); }
    @Override public Optional<String> i18nClasspathPrefix() {
        return Optional.of("META-INF/diggo/i18n/mistral");
    }
    /**
     * This folder backs the logo path "/static/plugins/mistral/logo.svg" in the catalog info, so
     * renaming one means renaming the other.
     */
    @Override public Optional<String> staticRoot() {
        return Optional.of("static/plugins/mistral");
    }
    @Override public Optional<String> playerBackendId() {
        return Optional.empty();
    }
}
