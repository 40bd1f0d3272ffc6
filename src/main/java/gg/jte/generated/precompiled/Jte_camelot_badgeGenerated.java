/*
 * Renders a key badge: CamelotColors supplies CSS classes and a label for the key name, and a span
 * carrying both is written when the classes are non-null, otherwise an em dash placeholder;
 * renderMap takes keyName from a parameter map and delegates to render.
 */
package gg.jte.generated.precompiled;

import fr.zalritia.diggo.lib.stats.CamelotColors;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_camelot_badgeGenerated {
	public static final String JTE_NAME = "_camelot_badge.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,4,4,5,5,6,6,7,7,7,7,7,7,7,7,7,7,7,7,8,8,10,10,11,0,0,2,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String keyName) {
		jteOutput.writeContent("\n");
		String classes = CamelotColors.badgeClasses(keyName);
		jteOutput.writeContent("\n");
		String label = CamelotColors.badgeLabel(keyName);
		jteOutput.writeContent("\n");
		// The label is shown only when classes exist, so a null from badgeClasses yields the dash
		// even if a label was computed.
		if (classes != null) {
			jteOutput.writeContent("\n<span");
			String __jte_html_attribute_0 = classes;
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" class=\"");
				// The context tells the output to escape the next user value as a class attribute;
				// it is reset to element content before the label is written.
				jteOutput.setContext("span", "class");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(label);
			jteOutput.writeContent("</span>\n");
		} else {
			jteOutput.writeContent("\n—\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String keyName = (String)params.get("keyName");
		render(jteOutput, jteHtmlInterceptor, keyName);
	}
}
