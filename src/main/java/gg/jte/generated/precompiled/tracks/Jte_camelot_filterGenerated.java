/*
 * Writes the Camelot key filter section. It contains a translated title, a host div holding the
 * wheel markup that CamelotWheelSvg produces in filter mode, a button that clears the key
 * selection, and a hint paragraph. renderMap casts the three map entries without checks and
 * forwards them to render.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.stats.CamelotWheelSvg;
import fr.zalritia.diggo.lib.web.Messages;

import java.util.Map;
import java.util.Set;

public final class Jte_camelot_filterGenerated {
	public static final String JTE_NAME = "tracks/_camelot_filter.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,9,9,9,11,11,12,12,12,12,12,12,12,12,12,12,12,12,14,14,14,15,0,0,5,6,7,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Integer> keyCounts, Set<String> selectedKeys, Set<String> excludedKeys) {
		jteOutput.writeContent("\n<div class=\"filter-section-title\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(Messages.t("filter.key_camelot"));
		jteOutput.writeContent("</div>\n<div class=\"camelot-wheel-host\" id=\"camelot-wheel\">\n    ");
		// The wheel markup is written with writeUnsafeContent, so it is inserted without escaping.
		// Any escaping of the counts, keys and label it embeds therefore has to happen inside
		// CamelotWheelSvg.render.
		jteOutput.writeUnsafeContent(CamelotWheelSvg.render(CamelotWheelSvg.Mode.FILTER, keyCounts, selectedKeys, excludedKeys, Messages.t("filter.camelot_wheel")));
		jteOutput.writeContent("\n    <button type=\"button\" class=\"camelot-wheel-clear\" id=\"filter-clear-keys\"");
		var __jte_html_attribute_0 = Messages.t("filter.clear_keys");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			// The title attribute is escaped in the button's title context and is omitted entirely
			// when isAttributeRendered rejects the text.
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("action.clear"));
		jteOutput.writeContent("</button>\n</div>\n<p class=\"filter-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("filter.wheel_hint"));
		jteOutput.writeContent("</p>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Absent keys give null, which is passed unchanged to render and on to the wheel renderer.
		Map<String, Integer> keyCounts = (Map<String, Integer>)params.get("keyCounts");
		Set<String> selectedKeys = (Set<String>)params.get("selectedKeys");
		Set<String> excludedKeys = (Set<String>)params.get("excludedKeys");
		render(jteOutput, jteHtmlInterceptor, keyCounts, selectedKeys, excludedKeys);
	}
}
