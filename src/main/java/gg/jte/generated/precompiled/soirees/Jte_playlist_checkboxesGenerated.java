/*
 * Renders the candidates picker: a notice when the node list is empty, otherwise a filter input, a
 * tree built by rendering each top-level node through the pick-node renderer, and a hidden
 * no-match paragraph. Folder contents come from that renderer's own recursion, so this class walks
 * only the first level.
 */
package gg.jte.generated.precompiled.soirees;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.SoireesView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

/**
 * The candidates picker in the creation dialog: the playlists as a tree with a
 * free-text filter, or a notice when there are no candidates at all.
 *
 * @param nodes the candidates-picker nodes.
 */
public final class Jte_playlist_checkboxesGenerated {
	public static final String JTE_NAME = "soirees/_playlist_checkboxes.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,6,10,10,11,11,11,12,12,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,18,18,19,19,20,20,22,22,22,24,24,25,0,0,4,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<SoireesView.PickNode> nodes) {
		jteOutput.writeContent("\n");
		jteOutput.writeContent("\n");
		// nodes must be non-null. An empty list writes only the no-candidates paragraph, with no
		// filter input and no tree.
		if (nodes.isEmpty()) {
			jteOutput.writeContent("\n<p class=\"soiree-dialog-empty\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("soirees.dialog.no_candidates"));
			jteOutput.writeContent("</p>\n");
		} else {
			jteOutput.writeContent("\n<div class=\"soiree-pick\" data-pick>\n    <input type=\"search\" class=\"playlist-filter-input soiree-pick-filter\" data-pick-filter\n          ");
			// The search message is looked up twice, once for placeholder and once for aria-label,
			// so the field keeps an accessible name after the user types and the placeholder
			// disappears.
			var __jte_html_attribute_0 = Messages.t("soirees.dialog.search");
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" placeholder=\"");
				jteOutput.setContext("input", "placeholder");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			var __jte_html_attribute_1 = Messages.t("soirees.dialog.search");
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("input", "aria-label");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n           autocomplete=\"off\" spellcheck=\"false\">\n    <ul class=\"playlist-tree soiree-dialog-picks soiree-pick-tree\">\n        ");
			for (var node : nodes) {
				jteOutput.writeContent("\n        ");
				gg.jte.generated.precompiled.soirees.Jte_pick_nodeGenerated.render(jteOutput, jteHtmlInterceptor, node);
				jteOutput.writeContent("\n        ");
			}
			// The no-match paragraph is always written with the hidden attribute; this render
			// never shows it, whatever the node list holds.
			jteOutput.writeContent("\n    </ul>\n    <p class=\"soiree-dialog-empty\" data-pick-none hidden>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("soirees.dialog.no_match"));
			jteOutput.writeContent("</p>\n</div>\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// The cast from the map is unchecked, so a list holding other element types fails only
		// later, when the loop reads such an element as a PickNode.
		render(jteOutput, jteHtmlInterceptor, (List<SoireesView.PickNode>)params.get("nodes"));
	}
}
