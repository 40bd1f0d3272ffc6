/*
 * Renders one pane rail button: a strip that names a pane by its label and carries
 * data-pane-expand set to the pane's side, with a chevron pointing toward where that pane opens.
 * The side string also becomes a pane-rail-<side> class suffix, and the label feeds both the
 * aria-label and title through Messages.t. The two branches write the same markup except that
 * startHidden adds the hidden attribute, so the button can be rendered already concealed.
 */
package gg.jte.generated.precompiled.tracks;

import java.util.Map;

public final class Jte_pane_railGenerated {
	public static final String JTE_NAME = "tracks/_pane_rail.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,6,6,8,8,8,8,9,9,9,9,9,9,9,9,9,11,11,11,11,11,11,11,11,11,12,12,12,12,12,12,12,12,12,13,13,15,15,17,17,18,18,18,20,20,22,22,22,22,23,23,23,23,23,23,23,23,23,24,24,24,24,24,24,24,24,24,25,25,25,25,25,25,25,25,25,26,26,28,28,30,30,31,31,31,33,33,34,0,0,2,3,4,0,0,0};
	/**
	 * side drives the class suffix, the data-pane-expand value and the chevron direction; label is
	 * shown as text and inside the accessible name.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String side, String label, boolean startHidden) {
		jteOutput.writeContent("\n");
		// The only output difference between the branches is the bare hidden attribute written
		// below; everything else, including attribute order, is duplicated.
		if (startHidden) {
			jteOutput.writeContent("\n<button type=\"button\"\n        class=\"pane-rail pane-rail-");
			// side is escaped for the class attribute context, since it is appended directly after
			// the fixed pane-rail- prefix. For example side "right" yields class "pane-rail
			// pane-rail-right".
			jteOutput.setContext("button", "class");
			jteOutput.writeUserContent(side);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"\n       ");
			String expandSide = null;
			// A side that is not rendered drops the data-pane-expand attribute entirely, while the
			// class prefix above is still written.
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(expandSide = side)) {
			jteOutput.writeContent(" data-pane-expand=\"");
				jteOutput.setContext("button", "data-pane-expand");
			jteOutput.writeUserContent(expandSide);
				jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n        hidden\n       ");
			String ariaLabel = null;
			// aria-label and title get the same text, Messages.t for "tracks.pane.show" with the
			// label, computed separately for each attribute.
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(ariaLabel = fr.zalritia.diggo.lib.web.Messages.t("tracks.pane.show", label))) {
			jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(ariaLabel);
				jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n       ");
			String titleText = null;
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(titleText = fr.zalritia.diggo.lib.web.Messages.t("tracks.pane.show", label))) {
			jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(titleText);
				jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n    ");
			// Sides "left" and "suggestions" get a right-pointing chevron; every other value,
			// including null since equals is called on the literal, gets a left-pointing one.
			if ("left".equals(side) || "suggestions".equals(side)) {
				jteOutput.writeContent("\n    <i class=\"fa-solid fa-chevron-right\" aria-hidden=\"true\"></i>\n    ");
			} else {
				jteOutput.writeContent("\n    <i class=\"fa-solid fa-chevron-left\" aria-hidden=\"true\"></i>\n    ");
			}
			jteOutput.writeContent("\n    <span class=\"pane-rail-label\">");
			jteOutput.setContext("span", null);
			// The label is escaped as span text content, so markup in it is shown literally.
			jteOutput.writeUserContent(label);
			jteOutput.writeContent("</span>\n</button>\n");
		} else {
			// Visible variant: same markup as the hidden branch, minus the hidden attribute.
			jteOutput.writeContent("\n<button type=\"button\"\n        class=\"pane-rail pane-rail-");
			jteOutput.setContext("button", "class");
			jteOutput.writeUserContent(side);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"\n       ");
			String expandSide = null;
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(expandSide = side)) {
			jteOutput.writeContent(" data-pane-expand=\"");
				jteOutput.setContext("button", "data-pane-expand");
			jteOutput.writeUserContent(expandSide);
				jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n       ");
			String ariaLabel = null;
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(ariaLabel = fr.zalritia.diggo.lib.web.Messages.t("tracks.pane.show", label))) {
			jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(ariaLabel);
				jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n       ");
			String titleText = null;
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(titleText = fr.zalritia.diggo.lib.web.Messages.t("tracks.pane.show", label))) {
			jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(titleText);
				jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n    ");
			// Same chevron rule as the hidden branch; the two copies must change together for
			// hidden and visible rails to match.
			if ("left".equals(side) || "suggestions".equals(side)) {
				jteOutput.writeContent("\n    <i class=\"fa-solid fa-chevron-right\" aria-hidden=\"true\"></i>\n    ");
			} else {
				jteOutput.writeContent("\n    <i class=\"fa-solid fa-chevron-left\" aria-hidden=\"true\"></i>\n    ");
			}
			jteOutput.writeContent("\n    <span class=\"pane-rail-label\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(label);
			jteOutput.writeContent("</span>\n</button>\n");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * startHidden is unboxed from the map, so a missing "startHidden" entry throws a
	 * NullPointerException before anything is written; missing side or label arrive as null.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.get("side"), (String)params.get("label"), (boolean)params.get("startHidden"));
	}
}
