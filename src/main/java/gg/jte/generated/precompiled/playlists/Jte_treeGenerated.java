/*
 * Renders the playlist sidebar as one nav. Its data attributes come first, then the all-tracks
 * entry, then the library roots or an empty notice, then one catalogue section per source that has
 * a catalogue. Library children are written by the tracks playlist-children fragment. Preloaded
 * catalogue lists are written by the catalog-children fragment. renderMap supplies defaults for
 * absent keys.
 */
package gg.jte.generated.precompiled.playlists;

import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.SourcePanelRow;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The playlist sidebar of the tracks page: the "all tracks" entry, the library's root playlists
 * and folders (folders load their children on click through /playlists/{id}/children, see
 * _playlist_children; data-expanded names the folders to reopen), then one folder per connected
 * catalogue source, whose playlists load on click through /tracks/catalog/{sourceId}/playlists (or
 * come preloaded).
 */
@SuppressWarnings("unchecked")
public final class Jte_treeGenerated {
	public static final String JTE_NAME = "playlists/_tree.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,0,0,0,0,16,16,17,17,19,19,21,21,23,23,25,25,27,27,29,0,0,0};
	/**
	 * The normalised selection is shared by the all-tracks test, the root children and every
	 * preloaded catalogue list, so all three agree on the active entry.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, PlaylistTree tree, String selectedPlaylistId, Set<String> expandedFolderIds, Map<String, String> browsePathById, String allTracksLabel, String collectionProviderId, List<SourcePanelRow> sourceRows, Map<String, List<CatalogPlaylist>> catalogPlaylistsPreload, boolean hasSpotifyUserOAuth) {
		// A null selection becomes "". That empty string, like "__all__", marks the all-tracks
		// entry active.
		String selected = selectedPlaylistId == null ? "" : selectedPlaylistId;
		jteOutput.writeContent("\n<nav id=\"playlist-tree\" class=\"playlist-tree\" data-collection=\"");
		jteOutput.setContext("nav", "data-collection");
		jteOutput.writeUserContent(collectionProviderId);
		jteOutput.setContext("nav", null);
		// The folders to show open (the selection's ancestors, and the selected folder itself);
		// playlist-tree.js opens them once their toggles are loaded.
		jteOutput.writeContent("\" data-expanded=\"");
		jteOutput.setContext("nav", "data-expanded");
		// The ids are joined with spaces, so {"a","b"} becomes "a b" in the set's iteration order.
		// A null set would throw here, which is why renderMap defaults it to an empty set.
		jteOutput.writeUserContent(String.join(" ", expandedFolderIds));
		jteOutput.setContext("nav", null);
		jteOutput.writeContent("\">\n    <ul class=\"playlist-children playlist-root\">\n        <li class=\"playlist-node playlist-all");
		jteOutput.setContext("li", "class");
		jteOutput.writeUserContent(selected.isEmpty() || "__all__".equals(selected) ? " active" : "");
		jteOutput.setContext("li", null);
		jteOutput.writeContent("\">\n            <a href=\"/tracks\" class=\"playlist-link\"><i class=\"fa-solid fa-layer-group\" aria-hidden=\"true\"></i> ");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("tracks.all_tracks"));
		// The count is written only for a non-empty label. Null and "" both give a bare "all
		// tracks" link.
		if (allTracksLabel != null && !allTracksLabel.isEmpty()) {
			jteOutput.writeContent(" <span class=\"track-count\">(");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(allTracksLabel);
			jteOutput.writeContent(")</span>");
		}
		jteOutput.writeContent("</a>\n        </li>\n    </ul>\n");
		// A missing tree and a tree with no roots both show the empty notice. Only a tree with
		// roots reaches the children fragment.
		if (tree == null || tree.roots().isEmpty()) {
			jteOutput.writeContent("    <p class=\"playlist-empty\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("playlists.empty"));
			jteOutput.writeContent("</p>\n");
		} else {
			jteOutput.writeContent("    ");
			gg.jte.generated.precompiled.tracks.Jte_playlist_childrenGenerated.render(jteOutput, jteHtmlInterceptor, tree.roots(), selected);
			jteOutput.writeContent("\n");
		}
		if (sourceRows != null) {
			for (SourcePanelRow row : sourceRows) {
				// Only sources with a catalogue get a folder; its playlists load on the first open
				// (the layout's toggleFolder), unless they were preloaded for the open playlist.
				if (row.catalog() == null) {
					continue;
				}
				// If the preload map is null or has no entry for this source, playlists stays null
				// and the folder is left for lazy loading.
				List<CatalogPlaylist> playlists = catalogPlaylistsPreload == null ? null : catalogPlaylistsPreload.get(row.id());
				// The connect flag applies only to that one fixed source id, and only while the
				// user's OAuth is missing. Other sources never get the data-catalog-needs-connect
				// attributes.
				boolean needsConnect = "spotify".equals(row.id()) && !hasSpotifyUserOAuth;
				jteOutput.writeContent("    <section class=\"catalog-tree\" data-source=\"");
				jteOutput.setContext("section", "data-source");
				jteOutput.writeUserContent(row.id());
				jteOutput.setContext("section", null);
				jteOutput.writeContent("\">\n        <ul class=\"playlist-children\">\n            <li class=\"playlist-folder playlist-section-catalog");
				jteOutput.setContext("li", "class");
				// Whether playlists is non-null drives four outputs together: the open classes,
				// the visible list, data-loaded="1" and the rendered children. An empty preloaded
				// list still counts as loaded and shows an open, empty folder.
				jteOutput.writeUserContent(playlists != null ? " open" : "");
				jteOutput.setContext("li", null);
				jteOutput.writeContent("\" data-catalog-source=\"");
				jteOutput.setContext("li", "data-catalog-source");
				jteOutput.writeUserContent(row.id());
				jteOutput.setContext("li", null);
				jteOutput.writeContent("\" data-catalog-lazy=\"true\"");
				if (needsConnect) {
					jteOutput.writeContent(" data-catalog-needs-connect=\"true\" data-catalog-connect-in-progress=\"");
					jteOutput.setContext("li", "data-catalog-connect-in-progress");
					jteOutput.writeUserContent(Messages.t("tracks.catalog.connect_in_progress"));
					jteOutput.setContext("li", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n                <span class=\"folder-toggle");
				jteOutput.setContext("span", "class");
				jteOutput.writeUserContent(playlists != null ? " open" : "");
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\" onclick=\"toggleFolder(this)\"><span class=\"folder-arrow\">▶</span> ");
				gg.jte.generated.precompiled.tracks.Jte_source_markGenerated.render(jteOutput, jteHtmlInterceptor, row);
				jteOutput.writeContent(" ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(row.displayName());
				jteOutput.writeContent("</span>\n                <ul class=\"playlist-children");
				jteOutput.setContext("ul", "class");
				jteOutput.writeUserContent(playlists != null ? "" : " hidden");
				jteOutput.setContext("ul", null);
				jteOutput.writeContent("\" data-catalog-children");
				if (playlists != null) {
					jteOutput.writeContent(" data-loaded=\"1\">");
					Jte_catalog_childrenGenerated.render(jteOutput, jteHtmlInterceptor, row.id(), playlists, selected, null);
				} else {
					jteOutput.writeContent(">");
				}
				jteOutput.writeContent("</ul>\n            </li>\n        </ul>\n    </section>\n");
			}
		}
		// The folder toggles name hx-indicator=".htmx-indicator": the tree carries that indicator.
		jteOutput.writeContent("    <span class=\"htmx-indicator playlist-tree-loading\" aria-hidden=\"true\"><i class=\"fa-solid fa-circle-notch fa-spin\"></i></span>\n</nav>\n");
	}
	/**
	 * Absent keys get defaults: an empty selection, empty collections, an empty label, a fixed
	 * collection provider id and false. tree has no default and may be null, which render handles.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		PlaylistTree tree = (PlaylistTree)params.get("tree");
		String selectedPlaylistId = (String)params.getOrDefault("selectedPlaylistId", "");
		Set<String> expandedFolderIds = (Set<String>)params.getOrDefault("expandedFolderIds", Set.of());
		Map<String, String> browsePathById = (Map<String, String>)params.getOrDefault("browsePathById", Map.of());
		String allTracksLabel = (String)params.getOrDefault("allTracksLabel", "");
		String collectionProviderId = (String)params.getOrDefault("collectionProviderId", "rekordbox");
		List<SourcePanelRow> sourceRows = (List<SourcePanelRow>)params.getOrDefault("sourceRows", List.of());
		Map<String, List<CatalogPlaylist>> catalogPlaylistsPreload = (Map<String, List<CatalogPlaylist>>)params.getOrDefault("catalogPlaylistsPreload", Map.of());
		boolean hasSpotifyUserOAuth = (boolean)params.getOrDefault("hasSpotifyUserOAuth", false);
		render(jteOutput, jteHtmlInterceptor, tree, selectedPlaylistId, expandedFolderIds, browsePathById, allTracksLabel, collectionProviderId, sourceRows, catalogPlaylistsPreload, hasSpotifyUserOAuth);
	}
}
