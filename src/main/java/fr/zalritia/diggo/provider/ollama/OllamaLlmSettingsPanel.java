package fr.zalritia.diggo.provider.ollama;

import fr.zalritia.diggo.lib.externalsource.LlmSettingsKeys;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsApplyResult;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsHtml;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext;

import java.util.Map;

/**
 * Settings panel for the {@code ollama} LLM provider: server base URL and model (no credential).
 */
public final class OllamaLlmSettingsPanel implements ProviderSettingsContribution {

    @Override
    public String providerId() {
        // Must equal OllamaExternalProvider.id(); the option field names below are built from the
        // same "ollama".
        return "ollama";
    }

    @Override
    public String renderHtml(ProviderSettingsViewContext ctx) {
        // Field names come from LlmSettingsKeys so the generic chat form stores them as
        // plugins.ollama.options.baseUrl / .model, which OllamaExternalProvider.llm reads.
        String baseUrlField = LlmSettingsKeys.optionField("ollama", LlmSettingsKeys.OPTION_BASE_URL);
        String modelField = LlmSettingsKeys.optionField("ollama", LlmSettingsKeys.OPTION_MODEL);
        StringBuilder html = new StringBuilder();
        // The placeholder shows DEFAULT_BASE because a blank base URL makes OllamaLlmProvider fall
        // back to it.
        html.append("<label>\n    ").append(ProviderSettingsHtml.text(ctx.label("base_url"))).append("\n")
                .append("    <input type=\"url\" name=\"").append(ProviderSettingsHtml.text(baseUrlField))
                .append("\" value=\"").append(ProviderSettingsHtml.text(ctx.value("option.baseUrl")))
                .append("\" placeholder=\"").append(ProviderSettingsHtml.text(OllamaLlmProvider.DEFAULT_BASE))
                .append("\">\n</label>\n");
        // The saved option.model is prefilled; DEFAULT_MODEL is the same default OllamaLlmProvider
        // applies to a blank model.
        html.append(ProviderSettingsHtml.modelField(
                "ollama",
                ctx.label("model"),
                modelField,
                ctx.value("option.model"),
                OllamaLlmProvider.DEFAULT_MODEL));
        return html.toString();
    }

    /**
     * Always ok with an empty map, so this panel never rejects the form.
     */
    @Override
    public ProviderSettingsApplyResult apply(Map<String, String> form, ProviderSettingsViewContext ctx) {
        // Nothing is stored by this panel itself; the option fields are saved by the shared form.
        return ProviderSettingsApplyResult.ok(Map.of());
    }
}
