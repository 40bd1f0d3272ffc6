/*
 * Renders one editable list row for a local pattern, made from a hidden enabled value, a checkbox,
 * a read-only text field holding the pattern, and edit and remove buttons. Every row writes fields
 * with the same two names, localPatterns.enabled and localPatterns.pattern. A submitted form
 * therefore carries the two values as parallel lists, matched by row position. The button titles
 * come from Messages.t, and renderMap adapts a parameter map to render.
 */
package gg.jte.generated.precompiled.settings;

import java.util.Map;

/**
 * One row of the LocalPatterns list: drag handle + enabled checkbox
 * + pattern text field + pencil + remove.
 */
public final class Jte_local_pattern_rowGenerated {
	public static final String JTE_NAME = "settings/_local_pattern_row.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,6,6,6,6,6,6,6,6,6,7,7,7,7,7,7,7,7,7,9,9,10,10,10,10,10,10,10,10,10,11,11,12,12,12,12,12,12,12,12,12,13,13,15,15,15,15,15,15,15,15,15,16,16,16,16,16,16,16,16,16,17,17,17,17,17,17,17,17,17,19,0,0,2,3,0,0,0};
	/**
	 * Writes the single li for one pattern; the caller renders one call per entry, and the row
	 * order on the page is the order of the submitted values.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String pattern, boolean enabled) {
		jteOutput.writeContent("\n<li class=\"local-pattern-row\">\n    <span class=\"drag-handle\"");
		var __jte_html_attribute_0 = fr.zalritia.diggo.lib.web.Messages.t("settings.local.drag");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("span", "title");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\"");
		}
		// The enabled state is sent through this hidden input as the string true or false, because
		// the visible checkbox below has no name and is never submitted itself.
		jteOutput.writeContent(">⠿</span>\n    <input type=\"hidden\" name=\"localPatterns.enabled\"");
		var __jte_html_attribute_1 = String.valueOf(enabled);
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <label class=\"settings-checkbox-label\">\n        ");
		// The two branches write the same checkbox and differ only in the trailing checked
		// attribute, so its initial tick follows the enabled flag.
		if (enabled) {
			jteOutput.writeContent("\n        <input type=\"checkbox\" class=\"local-pattern-enabled\"");
			var __jte_html_attribute_2 = fr.zalritia.diggo.lib.web.Messages.t("settings.local.enable");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("input", "title");
				jteOutput.writeUserContent(__jte_html_attribute_2);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" checked>\n        ");
		}
		else {
			jteOutput.writeContent("\n        <input type=\"checkbox\" class=\"local-pattern-enabled\"");
			var __jte_html_attribute_3 = fr.zalritia.diggo.lib.web.Messages.t("settings.local.enable");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("input", "title");
				jteOutput.writeUserContent(__jte_html_attribute_3);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        ");
		}
		jteOutput.writeContent("\n    </label>\n    <input type=\"text\" name=\"localPatterns.pattern\"");
		// A null pattern fails isAttributeRendered, so the value attribute is left out and the
		// field renders empty.
		var __jte_html_attribute_4 = pattern;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
			jteOutput.writeContent(" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(__jte_html_attribute_4);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// The text field is marked readonly and carries data-no-autosave="true", so typing cannot
		// change it in place; the pencil and cross buttons are type="button" and never submit the
		// form.
		jteOutput.writeContent(" class=\"field-input\" readonly data-no-autosave=\"true\">\n    <button type=\"button\" class=\"btn-pencil local-pattern-edit\"");
		var __jte_html_attribute_5 = fr.zalritia.diggo.lib.web.Messages.t("settings.local.edit");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_5);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">✏</button>\n    <button type=\"button\" class=\"btn-pencil local-pattern-remove\"");
		var __jte_html_attribute_6 = fr.zalritia.diggo.lib.web.Messages.t("settings.local.remove");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_6);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">✕</button>\n</li>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// The enabled value is cast to boolean, which unboxes a Boolean: a missing key throws
		// NullPointerException, and a non-Boolean value throws ClassCastException.
		render(jteOutput, jteHtmlInterceptor, (String)params.get("pattern"), (boolean)params.get("enabled"));
	}
}
