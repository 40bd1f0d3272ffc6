/*
 * Renders one percentage as a native progress element inside a wrapping span. The span's classes
 * combine the fixed soiree-progress class, the tone and an optional is-big marker. The label is
 * the progress element's accessible name and its fallback text, and it is repeated in a visible
 * span only when big is false.
 */
package gg.jte.generated.precompiled.soirees;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

/**
 * A percentage as a progress bar with its label; outside the big size the label
 * is also shown next to the bar.
 *
 * @param percent  integer percentage (0-100).
 * @param tone     tone class of the bar.
 * @param label    display label.
 * @param big      larger size.
 */
public final class Jte_progressGenerated {
	public static final String JTE_NAME = "soirees/_progress.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,7,7,7,7,7,7,7,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,9,9,9,9,9,9,9,11,0,0,2,3,4,5,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, int percent, String tone, String label, boolean big) {
		// The class attribute is built in pieces: tone follows the fixed class after its space,
		// and big adds a space-led is-big. For example, tone good with big true gives
		// soiree-progress good is-big.
		jteOutput.writeContent("\n<span class=\"soiree-progress ");
		jteOutput.setContext("span", "class");
		jteOutput.writeUserContent(tone);
		jteOutput.setContext("span", null);
		jteOutput.setContext("span", "class");
		jteOutput.writeUserContent(big ? " is-big" : "");
		jteOutput.setContext("span", null);
		// With max fixed at 100, percent maps directly to the bar's fill, so 45 fills 45 percent.
		// Under the HTML rules for progress, values above 100 show as a full bar.
		jteOutput.writeContent("\">\n    <progress class=\"soiree-bar\" max=\"100\"");
		var __jte_html_attribute_0 = percent;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" value=\"");
			jteOutput.setContext("progress", "value");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("progress", null);
			jteOutput.writeContent("\"");
		}
		var __jte_html_attribute_1 = label;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("progress", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("progress", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("progress", null);
		jteOutput.writeUserContent(label);
		jteOutput.writeContent("</progress>\n    ");
		if (!big) {
			jteOutput.writeContent("<span class=\"soiree-pct\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(label);
			jteOutput.writeContent("</span>");
		}
		jteOutput.writeContent("\n</span>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// percent must be present as an Integer, since unboxing a null fails. A missing big
		// defaults to false through getOrDefault.
		render(jteOutput, jteHtmlInterceptor, (Integer)params.get("percent"), (String)params.get("tone"), (String)params.get("label"), (Boolean)params.getOrDefault("big", false));
	}
}
