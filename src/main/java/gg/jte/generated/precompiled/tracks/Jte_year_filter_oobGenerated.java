/*
 * Wraps the year filter panel in a div with id filter-year-section marked hx-swap-oob="innerHTML".
 * An htmx response that carries it therefore replaces the inner content of the matching element on
 * the page, in addition to the main swap target. render writes the opening div, hands the panel
 * itself to Jte_year_filterGenerated.render with every argument unchanged, then closes the div.
 * renderMap unpacks the same values from a map.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.core.FacetService;

import java.util.Map;
import java.util.Set;

public final class Jte_year_filter_oobGenerated {
	public static final String JTE_NAME = "tracks/_year_filter_oob.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,10,15,17,0,0,3,4,5,6,7,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, FacetService.YearPanelFacets yearPanelFacets, Set<Integer> selectedYearDecades, Set<Integer> selectedYears, int missingYearCount, boolean missingYearSelected) {
		jteOutput.writeContent("\n<div id=\"filter-year-section\" hx-swap-oob=\"innerHTML\">\n    ");
		gg.jte.generated.precompiled.tracks.Jte_year_filterGenerated.render(jteOutput, jteHtmlInterceptor, yearPanelFacets, selectedYearDecades, selectedYears, missingYearCount, missingYearSelected);
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		FacetService.YearPanelFacets yearPanelFacets = (FacetService.YearPanelFacets)params.get("yearPanelFacets");
		Set<Integer> selectedYearDecades = (Set<Integer>)params.get("selectedYearDecades");
		Set<Integer> selectedYears = (Set<Integer>)params.get("selectedYears");
		// missingYearCount and missingYearSelected are unboxed, so a map that lacks either key
		// throws NullPointerException instead of falling back to a default.
		int missingYearCount = (Integer)params.get("missingYearCount");
		boolean missingYearSelected = (Boolean)params.get("missingYearSelected");
		render(jteOutput, jteHtmlInterceptor, yearPanelFacets, selectedYearDecades, selectedYears, missingYearCount, missingYearSelected);
	}
}
