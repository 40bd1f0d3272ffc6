/*
 * Lays out two cleanup rows that share one tools column. pair.top() and pair.bottom() each pass
 * through Jte_table_row_fieldsGenerated.render inside their own strip div. After both rows, each
 * ToolAction in pair.tools() is rendered as a button in a single column beside them. renderMap
 * casts the "pair" parameter and delegates to render.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.web.CleanupTableEntry;
import fr.zalritia.diggo.lib.web.ToolAction;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jte_table_row_pairGenerated {
	public static final String JTE_NAME = "cleanup/_table_row_pair.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,7,7,10,10,13,13,14,14,15,15,18,0,0,3,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, CleanupTableEntry.SharedToolsPair pair) {
		jteOutput.writeContent("\n<div class=\"cleanup-row-pair\">\n    <div class=\"cleanup-row-pair-strip\">\n        ");
		gg.jte.generated.precompiled.cleanup.Jte_table_row_fieldsGenerated.render(jteOutput, jteHtmlInterceptor, pair.top());
		jteOutput.writeContent("\n    </div>\n    <div class=\"cleanup-row-pair-strip\">\n        ");
		gg.jte.generated.precompiled.cleanup.Jte_table_row_fieldsGenerated.render(jteOutput, jteHtmlInterceptor, pair.bottom());
		jteOutput.writeContent("\n    </div>\n    <div class=\"cleanup-col-tools cleanup-row-pair-tools\">\n        ");
		// Buttons appear in the iteration order of pair.tools(). An empty list leaves the tools
		// div present but empty.
		for (ToolAction action : pair.tools()) {
			jteOutput.writeContent("\n        ");
			gg.jte.generated.precompiled.cleanup.Jte_tool_buttonGenerated.render(jteOutput, jteHtmlInterceptor, action);
			jteOutput.writeContent("\n        ");
		}
		jteOutput.writeContent("\n    </div>\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		CleanupTableEntry.SharedToolsPair pair = (CleanupTableEntry.SharedToolsPair)params.get("pair");
		render(jteOutput, jteHtmlInterceptor, pair);
	}
}
