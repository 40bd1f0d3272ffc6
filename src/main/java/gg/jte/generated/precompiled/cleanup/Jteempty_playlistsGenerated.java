/*
 * Renders the empty-playlists cleanup page inside the shared layout. The page always has a subpage
 * header, then either a "none" message or a count followed by the tool actions and a table giving
 * the path, name and ID of each playlist. `render` takes typed arguments, and `renderMap` pulls
 * the same three values out of a name-keyed map before delegating to it. Every piece of dynamic
 * text is written through `writeUserContent` after `setContext`, so jte escapes it for the element
 * it lands in.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.playlist.EmptyPlaylist;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.ToolAction;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

public final class Jteempty_playlistsGenerated {
	public static final String JTE_NAME = "cleanup/empty_playlists.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,10,10,10,12,12,14,14,15,15,15,16,16,17,17,17,18,18,23,23,23,24,24,24,29,29,31,31,31,32,32,32,33,33,33,35,35,39,39,41,41,41,42,0,0,6,7,8,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<EmptyPlaylist> playlists, Map<String, String> folderPaths, List<ToolAction> tools) {
		jteOutput.writeContent("\n");
		// The layout receives the localized page title plus an anonymous `HtmlContent`, and the
		// layout calls its `writeTo` to write the page body. The body's locals therefore come from
		// the captured parameters of `render`.
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.empty_playlists"), new HtmlContent() {
			@Override
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    ");
				Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.empty_playlists"));
				jteOutput.writeContent("\n\n    ");
				// An empty list writes only the message, so `tools` and `folderPaths` are never
				// read in that case. Any other size writes the count message, the tools and one
				// table row per playlist.
				if (playlists.isEmpty()) {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("cleanup.empty_playlists.none"));
					jteOutput.writeContent("</p>\n    ");
				} else {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("cleanup.empty_playlists.count", playlists.size()));
					jteOutput.writeContent("</p>\n    ");
					Jte_page_toolsGenerated.render(jteOutput, jteHtmlInterceptor, tools);
					jteOutput.writeContent("\n    <div class=\"soft-deleted-debug-output\">\n        <table style=\"border-collapse:collapse;font-family:monospace;font-size:0.8rem;\">\n            <thead>\n                <tr>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("common.path"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("common.name"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">ID</th>\n                </tr>\n            </thead>\n            <tbody>\n                ");
					// Rows follow the iteration order of `playlists`; the code does no sorting or
					// de-duplication.
					for (var dp : playlists) {
						jteOutput.writeContent("\n                <tr>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						// `folderPaths` is keyed by playlist id, so a playlist missing from the
						// map passes null here.
						jteOutput.writeUserContent(folderPaths.get(dp.id()));
						jteOutput.writeContent("</td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(dp.name());
						jteOutput.writeContent("</td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(dp.id());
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
	 * The casts are unchecked. A missing "playlists" key passes null, and `playlists.isEmpty()`
	 * then throws a NullPointerException.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (List)params.get("playlists"), (Map)params.get("folderPaths"), (List<ToolAction>)params.get("tools"));
	}
}
