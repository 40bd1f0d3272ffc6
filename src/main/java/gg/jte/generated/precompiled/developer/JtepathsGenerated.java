/*
 * Renders a developer table of path settings inside the shared layout, with one row per PathRow: a
 * label, a default path, the effective path, and an override status. Every fixed text comes from
 * Messages.t keys, so the page shows whatever those keys resolve to. A row's overridden flag
 * drives both an extra CSS class on the row and the choice of status label. renderMap unpacks a
 * parameter map into render.
 */
package gg.jte.generated.precompiled.developer;

public final class JtepathsGenerated {

	public static final String JTE_NAME = "developer/paths.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,4,4,4,6,6,6,7,7,7,8,8,8,14,14,14,15,15,15,16,16,16,17,17,17,21,21,22,22,22,22,23,23,23,25,25,27,27,28,28,28,28,28,28,28,28,28,28,28,28,29,29,32,32,32,32,32,32,32,32,32,32,32,32,35,35,36,36,36,37,37,38,38,38,39,39,42,42,47,47,47,48,0,0,2,0,0,0};
	/**
	 * rows must be non-null for the loop. An empty list renders only the header row with an empty
	 * tbody.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<fr.zalritia.diggo.lib.web.PathRow> rows) {
		jteOutput.writeContent("\n");
		// The title key is looked up twice, once for the layout title and again for the h2
		// heading.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("dev.paths_title"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    <h2 class=\"stats-page-title\">");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("dev.paths_title"));
				jteOutput.writeContent("</h2>\n    <p class=\"settings-hint\"><a href=\"/dev\" class=\"back-link\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("dev.paths_back"));
				jteOutput.writeContent("</a></p>\n    <p class=\"settings-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("dev.paths_intro"));
				jteOutput.writeContent("</p>\n\n    <div class=\"card dev-paths-card\">\n        <table class=\"dev-paths-table\">\n            <thead>\n                <tr>\n                    <th scope=\"col\">");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("dev.paths.col_feature"));
				jteOutput.writeContent("</th>\n                    <th scope=\"col\">");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("dev.paths.col_default"));
				jteOutput.writeContent("</th>\n                    <th scope=\"col\">");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("dev.paths.col_effective"));
				jteOutput.writeContent("</th>\n                    <th scope=\"col\">");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("dev.paths.col_status"));
				jteOutput.writeContent("</th>\n                </tr>\n            </thead>\n            <tbody>\n                ");
				// Rows are written in list order, with no sorting or filtering.
				for (var row : rows) {
					jteOutput.writeContent("\n                <tr class=\"dev-paths-row");
					jteOutput.setContext("tr", "class");
					// The class string is either "" or " dev-paths-overridden", with a leading
					// space. Appended to the fixed prefix, it gives class="dev-paths-row" or
					// class="dev-paths-row dev-paths-overridden".
					jteOutput.writeUserContent(row.overridden() ? " dev-paths-overridden" : "");
					jteOutput.setContext("tr", null);
					jteOutput.writeContent("\">\n                    <th scope=\"row\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(row.label());
					jteOutput.writeContent("</th>\n                    <td>\n                        ");
					// For ids starting with "relocate." the default column shows a dash instead of
					// a path, and diggoDefault is never read for those rows.
					if (row.id().startsWith("relocate.")) {
						jteOutput.writeContent("\n                        <span class=\"settings-hint\">—</span>\n                        ");
					} else {
						jteOutput.writeContent("\n                        <code class=\"dev-paths-path\"");
						// The default path is written both as the title attribute and as the cell
						// text. toString is called directly, so a null diggoDefault on a row
						// outside the "relocate." case throws NullPointerException.
						var __jte_html_attribute_0 = row.diggoDefault().toString();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("code", "title");
							jteOutput.writeUserContent(__jte_html_attribute_0);
							jteOutput.setContext("code", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("code", null);
						jteOutput.writeUserContent(row.diggoDefault().toString());
						jteOutput.writeContent("</code>\n                        ");
					}
					jteOutput.writeContent("\n                    </td>\n                    <td>\n                        <code class=\"dev-paths-path\"");
					// The effective path is read for every row, so effective must be non-null on
					// all rows, including "relocate." ones.
					var __jte_html_attribute_1 = row.effective().toString();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("code", "title");
						jteOutput.writeUserContent(__jte_html_attribute_1);
						jteOutput.setContext("code", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">");
					jteOutput.setContext("code", null);
					jteOutput.writeUserContent(row.effective().toString());
					jteOutput.writeContent("</code>\n                    </td>\n                    <td>\n                        ");
					// An overridden row gets the override label and an extra status class. Any
					// other row gets the default label.
					if (row.overridden()) {
						jteOutput.writeContent("\n                        <span class=\"dev-paths-status dev-paths-status-override\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("dev.paths.status_override"));
						jteOutput.writeContent("</span>\n                        ");
					} else {
						jteOutput.writeContent("\n                        <span class=\"dev-paths-status\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("dev.paths.status_default"));
						jteOutput.writeContent("</span>\n                        ");
					}
					jteOutput.writeContent("\n                    </td>\n                </tr>\n                ");
				}
				jteOutput.writeContent("\n            </tbody>\n        </table>\n    </div>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}

	/**
	 * rows is an unchecked cast from the map. A missing key yields null, and render then fails
	 * when the loop starts.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		JtepathsGenerated.render(jteOutput, jteHtmlInterceptor, (java.util.List<fr.zalritia.diggo.lib.web.PathRow>)params.get("rows"));
	}
}
