package fr.zalritia.diggo.provider.openai;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

/**
 * Contributes OpenAI's i18n bundle and static resources; the provider has no HTTP routes of its own.
 */
public final class OpenAiLlmWebContribution implements ProviderWebContribution {

    @Override
    public List<ProviderRoute> routes() {
        return List.of();
    }

    @Override
    public Optional<String> i18nClasspathPrefix() {
        // These classpath paths must match where the plugin's bundles are packaged. The static
        // root matches the logo path in OpenAiExternalProvider.catalogInfo.
        return Optional.of("META-INF/diggo/i18n/openai");
    }

    @Override
    public Optional<String> staticRoot() {
        return Optional.of("static/plugins/openai");
    }

    @Override
    public Optional<String> playerBackendId() {
        // There is no player backend because the provider declares no PLAYER capability.
        return Optional.empty();
    }
}
