/*
 * Renders the settings form for the chat backend and handles its submission. renderHtml gets the
 * field names for the apiKey credential and the model option from LlmSettingsKeys. It reads the
 * saved flag, the masked key and the current model from the view context, then joins the shared
 * API-key and model widgets into one HTML string. apply reads nothing from the form and always
 * reports success with an empty map.
 */
package fr.zalritia.diggo.provider.mistral;

import fr.zalritia.diggo.lib.externalsource.LlmSettingsKeys;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsApplyResult;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsHtml;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext;

import java.util.Map;

/**
 * Settings contribution for the Mistral chat backend: API key (with Clear
 * checkbox) plus a free Model field.
 */
public final class MistralLlmSettingsPanel implements ProviderSettingsContribution {

    @Override public String providerId() { return "mistral"; }

    @Override
    public String renderHtml(ProviderSettingsViewContext ctx) {
        String keyField = LlmSettingsKeys.credentialField("mistral", "apiKey");
        String modelField = LlmSettingsKeys.optionField("mistral", "model");
        // Only the exact string "true" counts as saved. A missing or different value renders the
        // key field as unsaved.
        boolean saved = "true".equals(ctx.value("credential.apiKey.saved"));

        StringBuilder html = new StringBuilder();
        // The model widget's fallback "mistral-small-latest" is a separate literal equal to
        // MistralLlmProvider.DEFAULT_MODEL, so both must change together.
        html.append(ProviderSettingsHtml.apiKeyField(
                        ctx.label("api_key"), keyField, saved,
                        ctx.value("credential.apiKey.masked"),
                        ctx.label("clear")))
                .append(ProviderSettingsHtml.modelField(
                        "mistral", ctx.label("model"), modelField,
                        ctx.value("option.model"), "mistral-small-latest"));
        return html.toString();
    }

    @Override
    public ProviderSettingsApplyResult apply(
            Map<String, String> form,
            ProviderSettingsViewContext ctx) {
        return ProviderSettingsApplyResult.ok(
                Map.of());
    }
}
