/*
 * Writes the right-hand track filter panel as a hidden aside whose data-pane attributes give its
 * default, minimum and maximum width. Each facet section gets a fixed id and delegates to its own
 * partial for Camelot keys, BPM, genre, rating and year. BPM, genre and year also receive a
 * missing-value count and the matching flag from facets. The artwork and score sections are
 * written inline as chip rows whose selected class follows the current QueryFacets. renderMap
 * passes every map value positionally to render, so the two argument lists must stay in the same
 * order.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.core.FacetService;
import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.core.ScoreWarnToken;
import fr.zalritia.diggo.lib.search.FacetBucket;
import fr.zalritia.diggo.lib.web.Messages;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Jte_filter_panelGenerated {
	public static final String JTE_NAME = "tracks/_filter_panel.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,0,0,0,0,0,0,33,33,33,33,33,33,33,33,33,35,35,35,40,40,40,40,40,40,40,40,40,41,41,41,41,41,41,41,41,41,45,48,52,56,60,64,68,68,72,77,81,81,81,83,83,83,83,83,83,83,84,84,84,84,84,84,84,85,85,85,85,85,85,85,90,90,90,91,91,93,93,93,93,93,93,93,94,94,94,94,94,94,94,95,95,95,95,95,95,95,100,100,100,103,0,0,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, QueryFacets facets, List<FacetBucket> genreFacets, List<FacetBucket> bpmFacets, List<FacetBucket> ratingFacets, FacetService.YearPanelFacets yearPanelFacets, Set<String> selectedGenres, Set<String> selectedKeys, Set<String> excludedKeys, Map<String, Integer> keyCounts, Set<String> selectedBpmBuckets, Set<Integer> selectedRatings, Set<Integer> selectedYearDecades, Set<Integer> selectedYears, int missingGenreCount, int missingBpmCount, int missingYearCount) {
		jteOutput.writeContent("\n<aside id=\"filter-panel\"\n       class=\"filter-panel\"\n       data-pane=\"right\"\n       data-pane-default=\"280\"\n       data-pane-min=\"220\"\n       data-pane-max=\"480\"\n       hidden\n      ");
		var __jte_html_attribute_0 = Messages.t("filter.track_filters");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("aside", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("aside", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <div class=\"filter-panel-header\">\n        <h2>");
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(Messages.t("common.filters"));
		jteOutput.writeContent("</h2>\n        <button type=\"button\"\n                class=\"filter-panel-close\"\n                id=\"filter-panel-close\"\n                data-pane-collapse=\"right\"\n               ");
		// filter.hide is looked up twice, once for the title and once for aria-label. Each
		// attribute is dropped on its own if isAttributeRendered rejects the value.
		var __jte_html_attribute_1 = Messages.t("filter.hide");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n               ");
		var __jte_html_attribute_2 = Messages.t("filter.hide");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// filter-key-section is also the id that the out-of-band Camelot partial swaps into.
		// Renaming it here stops that refresh from finding its target.
		jteOutput.writeContent(">×</button>\n    </div>\n\n    <div class=\"filter-section\" id=\"filter-key-section\">\n        ");
		Jte_camelot_filterGenerated.render(jteOutput, jteHtmlInterceptor, keyCounts, selectedKeys, excludedKeys);
		jteOutput.writeContent("\n    </div>\n\n    <div class=\"filter-section\" id=\"filter-bpm-section\">\n        ");
		// facets is dereferenced here and again for the artwork and score chips, so render needs a
		// non-null QueryFacets.
		Jte_bpm_filterGenerated.render(jteOutput, jteHtmlInterceptor, bpmFacets, selectedBpmBuckets, missingBpmCount, facets.missingBpm());
		jteOutput.writeContent("\n    </div>\n\n    <div class=\"filter-section\" id=\"filter-genre-section\">\n        ");
		Jte_genre_filterGenerated.render(jteOutput, jteHtmlInterceptor, genreFacets, selectedGenres, missingGenreCount, facets.missingGenre());
		jteOutput.writeContent("\n    </div>\n\n    <div class=\"filter-section\" id=\"filter-rating-section\">\n        ");
		Jte_rating_filterGenerated.render(jteOutput, jteHtmlInterceptor, ratingFacets, selectedRatings);
		jteOutput.writeContent("\n    </div>\n\n    <div class=\"filter-section\" id=\"filter-year-section\">\n        ");
		Jte_year_filterGenerated.render(jteOutput, jteHtmlInterceptor, yearPanelFacets, selectedYearDecades, selectedYears, missingYearCount, facets.missingYear());
		jteOutput.writeContent("\n    </div>\n\n    <div class=\"filter-section\">\n        <div class=\"filter-section-title\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(Messages.t("filter.artwork"));
		// Each chip builds its class by appending " selected", with its leading space, to
		// filter-chip. The chip that matches facets.artwork() gets "filter-chip selected" and the
		// others get a bare "filter-chip".
		jteOutput.writeContent("</div>\n        <div class=\"filter-artwork-row\" id=\"filter-artwork-row\">\n            <button type=\"button\" class=\"filter-chip");
		jteOutput.setContext("button", "class");
		jteOutput.writeUserContent(facets.artwork() == QueryFacets.ArtworkFilter.UNSET ? " selected" : "");
		jteOutput.setContext("button", null);
		// The data-filter-artwork values are the ArtworkFilter constant names UNSET, MISSING and
		// PRESENT, one for each chip.
		jteOutput.writeContent("\" data-filter-artwork=\"UNSET\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("filter.artwork.any"));
		jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"filter-chip");
		jteOutput.setContext("button", "class");
		jteOutput.writeUserContent(facets.artwork() == QueryFacets.ArtworkFilter.MISSING ? " selected" : "");
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\" data-filter-artwork=\"MISSING\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("filter.artwork.missing"));
		jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"filter-chip");
		jteOutput.setContext("button", "class");
		jteOutput.writeUserContent(facets.artwork() == QueryFacets.ArtworkFilter.PRESENT ? " selected" : "");
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\" data-filter-artwork=\"PRESENT\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("filter.artwork.present"));
		jteOutput.writeContent("</button>\n        </div>\n    </div>\n\n    <div class=\"filter-section\">\n        <div class=\"filter-section-title\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(Messages.t("filter.score"));
		jteOutput.writeContent("</div>\n        ");
		// The score panel state is derived once from facets and reused by the three chip
		// comparisons below, so all three test the same value.
		var __jte_html_SCORE_PANEL = ScoreWarnToken.panelStateOf(facets);
		jteOutput.writeContent("\n        <div class=\"filter-artwork-row\" id=\"filter-score-row\">\n            <button type=\"button\" class=\"filter-chip");
		jteOutput.setContext("button", "class");
		jteOutput.writeUserContent(__jte_html_SCORE_PANEL == ScoreWarnToken.PanelState.ANY ? " selected" : "");
		jteOutput.setContext("button", null);
		// Each data-filter-score value is the name of the PanelState constant that chip is
		// compared against.
		jteOutput.writeContent("\" data-filter-score=\"ANY\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("filter.score.any"));
		jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"filter-chip");
		jteOutput.setContext("button", "class");
		jteOutput.writeUserContent(__jte_html_SCORE_PANEL == ScoreWarnToken.PanelState.ISSUE ? " selected" : "");
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\" data-filter-score=\"ISSUE\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("filter.score.issue"));
		jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"filter-chip");
		jteOutput.setContext("button", "class");
		jteOutput.writeUserContent(__jte_html_SCORE_PANEL == ScoreWarnToken.PanelState.HEALTHY ? " selected" : "");
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\" data-filter-score=\"HEALTHY\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("filter.score.healthy"));
		// The footer sits outside every section div, so the out-of-band key refresh does not
		// replace this button.
		jteOutput.writeContent("</button>\n        </div>\n    </div>\n\n    <div class=\"filter-panel-footer\">\n        <button type=\"button\" class=\"btn-secondary\" id=\"filter-clear-all\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("filter.clear_all"));
		jteOutput.writeContent("</button>\n    </div>\n</aside>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Entries are read with plain get and unchecked casts, so an absent key arrives as null. A
		// value of the wrong type fails with a ClassCastException only where it is cast or first
		// used.
		QueryFacets facets = (QueryFacets)params.get("facets");
		List<FacetBucket> genreFacets = (List<FacetBucket>)params.get("genreFacets");
		List<FacetBucket> bpmFacets = (List<FacetBucket>)params.get("bpmFacets");
		List<FacetBucket> ratingFacets = (List<FacetBucket>)params.get("ratingFacets");
		FacetService.YearPanelFacets yearPanelFacets = (FacetService.YearPanelFacets)params.get("yearPanelFacets");
		Set<String> selectedGenres = (Set<String>)params.get("selectedGenres");
		Set<String> selectedKeys = (Set<String>)params.get("selectedKeys");
		Set<String> excludedKeys = (Set<String>)params.get("excludedKeys");
		Map<String, Integer> keyCounts = (Map<String, Integer>)params.get("keyCounts");
		Set<String> selectedBpmBuckets = (Set<String>)params.get("selectedBpmBuckets");
		Set<Integer> selectedRatings = (Set<Integer>)params.get("selectedRatings");
		Set<Integer> selectedYearDecades = (Set<Integer>)params.get("selectedYearDecades");
		Set<Integer> selectedYears = (Set<Integer>)params.get("selectedYears");
		// The three counts are unboxed from Integer, so each key must be present. An absent key
		// gives null and a NullPointerException on unboxing before render is reached.
		int missingGenreCount = (Integer)params.get("missingGenreCount");
		int missingBpmCount = (Integer)params.get("missingBpmCount");
		int missingYearCount = (Integer)params.get("missingYearCount");
		render(jteOutput, jteHtmlInterceptor, facets, genreFacets, bpmFacets, ratingFacets, yearPanelFacets, selectedGenres, selectedKeys, excludedKeys, keyCounts, selectedBpmBuckets, selectedRatings, selectedYearDecades, selectedYears, missingGenreCount, missingBpmCount, missingYearCount);
	}
}
