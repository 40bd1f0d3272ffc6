/*
 * Registers the "anthropic" plugin, which provides an LLM backend and a settings panel. It
 * supplies a catalog entry, the settings panel and its web assets. A chat provider is built only
 * once an API key credential is stored. The catalog entry declares one credential field, "apiKey".
 * llm() reads that same key from the runtime credentials, so the two names must stay in step.
 */
package fr.zalritia.diggo.provider.anthropic;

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

/** Anthropic LLM plugin. Capabilities: LLM + settings. */
public final class AnthropicExternalProvider implements ExternalProvider {

    @Override public String id() { return "anthropic"; }

    @Override public int llmPriority() { return 30; }

    @Override public String displayName() { return "Anthropic"; }

    /**
     * EnumSet.of builds a new set on each call. Only LLM and SETTINGS are declared, matching the
     * llm(), settings() and web() overrides below.
     */
    @Override public Set<ExternalCapability> capabilities() {
        return EnumSet.of(ExternalCapability.LLM, ExternalCapability.SETTINGS);
    }

    @Override
    public Optional<ProviderCatalogInfo> catalogInfo() {
        // The credential field name "apiKey" must match the key read in llm(). The i18n label key
        // is passed both for that field and as the last argument.
        return Optional.of(new ProviderCatalogInfo(
                "https://console.anthropic.com",
                "/static/plugins/anthropic/logo.svg",
                List.of(new ProviderCredentialField("apiKey", "settings.chat.anthropic.api_key", true)),
                "settings.chat.anthropic.api_key"));
    }

    @Override
    public Optional<ProviderSettingsContribution> settings() {
        return Optional.of(new AnthropicLlmSettingsPanel());
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        return Optional.of(new AnthropicLlmWebContribution());
    }

    @Override
    public Optional<LlmProvider> llm(ProviderRuntime runtime) {
        var key = runtime.credentials().get("apiKey");
        // With no stored apiKey no provider is built, so an unconfigured plugin simply offers no
        // LLM.
        if (key.isEmpty()) return Optional.empty();
        // The "model" and "baseUrl" extras are optional Strings. When absent they are passed on as
        // null, which leaves any defaulting to AnthropicLlmProvider.
        String model = runtime.extra("model", String.class).orElse(null);
        return Optional.of(new AnthropicLlmProvider(key.get(), model, runtime.extra("baseUrl", String.class).orElse(null)));
    }
}
