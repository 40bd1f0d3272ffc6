/*
 * Renders the empty-folders page inside the shared layout with a subpage header and one of three
 * bodies. If no root is configured it shows only the unconfigured message; if the path list is
 * empty it shows the "none" message; otherwise it shows the count, the page tools and a table with
 * one escaped row per path. The tools appear only in that last case.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.ToolAction;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jteempty_foldersGenerated {
	public static final String JTE_NAME = "cleanup/empty_folders.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,8,8,8,10,10,12,12,13,13,13,14,14,15,15,15,16,16,17,17,17,18,18,23,23,23,27,27,29,29,29,31,31,35,35,37,37,37,38,0,0,4,5,6,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<String> paths, boolean rootConfigured, List<ToolAction> tools) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.empty_folders"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    ");
				gg.jte.generated.precompiled.cleanup.Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.empty_folders"));
				jteOutput.writeContent("\n\n    ");
				// The rootConfigured test comes first, so paths is never read when no root is
				// configured and may then be null.
				if (!rootConfigured) {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("cleanup.empty_folders.unconfigured"));
					jteOutput.writeContent("</p>\n    ");
				} else if (paths.isEmpty()) {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("cleanup.empty_folders.none"));
					jteOutput.writeContent("</p>\n    ");
				} else {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					// The count is the list size, so three paths format the message with 3.
					jteOutput.writeUserContent(Messages.t("cleanup.empty_folders.count", paths.size()));
					jteOutput.writeContent("</p>\n    ");
					gg.jte.generated.precompiled.cleanup.Jte_page_toolsGenerated.render(jteOutput, jteHtmlInterceptor, tools);
					jteOutput.writeContent("\n    <div class=\"soft-deleted-debug-output\">\n        <table style=\"border-collapse:collapse;font-family:monospace;font-size:0.8rem;\">\n            <thead>\n                <tr>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("common.path"));
					jteOutput.writeContent("</th>\n                </tr>\n            </thead>\n            <tbody>\n                ");
					// Paths are written in list order with no sorting or de-duplication, and each
					// is escaped as text inside its cell.
					for (var path : paths) {
						jteOutput.writeContent("\n                <tr>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(path);
						jteOutput.writeContent("</td>\n                </tr>\n                ");
					}
					jteOutput.writeContent("\n            </tbody>\n        </table>\n    </div>\n    ");
				}
				jteOutput.writeContent("\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// rootConfigured is unboxed to boolean, so that key must be present with a non-null value;
		// paths may be missing only when rootConfigured is false.
		render(jteOutput, jteHtmlInterceptor, (List<String>)params.get("paths"), (Boolean)params.get("rootConfigured"), (List<ToolAction>)params.get("tools"));
	}
}
