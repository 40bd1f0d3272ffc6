/*
 * Wraps the genre filter block in a div with id filter-genre-section and hx-swap-oob="innerHTML".
 * An htmx response carrying this markup therefore replaces the contents of the page element with
 * that id, next to its main swap. render writes the wrapper, delegates the inner markup, and
 * closes it; renderMap reads the same four keys.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.search.FacetBucket;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Jte_genre_filter_oobGenerated {
	public static final String JTE_NAME = "tracks/_genre_filter_oob.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,10,14,16,0,0,4,5,6,7,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<FacetBucket> genreFacets, Set<String> selectedGenres, int missingGenreCount, boolean missingGenreSelected) {
		jteOutput.writeContent("\n<div id=\"filter-genre-section\" hx-swap-oob=\"innerHTML\">\n    ");
		// The arguments pass through unchanged, so the checked states and counts match the inline
		// version of the block.
		Jte_genre_filterGenerated.render(jteOutput, jteHtmlInterceptor, genreFacets, selectedGenres, missingGenreCount, missingGenreSelected);
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		var genreFacets = (List<FacetBucket>)params.get("genreFacets");
		var selectedGenres = (Set<String>)params.get("selectedGenres");
		var missingGenreCount = (Integer)params.get("missingGenreCount");
		var missingGenreSelected = (boolean)params.get("missingGenreSelected");
		render(jteOutput, jteHtmlInterceptor, genreFacets, selectedGenres, missingGenreCount, missingGenreSelected);
	}
}
