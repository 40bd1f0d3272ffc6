/*
 * Renders the genre filter block. It writes a heading, then one checkbox per facet bucket showing
 * the genre and its count, and then a final checkbox for tracks with no genre. Each bucket's
 * checkbox is pre-checked when its value matches a selected genre, ignoring case. The last
 * checkbox is pre-checked when missingGenreSelected is set. renderMap unpacks the same four values
 * from a map by key and delegates to render.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.search.FacetBucket;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Jte_genre_filterGenerated {
	public static final String JTE_NAME = "tracks/_genre_filter.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,11,11,11,13,13,14,14,15,15,17,17,17,17,17,17,17,17,17,17,17,17,17,18,18,18,18,18,18,20,20,22,22,22,22,22,23,23,23,23,23,23,26,0,0,6,7,8,9,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<FacetBucket> genreFacets, Set<String> selectedGenres, int missingGenreCount, boolean missingGenreSelected) {
		jteOutput.writeContent("\n<div class=\"filter-section-title\">");
		// setContext tells the output which element or attribute the next user text lands in, so
		// writeUserContent escapes it for that context.
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(Messages.t("filter.genres"));
		jteOutput.writeContent("</div>\n    <div class=\"filter-genre-list\" id=\"filter-genre-list\">\n        ");
		for (var bucket : genreFacets) {
			jteOutput.writeContent("\n            ");
			var genre = bucket.value();
			jteOutput.writeContent("\n            ");
			// The selected set is scanned once for each bucket with equalsIgnoreCase, so a
			// selected "Rock" checks a bucket whose value is "rock". Set membership alone would
			// miss that match.
			var checked = selectedGenres.stream().anyMatch(g -> g.equalsIgnoreCase(genre));
			jteOutput.writeContent("\n            <label class=\"filter-check filter-genre-item\">\n                <input type=\"checkbox\"");
			var tmpGenre = genre;
			// A null genre drops the data-filter-genre attribute entirely, while the span below
			// still prints the genre text.
			if (TemplateUtils.isAttributeRendered(tmpGenre)) {
				jteOutput.writeContent(" data-filter-genre=\"");
				jteOutput.setContext("input", "data-filter-genre");
				jteOutput.writeUserContent(tmpGenre);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			if (checked) {
				jteOutput.writeContent(" checked");
			}
			jteOutput.writeContent(">\n                <span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(genre);
			jteOutput.writeContent(" (");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(bucket.count());
			jteOutput.writeContent(")</span>\n            </label>\n        ");
		}
		// The no-genre item is written even when missingGenreCount is zero. It is marked by the
		// bare data-filter-missing-genre attribute rather than a value.
		jteOutput.writeContent("\n        <label class=\"filter-check filter-genre-item filter-missing-item\">\n            <input type=\"checkbox\" data-filter-missing-genre");
		if (missingGenreSelected) {
			jteOutput.writeContent(" checked");
		}
		jteOutput.writeContent(">\n            <span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("filter.no_genre"));
		jteOutput.writeContent(" (");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(missingGenreCount);
		jteOutput.writeContent(")</span>\n        </label>\n    </div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		var genreFacets = (List<FacetBucket>)params.get("genreFacets");
		var selectedGenres = (Set<String>)params.get("selectedGenres");
		// The Integer and boolean casts unbox into render's primitive parameters, so an absent key
		// throws NullPointerException. A null genreFacets fails at the loop instead.
		var missingGenreCount = (Integer)params.get("missingGenreCount");
		var missingGenreSelected = (boolean)params.get("missingGenreSelected");
		render(jteOutput, jteHtmlInterceptor, genreFacets, selectedGenres, missingGenreCount, missingGenreSelected);
	}
}
