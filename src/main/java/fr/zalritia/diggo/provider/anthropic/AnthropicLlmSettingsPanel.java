/*
 * Renders the anthropic settings form as an HTML string from two shared helpers: an API key field,
 * then a model field. The field names come from LlmSettingsKeys, using the provider id and the
 * option names "apiKey" and "model". apply() inspects nothing and returns a success result with an
 * empty map.
 */
package fr.zalritia.diggo.provider.anthropic;

import fr.zalritia.diggo.lib.externalsource.LlmSettingsKeys;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsApplyResult;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsHtml;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext;

import java.util.Map;

/** Anthropic API key + model fields (no custom apply logic). */
public final class AnthropicLlmSettingsPanel implements ProviderSettingsContribution {

    @Override public String providerId() { return "anthropic"; }

    @Override
    public String renderHtml(ProviderSettingsViewContext ctx) {
        String keyField = LlmSettingsKeys.credentialField("anthropic", "apiKey");
        String modelField = LlmSettingsKeys.optionField("anthropic", "model");
        // Only the exact string "true" counts as saved; null or any other value gives false. The
        // key field then renders from the masked value instead.
        boolean saved = "true".equals(ctx.value("credential.apiKey.saved"));
        StringBuilder html = new StringBuilder();
        html
                .append(ProviderSettingsHtml.apiKeyField(
                        ctx.label("api_key"), keyField, saved,
                        ctx.value("credential.apiKey.masked"), ctx.label("clear")))
                .append(ProviderSettingsHtml.modelField(
                        "anthropic", ctx.label("model"), modelField,
                        ctx.value("option.model"), "claude-sonnet-4-5"));
        return html.toString();
    }

    @Override
    public ProviderSettingsApplyResult apply(Map<String, String> form, ProviderSettingsViewContext ctx) {
        // Every submission succeeds with no extra changes, whatever the form holds.
        return ProviderSettingsApplyResult.ok(Map.of());
    }
}
