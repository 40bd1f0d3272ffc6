/*
 * Writes one keyboard-focusable button that acts as a vertical pane splitter. The button carries
 * the side in data-pane-splitter, plus accessible-name and tooltip text built from the given
 * label. The startHidden flag picks between two branches whose output differs only in the trailing
 * hidden attribute, so any attribute change must be made in both. renderMap unpacks a parameter
 * map and delegates to render.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.web.Messages;

public final class Jte_pane_splitterGenerated {
	public static final String JTE_NAME = "tracks/_pane_splitter.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,6,6,9,9,9,9,9,9,9,9,9,11,11,11,11,11,11,11,11,11,12,12,12,12,12,12,12,12,12,15,15,18,18,18,18,18,18,18,18,18,20,20,20,20,20,20,20,20,20,21,21,21,21,21,21,21,21,21,23,23,24,0,0,2,3,4,0,0,0};
	/**
	 * Each dynamic attribute is written only when TemplateUtils.isAttributeRendered accepts its
	 * value. When it does not, the attribute name, equals sign and quotes are all skipped, not
	 * emitted empty.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String side, String label, boolean startHidden) {
		jteOutput.writeContent("\n");
		if (startHidden) {
			jteOutput.writeContent("\n<button type=\"button\"\n        class=\"pane-splitter\"\n       ");
			var __jte_html_attribute_0 = side;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" data-pane-splitter=\"");
				// setContext names the element and attribute so writeUserContent escapes the value
				// for that attribute position. Resetting the context to null afterwards returns
				// the output to plain markup before the closing quote is written.
				jteOutput.setContext("button", "data-pane-splitter");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n        aria-orientation=\"vertical\"\n       ");
			// The same label argument feeds two message keys: one becomes the accessible name, the
			// other the hover tooltip.
			var __jte_html_attribute_1 = Messages.t("tracks.pane.resize", label);
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("button", "aria-label");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n       ");
			var __jte_html_attribute_2 = Messages.t("tracks.pane.drag_resize", label);
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(__jte_html_attribute_2);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			// tabindex=0 puts the button in the keyboard tab order, and the hidden attribute keeps
			// it out of view on first render in this branch only.
			jteOutput.writeContent("\n        tabindex=\"0\"\n        hidden></button>\n");
		}
		else {
			jteOutput.writeContent("\n<button type=\"button\"\n        class=\"pane-splitter\"\n       ");
			var __jte_html_attribute_3 = side;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
				jteOutput.writeContent(" data-pane-splitter=\"");
				jteOutput.setContext("button", "data-pane-splitter");
				jteOutput.writeUserContent(__jte_html_attribute_3);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n        aria-orientation=\"vertical\"\n       ");
			var __jte_html_attribute_4 = Messages.t("tracks.pane.resize", label);
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("button", "aria-label");
				jteOutput.writeUserContent(__jte_html_attribute_4);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n       ");
			var __jte_html_attribute_5 = Messages.t("tracks.pane.drag_resize", label);
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(__jte_html_attribute_5);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n        tabindex=\"0\"></button>\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// The cast to boolean unboxes the map value, so a missing startHidden entry throws
		// NullPointerException. A missing side or label simply arrives as null.
		render(jteOutput, jteHtmlInterceptor, (String)params.get("side"), (String)params.get("label"), (boolean)params.get("startHidden"));
	}
}
