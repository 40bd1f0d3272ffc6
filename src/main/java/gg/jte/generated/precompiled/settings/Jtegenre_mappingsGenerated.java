/*
 * Renders the genre mapping settings page inside the shared layout. The outer div carries the
 * suggestion and source-choice JSON as data attributes. Below it come optional success and error
 * flashes and a tab bar whose links switch the view query parameter. Then comes the single edit
 * form, which carries a hidden view field holding the current view's queryValue. Every existing
 * row writes its fields in the same order, so the submitted arrays line up by position, and a
 * separate add row follows the table.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.GenreMappingRow;
import fr.zalritia.diggo.lib.web.GenreMappingView;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The genre mapping page (/settings/genre-mappings): view tabs with their counts, then one form
 * posted to /settings/genre-mappings holding a row per mapping (source, diggo, scope and scopeWas
 * arrays aligned by index, plus a per-row reset button posting reset=label to
 * /settings/genre-mappings/reset) and the add row (newSource, newDiggo, newScope). The Diggo genre
 * and source suggestions travel as JSON for the combo script; the shared genre map dialog follows.
 */
@SuppressWarnings("unchecked")
public final class Jtegenre_mappingsGenerated {
	public static final String JTE_NAME = "settings/genre_mappings.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,21,21,22,22,24,24,26,26,28,28,30,30,32,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<GenreMappingRow> rows, GenreMappingView view, long unresolvedCount, long userCount, long defaultCount, long allCount, int sourceColSize, int diggoColSize, String diggoSuggestionsJson, String sourceChoicesJson, Map<String, String> sourceNames, Map<String, String> sourceIcons, long copyAllCount, boolean saved, String error) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("settings.genre_mappings.card_title"), new gg.jte.html.HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				// The JSON strings are escaped for the attribute context, so their quotes survive
				// inside the attribute and reading the data attribute in the browser returns the
				// original JSON text.
				jteOutput.writeContent("\n<div class=\"settings-page genre-mappings\" id=\"genre-mappings\" data-diggo-suggestions=\"");
				jteOutput.setContext("div", "data-diggo-suggestions");
				jteOutput.writeUserContent(diggoSuggestionsJson);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\" data-source-choices=\"");
				jteOutput.setContext("div", "data-source-choices");
				jteOutput.writeUserContent(sourceChoicesJson);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\">\n    <p><a href=\"/settings\">← ");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("page.settings"));
				jteOutput.writeContent("</a></p>\n    <h1>");
				jteOutput.setContext("h1", null);
				jteOutput.writeUserContent(Messages.t("settings.genre_mappings.card_title"));
				jteOutput.writeContent("</h1>\n    <p class=\"settings-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("settings.genre_mappings.card_hint"));
				jteOutput.writeContent("</p>\n");
				// saved and error are checked separately, so the success and error flashes can
				// appear together.
				if (saved) {
					jteOutput.writeContent("    <p class=\"flash flash-success\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("settings.saved"));
					jteOutput.writeContent("</p>\n");
				}
				if (error != null && !error.isEmpty()) {
					jteOutput.writeContent("    <p class=\"flash flash-error\" role=\"alert\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</p>\n");
				}
				jteOutput.writeContent("    <nav class=\"genre-mappings-views\">\n");
				// Each tab pairs a view with its count in a fixed order: unresolved, user,
				// default, all. The long counts are boxed into the Object array and printed
				// through string concatenation. For example, a queryValue of x with a count of 12
				// is labelled x (12).
				Object[][] tabs = {{GenreMappingView.UNRESOLVED, unresolvedCount}, {GenreMappingView.USER, userCount},
						{GenreMappingView.DEFAULT, defaultCount}, {GenreMappingView.ALL, allCount}};
				for (Object[] tab : tabs) {
					GenreMappingView v = (GenreMappingView)tab[0];
					jteOutput.writeContent("        <a class=\"genre-mappings-view");
					jteOutput.setContext("a", "class");
					// Only the tab whose view is the same object as view gets " active" appended
					// to its class. Every other tab gets an empty string.
					jteOutput.writeUserContent(v == view ? " active" : "");
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\" href=\"/settings/genre-mappings?view=");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(v.queryValue());
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(v.queryValue() + " (" + tab[1] + ")");
					jteOutput.writeContent("</a>\n");
				}
				jteOutput.writeContent("    </nav>\n    <form method=\"post\" action=\"/settings/genre-mappings\" class=\"card\" hx-boost=\"false\">\n        <input type=\"hidden\" name=\"view\" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(view.queryValue());
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\">\n        <table class=\"genre-mappings-table\">\n            <thead><tr><th>");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(Messages.t("settings.genre_mappings.col_source"));
				jteOutput.writeContent("</th><th>Diggo</th><th></th></tr></thead>\n            <tbody>\n");
				for (GenreMappingRow row : rows) {
					// The row's sources joined by commas form its scope, so sources a and b give
					// a,b. An empty sources list gives an empty scope. The same string fills both
					// scope and scopeWas and is also used in the reset link.
					String scope = String.join(",", row.sources());
					jteOutput.writeContent("                <tr class=\"");
					jteOutput.setContext("tr", "class");
					jteOutput.writeUserContent(row.cssClass());
					jteOutput.setContext("tr", null);
					// The source input is readonly but is still submitted, because browsers
					// include readonly fields in form data. This keeps the source array the same
					// length as the diggo array.
					jteOutput.writeContent("\">\n                    <td><input class=\"field-input\" name=\"source\" readonly size=\"");
					jteOutput.setContext("input", "size");
					jteOutput.writeUserContent(sourceColSize);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(row.sourceLabel());
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\">");
					// Each source id shows as a badge, in both its title and its text. The display
					// name from sourceNames is used when present, and the id itself when the map
					// lacks the key or is null.
					for (String source : row.sources()) {
						jteOutput.writeContent(" <span class=\"genre-mapping-source\" title=\"");
						jteOutput.setContext("span", "title");
						jteOutput.writeUserContent(sourceNames == null ? source : sourceNames.getOrDefault(source, source));
						jteOutput.setContext("span", null);
						jteOutput.writeContent("\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(sourceNames == null ? source : sourceNames.getOrDefault(source, source));
						jteOutput.writeContent("</span>");
					}
					jteOutput.writeContent("\n                        <input type=\"hidden\" name=\"scope\" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(scope);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"><input type=\"hidden\" name=\"scopeWas\" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(scope);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"></td>\n                    <td><input class=\"field-input\" name=\"diggo\" size=\"");
					jteOutput.setContext("input", "size");
					jteOutput.writeUserContent(diggoColSize);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(row.diggoGenre());
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\" placeholder=\"");
					jteOutput.setContext("input", "placeholder");
					jteOutput.writeUserContent(Messages.t("settings.genre_mappings.diggo_placeholder"));
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"></td>\n                    <td>");
					// Only resettable rows get the button, and other rows get an empty cell. As a
					// submit button inside the main form, it posts every row's fields to the reset
					// URL. The row's scope travels in the query string and its source label as
					// reset.
					if (row.resettable()) {
						jteOutput.writeContent("<button type=\"submit\" class=\"btn-icon\" formaction=\"/settings/genre-mappings/reset?scope=");
						jteOutput.setContext("button", "formaction");
						// The scope is URL-encoded before it goes into the query string, so the
						// comma in a,b becomes %2C and the whole scope stays one parameter.
						jteOutput.writeUserContent(java.net.URLEncoder.encode(scope, java.nio.charset.StandardCharsets.UTF_8));
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\" name=\"reset\" value=\"");
						jteOutput.setContext("button", "value");
						jteOutput.writeUserContent(row.sourceLabel());
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\" title=\"reset\"><i class=\"fa-solid fa-rotate-left\" aria-hidden=\"true\"></i></button>");
					}
					jteOutput.writeContent("</td>\n                </tr>\n");
				}
				// The add row submits newSource, newDiggo and an always-empty newScope under names
				// separate from the per-row arrays, so it never shifts their positions.
				jteOutput.writeContent("                <tr class=\"genre-mapping-new\">\n                    <td><input class=\"field-input\" name=\"newSource\" placeholder=\"");
				jteOutput.setContext("input", "placeholder");
				jteOutput.writeUserContent(Messages.t("settings.genre_mappings.new_source"));
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"><input type=\"hidden\" name=\"newScope\" value=\"\"></td>\n                    <td><input class=\"field-input\" name=\"newDiggo\" placeholder=\"");
				jteOutput.setContext("input", "placeholder");
				jteOutput.writeUserContent(Messages.t("settings.genre_mappings.diggo_placeholder"));
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"></td>\n                    <td></td>\n                </tr>\n            </tbody>\n        </table>\n        <button type=\"submit\" class=\"btn-primary\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("settings.save"));
				jteOutput.writeContent("</button>\n    </form>\n    ");
				gg.jte.generated.precompiled.tracks.Jte_genre_map_dialogGenerated.render(jteOutput, jteHtmlInterceptor, true);
				jteOutput.writeContent("\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Every key has a default. Rows default to an empty list and the view to FALLBACK, counts
		// to 0, both column sizes to 20 and both JSON strings to an empty array. The maps default
		// to empty, saved to false and error to an empty string, which shows no error flash. A
		// count stored as Integer rather than Long fails its (long) cast with ClassCastException.
		List<GenreMappingRow> rows = (List<GenreMappingRow>)params.getOrDefault("rows", List.of());
		GenreMappingView view = (GenreMappingView)params.getOrDefault("view", GenreMappingView.FALLBACK);
		long unresolvedCount = (long)params.getOrDefault("unresolvedCount", 0L);
		long userCount = (long)params.getOrDefault("userCount", 0L);
		long defaultCount = (long)params.getOrDefault("defaultCount", 0L);
		long allCount = (long)params.getOrDefault("allCount", 0L);
		// These sizes set the size attribute of every source input and every diggo input in the
		// table rows, not of the inputs in the add row.
		int sourceColSize = (int)params.getOrDefault("sourceColSize", 20);
		int diggoColSize = (int)params.getOrDefault("diggoColSize", 20);
		String diggoSuggestionsJson = (String)params.getOrDefault("diggoSuggestionsJson", "[]");
		String sourceChoicesJson = (String)params.getOrDefault("sourceChoicesJson", "[]");
		Map<String, String> sourceNames = (Map<String, String>)params.getOrDefault("sourceNames", Map.of());
		Map<String, String> sourceIcons = (Map<String, String>)params.getOrDefault("sourceIcons", Map.of());
		long copyAllCount = (long)params.getOrDefault("copyAllCount", 0L);
		boolean saved = (boolean)params.getOrDefault("saved", false);
		String error = (String)params.getOrDefault("error", "");
		render(jteOutput, jteHtmlInterceptor, rows, view, unresolvedCount, userCount, defaultCount, allCount, sourceColSize, diggoColSize, diggoSuggestionsJson, sourceChoicesJson, sourceNames, sourceIcons, copyAllCount, saved, error);
	}
}
