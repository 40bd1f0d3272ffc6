/*
 * Renders the small mark for a source row: its provider logo if it has one, or else its initial
 * letter. Logo rendering is handed off to the shared source icon renderer.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.externalsource.ProviderLogo;
import fr.zalritia.diggo.lib.web.SourcePanelRow;

import gg.jte.generated.precompiled.Jte_source_iconGenerated;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_source_markGenerated {
	public static final String JTE_NAME = "tracks/_source_mark.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,5,5,5,5,5,5,5,6,0,0,3,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, SourcePanelRow row) {
		jteOutput.writeContent("\n");
		// Kind NONE means there is no logo to draw, so the row's initial text stands in; it is
		// aria-hidden because it is decorative.
		if (row.logo().kind() == ProviderLogo.Kind.NONE) {
			jteOutput.writeContent("<span class=\"source-initial\" aria-hidden=\"true\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(row.initial());
			jteOutput.writeContent("</span>");
		} else {
			// The logo value is passed on together with an empty string as the second argument.
			Jte_source_iconGenerated.render(jteOutput, jteHtmlInterceptor, row.logo().value(), "");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing "row" entry becomes null, and render then fails when it reads the logo.
		SourcePanelRow row = (SourcePanelRow)params.get("row");
		render(jteOutput, jteHtmlInterceptor, row);
	}
}
