package fr.zalritia.diggo.provider.soundcloud;

import fr.zalritia.diggo.lib.externalsource.ProviderSettingsApplyResult;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsHtml;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext;

import java.util.Map;

/**
 * Settings panel for the SoundCloud plugin: a download folder hint with back and save actions.
 */
public final class SoundcloudProviderSettingsPanel implements ProviderSettingsContribution {

    @Override
    public String providerId() {
        return "soundcloud";
    }

    @Override
    public String renderHtml(ProviderSettingsViewContext ctx) {
        // Each label passes through ProviderSettingsHtml.text before it is spliced into the
        // literal markup below; no raw label is appended.
        String saveLabel = ProviderSettingsHtml.text(ctx.label("save"));
        String backLabel = ProviderSettingsHtml.text(ctx.label("back"));
        String downloadDirHint = ProviderSettingsHtml.text(ctx.label("downloadDirHint"));
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"settings-plugins-soundcloud-panel\">");
        // hx-boost="false" on the form, and on the back link below, makes them plain browser
        // navigation rather than htmx-boosted requests, so a submit reloads the full page.
        html.append("<form id=\"settings-chat-form\" method=\"post\" action=\"/settings/plugins/soundcloud\"")
            .append(" class=\"settings-chat-form\" hx-boost=\"false\">");
        html.append("<p class=\"settings-hub-hint\">").append(downloadDirHint).append("</p>");
        // The back link returns to the plugin list, and the submit button posts the form, which
        // carries no input fields, to the plugin's own settings route.
        html.append("<div class=\"settings-panel-actions\">")
            .append("<a href=\"/settings/plugins\" class=\"btn-secondary\" hx-boost=\"false\">")
            .append(backLabel)
            .append("</a>")
            .append("<button class=\"btn-save\" type=\"submit\">")
            .append(saveLabel)
            .append("</button></div>");
        html.append("</form></div>");
        return html.toString();
    }

    @Override
    public ProviderSettingsApplyResult apply(Map<String, String> form, ProviderSettingsViewContext ctx) {
        // The form sends no fields, so there is nothing to validate or store, and an empty map is
        // reported as success.
        return ProviderSettingsApplyResult.ok(Map.of());
    }
}
