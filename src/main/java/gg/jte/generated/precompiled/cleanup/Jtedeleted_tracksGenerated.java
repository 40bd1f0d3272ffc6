/*
 * Renders the deleted-tracks page: inside the shared layout it writes a subpage header, the total
 * count, the page tools and a panel that wraps the shared track table. The panel has hx-get
 * pointing at the deleted-tracks fragment URL with hx-trigger set to none, so htmx sends no
 * request on its own events and the panel is only reloaded when the fragment is fetched
 * explicitly, which then replaces its inner HTML. Paging, sorting, cue data and score hints pass
 * straight through to the table renderer.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.core.SortKey;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.ToolAction;
import fr.zalritia.diggo.lib.web.TrackScoreHints;

import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class Jtedeleted_tracksGenerated {
	public static final String JTE_NAME = "cleanup/deleted_tracks.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,0,0,0,0,0,0,28,28,28,30,30,31,31,31,32,32,38,57,60,60,60,61,0,0,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<Track> tracks, int total, int page, int totalPages, List<SortKey> sortKeys, String sortParam, String dirParam, Map<String, List<String>> cueGrids, Map<String, String> cueDatas, Set<String> playableIds, Set<String> missingFileIds, Map<String, TrackScoreHints> scoreHints, String query, String queryEncoded, String browseQuery, String highlightId, String playlistId, List<ToolAction> tools) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.deleted_tracks"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    ");
				gg.jte.generated.precompiled.cleanup.Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.deleted_tracks"));
				jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
				jteOutput.setContext("p", null);
				// The count line shows the total passed in, not tracks.size(), so it can cover
				// more tracks than the current page lists.
				jteOutput.writeUserContent(Messages.t("cleanup.deleted_tracks.count", total));
				jteOutput.writeContent("</p>\n    ");
				gg.jte.generated.precompiled.cleanup.Jte_page_toolsGenerated.render(jteOutput, jteHtmlInterceptor, tools);
				jteOutput.writeContent("\n    <div id=\"deleted-tracks-panel\"\n         hx-get=\"/cleanup/deleted-tracks/fragment\"\n         hx-trigger=\"none\"\n         hx-target=\"#deleted-tracks-panel\"\n         hx-swap=\"innerHTML\">\n        ");
				// A null browseQuery is turned into an empty string before it reaches the table;
				// every other argument is passed on as it was received, and the literal values are
				// fixed choices for this page.
				gg.jte.generated.precompiled.tracks.Jte_tableGenerated.render(jteOutput, jteHtmlInterceptor, tracks, query, queryEncoded, browseQuery == null ? "" : browseQuery, page, totalPages, total, cueGrids, cueDatas, playableIds, missingFileIds, scoreHints, sortKeys, sortParam, dirParam, playlistId, false, "", "", null, highlightId, "triggerPage", false, null);
				jteOutput.writeContent("\n    </div>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Only scoreHints is optional here: a missing key yields an empty map through
		// getOrDefault. total, page and totalPages are unboxed to int, so those keys must be
		// present with non-null values; the other keys arrive as null when absent.
		render(jteOutput, jteHtmlInterceptor, (List<Track>)params.get("tracks"), (Integer)params.get("total"), (Integer)params.get("page"), (Integer)params.get("totalPages"), (List<SortKey>)params.get("sortKeys"), (String)params.get("sortParam"), (String)params.get("dirParam"), (Map<String, List<String>>)params.get("cueGrids"), (Map<String, String>)params.get("cueDatas"), (Set<String>)params.get("playableIds"), (Set<String>)params.get("missingFileIds"), (Map<String, TrackScoreHints>)params.getOrDefault("scoreHints", Map.of()), (String)params.get("query"), (String)params.get("queryEncoded"), (String)params.get("browseQuery"), (String)params.get("highlightId"), (String)params.get("playlistId"), (List<ToolAction>)params.get("tools"));
	}
}
