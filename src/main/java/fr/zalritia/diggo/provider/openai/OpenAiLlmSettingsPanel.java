/*
 * Renders the provider's settings fragment: an API-key input followed by a model field that falls
 * back to the provider's default model. Field names come from LlmSettingsKeys, which ties
 * submitted values to the provider's credential and option keys. When a key is already stored, the
 * panel shows a masked value and a clear label instead of an empty input. Its apply step keeps no
 * state and returns an empty successful result.
 */
package fr.zalritia.diggo.provider.openai;

import fr.zalritia.diggo.lib.externalsource.LlmSettingsKeys;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsApplyResult;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsHtml;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext;

import java.util.Map;

/**
 * Settings panel for the {@code openai} LLM provider (credential + model field).
 */
public final class OpenAiLlmSettingsPanel implements ProviderSettingsContribution {

    @Override
    public String providerId() {
        return "openai";
    }

    @Override
    public String renderHtml(ProviderSettingsViewContext ctx) {
        String keyField = LlmSettingsKeys.credentialField("openai", "apiKey");
        String modelField = LlmSettingsKeys.optionField("openai", "model");
        // The context exposes the saved flag as a string. Only the exact text "true" counts, so a
        // null or any other value renders the no-key state.
        boolean saved = "true".equals(ctx.value("credential.apiKey.saved"));
        StringBuilder html = new StringBuilder();
        html.append(ProviderSettingsHtml.apiKeyField(
                ctx.label("api_key"),
                keyField,
                saved,
                ctx.value("credential.apiKey.masked"),
                ctx.label("clear")));
        // The model field receives the current option value and DEFAULT_MODEL separately, so an
        // unset option can still show which model will be used.
        html.append(ProviderSettingsHtml.modelField(
                "openai",
                ctx.label("model"),
                modelField,
                ctx.value("option.model"),
                OpenAiLlmProvider.DEFAULT_MODEL));
        return html.toString();
    }

    @Override
    public ProviderSettingsApplyResult apply(Map<String, String> form, ProviderSettingsViewContext ctx) {
        // Nothing is stored by this panel itself.
        return ProviderSettingsApplyResult.ok(Map.of());
    }
}
