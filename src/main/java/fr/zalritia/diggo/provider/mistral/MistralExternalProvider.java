/*
 * Describes the chat backend to the host through its id, priority, display name, catalog entry
 * with one credential field, settings panel and web contribution. The host builds a chat client
 * only through llm(runtime), which reads the stored apiKey credential and the optional model and
 * baseUrl extras. It passes them to MistralLlmProvider, which applies its own defaults.
 */
package fr.zalritia.diggo.provider.mistral;

import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentialField;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;
import fr.zalritia.diggo.lib.llm.LlmProvider;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Mistral external-source provider — composition shell only. Supplies the LLM
 * backend, its settings panel and its web assets.
 */
public final class MistralExternalProvider implements ExternalProvider {

    @Override public String id() { return "mistral"; }
    @Override public int llmPriority() { return 25; }
    @Override public String displayName() { return "Mistral"; }

    @Override public Set<ExternalCapability> capabilities() {
        return EnumSet.of(ExternalCapability.LLM, ExternalCapability.SETTINGS);
    }

    @Override
    public Optional<ProviderCatalogInfo> catalogInfo() {
        // The catalog lists a single credential field named "apiKey", the same name llm() looks up
        // in the runtime credentials, so the two must stay in step. The same message key labels
        // the field and fills the final argument.
        return Optional.of(new ProviderCatalogInfo(
                "https://console.mistral.ai",
                "/static/plugins/mistral/logo.svg",
                java.util.List.of(new ProviderCredentialField("apiKey",
                        "settings.chat.mistral.api_key", true)),
                "settings.chat.mistral.api_key"));
    }

    @Override public Optional<ProviderSettingsContribution> settings() {
        return Optional.of(new MistralLlmSettingsPanel());
    }
    @Override public Optional<ProviderWebContribution> web() {
        return Optional.of(new MistralLlmWebContribution());
    }

    @Override
    public Optional<LlmProvider> llm(ProviderRuntime runtime) {
        // With no stored key, no provider is built and the backend stays unavailable. A key that
        // is present but blank reaches the constructor, which throws IllegalArgumentException.
        Optional<String> key = runtime.credentials().get("apiKey");
        if (key.isEmpty()) return Optional.empty();
        // A missing model stays null, and the provider constructor replaces null or blank with its
        // default model.
        String model = runtime.extra("model", String.class).orElse(null);
        // A null baseUrl makes the three-argument constructor keep the default endpoint.
        return Optional.of(new MistralLlmProvider(key.get(), model, runtime.extra("baseUrl", String.class).orElse(null)));
    }
}
