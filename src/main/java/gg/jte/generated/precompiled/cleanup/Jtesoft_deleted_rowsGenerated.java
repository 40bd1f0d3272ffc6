/*
 * Writes, inside the shared layout, a header titled with the table name and a count line. When
 * there are rows it adds the page tools and a generic grid. The column headers come from the first
 * row's key order, and each row writes its values in its own key order. The grid therefore lines
 * up only when every row has the same keys in the same order.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.ToolAction;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The soft-deleted rows of one Rekordbox table (maintenance page): the table name, the page tools
 * and a raw table whose columns are the keys of the first row, in order.
 */
@SuppressWarnings("unchecked")
public final class Jtesoft_deleted_rowsGenerated {
	public static final String JTE_NAME = "cleanup/soft_deleted_rows.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,16,16,17,17,19,19,21,21,23,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String tableName, List<LinkedHashMap<String, String>> rows, List<ToolAction> tools) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, tableName, new gg.jte.html.HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    ");
				Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, tableName);
				jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
				jteOutput.setContext("p", null);
				// The count line passes the number of rows as the argument of the
				// soft-deleted-rows message, and it is written even for zero.
				jteOutput.writeUserContent(Messages.t("cleanup.issue.soft_deleted_rows", rows.size()));
				jteOutput.writeContent("</p>\n");
				// An empty list stops after the count. Without this return, rows.getFirst below
				// would throw NoSuchElementException.
				if (rows.isEmpty()) {
					jteOutput.writeContent("</div>\n");
					return;
				}
				jteOutput.writeContent("    ");
				Jte_page_toolsGenerated.render(jteOutput, jteHtmlInterceptor, tools);
				jteOutput.writeContent("\n    <div class=\"soft-deleted-debug-output\">\n        <table class=\"cleanup-list\">\n            <thead><tr>");
				// Only the first row decides the header cells; keys that appear only in later rows
				// get no header.
				for (String column : rows.getFirst().keySet()) {
					jteOutput.writeContent("<th>");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(column);
					jteOutput.writeContent("</th>");
				}
				jteOutput.writeContent("</tr></thead>\n            <tbody>\n");
				for (LinkedHashMap<String, String> row : rows) {
					jteOutput.writeContent("                <tr>");
					// Null values become empty cells. A row with more or fewer entries than the
					// first gives a row of a different width.
					for (String value : row.values()) {
						jteOutput.writeContent("<td>");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(value == null ? "" : value);
						jteOutput.writeContent("</td>");
					}
					jteOutput.writeContent("</tr>\n");
				}
				jteOutput.writeContent("            </tbody>\n        </table>\n    </div>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// tableName has no default, so if it is absent the layout and header receive null.
		String tableName = (String)params.get("tableName");
		List<LinkedHashMap<String, String>> rows = (List<LinkedHashMap<String, String>>)params.getOrDefault("rows", List.of());
		List<ToolAction> tools = (List<ToolAction>)params.getOrDefault("tools", List.of());
		render(jteOutput, jteHtmlInterceptor, tableName, rows, tools);
	}
}
