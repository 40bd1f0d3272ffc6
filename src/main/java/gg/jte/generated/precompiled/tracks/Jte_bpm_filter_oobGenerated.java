/*
 * Wraps the BPM filter section in a div with id filter-bpm-section and hx-swap-oob="innerHTML".
 * When this markup is part of an htmx response, the client replaces the contents of the existing
 * section out of band, next to the main swap target. All four arguments pass through unchanged to
 * the BPM filter renderer.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.search.FacetBucket;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Jte_bpm_filter_oobGenerated {
	public static final String JTE_NAME = "tracks/_bpm_filter_oob.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,10,14,16,0,0,4,5,6,7,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<FacetBucket> bpmFacets, Set<String> selectedBpmBuckets, int missingBpmCount, boolean missingBpmSelected) {
		jteOutput.writeContent("\n<div id=\"filter-bpm-section\" hx-swap-oob=\"innerHTML\">\n    ");
		Jte_bpm_filterGenerated.render(jteOutput, jteHtmlInterceptor, bpmFacets, selectedBpmBuckets, missingBpmCount, missingBpmSelected);
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// The keys are the same as for the BPM filter renderer, and none has a default.
		render(jteOutput, jteHtmlInterceptor, (List<FacetBucket>)params.get("bpmFacets"), (Set<String>)params.get("selectedBpmBuckets"), (int)params.get("missingBpmCount"), (boolean)params.get("missingBpmSelected"));
	}
}
