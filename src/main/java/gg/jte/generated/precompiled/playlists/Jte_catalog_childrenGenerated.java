/*
 * Renders the list items for one catalog source's playlists as bare li elements, meant to go
 * inside a list owned by the caller. An error message takes precedence over everything else and
 * links to that source's plugin settings page. Otherwise an empty list gives a single placeholder
 * item. Each playlist becomes a link to the tracks page using a parameter built from the source id
 * and the playlist id, and is marked active when that parameter equals selectedPlaylistId.
 */
package gg.jte.generated.precompiled.playlists;

import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.library.CollectionSidebarIds;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

public final class Jte_catalog_childrenGenerated {
	public static final String JTE_NAME = "playlists/_catalog_children.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,10,10,11,11,11,12,12,12,12,12,12,12,14,14,15,15,15,16,16,17,17,18,18,19,19,20,20,21,21,21,21,21,21,21,21,21,21,21,21,21,22,22,22,22,23,23,23,23,23,23,23,24,24,24,27,27,28,28,29,0,0,5,6,7,8,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String sourceId, List<CatalogPlaylist> playlists, String selectedPlaylistId, String catalogError) {
		jteOutput.writeContent("\n");
// Checked first, so playlists is never touched when an error is given and may then be null.
if (catalogError != null) {
				jteOutput.writeContent("\n    <li class=\"catalog-error flash-error\">");
				jteOutput.setContext("li", null);
				jteOutput.writeUserContent(catalogError);
				jteOutput.writeContent("\n        <a href=\"/settings/plugins/");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(sourceId);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\" class=\"catalog-error-settings\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("tracks.catalog.error_settings"));
				jteOutput.writeContent("</a>\n    </li>\n");
} else if (playlists.isEmpty()) {
				jteOutput.writeContent("\n    <li class=\"catalog-empty\">");
				jteOutput.setContext("li", null);
				jteOutput.writeUserContent(Messages.t("tracks.catalog.empty"));
				jteOutput.writeContent("</li>\n");
} else {
				jteOutput.writeContent("\n    ");
				for (CatalogPlaylist p : playlists) {
					jteOutput.writeContent("\n        ");

// The same combined id is both the query value in the link and the key compared with
// selectedPlaylistId, so the selection only highlights when the caller builds its id the same way.
String id = CollectionSidebarIds.catalogPlaylistParam(sourceId, p.id());

					jteOutput.writeContent("\n        ");

// Only one fixed source paired with the playlist id "liked" gets the translated liked-songs name
// and a heart icon instead of the music icon.
boolean likedPlaylist = "spotify".equals(sourceId) && "liked".equals(p.id());

					jteOutput.writeContent("\n        ");

String displayName = likedPlaylist ? Messages.t("tracks.catalog.liked_songs") : p.name();

					jteOutput.writeContent("\n        <li class=\"playlist-node");
					jteOutput.setContext("li", "class");
					jteOutput.writeUserContent(id.equals(selectedPlaylistId) ? " active" : "");
					jteOutput.setContext("li", null);
					jteOutput.writeContent("\"");
					// Lower-cases the shown name with the default locale into data-name;
					// displayName must be non-null here or toLowerCase throws.
					String lowerName = displayName.toLowerCase();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(lowerName)) {
						jteOutput.writeContent(" data-name=\"");
						jteOutput.setContext("li", "data-name");
						jteOutput.writeUserContent(lowerName);
						jteOutput.setContext("li", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n            <a href=\"/tracks?playlist=");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(id);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\" class=\"playlist-link\">\n                <i class=\"fa-solid ");
					jteOutput.setContext("i", "class");
					jteOutput.writeUserContent(likedPlaylist ? "fa-heart" : "fa-music");
					jteOutput.setContext("i", null);
					jteOutput.writeContent("\" aria-hidden=\"true\"></i> ");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(displayName);
					jteOutput.writeContent("\n                <span class=\"track-count\">(");
					jteOutput.setContext("span", null);
					// A negative trackCount prints a dash, so -1 shows as "(-)" while 12 shows as
					// "(12)".
					jteOutput.writeUserContent(p.trackCount() < 0 ? "-" : String.valueOf(p.trackCount()));
					jteOutput.writeContent(")</span>\n            </a>\n        </li>\n    ");
				}
				jteOutput.writeContent("\n");
}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String sourceId = (String)params.get("sourceId");
		List<CatalogPlaylist> playlists = (List<CatalogPlaylist>)params.get("playlists");
		String selectedPlaylistId = (String)params.get("selectedPlaylistId");
		// Only catalogError is optional via getOrDefault; the other three are read directly and
		// expected to be present.
		String catalogError = (String)params.getOrDefault("catalogError", null);
		render(jteOutput, jteHtmlInterceptor, sourceId, playlists, selectedPlaylistId, catalogError);
	}
}
