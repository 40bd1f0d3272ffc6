/*
 * Describes one pluggable chat provider to the host. It supplies a fixed id, display name and LLM
 * priority, the LLM and SETTINGS capabilities, and catalog metadata with a single required api-key
 * credential, along with a settings panel and a web contribution. The host calls llm with a
 * runtime to get a chat backend. That call reads the stored key plus the optional model and
 * base-URL extras, and builds a client only when a key is stored.
 */
package fr.zalritia.diggo.provider.openai;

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
 * OpenAI exposed as an external provider: an LLM backend with its settings panel and web resources.
 */
public final class OpenAiExternalProvider implements ExternalProvider {

    @Override
    public String id() {
        return "openai";
    }

    @Override
    public int llmPriority() {
        // Fixed ranking value reported for LLM selection among providers; how it is compared with
        // other providers' values is decided by the caller.
        return 20;
    }

    @Override
    public String displayName() {
        return "OpenAI";
    }

    @Override
    public Set<ExternalCapability> capabilities() {
        return EnumSet.of(ExternalCapability.LLM, ExternalCapability.SETTINGS);
    }

    @Override
    public Optional<ProviderCatalogInfo> catalogInfo() {
        return Optional.of(new ProviderCatalogInfo(
                "https://platform.openai.com",
                "/static/plugins/openai/logo.svg",
                List.of(new ProviderCredentialField("apiKey", "settings.chat.openai.api_key", true)),
                "settings.chat.openai.api_key"));
    }

    @Override
    public Optional<ProviderSettingsContribution> settings() {
        return Optional.of(new OpenAiLlmSettingsPanel());
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        return Optional.of(new OpenAiLlmWebContribution());
    }

    @Override
    public Optional<LlmProvider> llm(ProviderRuntime runtime) {
        // The key comes from the runtime's credential store, not from an extra, under the same
        // "apiKey" field name the catalog declares.
        Optional<String> key = runtime.credentials().get("apiKey");
        // With no stored key the provider answers empty instead of throwing, so a caller can treat
        // it as not configured. A key that is present but blank still reaches the constructor,
        // which rejects it with IllegalArgumentException.
        if (key.isEmpty()) {
            return Optional.empty();
        }
        // Absent extras become null. The three-argument constructor maps a null base URL to its
        // default endpoint and a null or blank model to DEFAULT_MODEL, so neither needs a default
        // here.
        String model = runtime.extra("model", String.class).orElse(null);
        return Optional.of(new OpenAiLlmProvider(key.get(), model, runtime.extra("baseUrl", String.class).orElse(null)));
    }
}
