package fr.zalritia.diggo.provider.ollama;

import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;
import fr.zalritia.diggo.lib.llm.LlmProvider;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Ollama (local LLM server) exposed as an external provider: an LLM backend with its settings
 * panel and web resources. It needs no credential, only a reachable server.
 */
public final class OllamaExternalProvider implements ExternalProvider {

    @Override
    public String id() {
        // Must match the id OllamaLlmSettingsPanel builds its option field names from, or the
        // options it saves are not read back by llm().
        return "ollama";
    }

    /**
     * Ranked first: a local server keeps the library on this machine.
     */
    @Override
    public int llmPriority() {
        return 10;
    }

    @Override
    public String displayName() {
        return "Ollama";
    }

    @Override
    public Set<ExternalCapability> capabilities() {
        return EnumSet.of(ExternalCapability.LLM, ExternalCapability.SETTINGS);
    }

    @Override
    public Optional<ProviderCatalogInfo> catalogInfo() {
        // No credential field: LlmProviders treats the provider as credential-less, so it is only
        // used when it answers its ping (or is the preferred provider).
        return Optional.of(new ProviderCatalogInfo(
                "https://ollama.com",
                "/static/plugins/ollama/logo.svg",
                List.of(),
                "settings.chat.ollama.base_url"));
    }

    @Override
    public Optional<ProviderSettingsContribution> settings() {
        // A new panel on each call; it holds no state of its own.
        return Optional.of(new OllamaLlmSettingsPanel());
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        return Optional.of(new OllamaLlmWebContribution());
    }

    /**
     * Always present: a missing model or base URL falls back to the provider defaults.
     */
    @Override
    public Optional<LlmProvider> llm(ProviderRuntime runtime) {
        // "model" and "baseUrl" are the option names the settings panel saves; either may be
        // absent, and null then selects the provider default.
        String model = runtime.extra("model", String.class).orElse(null);
        return Optional.of(new OllamaLlmProvider(runtime.extra("baseUrl", String.class).orElse(null), model));
    }
}
