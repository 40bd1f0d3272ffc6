/*
 * Renders one credential field: a label that wraps its caption text and an input. The input's id
 * is cred- followed by id, matching the label's for attribute so a click on the caption focuses
 * the input. The value attribute is always written. The placeholder is written only when
 * non-empty. A true saved flag adds a check-marked note inside the label, below the input.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * One credential input of a catalogue plugin's form: label, input of the given type and
 * autocomplete, the stored value (left empty by the caller for secrets) and the placeholder. A
 * field that already holds a saved value says so under the input.
 */
public final class Jte_catalog_cred_fieldGenerated {
	public static final String JTE_NAME = "settings/_catalog_cred_field.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,14,14,15,15,17,17,19,19,21,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String id, String name, String label, String inputType, String autocomplete, String value, String placeholder, boolean saved) {
		jteOutput.writeContent("\n<label class=\"field-row settings-cred-field\" for=\"cred-");
		jteOutput.setContext("label", "for");
		jteOutput.writeUserContent(id);
		jteOutput.setContext("label", null);
		jteOutput.writeContent("\">\n    <span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(label);
		jteOutput.writeContent("</span>\n    <input class=\"field-input\" id=\"cred-");
		jteOutput.setContext("input", "id");
		jteOutput.writeUserContent(id);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" name=\"");
		jteOutput.setContext("input", "name");
		jteOutput.writeUserContent(name);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" type=\"");
		jteOutput.setContext("input", "type");
		jteOutput.writeUserContent(inputType);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" autocomplete=\"");
		jteOutput.setContext("input", "autocomplete");
		jteOutput.writeUserContent(autocomplete);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" value=\"");
		jteOutput.setContext("input", "value");
		// A null value is turned into an empty string, so the attribute is written as value="".
		jteOutput.writeUserContent(value == null ? "" : value);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\"");
		// A null and an empty placeholder both leave the attribute out, so renderMap's
		// empty-string default produces no placeholder at all.
		if (placeholder != null && !placeholder.isEmpty()) {
			jteOutput.writeContent(" placeholder=\"");
			jteOutput.setContext("input", "placeholder");
			jteOutput.writeUserContent(placeholder);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n");
		// The saved note depends only on the flag, not on whether value is empty, so a secret
		// field left blank can still report that a value is stored.
		if (saved) {
			jteOutput.writeContent("    <span class=\"settings-hint settings-cred-saved\"><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i> ");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("settings.saved"));
			jteOutput.writeContent("</span>\n");
		}
		jteOutput.writeContent("</label>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Only id, name and label lack a default and come through as null when absent. inputType
		// defaults to text, autocomplete to off, value and placeholder to empty, and saved to
		// false. getOrDefault falls back only when a key is absent, so a key present with a null
		// value still gives null, and for saved that throws NullPointerException on unboxing.
		render(jteOutput, jteHtmlInterceptor, (String)params.get("id"), (String)params.get("name"), (String)params.get("label"), (String)params.getOrDefault("inputType", "text"), (String)params.getOrDefault("autocomplete", "off"), (String)params.getOrDefault("value", ""), (String)params.getOrDefault("placeholder", ""), (boolean)params.getOrDefault("saved", false));
	}
}
