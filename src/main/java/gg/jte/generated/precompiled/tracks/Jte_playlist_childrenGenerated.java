/*
 * Renders one level of a playlist tree as a ul, with folders as lazy-loading toggles and playlists
 * as links into the track list. A folder's children are not drawn here: clicking the toggle
 * fetches /playlists/{id}/children and swaps the response in for the empty ul that follows it. A
 * playlist item gets the active class when its id equals selectedPlaylistId and the smart class
 * when the node is a smart playlist. Each playlist item also gets a second link to its own
 * playlist page.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.web.Messages;

import java.util.List;

public final class Jte_playlist_childrenGenerated {
	public static final String JTE_NAME = "tracks/_playlist_children.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,8,8,9,9,12,12,12,12,16,16,16,16,18,18,18,18,18,18,22,22,23,23,23,23,23,23,23,24,24,24,24,25,25,25,25,25,25,27,27,27,27,28,28,28,28,28,28,28,28,28,29,29,29,29,29,29,29,29,29,31,31,32,32,34,0,0,4,5,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<PlaylistTreeNode> nodes, String selectedPlaylistId) {
		jteOutput.writeContent("\n<ul class=\"playlist-children\">\n    ");
		// An empty nodes list still writes an empty ul element.
		for (var node : nodes) {
			jteOutput.writeContent("\n        ");
			if (node.isFolder()) {
				// hx-trigger fires only while the toggle lacks the open class, so a folder whose
				// toggle has that class is not fetched again on click. The outerHTML swap on next
				// ul replaces the empty placeholder list.
				jteOutput.writeContent("\n            <li class=\"playlist-folder\">\n                <span class=\"folder-toggle\"\n                      hx-get=\"/playlists/");
				jteOutput.setContext("span", "hx-get");
				jteOutput.writeUserContent(node.id());
				jteOutput.setContext("span", null);
				// selectedPlaylistId is inserted into a JSON string inside a single-quoted hx-vals
				// attribute with attribute escaping only, so the active highlight carries down
				// into lazily loaded levels.
				// hx-select="unset": the layout's body sets hx-select="main > *", which a bare
				// fragment would not match.
				jteOutput.writeContent("/children\"\n                      hx-target=\"next ul\"\n                      hx-swap=\"outerHTML\"\n                      hx-select=\"unset\"\n                      hx-trigger=\"click[!this.classList.contains('open')]\"\n                      hx-vals='{\"selected\": \"");
				jteOutput.setContext("span", "hx-vals");
				jteOutput.writeUserContent(selectedPlaylistId);
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\"}'\n                      hx-indicator=\".htmx-indicator\">\n                    <span class=\"folder-arrow\">▶</span> ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(node.name());
				jteOutput.writeContent(" <span class=\"track-count\">(");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(node.countLabel());
				jteOutput.writeContent(")</span>\n                </span>\n                <ul></ul>\n            </li>\n        ");
			}
			else {
				jteOutput.writeContent("\n            <li class=\"playlist-node");
				// The class attribute is the fixed playlist-node plus two optional suffixes, each
				// with its own leading space. A selected smart playlist gets "playlist-node
				// playlist-smart active"; a plain unselected one gets just "playlist-node".
				jteOutput.setContext("li", "class");
				jteOutput.writeUserContent(node.isSmartPlaylist() ? " playlist-smart" : "");
				jteOutput.setContext("li", null);
				jteOutput.setContext("li", "class");
				// equals is called on node.id(), so a null selectedPlaylistId simply yields no
				// active class.
				jteOutput.writeUserContent(node.id().equals(selectedPlaylistId) ? " active" : "");
				jteOutput.setContext("li", null);
				// data-playlist-id lets the layout's scripts find the node (removal after a delete).
				jteOutput.writeContent("\" data-playlist-id=\"");
				jteOutput.setContext("li", "data-playlist-id");
				jteOutput.writeUserContent(node.id());
				jteOutput.setContext("li", null);
				// The node id follows the fixed /tracks?playlist= prefix in href context, so id 12
				// gives /tracks?playlist=12.
				jteOutput.writeContent("\">\n                <a href=\"/tracks?playlist=");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(node.id());
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\" class=\"playlist-link\">\n                    <i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(node.name());
				jteOutput.writeContent(" <span class=\"track-count\">(");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(node.countLabel());
				jteOutput.writeContent(")</span>\n                </a>\n                <a href=\"/playlists/");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(node.id());
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\" class=\"playlist-overflow\"\n                  ");
				// The same message key is looked up twice, for title and for aria-label, so the
				// overflow link shows and announces identical text.
				var __jte_html_attribute_0 = Messages.t("tracks.open_in_manage");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("a", "title");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                  ");
				var __jte_html_attribute_1 = Messages.t("tracks.open_in_manage");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("a", "aria-label");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">⋯</a>\n            </li>\n        ");
			}
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n</ul>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// nodes is cast to a raw List, and a null entry makes the loop in render throw. A missing
		// selectedPlaylistId arrives as null and only suppresses the active class.
		render(jteOutput, jteHtmlInterceptor, (List)params.get("nodes"), (String)params.get("selectedPlaylistId"));
	}
}
