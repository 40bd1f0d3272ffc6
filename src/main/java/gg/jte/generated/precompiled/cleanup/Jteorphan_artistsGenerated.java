/*
 * Renders the orphan artists page inside the shared layout: a sub-page header, then either a none
 * message or a count with the tools bar and a two-column table of id and name. The body goes to
 * the layout as an HtmlContent callback, which reads artists and tools when the layout calls
 * writeTo. renderMap casts the map entries and delegates to render.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.ToolAction;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

public final class Jteorphan_artistsGenerated {
	public static final String JTE_NAME = "cleanup/orphan_artists.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,8,8,8,10,10,12,12,13,13,13,14,14,15,15,15,16,16,22,22,22,26,26,28,28,28,29,29,29,31,31,35,35,37,37,37,38,0,0,5,6,0,0,0};
	/**
	 * artists must be non-null because isEmpty is always called on it; tools is used only when the
	 * list has entries.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<Artist> artists, List<ToolAction> tools) {
		jteOutput.writeContent("\n");
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.orphan_artists"), new HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    ");
				Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.orphan_artists"));
				jteOutput.writeContent("\n\n    ");
				if (artists.isEmpty()) {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("cleanup.orphan_artists.none"));
					jteOutput.writeContent("</p>\n    ");
				} else {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					// The count message gets the list size, so two artists pass 2 and yield two
					// table rows.
					jteOutput.writeUserContent(Messages.t("cleanup.orphan_artists.count", artists.size()));
					jteOutput.writeContent("</p>\n    ");
					Jte_page_toolsGenerated.render(jteOutput, jteHtmlInterceptor, tools);
					// The ID header is literal text, while the name header comes from Messages.
					jteOutput.writeContent("\n    <div class=\"soft-deleted-debug-output\">\n        <table style=\"border-collapse:collapse;font-family:monospace;font-size:0.8rem;\">\n            <thead>\n                <tr>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">ID</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("common.name"));
					jteOutput.writeContent("</th>\n                </tr>\n            </thead>\n            <tbody>\n                ");
					// Rows follow list order; id is written without a guard, while a null name
					// renders as an empty cell.
					for (var a : artists) {
						jteOutput.writeContent("\n                <tr>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(a.id());
						jteOutput.writeContent("</td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(a.name() != null ? a.name() : "");
						jteOutput.writeContent("</td>\n                </tr>\n                ");
					}
					jteOutput.writeContent("\n            </tbody>\n        </table>\n    </div>\n    ");
				}
				jteOutput.writeContent("\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * The list casts are unchecked, so a wrong element type shows up only when a row reads id or
	 * name.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		var artists = (List<Artist>)params.get("artists");
		var tools = (List<ToolAction>)params.get("tools");
		render(jteOutput, jteHtmlInterceptor, artists, tools);
	}
}
