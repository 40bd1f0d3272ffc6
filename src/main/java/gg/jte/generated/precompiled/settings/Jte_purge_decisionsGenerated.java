/*
 * Renders the purge decisions section: a title, help text, an optional success flash, then one row
 * per PurgeDecisionRow with its label, count text and a clear button. Each button posts to its
 * row's clearUrl through htmx. It then swaps the whole #purge-decisions section for the section
 * with the same id taken from the response, so the counts and the flash refresh in place after a
 * clear. The section id, hx-target and hx-select must name the same element for that swap to find
 * both ends.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PurgeDecisionRow;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_purge_decisionsGenerated {
	public static final String JTE_NAME = "settings/_purge_decisions.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,7,7,7,8,8,8,9,9,10,10,10,11,11,13,13,15,15,15,16,16,16,19,19,19,19,19,20,20,20,20,20,20,20,20,20,21,21,21,21,21,21,21,21,21,23,23,23,25,25,28,0,0,3,4,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, java.util.List<PurgeDecisionRow> rows, String flash) {
		jteOutput.writeContent("\n<section id=\"purge-decisions\" class=\"settings-purge-decisions\" data-keep-scroll>\n    <h3>");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(Messages.t("settings.purge.decisions.title"));
		jteOutput.writeContent("</h3>\n    <p class=\"settings-hub-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("settings.purge.decisions.help"));
		jteOutput.writeContent("</p>\n    ");
		// Null and empty flash both skip the banner, so a caller may pass either to mean no
		// message.
		if (flash != null && !flash.isEmpty()) {
			jteOutput.writeContent("\n    <div class=\"flash-success\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(flash);
			jteOutput.writeContent("</div>\n    ");
		}
		jteOutput.writeContent("\n    <div class=\"purge-settings-list\">\n        ");
		// rows must be non-null. An empty list still renders the heading, help text and an empty
		// list container.
		for (var row : rows) {
			jteOutput.writeContent("\n        <div class=\"purge-settings-row purge-decision-row\">\n            <span class=\"purge-settings-label\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(row.label());
			jteOutput.writeContent("</span>\n            <span class=\"settings-hint purge-decision-count\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("settings.purge.decisions.count", row.count()));
			jteOutput.writeContent("</span>\n            <button type=\"button\" class=\"btn-secondary btn-sm\"\n                    data-keep-scroll\n                   ");
			// Only a count of exactly zero disables the button, so an empty category cannot be
			// cleared again. Any other count leaves the button active.
			if (row.count()==0) {
				jteOutput.writeContent(" disabled");
			}
			jteOutput.writeContent("\n                   ");
			// A null clearUrl leaves out hx-post, so the button is written with nothing to post
			// to.
			var __jte_html_attribute_0 = row.clearUrl();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" hx-post=\"");
				jteOutput.setContext("button", "hx-post");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n                   ");
			// htmx shows this text in a confirmation prompt before sending the post. A null
			// message leaves out hx-confirm, so a click posts at once.
			var __jte_html_attribute_1 = row.confirmMessage();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" hx-confirm=\"");
				jteOutput.setContext("button", "hx-confirm");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n                    hx-target=\"#purge-decisions\" hx-select=\"#purge-decisions\" hx-swap=\"outerHTML\"\n                    hx-boost=\"false\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("settings.purge.decisions.clear"));
			jteOutput.writeContent("</button>\n        </div>\n        ");
		}
		jteOutput.writeContent("\n    </div>\n</section>\n");
	}
	/**
	 * flash may be absent, in which case null hides the banner. A missing "rows" key yields null,
	 * and the loop in render then throws NullPointerException.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		java.util.List<PurgeDecisionRow> rows = (java.util.List<PurgeDecisionRow>)params.get("rows");
		String flash = (String)params.get("flash");
		render(jteOutput, jteHtmlInterceptor, rows, flash);
	}
}
