/*
 * Renders a label as a Camelot badge when CamelotWheel can extract a code from it, followed by the
 * matching traditional key name in parentheses if one is known; otherwise it writes the label as
 * escaped text.
 */
package gg.jte.generated.precompiled.stats;

import fr.zalritia.diggo.lib.stats.CamelotWheel;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jte_camelot_labelGenerated {
	public static final String JTE_NAME = "stats/_camelot_label.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,4,4,5,5,6,6,7,7,7,7,7,7,7,7,8,8,9,9,9,10,10,11,0,0,2,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String label) {
		jteOutput.writeContent("\n");
		var code = CamelotWheel.extractCode(label);
		jteOutput.writeContent("\n");
		// The TRADITIONAL lookup runs only when a code was found, and a code with no entry in that
		// map still gets its badge but no parenthesised suffix.
		var traditional = code != null ? CamelotWheel.TRADITIONAL.get(code) : null;
		jteOutput.writeContent("\n");
		if (code != null) {
			jteOutput.writeContent("\n");
			// The badge renderer receives the whole label, not the extracted code.
			gg.jte.generated.precompiled.Jte_camelot_badgeGenerated.render(jteOutput, jteHtmlInterceptor, label);
			if (traditional != null) {
				jteOutput.writeContent("<span class=\"camelot-trad\"> (");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(traditional);
				jteOutput.writeContent(")</span>");
			}
			jteOutput.writeContent("\n");
		} else {
			jteOutput.writeContent("\n");
			// With no code, the label is escaped for a plain HTML context and written with no
			// badge.
			jteOutput.setContext("html", null);
			jteOutput.writeUserContent(label);
			jteOutput.writeContent("\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String label = (String)params.get("label");
		render(jteOutput, jteHtmlInterceptor, label);
	}
}
