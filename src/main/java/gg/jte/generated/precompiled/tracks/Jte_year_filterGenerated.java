/*
 * Renders the year filter panel: a title, a list of checkbox buckets, and a final "no year"
 * checkbox. The facet's mode decides whether buckets are decades or single years; each checkbox is
 * pre-checked when its parsed number is in the matching selected set, and carries that number in a
 * data attribute. Counts come from the buckets and from missingYearCount.
 */
package gg.jte.generated.precompiled.tracks;

public final class Jte_year_filterGenerated {
	public static final String JTE_NAME = "tracks/_year_filter.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,0,0,0,0,0,0,13,13,13,15,15,16,16,17,17,18,18,20,20,20,20,20,20,20,20,20,20,20,20,20,21,21,21,21,21,21,23,23,24,24,25,25,26,26,27,27,29,29,29,29,29,29,29,29,29,29,29,29,29,30,30,30,30,30,30,32,32,33,33,35,35,35,35,35,36,36,36,36,36,36,39,0,0,7,8,9,10,11,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.core.FacetService.YearPanelFacets yearPanelFacets, java.util.Set<Integer> selectedYearDecades, java.util.Set<Integer> selectedYears, int missingYearCount, boolean missingYearSelected) {
		jteOutput.writeContent("\n<div class=\"filter-section-title\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.year"));
		jteOutput.writeContent("</div>\n<div class=\"filter-bucket-list\" id=\"filter-year-list\">\n    ");
		// Only DECADES takes this branch; every other mode falls through to the single-year
		// rendering.
		if (yearPanelFacets.mode() == fr.zalritia.diggo.core.FacetService.YearPanelMode.DECADES) {
			jteOutput.writeContent("\n        ");
			for (var bucket : yearPanelFacets.buckets()) {
				jteOutput.writeContent("\n            ");
				// A label that parseDecadeLabel rejects becomes decade 0, so several unreadable
				// buckets all share data-filter-year-decade="0" and are all checked together if 0
				// is selected.
				int decade = fr.zalritia.diggo.lib.search.PanelFacetBuckets.parseDecadeLabel(bucket.value()).orElse(0);
				jteOutput.writeContent("\n            ");
				// The int is boxed for contains, so the Set<Integer> is matched by numeric value.
				var checked = selectedYearDecades.contains(decade);
				jteOutput.writeContent("\n            <label class=\"filter-check filter-bucket-item\">\n                <input type=\"checkbox\"");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(decade)) {
					jteOutput.writeContent(" data-filter-year-decade=\"");
					jteOutput.setContext("input", "data-filter-year-decade");
					jteOutput.writeUserContent(decade);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				if (checked) {
					jteOutput.writeContent(" checked");
				}
				jteOutput.writeContent(">\n                <span>");
				jteOutput.setContext("span", null);
				// The visible text is the raw bucket label, not the parsed decade number.
				jteOutput.writeUserContent(bucket.value());
				jteOutput.writeContent(" (");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(bucket.count());
				jteOutput.writeContent(")</span>\n            </label>\n        ");
			}
			jteOutput.writeContent("\n    ");
		} else {
			jteOutput.writeContent("\n        ");
			for (var bucket : yearPanelFacets.buckets()) {
				jteOutput.writeContent("\n            ");
				// Every bucket value must be a plain decimal integer here; Integer.parseInt throws
				// NumberFormatException otherwise and the render fails. For "2019" the checkbox
				// gets data-filter-year="2019".
				var year = Integer.parseInt(bucket.value());
				jteOutput.writeContent("\n            ");
				var checked = selectedYears.contains(year);
				jteOutput.writeContent("\n            <label class=\"filter-check filter-bucket-item\">\n                <input type=\"checkbox\"");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(year)) {
					jteOutput.writeContent(" data-filter-year=\"");
					jteOutput.setContext("input", "data-filter-year");
					jteOutput.writeUserContent(year);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				if (checked) {
					jteOutput.writeContent(" checked");
				}
				jteOutput.writeContent(">\n                <span>");
				jteOutput.setContext("span", null);
				// Unlike the decade branch, the parsed number is shown, so a value such as "0999"
				// would display as 999.
				jteOutput.writeUserContent(year);
				jteOutput.writeContent(" (");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(bucket.count());
				jteOutput.writeContent(")</span>\n            </label>\n        ");
			}
			jteOutput.writeContent("\n    ");
		}
		// The missing-year checkbox is always rendered, in either mode and even when
		// missingYearCount is 0.
		jteOutput.writeContent("\n    <label class=\"filter-check filter-bucket-item filter-missing-item\">\n        <input type=\"checkbox\" data-filter-missing-year");
		if (missingYearSelected) {
			jteOutput.writeContent(" checked");
		}
		jteOutput.writeContent(">\n        <span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("filter.no_year"));
		jteOutput.writeContent(" (");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(missingYearCount);
		jteOutput.writeContent(")</span>\n    </label>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// Every key must be present: a missing missingYearCount or missingYearSelected fails on
		// unboxing null, and a missing set fails on contains once any bucket is listed.
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.core.FacetService.YearPanelFacets)params.get("yearPanelFacets"), (java.util.Set<Integer>)params.get("selectedYearDecades"), (java.util.Set<Integer>)params.get("selectedYears"), (int)params.get("missingYearCount"), (boolean)params.get("missingYearSelected"));
	}
}
