/*
 * Renders a sub-page header with a back link to /cleanup and an escaped title; `renderMap` reads
 * `title` from a parameter map and calls `render`.
 */
package gg.jte.generated.precompiled.cleanup;

public final class Jte_subpage_headerGenerated {
	public static final String JTE_NAME = "cleanup/_subpage_header.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,6,6,6,7,7,7,10,0,0,2,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String title) {
		// `hx-boost` set to false makes the back link a normal full page load even when a parent
		// enables boosting.
		jteOutput.writeContent("\n<div class=\"stats-page-header\">\n    <div class=\"stats-page-header-lead\">\n        <a class=\"cleanup-back\" href=\"/cleanup\" hx-boost=\"false\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.back"));
		jteOutput.writeContent("</a>\n        <h2 class=\"stats-page-title\">");
		jteOutput.setContext("h2", null);
		// The caller's title is escaped as heading text, so markup in it shows literally.
		jteOutput.writeUserContent(title);
		jteOutput.writeContent("</h2>\n    </div>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		String title = (String)params.get("title");
		render(jteOutput, jteHtmlInterceptor, title);
	}
}
