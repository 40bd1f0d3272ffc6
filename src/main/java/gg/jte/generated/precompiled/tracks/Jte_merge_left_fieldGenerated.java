/*
 * Writes the left-hand field of a merge row as HTML. render takes typed arguments, and renderMap
 * unpacks a name-keyed parameter map with defaults and then calls render. render picks exactly one
 * body: a static span for duration, a star select for an editable rating under rich editors, or
 * otherwise a text input with an optional suggestion datalist. The first two bodies close the
 * wrapper div and return early. Each user value is written after setContext names its tag and
 * attribute, so the output escapes it for that spot.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.core.enrich.SuggestedValue;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.web.ProposalFieldView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The left (library) side of one merge row: the field label and an input named after the field
 * key holding the current value, read-only when the caller says so. Duration is never editable.
 * With rich editors the rating is a 0–5 select. Suggested values feed a datalist on the input;
 * compact drops the label.
 */
public final class Jte_merge_left_fieldGenerated {
	public static final String JTE_NAME = "tracks/_merge_left_field.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,20,20,21,21,23,23,25,25,27,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, ProposalFieldView view, boolean leftInputsReadonly, boolean richLeftEditors, Track track, boolean compact, List<SuggestedValue> suggestions) {
		// A null left value becomes the empty string, so the span and input show nothing and no
		// rating option matches. With nothing selected, the browser shows the first option, the
		// dash for 0.
		String value = view.leftValue() == null ? "" : view.leftValue();
		jteOutput.writeContent("\n<div class=\"merge-left-field\">\n");
		// The label's for target is merge-left-<key>, the same id the text input gets below, so a
		// click on the label focuses it. The rating select's id merge-left-rating matches in the
		// same way.
		if (!compact) {
			jteOutput.writeContent("    <label class=\"merge-field-label\" for=\"merge-left-");
			// Setting the context to the for attribute makes writeUserContent escape the key as an
			// attribute value; resetting it to null returns to plain tag content.
			jteOutput.setContext("label", "for");
			jteOutput.writeUserContent(view.key());
			jteOutput.setContext("label", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("label", null);
			jteOutput.writeUserContent(view.label());
			jteOutput.writeContent("</label>\n");
		}
		// Duration is tested before the readonly and rating flags, so it stays a static span even
		// when the caller asks for editable inputs; the return skips the input and datalist.
		if (view.isDuration()) {
			jteOutput.writeContent("    <span class=\"merge-field-static\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(value);
			jteOutput.writeContent("</span>\n</div>\n");
			return;
		}
		// All three must hold. A read-only rating, or any rating without rich editors, falls
		// through to the text input, with readonly set where asked.
		if (richLeftEditors && !leftInputsReadonly && "rating".equals(view.key())) {
			jteOutput.writeContent("    <select class=\"field-input\" id=\"merge-left-rating\" name=\"rating\">\n");
			// Six options, values 0 to 5; the text is a dash for 0 and that many stars otherwise,
			// e.g. 3 gives ★★★.
			for (int stars = 0; stars <= 5; stars++) {
				jteOutput.writeContent("        <option value=\"");
				jteOutput.setContext("option", "value");
				jteOutput.writeUserContent(stars);
				jteOutput.setContext("option", null);
				jteOutput.writeContent("\"");
				// Selection compares text, so a stored "3" selects option 3 but "3.0" or " 3"
				// matches none.
				if (String.valueOf(stars).equals(value)) {
					jteOutput.writeContent(" selected");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("option", null);
				jteOutput.writeUserContent(stars == 0 ? "—" : "★".repeat(stars));
				jteOutput.writeContent("</option>\n");
			}
			jteOutput.writeContent("    </select>\n</div>\n");
			return;
		}
		// Null and an empty list are treated alike: no list attribute and no datalist.
		boolean withList = suggestions != null && !suggestions.isEmpty();
		// The key fills id, name and data-field alike, so the form submits the value under the
		// field key.
		jteOutput.writeContent("    <input class=\"field-input merge-left-input\" type=\"text\" id=\"merge-left-");
		jteOutput.setContext("input", "id");
		jteOutput.writeUserContent(view.key());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" name=\"");
		jteOutput.setContext("input", "name");
		jteOutput.writeUserContent(view.key());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" data-field=\"");
		jteOutput.setContext("input", "data-field");
		jteOutput.writeUserContent(view.key());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" value=\"");
		jteOutput.setContext("input", "value");
		jteOutput.writeUserContent(value);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\"");
		// A readonly input still submits its value with the form; it only cannot be typed into.
		if (leftInputsReadonly) {
			jteOutput.writeContent(" readonly");
		}
		if (withList) {
			// The list attribute points at merge-suggest-<key>, the id the datalist below gets;
			// both hang on the same withList flag, so neither appears without the other.
			jteOutput.writeContent(" list=\"merge-suggest-");
			jteOutput.setContext("input", "list");
			jteOutput.writeUserContent(view.key());
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n");
		if (withList) {
			jteOutput.writeContent("    <datalist id=\"merge-suggest-");
			jteOutput.setContext("datalist", "id");
			jteOutput.writeUserContent(view.key());
			jteOutput.setContext("datalist", null);
			jteOutput.writeContent("\">\n");
			// Each suggestion contributes only its value, in list order; duplicates are written as
			// given.
			for (SuggestedValue s : suggestions) {
				jteOutput.writeContent("        <option value=\"");
				jteOutput.setContext("option", "value");
				jteOutput.writeUserContent(s.value());
				jteOutput.setContext("option", null);
				jteOutput.writeContent("\"></option>\n");
			}
			jteOutput.writeContent("    </datalist>\n");
		}
		jteOutput.writeContent("</div>\n");
	}
	/**
	 * Only view is read without a default. A missing leftInputsReadonly, richLeftEditors or
	 * compact counts as false, and a missing track or suggestions as null, which gives the plain
	 * input with no datalist.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		ProposalFieldView view = (ProposalFieldView)params.get("view");
		boolean leftInputsReadonly = (boolean)params.getOrDefault("leftInputsReadonly", false);
		boolean richLeftEditors = (boolean)params.getOrDefault("richLeftEditors", false);
		Track track = (Track)params.getOrDefault("track", null);
		boolean compact = (boolean)params.getOrDefault("compact", false);
		@SuppressWarnings("unchecked")
		List<SuggestedValue> suggestions = (List<SuggestedValue>)params.getOrDefault("suggestions", null);
		render(jteOutput, jteHtmlInterceptor, view, leftInputsReadonly, richLeftEditors, track, compact, suggestions);
	}
}
