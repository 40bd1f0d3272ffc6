/*
 * Renders one yes/no purge setting as a labelled radio group with two inputs that share the given
 * name and carry the values "true" and "false". enabled decides which input starts checked, so
 * exactly one is selected on load. Changing either input calls requestSubmit on the enclosing
 * form. The row therefore has to sit inside a form, and the server reads the choice as the string
 * "true" or "false" under name.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_purge_rowGenerated {
	public static final String JTE_NAME = "settings/_purge_row.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,7,7,7,8,8,8,8,8,8,8,8,8,10,10,10,10,10,10,10,10,10,11,11,11,11,11,13,13,13,16,16,16,16,16,16,16,16,16,17,17,17,17,17,19,19,19,23,0,0,2,3,4,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String name, String label, boolean enabled) {
		jteOutput.writeContent("\n<div class=\"purge-settings-row\">\n    <span class=\"purge-settings-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(label);
		jteOutput.writeContent("</span>\n    <div class=\"radio-group artist-radio-group purge-yes-no\" role=\"radiogroup\"");
		// label serves as both the visible text and the radiogroup's aria-label, so screen readers
		// announce the same wording.
		var __jte_html_attribute_0 = label;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("div", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n        <label>\n            <input type=\"radio\"");
		// Both inputs must carry the same name to act as one radio group. A null name drops the
		// attribute from both, which ungroups them and leaves the choice out of the submitted form
		// data.
		var __jte_html_attribute_1 = name;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" name=\"");
			jteOutput.setContext("input", "name");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(" value=\"true\"\n                  ");
		if (enabled) {
			jteOutput.writeContent(" checked");
		}
		// requestSubmit, unlike submit, runs form validation and fires the submit event, so
		// listeners on the form see each change.
		jteOutput.writeContent("\n                   onchange=\"this.form.requestSubmit()\">\n            ");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("settings.purge.yes"));
		jteOutput.writeContent("\n        </label>\n        <label>\n            <input type=\"radio\"");
		var __jte_html_attribute_2 = name;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" name=\"");
			jteOutput.setContext("input", "name");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(" value=\"false\"\n                  ");
		// This mirrors the check above: for example, enabled=false checks the "false" input and
		// leaves "true" unchecked.
		if (!enabled) {
			jteOutput.writeContent(" checked");
		}
		jteOutput.writeContent("\n                   onchange=\"this.form.requestSubmit()\">\n            ");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("settings.purge.no"));
		jteOutput.writeContent("\n        </label>\n    </div>\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String name = (String)params.get("name");
		String label = (String)params.get("label");
		// The cast unboxes the map entry, so a missing "enabled" key throws NullPointerException
		// rather than defaulting to false.
		boolean enabled = (boolean)params.get("enabled");
		render(jteOutput, jteHtmlInterceptor, name, label, enabled);
	}
}
