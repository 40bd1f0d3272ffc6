/*
 * Renders a small brand block for a library provider chosen by providerId. Exactly one of three
 * branches is written: a rekordbox logo image, a file-waveform icon with the localized filesystem
 * label, or a generic SVG icon followed by the caller's providerLabel. renderMap adapts a
 * parameter map to the typed render call.
 */
package gg.jte.generated.precompiled.settings;

import java.util.Map;

public final class Jte_library_brandGenerated {
	public static final String JTE_NAME = "settings/_library_brand.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,5,5,6,6,8,8,12,12,12,12,12,12,12,12,12,15,15,18,18,18,20,20,29,29,29,31,31,32,0,0,2,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String providerId, String providerLabel) {
		jteOutput.writeContent("\n");

    // The literal is on the left of equals, so a null providerId gives false instead of throwing,
    // and that case ends up in the generic branch.
    final boolean rekordboxBrand = "rekordbox".equals(providerId);

		jteOutput.writeContent("\n");

    final boolean filesystemBrand = "filesystem".equals(providerId);

		jteOutput.writeContent("\n\n");
		// rekordbox is tested first; because the two flags come from equality with different
		// literals, at most one of them can be true.
		if (rekordboxBrand) {
			jteOutput.writeContent("\n<div class=\"settings-library-brand\">\n    <span class=\"setup-source-icon setup-source-icon--logo\" aria-hidden=\"true\">\n        <img class=\"setup-source-logo\" src=\"/static/icons/rekordbox-logo-text.svg\"\n            ");
			var __jte_html_attribute_0 = fr.zalritia.diggo.lib.web.Messages.t("settings.library.provider.rekordbox");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" alt=\"");
				jteOutput.setContext("img", "alt");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\"");
			}
			// The logo has a fixed size of 180 by 25, and its alt text is left out when the
			// localized message fails isAttributeRendered.
			jteOutput.writeContent(" width=\"180\" height=\"25\">\n    </span>\n</div>\n");
		}
		else if (filesystemBrand) {
			jteOutput.writeContent("\n<div class=\"settings-library-brand setup-source-brand\">\n    <span class=\"setup-source-icon setup-source-icon--light\" aria-hidden=\"true\"><i class=\"fa-solid fa-file-waveform\"></i></span>\n    <span class=\"setup-source-label\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.library.provider.filesystem"));
			jteOutput.writeContent("</span>\n</div>\n");
		}
		else {
			// Only this fallback branch writes providerLabel, escaped as span text; the two named
			// providers take their labels from Messages and ignore it.
			jteOutput.writeContent("\n<div class=\"settings-library-brand setup-source-brand\">\n    <span class=\"setup-source-icon\" aria-hidden=\"true\">\n        <svg class=\"setup-source-svg\" viewBox=\"0 0 24 24\" width=\"28\" height=\"28\" fill=\"none\" xmlns=\"http://www.w3.org/2000/svg\">\n            <rect x=\"3\" y=\"5\" width=\"7\" height=\"14\" rx=\"1.5\" stroke=\"currentColor\" stroke-width=\"1.6\"/>\n            <rect x=\"14\" y=\"5\" width=\"7\" height=\"14\" rx=\"1.5\" stroke=\"currentColor\" stroke-width=\"1.6\" stroke-dasharray=\"2.5 2\"/>\n            <path d=\"M11 12h2.5M12.5 10.5L14 12l-1.5 1.5\" stroke=\"currentColor\" stroke-width=\"1.6\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>\n        </svg>\n    </span>\n    <span class=\"setup-source-label\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(providerLabel);
			jteOutput.writeContent("</span>\n</div>\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Both values are cast to String, so missing keys pass null through to render, where they
		// select the fallback branch.
		render(jteOutput, jteHtmlInterceptor, (String)params.get("providerId"), (String)params.get("providerLabel"));
	}
}
