/*
 * Renders the detail card for the node selected in the playlist tree, or a prompt card when
 * nothing is selected. The card shows an optional folder path, the node name, the shared action
 * buttons and the stats block. Folders then get only a hint. Playlists also get the breakdown, an
 * empty notice when the stats count zero tracks, and an empty slot div whose id ends with
 * selectedId.
 */
package gg.jte.generated.precompiled.playlists;

import fr.zalritia.diggo.core.PlaylistStats;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jte_detailGenerated {
	public static final String JTE_NAME = "playlists/_detail.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,12,12,14,14,14,16,16,20,20,21,21,21,22,22,23,23,23,25,28,32,32,36,36,37,37,37,38,38,39,39,40,40,41,41,41,42,42,43,43,43,43,44,44,46,46,47,0,0,5,6,7,8,9,10,0,0,0};
	/**
	 * selectedNode may be null; for a playlist node stats is read directly, so it must be non-null
	 * there, while the median quality and kbps may be null and are only passed on to the stats
	 * block.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, PlaylistTreeNode selectedNode, String selectedId, String folderPath, PlaylistStats stats, AudioQuality playlistMedianQuality, Integer playlistMedianKbps) {
		jteOutput.writeContent("\n");
if (selectedNode == null) {
				jteOutput.writeContent("\n<div class=\"card playlists-empty-state\">\n    <p>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("playlists.select_prompt"));
				jteOutput.writeContent("</p>\n</div>\n");
} else {
				jteOutput.writeContent("\n<div class=\"card playlist-fiche\">\n    <div class=\"playlist-fiche-top\">\n        <div class=\"playlist-fiche-heading\">\n            ");
				if (folderPath != null) {
					jteOutput.writeContent("\n            <div class=\"playlist-fiche-path\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(folderPath);
					jteOutput.writeContent("</div>\n            ");
				}
				jteOutput.writeContent("\n            <h2>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(selectedNode.name());
				jteOutput.writeContent("</h2>\n            <div class=\"playlist-fiche-actions\">\n                ");
				Jte_actionsGenerated.render(jteOutput, jteHtmlInterceptor, selectedNode, selectedId, false);
				jteOutput.writeContent("\n            </div>\n        </div>\n        <div class=\"playlist-fiche-stats playlist-fiche-stats--inline\">\n            ");
				// Rendered for folders and playlists alike, with isFolder passed so one call
				// serves both cases.
				gg.jte.generated.precompiled.playlists.Jte_fiche_statsGenerated.render(jteOutput, jteHtmlInterceptor, stats, selectedNode.isFolder(), playlistMedianQuality, playlistMedianKbps);
				jteOutput.writeContent("\n        </div>\n    </div>\n\n    ");
				if (selectedNode.isFolder()) {
					jteOutput.writeContent("\n        <p class=\"playlist-fiche-folder-hint\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("playlists.folder.hint"));
					jteOutput.writeContent("</p>\n    ");
				} else {
					jteOutput.writeContent("\n        ");
					gg.jte.generated.precompiled.playlists.Jte_fiche_breakdownGenerated.render(jteOutput, jteHtmlInterceptor, stats, true);
					jteOutput.writeContent("\n        ");
					// Example: a playlist whose stats report trackCount 0 still gets its
					// breakdown, followed by the empty notice.
					if (stats.trackCount() == 0) {
						jteOutput.writeContent("\n        <p class=\"playlist-fiche-empty\">");
						jteOutput.setContext("p", null);
						jteOutput.writeUserContent(Messages.t("playlists.empty"));
						jteOutput.writeContent("</p>\n        ");
					}
					jteOutput.writeContent("\n        <div id=\"deezer-playlist-scan-");
					jteOutput.setContext("div", "id");
					// Putting selectedId in the id gives each playlist's slot a distinct element
					// id; a selectedId of "p42" makes the id end with "-p42".
					jteOutput.writeUserContent(selectedId);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\" class=\"deezer-versions-playlist-slot\"></div>\n    ");
				}
				jteOutput.writeContent("\n</div>\n");
}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		PlaylistTreeNode selectedNode = (PlaylistTreeNode)params.get("selectedNode");
		String selectedId = (String)params.get("selectedId");
		String folderPath = (String)params.get("folderPath");
		PlaylistStats stats = (PlaylistStats)params.get("stats");
		// Only the median quality and kbps are optional via getOrDefault; a missing selectedNode
		// simply yields the prompt card.
		AudioQuality playlistMedianQuality = (AudioQuality)params.getOrDefault("playlistMedianQuality", null);
		Integer playlistMedianKbps = (Integer)params.getOrDefault("playlistMedianKbps", null);
		render(jteOutput, jteHtmlInterceptor, selectedNode, selectedId, folderPath, stats, playlistMedianQuality, playlistMedianKbps);
	}
}
