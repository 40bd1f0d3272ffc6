/*
 * Renders the Bandcamp settings panel as one HTML form and turns its submission into setting
 * patches. renderHtml fills a single StringBuilder in a fixed order: wizard buttons, the pairing
 * button, the cookie field, two checkboxes, the format dropdown and the footer. Each helper reads
 * labels and stored values from the view context and escapes them through
 * ProviderSettingsHtml.text. apply builds patches only from the cookie field and its reset flag.
 * The stored "cookieMasked" value decides whether the reconfigure and trash buttons appear.
 */
package fr.zalritia.diggo.provider.bandcamp;

import fr.zalritia.diggo.lib.externalsource.ProviderSettingsApplyResult;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsHtml;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext;
import fr.zalritia.diggo.provider.bandcamp.purchase.PurchaseFormat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Bandcamp panel of the settings hub: renders the panel body as a form posting to
 * {@code /settings/plugins/bandcamp}. Applying keeps the form-field names verbatim
 * ({@code providers.bandcamp.cookie}, {@code …​.reset}: reset wins, empty keeps, non-empty
 * replaces).
 */
public final class BandcampProviderSettingsPanel implements ProviderSettingsContribution {

    /**
     * The input's name, the reset button's name (with ".reset" appended) and apply's lookups all
     * derive from this constant, so changing it keeps the three in step.
     */
    static final String FORM_COOKIE = "providers.bandcamp.cookie";

    @Override
    public String providerId() {
        return "bandcamp";
    }

    @Override
    public String renderHtml(ProviderSettingsViewContext ctx) {
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"settings-plugins-bandcamp-panel\">");
        // hx-boost="false" makes the POST a plain full-page submit rather than an htmx-boosted
        // request.
        html.append("<form id=\"settings-chat-form\" method=\"post\" action=\"/settings/plugins/bandcamp\""
                + " class=\"settings-chat-form\" hx-boost=\"false\">");
        html.append("<p class=\"settings-hub-hint\">").append(ProviderSettingsHtml.text(ctx.label("blurb"))).append("</p>");
        html.append("<div class=\"settings-panel-actions\">");
        wizardButtons(html, ctx);
        html.append("</div>");
        connect(html, ctx);
        cookie(html, ctx);
        option(html, ctx, "splitArtistTitle");
        option(html, ctx, "removeComment");
        purchaseFormat(html, ctx);
        // The back link leaves without posting; the submit button posts every field of this form
        // to the action on the form tag.
        html.append("<div class=\"settings-panel-actions\">"
                + "<a href=\"/settings/plugins\" class=\"btn-secondary\" hx-boost=\"false\">")
                .append(ProviderSettingsHtml.text(ctx.label("back"))).append("</a>"
                + "<button class=\"btn-save\" type=\"submit\">").append(ProviderSettingsHtml.text(ctx.label("save"))).append("</button></div>");
        html.append("</form></div>");
        return html.toString();
    }

    /** The connect wizard button; {@code connectReconfigure} (only when a cookie is saved) opens
     * the wizard on step 2. */
    private static void wizardButtons(StringBuilder html, ProviderSettingsViewContext ctx) {
        html.append("<button type=\"button\" class=\"btn-primary\" "
                        + "data-source-connect=\"bandcamp\" data-fallback-url=\"/settings/plugins/bandcamp\">")
                .append(ProviderSettingsHtml.text(ctx.label("connectWizard"))).append("</button>");
        // A non-blank masked value means a cookie is saved, so a second button can reopen the
        // wizard directly on step 2.
        if (!ctx.value("cookieMasked").isBlank()) {
            html.append("<button type=\"button\" class=\"btn-secondary\" "
                            + "data-source-connect=\"bandcamp\" data-fallback-url=\"/settings/plugins/bandcamp\" "
                            + "data-start-step=\"2\">")
                    .append(ProviderSettingsHtml.text(ctx.label("connectReconfigure"))).append("</button>");
        }
    }

    /**
     * Connect: a button carrying the pairing URL and its state labels, plus a hidden status line.
     */
    private static void connect(StringBuilder html, ProviderSettingsViewContext ctx) {
        // type="button" keeps this from submitting the form; the pairing URL and the per-state
        // labels travel as data attributes for the page script.
        html.append("<div class=\"settings-plugins-bandcamp-actions\">"
                        + "<button type=\"button\" class=\"btn-test\" data-bandcamp-connect")
                .append(" data-pair-url=\"/settings/plugins/bandcamp/cookie/pair\"");
        connectAttr(html, "data-label-idle", ctx.label("connect"));
        connectAttr(html, "data-label-working", ctx.label("connectWorking"));
        connectAttr(html, "data-label-ok", ctx.label("connectOk"));
        connectAttr(html, "data-label-fail", ctx.label("connectFail"));
        connectAttr(html, "data-pairing-template", ctx.label("connectPairing"));
        connectAttr(html, "data-hint-desktop-only", ctx.label("connectDesktopOnly"));
        html.append(">").append(ProviderSettingsHtml.text(ctx.label("connect"))).append("</button></div>");
        html.append("<p id=\"bandcamp-connect-status\" class=\"settings-hub-hint\" hidden></p>");
    }

    private static void connectAttr(StringBuilder html, String name, String value) {
        // The value is escaped so that a quote inside a label cannot end the attribute early.
        html.append(' ').append(name).append("=\"").append(ProviderSettingsHtml.text(value)).append('"');
    }

    /** The session cookie input: masked placeholder, empty value (blank = keep saved), and a
     * trash button that submits the {@code .reset} flag. */
    private static void cookie(StringBuilder html, ProviderSettingsViewContext ctx) {
        // Derived the same way as in wizardButtons, so the reconfigure button and the trash button
        // appear together.
        boolean saved = !ctx.value("cookieMasked").isBlank();
        html.append("<div class=\"catalog-service-field\">")
                .append("<label for=\"plugin-bandcamp-cookie\">").append(ProviderSettingsHtml.text(ctx.label("cookie"))).append("</label>")
                .append("<input id=\"plugin-bandcamp-cookie\" class=\"catalog-cred-input ")
                        .append(saved ? "is-filled" : "is-missing").append("\"")
                        .append(" type=\"password\" name=\"").append(FORM_COOKIE).append("\"")
                        .append(" autocomplete=\"new-password\" value=\"\"")
                        .append(" placeholder=\"").append(ProviderSettingsHtml.text(ctx.value("cookieMasked"))).append("\"")
                        .append(" data-saved=\"").append(saved).append("\"")
                        .append(" oninput=\"syncCatalogCredInput(this)\">");
        if (saved) {
            // Clicking the trash button submits the form with FORM_COOKIE.reset=true, which apply
            // honours even if a new cookie was typed.
            html.append("<button class=\"btn-pencil catalog-cred-clear\" type=\"submit\" name=\"")
                    .append(FORM_COOKIE).append(".reset\" value=\"true\"")
                    .append(" title=\"Clear\" aria-label=\"Clear\">")
                    .append("<i class=\"fa-regular fa-trash-can\" aria-hidden=\"true\"></i></button>");
        }
        html.append("</div>");
        html.append("<p class=\"settings-hub-hint\">").append(ProviderSettingsHtml.text(ctx.label("cookieHint"))).append("</p>");
    }

    /** The download formats offered in the dropdown, in display order. */
    private static final java.util.Map<PurchaseFormat, String> FORMAT_NAMES = formatNames();

    private static java.util.Map<PurchaseFormat, String> formatNames() {
        // Insertion order is the dropdown's display order, so reordering these puts lines reorders
        // the options.
        java.util.Map<PurchaseFormat, String> names = new java.util.LinkedHashMap<>();
        names.put(PurchaseFormat.MP3_320, "MP3 320 kbps");
        names.put(PurchaseFormat.MP3_V0, "MP3 V0 (variable bit rate)");
        names.put(PurchaseFormat.FLAC, "FLAC (lossless)");
        names.put(PurchaseFormat.ALAC, "ALAC (Apple Lossless)");
        names.put(PurchaseFormat.WAV, "WAV");
        names.put(PurchaseFormat.AIFF_LOSSLESS, "AIFF (lossless)");
        names.put(PurchaseFormat.AAC_HI, "AAC");
        return names;
    }

    /** The wanted download format for purchases: the stored key when it names an importable
     * format, otherwise {@link PurchaseFormat#defaultFormat()}. */
    private static void purchaseFormat(StringBuilder html, ProviderSettingsViewContext ctx) {
        // A stored key that fromKey does not recognise, or one naming a format that is not
        // importable, selects the default format instead.
        PurchaseFormat current = PurchaseFormat.fromKey(ctx.value("purchaseFormat"))
                .filter(PurchaseFormat::importable).orElse(PurchaseFormat.defaultFormat());
        html.append("<div class=\"settings-field\">")
                .append("<label for=\"bandcamp-purchase-format\">").append(ProviderSettingsHtml.text(ctx.label("purchaseFormat"))).append("</label>")
                .append("<select id=\"bandcamp-purchase-format\" name=\"purchaseFormat\" class=\"field-input\">");
        for (java.util.Map.Entry<PurchaseFormat, String> entry : FORMAT_NAMES.entrySet()) {
            // If current is not one of the seven listed formats, no option is marked selected and
            // the browser shows the first one, MP3 320.
            html.append("<option value=\"").append(entry.getKey().key()).append("\"")
                    .append(entry.getKey() == current ? " selected" : "").append(">")
                    .append(ProviderSettingsHtml.text(entry.getValue())).append("</option>");
        }
        html.append("</select></div>");
        html.append("<p class=\"settings-hub-hint\">").append(ProviderSettingsHtml.text(ctx.label("purchaseFormatHint"))).append("</p>");
    }

    /** One boolean option as a checkbox, checked unless the stored value is {@code "false"}. */
    private static void option(StringBuilder html, ProviderSettingsViewContext ctx, String name) {
        // Only the exact string "false" unchecks the box; a null value, "true" or "FALSE" all
        // leave it checked.
        boolean checked = !"false".equals(ctx.value(name));
        // An unchecked box posts nothing at all, and a checked one posts "true".
        html.append("<label class=\"settings-checkbox-label\">"
                + "<input type=\"checkbox\" name=\"").append(name).append("\" value=\"true\"")
                .append(checked ? " checked" : "").append("> ").append(ProviderSettingsHtml.text(ctx.label(name)))
                .append("</label>");
        // The hint label key is the option name with "Hint" appended, for example
        // "splitArtistTitleHint".
        html.append("<p class=\"settings-hub-hint\">").append(ProviderSettingsHtml.text(ctx.label(name + "Hint"))).append("</p>");
    }

    @Override
    public ProviderSettingsApplyResult apply(Map<String, String> form, ProviderSettingsViewContext ctx) {
        // Insertion order keeps "cookie" ahead of "cookieReset" in the result.
        Map<String, String> patches = new LinkedHashMap<>();
        // A null form yields no cookie and no reset, so the result is an empty patch map.
        String cookie = form == null ? null : form.get(FORM_COOKIE);
        // The reset is checked first, so a posted reset flag wins over any cookie typed in the
        // same submission.
        if (form != null && "true".equals(form.get(FORM_COOKIE + ".reset"))) {
            // Clearing is expressed as an empty cookie plus an explicit cookieReset flag, which
            // keeps it distinct from the blank-keeps case below.
            patches.put("cookie", "");
            patches.put("cookieReset", "true");
        } else if (cookie != null && !cookie.isBlank()) {
            // Surrounding whitespace is stripped, so " abc " is stored as "abc"; an empty or
            // whitespace-only field adds no patch.
            patches.put("cookie", cookie.strip());        // blank keeps the stored value
        }
        // Every path ends here with an ok result; apply never reports a validation error.
        return ProviderSettingsApplyResult.ok(patches);
    }
}
