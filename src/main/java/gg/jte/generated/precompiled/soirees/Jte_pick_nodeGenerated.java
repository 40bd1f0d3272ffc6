/*
 * Renders one picker entry as a list item and calls itself for each folder child, so a whole tree
 * is written by calling render once per top-level node. A folder becomes a collapsible item with a
 * toggle, its name, its titles value and a hidden child list. Any other node becomes a playlist
 * item with a checkbox named playlistIds. On a playlist item, inSoiree drives three things: an
 * extra class, a disabled checkbox, and an already-added label in place of the percentage. Every
 * item carries its name in data-pick-name.
 */
package gg.jte.generated.precompiled.soirees;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.SoireesView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

/**
 * One node of the candidates picker. Folders nest recursively with their titles
 * count; playlists get a checkbox, disabled when the playlist is already in the
 * soirée, otherwise shown with its percentage.
 *
 * @param node the candidates-picker node.
 */
public final class Jte_pick_nodeGenerated {
	public static final String JTE_NAME = "soirees/_pick_node.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,6,6,6,6,6,6,6,6,6,10,10,10,11,11,11,14,14,15,15,16,16,19,19,20,20,20,20,20,20,20,20,20,20,20,20,20,22,22,22,22,22,22,22,22,22,22,22,22,22,24,24,24,25,25,25,26,26,27,27,27,28,28,29,29,29,29,29,29,29,30,30,33,33,34,0,0,3,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, SoireesView.PickNode node) {
		jteOutput.writeContent("\n");
		// folder() alone picks the branch, so a folder node's id, tone and percentage are never
		// read, and a playlist node's children are never visited.
		if (node.folder()) {
			jteOutput.writeContent("\n<li class=\"playlist-folder soiree-pick-folder\"");
			var __jte_html_attribute_0 = node.name();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" data-pick-name=\"");
				jteOutput.setContext("li", "data-pick-name");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("li", null);
				jteOutput.writeContent("\"");
			}
			// The toggle starts with aria-expanded false, matching the child list below, which is
			// written with the hidden class, so each folder starts collapsed.
			jteOutput.writeContent(">\n    <span class=\"folder-toggle\" data-pick-toggle role=\"button\" tabindex=\"0\" aria-expanded=\"false\">\n        <span class=\"folder-arrow\" aria-hidden=\"true\">▶</span>\n        <i class=\"fa-solid fa-folder\" aria-hidden=\"true\"></i>\n        <span class=\"soiree-pick-name\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(node.name());
			jteOutput.writeContent("</span>\n        <span class=\"track-count\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(node.titles());
			jteOutput.writeContent("</span>\n    </span>\n    <ul class=\"playlist-children hidden\">\n        ");
			// Recursion depth equals the folder nesting depth. A folder with no children still
			// writes an empty list.
			for (var child : node.children()) {
				jteOutput.writeContent("\n        ");
				gg.jte.generated.precompiled.soirees.Jte_pick_nodeGenerated.render(jteOutput, jteHtmlInterceptor, child);
				jteOutput.writeContent("\n        ");
			}
			jteOutput.writeContent("\n    </ul>\n</li>\n");
		} else {
			jteOutput.writeContent("\n<li class=\"playlist-node soiree-pick-node");
			jteOutput.setContext("li", "class");
			// The suffix is appended inside the class attribute after the fixed classes, and its
			// leading space separates it. For example, an in-soirée node yields class
			// playlist-node soiree-pick-node is-in-soiree.
			jteOutput.writeUserContent(node.inSoiree() ? " is-in-soiree" : "");
			jteOutput.setContext("li", null);
			jteOutput.writeContent("\"");
			var __jte_html_attribute_1 = node.name();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" data-pick-name=\"");
				jteOutput.setContext("li", "data-pick-name");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("li", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n    <label class=\"soiree-dialog-pick\">\n        <input type=\"checkbox\" class=\"diggo-checkbox\" name=\"playlistIds\"");
			var __jte_html_attribute_2 = node.id();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(__jte_html_attribute_2);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			// Under the HTML form rules a disabled checkbox is left out of submission, so a
			// playlist already in the soirée is not sent again through playlistIds.
			if (node.inSoiree()) {
				jteOutput.writeContent(" disabled");
			}
			jteOutput.writeContent(">\n        <i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i>\n        <span class=\"soiree-dialog-pick-name\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(node.name());
			jteOutput.writeContent("</span>\n        <span class=\"soiree-dialog-pick-count\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(node.titles());
			jteOutput.writeContent("</span>\n        ");
			if (node.inSoiree()) {
				jteOutput.writeContent("\n        <span class=\"soiree-dialog-pick-already\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.already"));
				jteOutput.writeContent("</span>\n        ");
			} else {
				jteOutput.writeContent("\n        <span class=\"soiree-dialog-pick-pct ");
				jteOutput.setContext("span", "class");
				// tone() is appended after the fixed pct class inside the class attribute, so it
				// acts as an extra class name and is escaped for that attribute.
				jteOutput.writeUserContent(node.tone());
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(node.percentLabel());
				jteOutput.writeContent("</span>\n        ");
			}
			jteOutput.writeContent("\n    </label>\n</li>\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (SoireesView.PickNode)params.get("node"));
	}
}
