/*
 * Writes the rename-blocked page inside the shared layout. With no configured root it writes only
 * a notice and stops. Otherwise it writes the count and, if anything is blocked, the page tools,
 * then a four-column table of title, artist, translated skip reason and file path. renderMap
 * defaults to an empty list, a configured root and no tools.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.core.cleaning.RenameCleanupAnalyzer;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.ToolAction;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The "rename blocked" cleanup page: the tracks the naming template cannot place, each with the
 * reason it is skipped (rename.skip.&lt;reason&gt;) and a link to the track, under the page tools.
 */
@SuppressWarnings("unchecked")
public final class Jterename_blockedGenerated {
	public static final String JTE_NAME = "cleanup/rename_blocked.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,0,0,0,0,0,0,0,18,18,19,19,21,21,23,23,25,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<RenameCleanupAnalyzer.BlockedTrack> blocked, boolean rootConfigured, List<ToolAction> tools) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("cleanup.issue.rename_blocked"), new gg.jte.html.HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    ");
				Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("cleanup.issue.rename_blocked"));
				jteOutput.writeContent("\n");
				// This early return closes the stats-page div itself, since the closing markup at
				// the end of writeTo is skipped.
				if (!rootConfigured) {
					jteOutput.writeContent("    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("cleanup.outside.unconfigured"));
					jteOutput.writeContent("</p>\n</div>\n");
					return;
				}
				jteOutput.writeContent("    <p class=\"stat-category-count\">");
				jteOutput.setContext("p", null);
				// The count line passes the list size as the argument of the tracks.n_tracks
				// message.
				jteOutput.writeUserContent(Messages.t("tracks.n_tracks", blocked.size()));
				jteOutput.writeContent("</p>\n    ");
				// Tools are hidden for an empty list, but the table header is still written, with
				// an empty body.
				if (!blocked.isEmpty()) {
					Jte_page_toolsGenerated.render(jteOutput, jteHtmlInterceptor, tools);
				}
				jteOutput.writeContent("\n    <table class=\"cleanup-list\">\n        <thead><tr><th>");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(Messages.t("common.title"));
				jteOutput.writeContent("</th><th>");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(Messages.t("common.artist"));
				jteOutput.writeContent("</th><th>");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(Messages.t("cleanup.col.issue"));
				jteOutput.writeContent("</th><th>");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(Messages.t("cleanup.col.file_path"));
				jteOutput.writeContent("</th></tr></thead>\n        <tbody>\n");
				for (RenameCleanupAnalyzer.BlockedTrack b : blocked) {
					jteOutput.writeContent("            <tr><td><a href=\"/tracks/");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(b.track().id());
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("a", null);
					// A null or blank title shows an em dash so the link to the track always has
					// visible text.
					jteOutput.writeUserContent(b.track().title() == null || b.track().title().isBlank() ? "—" : b.track().title());
					jteOutput.writeContent("</a></td><td>");
					jteOutput.setContext("td", null);
					// A track with no artist leaves the cell empty instead of failing on name().
					jteOutput.writeUserContent(b.track().artist() == null ? "" : b.track().artist().name());
					jteOutput.writeContent("</td><td>");
					jteOutput.setContext("td", null);
					// The message key comes from the reason's constant name, lowercased with
					// Locale.ROOT so the key does not depend on the server locale. For example, a
					// constant A_B maps to rename.skip.a_b.
					jteOutput.writeUserContent(Messages.t("rename.skip." + b.reason().name().toLowerCase(java.util.Locale.ROOT)));
					jteOutput.writeContent("</td><td><code>");
					jteOutput.setContext("code", null);
					// A track with no file path gets an empty code cell.
					jteOutput.writeUserContent(b.track().filePath() == null ? "" : b.track().filePath().toString());
					jteOutput.writeContent("</code></td></tr>\n");
				}
				jteOutput.writeContent("        </tbody>\n    </table>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		List<RenameCleanupAnalyzer.BlockedTrack> blocked = (List<RenameCleanupAnalyzer.BlockedTrack>)params.getOrDefault("blocked", List.of());
		// rootConfigured defaults to true, so a caller that omits it gets the table rather than
		// the unconfigured notice.
		boolean rootConfigured = (boolean)params.getOrDefault("rootConfigured", true);
		List<ToolAction> tools = (List<ToolAction>)params.getOrDefault("tools", List.of());
		render(jteOutput, jteHtmlInterceptor, blocked, rootConfigured, tools);
	}
}
