/*
 * Renders the BPM section of the filter panel: a heading, one checkbox per facet bucket, and a
 * final checkbox for tracks without a BPM. A bucket is checked when its value is in
 * selectedBpmBuckets. Its label is the known bucket label from PanelFacetBuckets, or the raw value
 * when the id is unknown, followed by the bucket count in parentheses. Page script can find the
 * boxes through data-filter-bpm and data-filter-missing-bpm.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.search.FacetBucket;
import fr.zalritia.diggo.lib.search.PanelFacetBuckets;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Jte_bpm_filterGenerated {
	public static final String JTE_NAME = "tracks/_bpm_filter.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,11,11,11,13,13,14,14,15,15,16,16,18,18,18,18,18,18,18,18,18,18,18,18,18,19,19,19,19,19,19,21,21,23,23,23,23,23,24,24,24,24,24,24,27,0,0,6,7,8,9,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<FacetBucket> bpmFacets, Set<String> selectedBpmBuckets, int missingBpmCount, boolean missingBpmSelected) {
		jteOutput.writeContent("\n<div class=\"filter-section-title\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(Messages.t("common.bpm"));
		jteOutput.writeContent("</div>\n<div class=\"filter-bucket-list\" id=\"filter-bpm-list\">\n    ");
		// An empty facet list still writes the list div with only the no-BPM item; bpmFacets and
		// selectedBpmBuckets must not be null.
		for (FacetBucket bucket : bpmFacets) {
			jteOutput.writeContent("\n        ");
			String bucketValue = bucket.value();
			jteOutput.writeContent("\n        ");
			boolean selected = selectedBpmBuckets.contains(bucketValue);
			jteOutput.writeContent("\n        ");
			// An id with no matching bucket definition falls back to itself, so an unknown bucket
			// still gets a readable label and does not fail.
			String label = PanelFacetBuckets.bpmBucketById(bucketValue)
                    .map(b -> b.label()).orElse(bucketValue);
			jteOutput.writeContent("\n        <label class=\"filter-check filter-bucket-item\">\n            <input type=\"checkbox\"");
			if (TemplateUtils.isAttributeRendered(bucketValue)) {
				jteOutput.writeContent(" data-filter-bpm=\"");
				jteOutput.setContext("input", "data-filter-bpm");
				jteOutput.writeUserContent(bucketValue);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			// checked is a boolean attribute: it is present when the bucket is selected and absent
			// otherwise.
			if (selected) {
				jteOutput.writeContent(" checked");
			}
			jteOutput.writeContent(">\n            <span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(label);
			jteOutput.writeContent(" (");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(bucket.count());
			jteOutput.writeContent(")</span>\n        </label>\n    ");
		}
		// This item always renders, even with a zero count.
		jteOutput.writeContent("\n    <label class=\"filter-check filter-bucket-item filter-missing-item\">\n        <input type=\"checkbox\" data-filter-missing-bpm");
		if (missingBpmSelected) {
			jteOutput.writeContent(" checked");
		}
		jteOutput.writeContent(">\n        <span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("filter.no_bpm"));
		jteOutput.writeContent(" (");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(missingBpmCount);
		jteOutput.writeContent(")</span>\n    </label>\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Every key is required; an absent missingBpmCount or missingBpmSelected unboxes null and
		// throws NullPointerException.
		render(jteOutput, jteHtmlInterceptor, (List<FacetBucket>)params.get("bpmFacets"), (Set<String>)params.get("selectedBpmBuckets"), (int)params.get("missingBpmCount"), (boolean)params.get("missingBpmSelected"));
	}
}
