/*
 * Wraps the rating filter in a div with id filter-rating-section marked hx-swap-oob="innerHTML".
 * When this markup arrives in an htmx response, htmx replaces the inner content of the element
 * with that id, out of band. Arguments pass straight through to Jte_rating_filterGenerated.
 */
package gg.jte.generated.precompiled.tracks;

public final class Jte_rating_filter_oobGenerated {
	public static final String JTE_NAME = "tracks/_rating_filter_oob.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,7,7,9,0,0,3,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<fr.zalritia.diggo.lib.search.FacetBucket> ratingFacets, java.util.Set<Integer> selectedRatings) {
		jteOutput.writeContent("\n<div id=\"filter-rating-section\" hx-swap-oob=\"innerHTML\">\n    ");
		gg.jte.generated.precompiled.tracks.Jte_rating_filterGenerated.render(jteOutput, jteHtmlInterceptor, ratingFacets, selectedRatings);
		jteOutput.writeContent("\n</div>\n");
	}
	/**
	 * This method uses the same two keys as the inner filter's renderMap, and missing keys reach
	 * it as null.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		java.util.List<fr.zalritia.diggo.lib.search.FacetBucket> ratingFacets = (java.util.List<fr.zalritia.diggo.lib.search.FacetBucket>)params.get("ratingFacets");
		java.util.Set<Integer> selectedRatings = (java.util.Set<Integer>)params.get("selectedRatings");
		render(jteOutput, jteHtmlInterceptor, ratingFacets, selectedRatings);
	}
}
