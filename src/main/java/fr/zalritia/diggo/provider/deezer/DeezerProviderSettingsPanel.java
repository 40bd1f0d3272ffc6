/*
 * Renders the Deezer ARL cookie form and turns its posted fields into credential patches. The
 * input is always rendered empty, and the saved ARL appears only in masked form as the
 * placeholder. A reset button appears only when an ARL is saved. apply reads the same field names
 * that renderHtml writes.
 */
package fr.zalritia.diggo.provider.deezer;

import fr.zalritia.diggo.lib.externalsource.ProviderSettingsApplyResult;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsHtml;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Deezer panel of the settings hub: the ARL cookie field (masked, blank keeps the saved one, a
 * trash button resets it), as a form posting to
 * {@code /settings/plugins/deezer}.
 */
public final class DeezerProviderSettingsPanel implements ProviderSettingsContribution {

    /**
     * The name of both the input and the reset button; the button adds a ".reset" suffix, and
     * apply looks up both names.
     */
    static final String FORM_ARL = "providers.deezer.cookieArl";

    @Override
    public String providerId() {
        return "deezer";
    }

    @Override
    public String renderHtml(ProviderSettingsViewContext ctx) {
        // A non-blank masked value means an ARL is saved. It sets the is-filled or is-missing
        // class, the data-saved flag and whether the trash button is shown.
        String masked = ctx.value("arlMasked");
        boolean saved = !masked.isBlank();
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"settings-plugins-deezer-panel\">");
        html.append("<form id=\"settings-chat-form\" method=\"post\" action=\"/settings/plugins/deezer\""
                + " class=\"settings-chat-form\" hx-boost=\"false\">");
        // The value attribute is always empty, so the saved ARL itself is never written into the
        // page. Submitting the field blank keeps the saved ARL.
        html.append("<div class=\"catalog-service-field\">")
                .append("<label for=\"plugin-deezer-arl\">").append(ProviderSettingsHtml.text(ctx.label("arl"))).append("</label>")
                .append("<input id=\"plugin-deezer-arl\" class=\"catalog-cred-input ")
                .append(saved ? "is-filled" : "is-missing").append("\"")
                .append(" type=\"password\" name=\"").append(FORM_ARL).append("\"")
                .append(" autocomplete=\"new-password\" value=\"\"")
                .append(" placeholder=\"").append(ProviderSettingsHtml.text(masked)).append("\"")
                .append(" data-saved=\"").append(saved).append("\"")
                .append(" oninput=\"syncCatalogCredInput(this)\">");
        if (saved) {
            // Submitting the trash button posts the .reset flag that apply() reads first.
            html.append("<button class=\"btn-pencil catalog-cred-clear\" type=\"submit\" name=\"")
                    .append(FORM_ARL).append(".reset\" value=\"true\"")
                    .append(" title=\"Clear\" aria-label=\"Clear\">")
                    .append("<i class=\"fa-regular fa-trash-can\" aria-hidden=\"true\"></i></button>");
        }
        html.append("</div>");
        html.append("<p class=\"settings-hub-hint\">").append(ProviderSettingsHtml.text(ctx.label("downloadDirHint"))).append("</p>");
        // The back link leaves without posting; only the save button submits the form.
        html.append("<div class=\"settings-panel-actions\">")
                .append("<a href=\"/settings/plugins\" class=\"btn-secondary\" hx-boost=\"false\">")
                .append(ProviderSettingsHtml.text(ctx.label("back"))).append("</a>")
                .append("<button class=\"btn-save\" type=\"submit\">")
                .append(ProviderSettingsHtml.text(ctx.label("save"))).append("</button></div>");
        html.append("</form></div>");
        return html.toString();
    }

    /**
     * Reset wins over a typed value and clears the ARL; a blank field keeps the saved ARL; any
     * other value replaces it.
     */
    @Override
    public ProviderSettingsApplyResult apply(Map<String, String> form, ProviderSettingsViewContext ctx) {
        Map<String, String> patches = new LinkedHashMap<>();
        // A null form yields an empty patch map.
        if (form == null) {
            return ProviderSettingsApplyResult.ok(patches);
        }
        String arl = form.get(FORM_ARL);
        // Reset is checked first. For example, a form with the ARL field set to "abc" and the
        // reset flag set to "true" yields cookieArl "" and cookieArlReset "true", and "abc" is
        // ignored.
        if ("true".equals(form.get(FORM_ARL + ".reset"))) {
            patches.put("cookieArl", "");
            patches.put("cookieArlReset", "true");
        } else if (arl != null && !arl.isBlank()) {
            // A typed ARL is stripped, so " abc " is saved as "abc". A value of only spaces counts
            // as blank and keeps the saved ARL.
            patches.put("cookieArl", arl.strip());
        }
        return ProviderSettingsApplyResult.ok(patches);
    }
}
