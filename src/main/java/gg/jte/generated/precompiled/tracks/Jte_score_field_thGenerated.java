/*
 * Builds one table header cell for a score field, adding a warning triangle, a yellow highlight
 * and a tooltip when warranted. A warning comes from the score hints for the field or from the
 * caller's advisory flag. The hint warning takes precedence over the advisory one for the tooltip
 * text. renderMap unpacks a parameter map into the same call.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.web.TrackScoreHints;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_score_field_thGenerated {
	public static final String JTE_NAME = "tracks/_score_field_th.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,8,9,9,10,10,11,11,12,12,13,13,14,14,14,14,14,14,14,14,14,14,14,14,14,14,14,14,14,14,14,14,14,14,15,0,0,2,3,4,5,6,7,0,0,0};
	/**
	 * Each flag is derived once at the top and reused, so the class, title and icon below always
	 * agree with each other.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String label, TrackScoreHints scoreHints, TrackScoreHints.Field field, boolean advisoryWarn, String advisoryTip, boolean forceYellow) {
		var warn = scoreHints.warns(field);
		jteOutput.writeContent("\n");
		var showTri = warn || advisoryWarn;
		jteOutput.writeContent("\n");
		// A hint warning supplies its own tooltip; otherwise the advisory tip is used, even when
		// there is no advisory warning, but titleAttr drops it then.
		var tooltip = warn ? scoreHints.tooltipFor(field) : advisoryTip;
		jteOutput.writeContent("\n");
		var yellowOn = warn || forceYellow;
		jteOutput.writeContent("\n");
		// Example: warn false, advisoryWarn true, forceYellow false gives showTri true and
		// yellowOn false, so the class is "score-field-label" and the title is advisoryTip; with
		// all three false the class is null and the attribute is left out.
		var thClass = yellowOn ? "score-field-warn score-field-label" : (showTri ? "score-field-label" : null);
		jteOutput.writeContent("\n");
		var titleAttr = showTri ? tooltip : null;
		jteOutput.writeContent("\n<th");
		var __jte_html_attribute_0 = thClass;
		// A null value skips the whole attribute, including its name and quotes.
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" class=\"");
			jteOutput.setContext("th", "class");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("th", null);
			jteOutput.writeContent("\"");
		}
		var __jte_html_attribute_1 = titleAttr;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("th", "title");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("th", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">");
		// The icon is marked aria-hidden, so screen readers announce only the label.
		if (showTri) {
			jteOutput.writeContent("<i class=\"fa-solid fa-triangle-exclamation field-warning\" aria-hidden=\"true\"></i> ");
		}
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(label);
		jteOutput.writeContent("</th>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String label = (String)params.get("label");
		TrackScoreHints scoreHints = (TrackScoreHints)params.get("scoreHints");
		TrackScoreHints.Field field = (TrackScoreHints.Field)params.get("field");
		// The optional flags fall back to false and the tip to an empty string, while label,
		// scoreHints and field have no defaults and arrive as null when absent.
		boolean advisoryWarn = (boolean)params.getOrDefault("advisoryWarn", false);
		String advisoryTip = (String)params.getOrDefault("advisoryTip", "");
		boolean forceYellow = (boolean)params.getOrDefault("forceYellow", false);
		render(jteOutput, jteHtmlInterceptor, label, scoreHints, field, advisoryWarn, advisoryTip, forceYellow);
	}
}
