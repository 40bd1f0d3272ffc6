/*
 * Renders the rating facet filter as one checkbox label per FacetBucket, in list order. Each
 * bucket's value is parsed to an int, which feeds the checkbox's data-filter-rating, its checked
 * state, the star row and the aria label. The checkbox is checked when the parsed rating is in
 * selectedRatings. The star row always has five icons with the first v filled, followed by the
 * bucket's count in parentheses. renderMap unpacks ratingFacets and selectedRatings and calls
 * render.
 */
package gg.jte.generated.precompiled.tracks;

public final class Jte_rating_filterGenerated {
	public static final String JTE_NAME = "tracks/_rating_filter.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,8,8,8,10,10,11,11,12,12,14,14,14,14,14,14,14,14,14,14,14,14,14,16,16,16,16,16,16,16,16,17,17,18,18,20,20,22,22,23,23,25,25,25,28,28,30,0,0,5,6,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<fr.zalritia.diggo.lib.search.FacetBucket> ratingFacets, java.util.Set<Integer> selectedRatings) {
		jteOutput.writeContent("\n<div class=\"filter-section-title\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.rating"));
		jteOutput.writeContent("</div>\n<div class=\"filter-bucket-list\" id=\"filter-rating-list\">\n    ");
		for (var bucket : ratingFacets) {
			jteOutput.writeContent("\n        ");
			// Bucket values must be decimal integer strings. Otherwise Integer.parseInt throws
			// NumberFormatException and rendering stops.
			var v = Integer.parseInt(bucket.value());
			jteOutput.writeContent("\n        ");
			// v is boxed for the lookup, so selectedRatings matches only when it holds an equal
			// Integer.
			var selected = selectedRatings.contains(v);
			jteOutput.writeContent("\n        <label class=\"filter-check filter-bucket-item filter-rating-item\">\n            <input type=\"checkbox\"");
			int __jte_html_attribute_0 = v;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" data-filter-rating=\"");
				jteOutput.setContext("input", "data-filter-rating");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			if (selected) {
				jteOutput.writeContent(" checked");
			}
			// The aria label is v, then " star", then "s" unless v is 1. So 1 gives "1 star" and 3
			// gives "3 stars".
			jteOutput.writeContent(">\n            <span class=\"filter-rating-label\">\n                <span class=\"filter-rating-stars\" aria-label=\"");
			jteOutput.setContext("span", "aria-label");
			jteOutput.writeUserContent(v);
			jteOutput.setContext("span", null);
			jteOutput.writeContent(" star");
			jteOutput.setContext("span", "aria-label");
			jteOutput.writeUserContent((v == 1 ? "" : "s"));
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\">\n                    ");
			// i runs from 1 to 5, and a star is filled while i <= v. So v=3 gives three filled and
			// two outlined stars, v above 5 fills all five, and v of 0 or less fills none.
			for (int i = 1; i <= 5; i++) {
				jteOutput.writeContent("\n                        ");
				if (i <= v) {
					jteOutput.writeContent("\n                            <i class=\"fa-solid fa-star filter-rating-star filter-rating-star-filled\" aria-hidden=\"true\"></i>\n                        ");
				}
				else {
					jteOutput.writeContent("\n                            <i class=\"fa-regular fa-star filter-rating-star\" aria-hidden=\"true\"></i>\n                        ");
				}
				jteOutput.writeContent("\n                    ");
			}
			jteOutput.writeContent("\n                </span>\n                <span class=\"filter-rating-count\">(");
			jteOutput.setContext("span", null);
			// The count is shown in parentheses, e.g. "(12)".
			jteOutput.writeUserContent(bucket.count());
			jteOutput.writeContent(")</span>\n            </span>\n        </label>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		java.util.List<fr.zalritia.diggo.lib.search.FacetBucket> ratingFacets = (java.util.List<fr.zalritia.diggo.lib.search.FacetBucket>)params.get("ratingFacets");
		java.util.Set<Integer> selectedRatings = (java.util.Set<Integer>)params.get("selectedRatings");
		render(jteOutput, jteHtmlInterceptor, ratingFacets, selectedRatings);
	}
}
