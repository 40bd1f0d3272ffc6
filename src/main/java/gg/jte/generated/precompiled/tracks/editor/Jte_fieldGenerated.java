/*
 * Writes the HTML for one editor field into a jte HtmlTemplateOutput. Before each dynamic value it
 * sets the output's context to the element and attribute the value lands in, so writeUserContent
 * escapes it for that spot, then resets the attribute to null. render takes the field view and
 * whether several tracks are being edited; renderMap unpacks the same two values from a parameter
 * map. Past the label, every block is optional and is written only when its value is present:
 * score hint, combo attributes, placeholder, clear button, pill with popover, status text and
 * error.
 */
package gg.jte.generated.precompiled.tracks.editor;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.TrackEditorView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * One editor field: its label, the input posted as set.&lt;CODE&gt; (the opened value in data-orig
 * and the per-title baselines in data-expected, so the script can post expected.&lt;CODE&gt;.&lt;id&gt;),
 * the "N values" pill with its values popover (_values_popover) for a mixed field, the clear button, the score hint
 * and the field's error.
 */
public final class Jte_fieldGenerated {
	public static final String JTE_NAME = "tracks/editor/_field.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,17,17,18,18,20,20,22,22,24,24,26,26,28,28,30,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, TrackEditorView.FieldView f, boolean multi) {
		// The class list is built from two flags; with full and conflict both true it reads
		// "te-field te-field--full te-field--conflict", and with neither it stays "te-field".
		jteOutput.writeContent("\n<div class=\"te-field");
		// Each value is written between a setContext naming its attribute and a reset to null, so
		// it is escaped for that attribute and the literal markup after it is not.
		jteOutput.setContext("div", "class");
		jteOutput.writeUserContent(f.full() ? " te-field--full" : "");
		jteOutput.writeUserContent(f.conflict() ? " te-field--conflict" : "");
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\" data-field=\"");
		jteOutput.setContext("div", "data-field");
		jteOutput.writeUserContent(f.code());
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\" data-status=\"");
		jteOutput.setContext("div", "data-status");
		jteOutput.writeUserContent(f.status());
		jteOutput.setContext("div", null);
		// The label's for and the input's id are both "te-f-" plus the slug, which ties the label
		// to its control; the pill's aria-controls reuses the same slug under "te-values-".
		jteOutput.writeContent("\">\n    <label class=\"te-label\" for=\"te-f-");
		jteOutput.setContext("label", "for");
		jteOutput.writeUserContent(f.slug());
		jteOutput.setContext("label", null);
		jteOutput.writeContent("\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(f.label());
		jteOutput.writeContent("</label>\n");
		// The score hint appears only when the view has a score; its kind becomes a class suffix,
		// so kind "x" gives "te-score te-score--x".
		if (f.score() != null) {
			jteOutput.writeContent("    <span class=\"te-score te-score--");
			jteOutput.setContext("span", "class");
			jteOutput.writeUserContent(f.score().kind());
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\" title=\"");
			jteOutput.setContext("span", "title");
			jteOutput.writeUserContent(f.score().tooltip());
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(f.score().text());
			jteOutput.writeContent("</span>\n");
		}
		// Only the exact control "textarea" selects a multi-line box; any other value, null
		// included, falls back to a single-line text input.
		boolean area = "textarea".equals(f.control());
		// The opening tag is left open here so the shared attributes below can be added; it is
		// closed at the textarea or value branch.
		jteOutput.writeContent(area ? "    <textarea" : "    <input type=\"text\"");
		jteOutput.writeContent(" class=\"te-input\" id=\"te-f-");
		jteOutput.setContext("input", "id");
		jteOutput.writeUserContent(f.slug());
		jteOutput.setContext("input", null);
		// The input posts as "set." plus the field code, so a field with code "bpm" submits as
		// set.bpm.
		jteOutput.writeContent("\" name=\"set.");
		jteOutput.setContext("input", "name");
		jteOutput.writeUserContent(f.code());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" data-orig=\"");
		jteOutput.setContext("input", "data-orig");
		jteOutput.writeUserContent(f.orig());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" data-expected=\"");
		jteOutput.setContext("input", "data-expected");
		jteOutput.writeUserContent(f.expectedJson());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\"");
		// The two combo attributes are written together or not at all, only when comboSource is
		// non-null and non-empty.
		if (f.comboSource() != null && !f.comboSource().isEmpty()) {
			jteOutput.writeContent(" data-combo=\"");
			jteOutput.setContext("input", "data-combo");
			jteOutput.writeUserContent(f.comboSource());
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\" data-combo-items=\"");
			jteOutput.setContext("input", "data-combo-items");
			jteOutput.writeUserContent(f.comboItemsJson());
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// A mixed field replaces its own placeholder with the localized "multiple" text, even when
		// the pill below is not shown because multi is false; a null or empty result writes no
		// placeholder attribute.
		String placeholder = f.mixed() ? Messages.t("track_editor.field.multiple") : f.placeholder();
		if (placeholder != null && !placeholder.isEmpty()) {
			jteOutput.writeContent(" placeholder=\"");
			jteOutput.setContext("input", "placeholder");
			jteOutput.writeUserContent(placeholder);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// A textarea carries the value as its body, while the text input carries it in a value
		// attribute, which is why the two branches escape it for different contexts.
		if (area) {
			jteOutput.writeContent(">");
			jteOutput.setContext("textarea", null);
			jteOutput.writeUserContent(f.value());
			jteOutput.writeContent("</textarea>\n");
		} else {
			jteOutput.writeContent(" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(f.value());
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\">\n");
		}
		// The clear button repeats the field code in data-field, so a click handler can find the
		// field it belongs to.
		if (f.clearable()) {
			jteOutput.writeContent("    <button type=\"button\" class=\"te-field-clear btn-icon\" data-action=\"clear\" data-field=\"");
			jteOutput.setContext("button", "data-field");
			jteOutput.writeUserContent(f.code());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(Messages.t("track_editor.field.clear"));
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\">×</button>\n");
		}
		// The pill and its value list exist only when the selection holds several values.
		if (multi && f.mixed()) {
			jteOutput.writeContent("    <button type=\"button\" class=\"te-pill\" data-action=\"values\" aria-controls=\"te-values-");
			jteOutput.setContext("button", "aria-controls");
			jteOutput.writeUserContent(f.slug());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(f.popoverLabel());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(f.pillText());
			jteOutput.writeContent("</button>\n    ");
			// The popover is rendered into the same output right after the pill, so it sits inside
			// this field's div.
			Jte_values_popoverGenerated.render(jteOutput, jteHtmlInterceptor, f);
			jteOutput.writeContent("\n");
		}
		if (f.statusText() != null && !f.statusText().isEmpty()) {
			jteOutput.writeContent("    <span class=\"te-status\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(f.statusText());
			jteOutput.writeContent("</span>\n");
		}
		// The error is written only when non-empty, and role="alert" marks it for assistive
		// technology.
		if (f.errorText() != null && !f.errorText().isEmpty()) {
			jteOutput.writeContent("    <p class=\"te-error\" role=\"alert\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(f.errorText());
			jteOutput.writeContent("</p>\n");
		}
		jteOutput.writeContent("</div>\n");
	}
	/**
	 * Only "multi" has a default (false); a missing "f" is passed as null and render then fails on
	 * its first call to f.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		TrackEditorView.FieldView f = (TrackEditorView.FieldView)params.get("f");
		boolean multi = (boolean)params.getOrDefault("multi", false);
		render(jteOutput, jteHtmlInterceptor, f, multi);
	}
}
