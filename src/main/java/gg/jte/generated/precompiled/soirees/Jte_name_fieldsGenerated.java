/*
 * Renders two labelled form fields for a soirée: a required text input for the name, capped at 200
 * characters, and a date input followed by a localized display span and a clear link. Each
 * attribute value is written only after the isAttributeRendered check, with the escaping context
 * switched to that attribute and then back to the element, so later text is escaped as body
 * content. The clear link's hidden flag follows whether isoDate is empty, so the first render
 * matches the current date.
 */
package gg.jte.generated.precompiled.soirees;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

/**
 * The editable name + date of a soirée: a name input, and a date picker with a
 * human-readable line beside it plus a clear link that stays hidden while no
 * date is assigned.
 *
 * @param name    the current name (input value).
 * @param isoDate the ISO date; empty when no date is assigned.
 */
public final class Jte_name_fieldsGenerated {
	public static final String JTE_NAME = "soirees/_name_fields.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,6,6,6,7,7,7,7,7,7,7,7,7,10,10,10,12,12,12,12,12,12,12,12,12,13,13,13,13,13,13,13,13,13,13,13,13,14,14,14,14,14,14,14,14,17,0,0,2,3,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String name, String isoDate) {
		jteOutput.writeContent("\n<label class=\"soiree-field\">\n    <span class=\"soiree-field-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("soirees.dialog.name"));
		jteOutput.writeContent("</span>\n    <input type=\"text\" name=\"name\"");
		// With a null name, isAttributeRendered skips the whole value attribute rather than
		// writing an empty one, so the input starts blank.
		var __jte_html_attribute_0 = name;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" value=\"");
			// Switching the context to the value attribute makes writeUserContent escape quotes
			// and markup for an attribute, and the reset just after returns to element-body
			// escaping for the rest of the tag.
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(" required maxlength=\"200\" autocomplete=\"off\" data-soiree-name>\n</label>\n<label class=\"soiree-field\">\n    <span class=\"soiree-field-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("soirees.dialog.date"));
		jteOutput.writeContent("</span>\n    <span class=\"soiree-date\">\n        <input type=\"date\" name=\"date\"");
		var __jte_html_attribute_1 = isoDate;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(" data-soiree-date>\n        <span class=\"soiree-date-human\" data-soiree-date-human");
		// The optional-date message is written twice, once into data-optional and once as the
		// span's initial text, so the span first shows that message whatever isoDate holds.
		var __jte_html_attribute_2 = Messages.t("soirees.dialog.date_optional");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" data-optional=\"");
			jteOutput.setContext("span", "data-optional");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("soirees.dialog.date_optional"));
		jteOutput.writeContent("</span>\n        <a href=\"#\" class=\"soiree-date-clear\" data-soiree-date-clear");
		// isoDate must be non-null here even though the value attribute above tolerates null. An
		// empty string hides the clear link, and any non-empty date string leaves it visible.
		if (isoDate.isEmpty()) {
			jteOutput.writeContent(" hidden");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("soirees.dialog.no_date"));
		jteOutput.writeContent("</a>\n    </span>\n</label>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.get("name"), (String)params.get("isoDate"));
	}
}
