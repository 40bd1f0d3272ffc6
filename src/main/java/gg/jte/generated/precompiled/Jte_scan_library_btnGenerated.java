/*
 * Renders a button whose inline onclick calls scanLibrary with the scan URL and target id,
 * together with a gears icon and a translated label and tooltip.
 */
package gg.jte.generated.precompiled;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_scan_library_btnGenerated {
	public static final String JTE_NAME = "_scan_library_btn.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,6,6,6,6,6,6,6,6,7,7,7,7,7,7,7,7,7,9,9,9,11,0,0,2,3,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String scanUrl, String targetId) {
		jteOutput.writeContent("\n<button type=\"button\" class=\"library-scan-btn\"\n        onclick=\"scanLibrary(this, '");
		// Both arguments sit inside single-quoted JavaScript strings in the onclick attribute, and
		// the onclick context tells the output to escape them for that position.
		jteOutput.setContext("button", "onclick");
		jteOutput.writeUserContent(scanUrl);
		jteOutput.setContext("button", null);
		jteOutput.writeContent("', '");
		jteOutput.setContext("button", "onclick");
		jteOutput.writeUserContent(targetId);
		jteOutput.setContext("button", null);
		jteOutput.writeContent("')\"\n       ");
		// The tooltip is written as the title only when isAttributeRendered accepts the
		// translation.
		String __jte_html_attribute_0 = Messages.t("js.scan.tooltip");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// aria-hidden keeps the icon out of the accessibility tree, which leaves the span text as
		// the button's name.
		jteOutput.writeContent(">\n    <i class=\"fa-solid fa-gears\" aria-hidden=\"true\"></i>\n    <span class=\"library-scan-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("js.scan.library"));
		jteOutput.writeContent("</span>\n</button>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Absent keys are passed to render as null.
		String scanUrl = (String)params.get("scanUrl");
		String targetId = (String)params.get("targetId");
		render(jteOutput, jteHtmlInterceptor, scanUrl, targetId);
	}
}
