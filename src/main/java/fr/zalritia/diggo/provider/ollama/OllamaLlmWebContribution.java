package fr.zalritia.diggo.provider.ollama;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

/** i18n and static assets for the ollama settings; no routes of its own. */
public final class OllamaLlmWebContribution implements ProviderWebContribution {

    /**
     * No HTTP endpoints of its own, so only the message bundle, the static assets and no player
     * backend are registered for this provider.
     */
    @Override public List<ProviderRoute> routes() { return List.of(); }

    @Override public Optional<String> i18nClasspathPrefix() {
        // The static root matches the logo path given in OllamaExternalProvider.catalogInfo.
        return Optional.of("META-INF/diggo/i18n/ollama");
    }

    /**
     * Classpath folder the assets are served from; moving it breaks the logo path set in
     * catalogInfo.
     */
    @Override public Optional<String> staticRoot() {
        return Optional.of("static/plugins/ollama");
    }

    /** Empty because this plugin plays no audio. */
    @Override public Optional<String> playerBackendId() { return Optional.empty(); }
}
