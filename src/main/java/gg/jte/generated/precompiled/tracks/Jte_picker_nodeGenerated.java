/*
 * Renders one node of a playlist tree as a picker list item, recursing through folders so that a
 * single call draws a whole subtree. A folder becomes an item whose children list starts with the
 * hidden class and has a toggleFolder click handler. A leaf takes one of four forms, chosen in
 * order: bulk mode, already assigned, pin-only, or the default add button. Every recursive call
 * passes the same trackId, assignedIds, pinOnly and bulk values, so the mode chosen at the root
 * holds for the whole subtree. Every leaf form carries the lowercased name in data-name.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.model.PlaylistTreeNode;

import java.util.Set;

public final class Jte_picker_nodeGenerated {
	public static final String JTE_NAME = "tracks/_picker_node.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,9,9,12,12,12,15,15,16,16,17,17,20,20,21,21,21,21,21,21,21,21,21,23,23,23,23,23,23,23,23,23,24,24,24,24,24,24,24,24,24,24,24,24,26,26,27,27,28,28,28,28,28,28,28,28,28,29,29,29,31,31,32,32,32,32,32,32,32,32,32,33,33,35,35,35,35,35,35,35,35,35,36,36,36,36,36,36,36,36,36,37,37,37,37,37,37,37,37,37,38,38,38,39,39,41,41,41,41,41,41,41,41,44,44,44,45,45,47,47,48,48,49,0,0,3,4,5,6,7,0,0,0};
	/**
	 * Branch order matters. Because bulk is tested before assignedIds, in bulk mode an already
	 * assigned playlist still gets a button and no check mark, and assignedIds is never consulted.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, PlaylistTreeNode node, String trackId, Set<String> assignedIds, boolean pinOnly, boolean bulk) {
		jteOutput.writeContent("\n");
		if (node.isFolder()) {
			jteOutput.writeContent("\n    <li class=\"playlist-folder\">\n        <span class=\"folder-toggle\" onclick=\"toggleFolder(this)\">\n            <span class=\"folder-arrow\">▶</span> ");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(node.name());
			jteOutput.writeContent("\n        </span>\n        <ul class=\"playlist-children hidden\">\n            ");
			// Recursion depth equals the folder nesting depth, and a folder with no children emits
			// an empty ul.
			for (var child : node.children()) {
				jteOutput.writeContent("\n                ");
				render(jteOutput, jteHtmlInterceptor, child, trackId, assignedIds, pinOnly, bulk);
				jteOutput.writeContent("\n            ");
			}
			jteOutput.writeContent("\n        </ul>\n    </li>\n");
		}
		else if (bulk) {
			jteOutput.writeContent("\n    <li class=\"picker-item\"");
			// toLowerCase() with no Locale argument follows the default locale of the JVM.
			var __jte_html_attribute_0 = node.name().toLowerCase();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" data-name=\"");
				jteOutput.setContext("li", "data-name");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("li", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        <button type=\"button\" class=\"picker-playlist-btn\"\n               ");
			// The bulk button has no inline handler and no hx attribute. The playlist id and
			// display name are exposed only through these two data attributes, for whatever script
			// handles the button.
			var __jte_html_attribute_1 = node.id();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" data-bulk-add=\"");
				jteOutput.setContext("button", "data-bulk-add");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n               ");
			var __jte_html_attribute_2 = node.name();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
				jteOutput.writeContent(" data-bulk-name=\"");
				jteOutput.setContext("button", "data-bulk-name");
				jteOutput.writeUserContent(__jte_html_attribute_2);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i> ");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(node.name());
			jteOutput.writeContent("</button>\n    </li>\n");
		}
		else {
			jteOutput.writeContent("\n    ");
			// Membership of the node id in assignedIds decides the assigned form. That form has no
			// button, only the name followed by a check mark, so the playlist cannot be picked
			// again from this list.
			if (assignedIds.contains(node.id())) {
				jteOutput.writeContent("\n        <li class=\"picker-item picker-item-assigned\"");
				var __jte_html_attribute_3 = node.name().toLowerCase();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
					jteOutput.writeContent(" data-name=\"");
					jteOutput.setContext("li", "data-name");
					jteOutput.writeUserContent(__jte_html_attribute_3);
					jteOutput.setContext("li", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("li", null);
				jteOutput.writeUserContent(node.name());
				jteOutput.writeContent(" ✓\n        </li>\n    ");
			}
			else {
				jteOutput.writeContent("\n        <li class=\"picker-item\"");
				var __jte_html_attribute_4 = node.name().toLowerCase();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
					jteOutput.writeContent(" data-name=\"");
					jteOutput.setContext("li", "data-name");
					jteOutput.writeUserContent(__jte_html_attribute_4);
					jteOutput.setContext("li", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            ");
				if (pinOnly) {
					jteOutput.writeContent("\n                <button class=\"picker-playlist-btn\"\n                       ");
					var __jte_html_attribute_5 = node.id();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
						jteOutput.writeContent(" data-pin-id=\"");
						jteOutput.setContext("button", "data-pin-id");
						jteOutput.writeUserContent(__jte_html_attribute_5);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                       ");
					var __jte_html_attribute_6 = node.name();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
						jteOutput.writeContent(" data-pin-name=\"");
						jteOutput.setContext("button", "data-pin-name");
						jteOutput.writeUserContent(__jte_html_attribute_6);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                       ");
					var __jte_html_attribute_7 = node.trackCount();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
						jteOutput.writeContent(" data-pin-count=\"");
						jteOutput.setContext("button", "data-pin-count");
						jteOutput.writeUserContent(__jte_html_attribute_7);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					// The inline handler reads the three data-pin values back from the button's
					// dataset, passes them to stripPinConfirm, and then clears the element with id
					// strip-picker-mount. Because of this, the values reach the script as strings
					// through dataset rather than being spliced into the script text.
					jteOutput.writeContent("\n                        onclick=\"var el=this; stripPinConfirm(el.dataset.pinId, el.dataset.pinName, el.dataset.pinCount); document.getElementById('strip-picker-mount').innerHTML='';\"><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i> ");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(node.name());
					jteOutput.writeContent("</button>\n            ");
				}
				else {
					// The default form posts to /tracks/{trackId}/playlists/{node id}; for trackId
					// 42 and node id 7 that is /tracks/42/playlists/7. The context is reset
					// between the two ids so the fixed /playlists/ segment is written as plain
					// markup. The response replaces #track-playlists, selecting the same id from
					// it.
					jteOutput.writeContent("\n                <button class=\"picker-playlist-btn\"\n                        hx-post=\"/tracks/");
					jteOutput.setContext("button", "hx-post");
					jteOutput.writeUserContent(trackId);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("/playlists/");
					jteOutput.setContext("button", "hx-post");
					jteOutput.writeUserContent(node.id());
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"\n                        hx-target=\"#track-playlists\"\n                        hx-select=\"#track-playlists\"\n                        hx-swap=\"outerHTML\"><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i> ");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(node.name());
					jteOutput.writeContent("</button>\n            ");
				}
				jteOutput.writeContent("\n        </li>\n    ");
			}
			jteOutput.writeContent("\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// bulk is read with getOrDefault, so callers may omit it and get false. pinOnly must be
		// present, because unboxing a null to boolean throws. assignedIds is cast to a raw Set, so
		// its element type is not checked here.
		render(jteOutput, jteHtmlInterceptor, (PlaylistTreeNode)params.get("node"), (String)params.get("trackId"), (Set)params.get("assignedIds"), (boolean)params.get("pinOnly"), (boolean)params.getOrDefault("bulk", false));
	}
}
