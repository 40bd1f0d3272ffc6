/*
 * Writes an HTML template element that holds the key picker: an inline wheel SVG from
 * CamelotWheelSvg in picker mode, followed by a clear button whose tooltip and text come from
 * Messages. There are no parameters, so renderMap ignores its map.
 */
package gg.jte.generated.precompiled;

import fr.zalritia.diggo.lib.stats.CamelotWheelSvg;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;
import java.util.Set;

public final class Jte_camelot_picker_templateGenerated {
	public static final String JTE_NAME = "_camelot_picker_template.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,7,7,8,8,8,8,8,8,8,8,8,8,8,8,11,0,0,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor) {
		jteOutput.writeContent("\n<template id=\"camelot-picker-template\">\n    <div class=\"camelot-wheel-host camelot-picker-host\">\n        ");
		// The SVG string is written unescaped, so it must already be well-formed markup; the wheel
		// gets an empty map, two empty sets and a translated label.
		jteOutput.writeUnsafeContent(CamelotWheelSvg.render(CamelotWheelSvg.Mode.PICKER, Map.of(), Set.of(), Set.of(), Messages.t("merge.key_picker_label")));
		jteOutput.writeContent("\n        <button type=\"button\" class=\"camelot-wheel-clear\" data-pick-clear");
		String __jte_html_attribute_0 = Messages.t("merge.key_picker_clear");
		// The title attribute is written only when isAttributeRendered accepts the translated
		// text.
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("action.clear"));
		jteOutput.writeContent("</button>\n    </div>\n</template>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor);
	}
}
