/*
 * Renders the provider picker as a grid of three cards. The rekordbox and filesystem cards are
 * each a small POST form that sends a hidden provider value to the shared formAction; the third
 * card is disabled and has no form. activeProviderId decides which card carries the is-active
 * class. showConfigure adds a check mark for configured providers and a link to each provider's
 * settings page. When a schema report is given, the rekordbox card also shows the expected
 * database version and fingerprint.
 */
package gg.jte.generated.precompiled.setup;

import fr.zalritia.diggo.lib.library.schema.SchemaDriftReport;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.WebHtmlEscape;

/**
 * Source picker grid. Each card is a {@code <form>} that POSTs the chosen provider to the
 * caller-supplied {@code formAction}.
 *
 * <p>With {@code showConfigure=true} each card exposes a Configure link to its dedicated
 * {@code /settings/library/<provider>} page.
 *
 * @param formAction          form action attribute
 * @param rekordboxVersion    rekordbox version string surfaced in the "needs X" label
 * @param activeProviderId    active provider id; its card gets the {@code is-active} class
 * @param showConfigure       render the per-card Configure link and configured checks
 * @param rekordboxConfigured renders a check mark on the rekordbox card when {@code showConfigure} is set
 * @param filesystemConfigured renders a check mark on the filesystem card when {@code showConfigure} is set
 * @param schemaReport        optional rekordbox DB-version / schema-fingerprint chip
 */
public final class Jte_source_cardsGenerated {
	public static final String JTE_NAME = "setup/_source_cards.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,12,12,13,13,14,14,15,15,18,18,18,18,18,18,18,18,18,19,19,21,21,22,22,22,22,22,22,22,22,22,24,24,24,24,24,24,24,24,24,29,29,29,30,30,30,31,31,33,33,33,34,34,34,35,35,35,37,37,40,40,42,42,42,43,43,46,46,46,46,46,46,46,46,46,47,47,49,49,50,50,50,50,50,50,50,50,50,55,55,55,57,57,57,60,60,62,62,62,63,63,75,75,75,76,76,76,77,77,77,81,0,0,4,5,6,7,8,9,10,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String formAction, String rekordboxVersion, String activeProviderId, boolean showConfigure, boolean rekordboxConfigured, boolean filesystemConfigured, SchemaDriftReport schemaReport) {
		jteOutput.writeContent("\n");
		// The comparison starts from the literal, so a null activeProviderId marks neither card
		// active instead of throwing.
		boolean rekordboxActive = "rekordbox".equals(activeProviderId);
		jteOutput.writeContent("\n");
		boolean filesystemActive = "filesystem".equals(activeProviderId);
		jteOutput.writeContent("\n");
		// Example: with activeProviderId "filesystem", the rekordbox card gets "setup-source-card"
		// and the filesystem card gets "setup-source-card is-active". An id that matches neither
		// leaves both cards plain.
		String rekordboxCardClass = rekordboxActive ? "setup-source-card is-active" : "setup-source-card";
		jteOutput.writeContent("\n");
		String filesystemCardClass = filesystemActive ? "setup-source-card is-active" : "setup-source-card";
		jteOutput.writeContent("\n\n<div class=\"setup-source-grid\">\n    <div");
		{
			String __jte_html_attribute_0 = rekordboxCardClass;
			// The class attribute, name included, is written only when
			// TemplateUtils.isAttributeRendered accepts the value. The context switches to the
			// class attribute for escaping and then returns to the div.
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" class=\"");
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\"");
			}
		}
		jteOutput.writeContent(">\n        ");
		// The check mark needs both flags, so rekordboxConfigured has no effect while
		// showConfigure is false.
		if (showConfigure && rekordboxConfigured) {
			jteOutput.writeContent("\n        <span class=\"settings-hub-mark ok setup-source-configured\" aria-hidden=\"true\">✓</span>\n        ");
		}
		jteOutput.writeContent("\n        <form method=\"post\"");
		{
			// Both cards post to the same formAction. Only the hidden provider input that follows
			// tells the handler which card was picked.
			String __jte_html_attribute_1 = formAction;
			// If the value is rejected, the form is written without an action attribute, and
			// browsers then submit to the current page's URL.
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" action=\"");
				jteOutput.setContext("form", "action");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("form", null);
				jteOutput.writeContent("\"");
			}
		}
		jteOutput.writeContent(" hx-boost=\"false\">\n            <input type=\"hidden\" name=\"provider\" value=\"rekordbox\">\n            <button type=\"submit\" class=\"setup-source-btn\"");
		{
			// The localized provider name becomes the button's accessible name, because the
			// visible content is a logo image with empty alt text.
			String __jte_html_attribute_2 = Messages.t("settings.library.provider.rekordbox");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("button", "aria-label");
				jteOutput.writeUserContent(__jte_html_attribute_2);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
		}
		jteOutput.writeContent(">\n                <span class=\"setup-source-icon setup-source-icon--logo\" aria-hidden=\"true\">\n                    <img class=\"setup-source-logo\" src=\"/static/icons/rekordbox-logo-text.svg\"\n                         alt=\"\" width=\"180\" height=\"25\">\n                </span>\n                <span class=\"setup-source-blurb\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("setup.source.rekordbox.blurb"));
		jteOutput.writeContent("</span>\n                <span class=\"setup-source-soon\">");
		jteOutput.setContext("span", null);
		// The rekordbox version string is passed as an argument to the localized "needs" message
		// rather than written out separately.
		jteOutput.writeUserContent(Messages.t("setup.source.rekordbox.needs", rekordboxVersion));
		jteOutput.writeContent("</span>\n                ");
		// The schema chip is left out entirely when no report is supplied. The database version
		// goes through normal escaping inside the code element.
		if (schemaReport != null) {
			jteOutput.writeContent("\n                <span class=\"setup-source-schema\">\n                    <code>DBVersion ");
			jteOutput.setContext("code", null);
			jteOutput.writeUserContent(schemaReport.expectedDbVersion());
			jteOutput.writeContent("</code>\n                    ");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("drift.checksum"));
			jteOutput.writeContent("\n                    <code>");
			jteOutput.setContext("code", null);
			// The fingerprint is escaped once by WebHtmlEscape.text and written as it is.
			jteOutput.writeUnsafeContent(WebHtmlEscape.text(schemaReport.expectedFingerprint()));
			jteOutput.writeContent("</code>\n                </span>\n                ");
		}
		jteOutput.writeContent("\n            </button>\n        </form>\n        ");
		// The Configure link points to a fixed per-provider path and does not depend on
		// rekordboxConfigured, so an unconfigured provider still gets the link.
		if (showConfigure) {
			jteOutput.writeContent("\n        <a class=\"setup-source-configure\" href=\"/settings/library/rekordbox\"\n           hx-boost=\"false\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("settings.library.manage_configure"));
			jteOutput.writeContent("</a>\n        ");
		}
		jteOutput.writeContent("\n    </div>\n\n    <div");
		{
			// This is the same conditional class attribute as on the rekordbox card, driven by
			// filesystemActive.
			String __jte_html_attribute_3 = filesystemCardClass;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
				jteOutput.writeContent(" class=\"");
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent(__jte_html_attribute_3);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\"");
			}
		}
		jteOutput.writeContent(">\n        ");
		if (showConfigure && filesystemConfigured) {
			jteOutput.writeContent("\n        <span class=\"settings-hub-mark ok setup-source-configured\" aria-hidden=\"true\">✓</span>\n        ");
		}
		jteOutput.writeContent("\n        <form method=\"post\"");
		{
			String __jte_html_attribute_4 = formAction;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
				jteOutput.writeContent(" action=\"");
				jteOutput.setContext("form", "action");
				jteOutput.writeUserContent(__jte_html_attribute_4);
				jteOutput.setContext("form", null);
				jteOutput.writeContent("\"");
			}
		}
		// Unlike the rekordbox button, this one has no aria-label; its visible label span gives it
		// an accessible name.
		jteOutput.writeContent(" hx-boost=\"false\">\n            <input type=\"hidden\" name=\"provider\" value=\"filesystem\">\n            <button type=\"submit\" class=\"setup-source-btn\">\n                <span class=\"setup-source-brand\">\n                    <span class=\"setup-source-icon setup-source-icon--light\" aria-hidden=\"true\"><i class=\"fa-solid fa-file-waveform\"></i></span>\n                    <span class=\"setup-source-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("settings.library.provider.filesystem"));
		jteOutput.writeContent("</span>\n                </span>\n                <span class=\"setup-source-blurb\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("setup.source.filesystem.blurb"));
		jteOutput.writeContent("</span>\n            </button>\n        </form>\n        ");
		if (showConfigure) {
			jteOutput.writeContent("\n        <a class=\"setup-source-configure\" href=\"/settings/library/filesystem\"\n           hx-boost=\"false\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("settings.library.manage_configure"));
			jteOutput.writeContent("</a>\n        ");
		}
		// The third card is markup only. It has no form and no button, aria-disabled is set, and
		// tabindex -1 keeps its inner element out of the tab order, so it can never submit a
		// provider.
		jteOutput.writeContent("\n    </div>\n\n    <div class=\"setup-source-card is-disabled\" aria-disabled=\"true\">\n        <div class=\"setup-source-btn\" tabindex=\"-1\">\n            <span class=\"setup-source-icon\" aria-hidden=\"true\">\n                <svg class=\"setup-source-svg\" viewBox=\"0 0 24 24\" width=\"28\" height=\"28\" fill=\"none\" xmlns=\"http://www.w3.org/2000/svg\">\n                    <rect x=\"3\" y=\"5\" width=\"7\" height=\"14\" rx=\"1.5\" stroke=\"currentColor\" stroke-width=\"1.6\"/>\n                    <rect x=\"14\" y=\"5\" width=\"7\" height=\"14\" rx=\"1.5\" stroke=\"currentColor\" stroke-width=\"1.6\" stroke-dasharray=\"2.5 2\"/>\n                    <path d=\"M11 12h2.5M12.5 10.5L14 12l-1.5 1.5\" stroke=\"currentColor\" stroke-width=\"1.6\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>\n                </svg>\n            </span>\n            <span class=\"setup-source-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("setup.source.future.label"));
		jteOutput.writeContent("</span>\n            <span class=\"setup-source-blurb\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("setup.source.future.blurb"));
		jteOutput.writeContent("</span>\n            <span class=\"setup-source-soon\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("setup.source.future.soon"));
		jteOutput.writeContent("</span>\n        </div>\n    </div>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// These casts are unchecked. A missing showConfigure, rekordboxConfigured or
		// filesystemConfigured key throws NullPointerException on unboxing. A missing schemaReport
		// is simply null and hides the chip.
		String formAction = (String)params.get("formAction");
		String rekordboxVersion = (String)params.get("rekordboxVersion");
		String activeProviderId = (String)params.get("activeProviderId");
		boolean showConfigure = (boolean)params.get("showConfigure");
		boolean rekordboxConfigured = (boolean)params.get("rekordboxConfigured");
		boolean filesystemConfigured = (boolean)params.get("filesystemConfigured");
		SchemaDriftReport schemaReport = (SchemaDriftReport)params.get("schemaReport");
		render(jteOutput, jteHtmlInterceptor, formAction, rekordboxVersion, activeProviderId, showConfigure, rekordboxConfigured, filesystemConfigured, schemaReport);
	}
}
