/*
 * Renders the page shown once a duplicate merge finishes: a heading, a body line and one back
 * link, all wrapped in the shared layout under the merge-complete page title. renderMap unpacks a
 * parameter map and forwards to render, which writes fixed markup and escaped message text in
 * order.
 */
package gg.jte.generated.precompiled.duplicates;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class JtedoneGenerated {
	public static final String JTE_NAME = "duplicates/done.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,3,3,3,5,5,5,6,6,6,8,8,9,9,9,10,10,11,11,11,12,12,15,15,15,16,0,0,1,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String source) {
		jteOutput.writeContent("\n");
		// The page body is an anonymous HtmlContent that the layout calls back into, so its markup
		// lands wherever the layout places it.
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.merge_complete"), new HtmlContent() {
			@Override
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    <h2 class=\"stats-page-title\">");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("duplicates.done_heading"));
				jteOutput.writeContent("</h2>\n    <p>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("duplicates.done_body"));
				jteOutput.writeContent("</p>\n    <p>\n        ");
				// A null source is checked first, so only the exact value "track" links back to
				// /tracks; anything else, null included, links to /cleanup.
				if (source != null && source.equals("track")) {
					jteOutput.writeContent("\n        <a class=\"cleanup-back\" href=\"/tracks\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("common.back_tracks"));
					jteOutput.writeContent("</a>\n        ");
				} else {
					jteOutput.writeContent("\n        <a class=\"cleanup-back\" href=\"/cleanup\" hx-boost=\"false\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("cleanup.back"));
					jteOutput.writeContent("</a>\n        ");
				}
				jteOutput.writeContent("\n    </p>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.get("source"));
	}
}
