/*
 * Renders the track search box and, optionally, a button that toggles the filter panel, followed
 * by an empty container for filter chips. The input is a combobox tied to a suggestion list, and
 * it uses htmx attributes to reload the tracks table as the user types. Value, placeholder and
 * fetch URL come from the caller and are written only when non-null. renderMap unpacks a parameter
 * map and forwards it to render.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_search_barGenerated {
	public static final String JTE_NAME = "tracks/_search_bar.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,11,11,11,11,11,11,11,11,11,12,12,12,12,12,12,12,12,12,19,19,19,19,19,19,19,19,19,26,26,32,32,32,32,32,32,32,32,32,34,34,34,36,36,39,0,0,2,3,4,5,0,0,0};
	/**
	 * The query is written back into the value attribute, so the box keeps the current search text
	 * when the page is rendered again.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String query, String placeholder, String fragmentUrl, boolean showFilterToggle) {
		jteOutput.writeContent("\n<div class=\"search-bar\">\n    <div class=\"search-suggest-wrap\">\n        <input type=\"text\"\n               name=\"q\"\n              ");
		var __jte_html_attribute_0 = query;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n              ");
		var __jte_html_attribute_1 = placeholder;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" placeholder=\"");
			jteOutput.setContext("input", "placeholder");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// The aria attributes point at the "search-suggest" list emitted below; aria-expanded
		// starts as false, and the list starts hidden.
		jteOutput.writeContent("\n               autocomplete=\"off\"\n               class=\"search-input\"\n               role=\"combobox\"\n               aria-autocomplete=\"list\"\n               aria-controls=\"search-suggest\"\n               aria-expanded=\"false\"\n              ");
		// Without a fragment URL there is no hx-get, so typing issues no request even though the
		// other hx-* attributes are still written.
		var __jte_html_attribute_2 = fragmentUrl;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" hx-get=\"");
			jteOutput.setContext("input", "hx-get");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// The request fires only once the value has changed and 500 ms have passed since the last
		// input, and the response replaces the contents of the element with id "tracks-table".
		jteOutput.writeContent("\n               hx-trigger=\"input changed delay:500ms\"\n               hx-target=\"#tracks-table\"\n               hx-swap=\"innerHTML\"\n               hx-select=\"unset\">\n        <ul id=\"search-suggest\" class=\"search-suggest-list combo-list\" hidden role=\"listbox\"></ul>\n    </div>\n    ");
		// The button's aria-controls names "filter-panel", an element that is not produced here
		// and must exist elsewhere on the page.
		if (showFilterToggle) {
			jteOutput.writeContent("\n    <button type=\"button\"\n            id=\"filter-panel-toggle\"\n            class=\"filter-panel-toggle\"\n            aria-expanded=\"false\"\n            aria-controls=\"filter-panel\"\n           ");
			// The tooltip and the visible label use two different message keys, both resolved
			// through Messages.t when the page is rendered.
			var __jte_html_attribute_3 = Messages.t("filter.show");
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(__jte_html_attribute_3);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        <i class=\"fa-solid fa-sliders\" aria-hidden=\"true\"></i>\n        ");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("common.filters"));
			jteOutput.writeContent("\n    </button>\n    ");
		}
		// The chips container is written whether or not the toggle is shown; aria-live="polite"
		// makes screen readers announce chips that are added to it later.
		jteOutput.writeContent("\n</div>\n<div id=\"filter-chips\" class=\"filter-chips\" aria-live=\"polite\"></div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String query = (String)params.get("query");
		String placeholder = (String)params.get("placeholder");
		String fragmentUrl = (String)params.get("fragmentUrl");
		// This entry has no default: unboxing a missing key throws NullPointerException.
		boolean showFilterToggle = (boolean)params.get("showFilterToggle");
		render(jteOutput, jteHtmlInterceptor, query, placeholder, fragmentUrl, showFilterToggle);
	}
}
