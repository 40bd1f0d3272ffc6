/*
 * Wraps the Camelot key filter in a div whose id is filter-key-section and which is marked
 * hx-swap-oob="innerHTML". An htmx response carrying it therefore replaces the contents of the
 * element with that id, not the request's main target. renderMap casts and forwards the same three
 * parameters.
 */
package gg.jte.generated.precompiled.tracks;

import java.util.Map;
import java.util.Set;

public final class Jte_camelot_filter_oobGenerated {
	public static final String JTE_NAME = "tracks/_camelot_filter_oob.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,8,11,13,0,0,3,4,5,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Integer> keyCounts, Set<String> selectedKeys, Set<String> excludedKeys) {
		// The id must match the key section id that the filter panel writes, or htmx finds no
		// element to swap into.
		jteOutput.writeContent("\n<div id=\"filter-key-section\" hx-swap-oob=\"innerHTML\">\n    ");
		Jte_camelot_filterGenerated.render(jteOutput, jteHtmlInterceptor, keyCounts, selectedKeys, excludedKeys);
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		Map<String, Integer> keyCounts = (Map<String, Integer>)params.get("keyCounts");
		Set<String> selectedKeys = (Set<String>)params.get("selectedKeys");
		Set<String> excludedKeys = (Set<String>)params.get("excludedKeys");
		render(jteOutput, jteHtmlInterceptor, keyCounts, selectedKeys, excludedKeys);
	}
}
