/*
 * Renders one cleanup row: the item's field columns come from the row-fields template, then a
 * tools column holds either a single scan button or one tool button per action from
 * `item.tools()`. `renderMap` casts the `item` entry of a parameter map and calls `render`.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.web.CleaningItem;

public final class Jte_table_rowGenerated {
	public static final String JTE_NAME = "cleanup/_table_row.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,6,6,8,8,10,10,10,10,11,11,11,13,13,14,14,15,15,16,16,17,17,20,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, CleaningItem item) {
		jteOutput.writeContent("\n<div class=\"cleanup-row\">\n    ");
		gg.jte.generated.precompiled.cleanup.Jte_table_row_fieldsGenerated.render(jteOutput, jteHtmlInterceptor, item);
		jteOutput.writeContent("\n    <div class=\"cleanup-col-tools\">\n        ");
		// The scan button and the tool list are exclusive: when `hasScanButton()` is true,
		// `tools()` is never read, even if it holds actions.
		if (item.hasScanButton()) {
			jteOutput.writeContent("\n        <button type=\"button\" class=\"tool-btn cleanup-scan-btn\"\n                onclick=\"scanCleanupRow(this, '");
			// The URL is escaped for the `onclick` attribute context, where it sits between single
			// quotes as the second argument to `scanCleanupRow`.
			jteOutput.setContext("button", "onclick");
			jteOutput.writeUserContent(item.scanPostUrl());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("')\">\n            <i class=\"fa-solid fa-gears\"></i> ");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(item.scanButtonLabel());
			jteOutput.writeContent("\n        </button>\n        ");
		} else {
			jteOutput.writeContent("\n        ");
			// An empty tool list leaves the tools column empty.
			for (var action : item.tools()) {
				jteOutput.writeContent("\n        ");
				gg.jte.generated.precompiled.cleanup.Jte_tool_buttonGenerated.render(jteOutput, jteHtmlInterceptor, action);
				jteOutput.writeContent("\n        ");
			}
			jteOutput.writeContent("\n        ");
		}
		jteOutput.writeContent("\n    </div>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		CleaningItem item = (CleaningItem)params.get("item");
		render(jteOutput, jteHtmlInterceptor, item);
	}
}
