/*
 * Renders the Spotify settings panel as one HTML string and turns the posted form back into
 * credential patches. renderHtml reads display values from the view context (the masked id and
 * secret, the redirect URI, and the "hasUserOAuth" and "connectReady" flags) and draws each
 * credential input through field. apply reads the same field names back through patch. The input
 * names double as patch keys and as the prefix of the clear buttons, so what renderHtml writes and
 * what patch looks for must stay in step. Nothing is kept between calls.
 */
package fr.zalritia.diggo.provider.spotify;

import fr.zalritia.diggo.lib.externalsource.ProviderSettingsApplyResult;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsHtml;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Spotify panel: the app's client id and secret (masked, blank keeps the saved value, a
 * {@code .reset} flag clears it), the redirect URI to register, and the account connection.
 * Applying turns the posted {@code clientId} / {@code clientSecret} fields into credential patches.
 */
public final class SpotifyProviderSettingsPanel implements ProviderSettingsContribution {

    /**
     * These names are the input names, the patch keys, and the prefix of the "<name>.reset" clear
     * buttons. Renaming one changes what apply looks for.
     */
    static final String FORM_CLIENT_ID = "clientId";
    static final String FORM_CLIENT_SECRET = "clientSecret";

    @Override
    public String providerId() {
        // Same segment as the form action and the disconnect URL below, and as the settings page
        // the OAuth handlers redirect back to.
        return "spotify";
    }

    @Override
    public String renderHtml(ProviderSettingsViewContext ctx) {
        // Every label and context value passes through ProviderSettingsHtml.text before it is
        // written. Only fixed markup and the constant field names go in unescaped.
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"settings-plugins-spotify-panel\">");
        // The plain action still submits without htmx. With htmx, hx-swap="none" posts the form
        // without replacing anything on the page.
        html.append("<form id=\"settings-chat-form\" method=\"post\" action=\"/settings/plugins/spotify/credentials\""
                + " class=\"settings-chat-form\" hx-post=\"/settings/plugins/spotify/credentials\" hx-swap=\"none\">");
        html.append("<p class=\"settings-hub-hint\">").append(ProviderSettingsHtml.text(ctx.label("hint"))).append("</p>");
        // Both inputs take their placeholder from the masked saved value. The secret is a password
        // input, so typed text is hidden too.
        field(html, ctx, FORM_CLIENT_ID, "clientIdMasked", "clientId", "text");
        field(html, ctx, FORM_CLIENT_SECRET, "clientSecretMasked", "clientSecret", "password");
        // Shown so the user can register it with the Spotify app. The OAuth handlers send their
        // own loopback callback as redirect_uri, so the registered value and that callback have to
        // agree for the token exchange to succeed.
        html.append("<p class=\"settings-hub-hint\">").append(ProviderSettingsHtml.text(ctx.label("redirectHint")))
                .append(" <code>").append(ProviderSettingsHtml.text(ctx.value("redirectUri"))).append("</code></p>");
        html.append("<p class=\"settings-hub-hint\">").append(ProviderSettingsHtml.text(ctx.label("downloadDirHint"))).append("</p>");
        html.append("<div class=\"settings-panel-actions\">")
                .append("<a href=\"/settings/plugins\" class=\"btn-secondary\" hx-boost=\"false\">")
                .append(ProviderSettingsHtml.text(ctx.label("back"))).append("</a>")
                .append("<button class=\"btn-save\" type=\"submit\">")
                .append(ProviderSettingsHtml.text(ctx.label("save"))).append("</button></div>");
        // The credentials form is closed first, so the disconnect form below is a sibling and not
        // nested inside it. HTML does not allow nested forms.
        html.append("</form>");
        // Connected: a status line and the disconnect form; otherwise the connect link, offered
        // once the app is configured and the plugin enabled.
        if ("true".equals(ctx.value("hasUserOAuth"))) {
            // The disconnect posts with hx-boost="false", so it is a full page navigation.
            html.append("<p class=\"settings-hub-hint\">").append(ProviderSettingsHtml.text(ctx.label("connected"))).append("</p>")
                    .append("<form method=\"post\" action=\"/settings/plugins/spotify/disconnect\" hx-boost=\"false\">")
                    .append("<button type=\"submit\" class=\"btn-secondary\">")
                    .append(ProviderSettingsHtml.text(ctx.label("disconnect"))).append("</button></form>");
        } else if ("true".equals(ctx.value("connectReady"))) {
            // The link carries no return_to, so after the callback the browser lands on the
            // settings page with ?oauth=ok and not on /tracks. hx-boost="false" lets the browser
            // itself follow the redirect to Spotify's consent page.
            html.append("<div class=\"settings-panel-actions\"><a class=\"btn-primary\" hx-boost=\"false\" href=\"")
                    .append(SpotifyOAuthHandlers.AUTHORIZE_PATH).append("\">")
                    .append(ProviderSettingsHtml.text(ctx.label("connect"))).append("</a></div>");
        }
        html.append("</div>");
        return html.toString();
    }

    /**
     * ctx.value(maskedKey) must not be null, since isBlank is called on it. The input value is
     * always written empty, so a saved secret never appears in the page, only its masked form as
     * the placeholder.
     */
    private static void field(StringBuilder html, ProviderSettingsViewContext ctx, String name,
                              String maskedKey, String labelKey, String type) {
        String masked = ctx.value(maskedKey);
        // A non-blank masked value counts as saved. For example, a masked id gives class
        // "is-filled", data-saved="true" and a clear button, while an empty string gives
        // "is-missing" and no button.
        boolean saved = !masked.isBlank();
        html.append("<div class=\"catalog-service-field\">")
                .append("<label for=\"plugin-spotify-").append(name).append("\">")
                .append(ProviderSettingsHtml.text(ctx.label(labelKey))).append("</label>")
                .append("<input id=\"plugin-spotify-").append(name).append("\" class=\"catalog-cred-input ")
                .append(saved ? "is-filled" : "is-missing").append("\"")
                .append(" type=\"").append(type).append("\" name=\"").append(name).append("\"")
                .append(" autocomplete=\"off\" value=\"\"")
                .append(" placeholder=\"").append(ProviderSettingsHtml.text(masked)).append("\"")
                .append(" data-saved=\"").append(saved).append("\">");
        // The clear button is a submit named for example "clientSecret.reset" with value "true".
        // Clicking it submits the whole form with that flag, and patch then clears the field.
        if (saved) {
            html.append("<button class=\"btn-pencil catalog-cred-clear\" type=\"submit\" name=\"")
                    .append(name).append(".reset\" value=\"true\" title=\"Clear\" aria-label=\"Clear\">")
                    .append("<i class=\"fa-regular fa-trash-can\" aria-hidden=\"true\"></i></button>");
        }
        html.append("</div>");
    }

    /**
     * Per field: a {@code .reset} flag clears it (empty value plus the {@code …Reset} marker), a
     * blank value keeps the saved one, anything else replaces it, stripped.
     */
    @Override
    public ProviderSettingsApplyResult apply(Map<String, String> form, ProviderSettingsViewContext ctx) {
        // Insertion order keeps the client id patches ahead of the secret's.
        Map<String, String> patches = new LinkedHashMap<>();
        // A null form yields an ok result with no patches, so every saved value is kept.
        if (form != null) {
            patch(form, FORM_CLIENT_ID, patches);
            patch(form, FORM_CLIENT_SECRET, patches);
        }
        return ProviderSettingsApplyResult.ok(patches);
    }

    /**
     * Worked example: {"clientId":" abc "} gives clientId="abc".
     * {"clientSecret":"x","clientSecret.reset":"true"} gives clientSecret="" and
     * clientSecretReset="true". An absent or blank value adds nothing.
     */
    private static void patch(Map<String, String> form, String name, Map<String, String> patches) {
        String value = form.get(name);
        // The reset flag is tested first, so it wins even when the field also carries typed text.
        if ("true".equals(form.get(name + ".reset"))) {
            patches.put(name, "");
            patches.put(name + "Reset", "true");
        } else if (value != null && !value.isBlank()) {
            patches.put(name, value.strip());
        }
    }
}
