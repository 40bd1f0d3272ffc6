/*
 * Renders the YouTube provider's settings page as an HTML string and accepts its submission. The
 * page shows a download-directory hint plus back and save controls, and it posts to
 * /settings/plugins/youtube. It matches the URL panel apart from the wrapper class and the form
 * action. The form has no input fields, so apply reads nothing and returns success with an empty
 * map.
 */
package fr.zalritia.diggo.provider.youtube;

import fr.zalritia.diggo.lib.externalsource.ProviderSettingsApplyResult;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsHtml;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext;

import java.util.Map;

public final class YoutubeProviderSettingsPanel implements ProviderSettingsContribution {

    @Override
    public String providerId() {
        return "youtube";
    }

    @Override
    public String renderHtml(ProviderSettingsViewContext ctx) {
        // Each label goes through ProviderSettingsHtml.text before it is appended, rather than
        // inserting raw label text into the markup.
        String saveLabel = ProviderSettingsHtml.text(ctx.label("save"));
        String backLabel = ProviderSettingsHtml.text(ctx.label("back"));
        String downloadDirHint = ProviderSettingsHtml.text(ctx.label("downloadDirHint"));
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"settings-plugins-youtube-panel\">");
        // hx-boost="false" keeps htmx from turning this submission and the back link into AJAX
        // requests, so both do full page loads.
        html.append("<form id=\"settings-chat-form\" method=\"post\" action=\"/settings/plugins/youtube\"")
            .append(" class=\"settings-chat-form\" hx-boost=\"false\">");
        html.append("<p class=\"settings-hub-hint\">").append(downloadDirHint).append("</p>");
        html.append("<div class=\"settings-panel-actions\">")
            .append("<a href=\"/settings/plugins\" class=\"btn-secondary\" hx-boost=\"false\">")
            .append(backLabel).append("</a>")
            .append("<button class=\"btn-save\" type=\"submit\">").append(saveLabel).append("</button>")
            .append("</div>");
        html.append("</form></div>");
        return html.toString();
    }

    @Override
    public ProviderSettingsApplyResult apply(Map<String, String> form, ProviderSettingsViewContext ctx) {
        // With no fields to save, success is reported with an empty map.
        return ProviderSettingsApplyResult.ok(Map.of());
    }
}
