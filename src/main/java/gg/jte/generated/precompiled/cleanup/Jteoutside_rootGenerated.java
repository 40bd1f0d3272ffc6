/*
 * Renders the outside-root cleanup page in the shared layout. After a heading, it shows a message
 * when no root is configured or no tracks are listed. Otherwise it shows a count naming rootDir,
 * the tool buttons and a table of tracks with id, title, artist and file path. Rows whose id is in
 * renameableIds get a button that POSTs to that track's fix-path endpoint and targets its own row
 * with hx-swap delete. A row-rename script tag is written after the body on every branch, and
 * renderMap unpacks a parameter map into render's arguments.
 */
package gg.jte.generated.precompiled.cleanup;

import gg.jte.runtime.TemplateUtils;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jteoutside_rootGenerated {
	public static final String JTE_NAME = "cleanup/outside_root.jte";
	/**
	 * This maps lines of this class to lines of the template named in JTE_NAME by position, so
	 * adding or removing lines misaligns reported template lines.
	 */
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,12,12,12,14,14,16,16,17,17,17,18,18,19,19,19,20,20,21,21,21,22,22,28,28,28,29,29,29,30,30,30,31,31,31,35,35,38,38,41,41,41,41,45,45,45,45,45,45,45,45,45,48,48,50,50,50,51,51,51,52,52,52,53,53,53,55,55,59,59,62,62,62,63,0,0,6,7,8,9,10,0,0,0};
	/**
	 * tracks is read only when rootConfigured is true. renameableIds is read only inside the row
	 * loop, so it may be null when the root is unconfigured or the list is empty. rootDir is used
	 * in both the "none" and the "count" messages.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<fr.zalritia.diggo.lib.model.Track> tracks, boolean rootConfigured, String rootDir, java.util.List<fr.zalritia.diggo.lib.web.ToolAction> tools, java.util.Set<String> renameableIds) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.outside_root"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    ");
				gg.jte.generated.precompiled.cleanup.Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.outside_root"));
				jteOutput.writeContent("\n\n    ");
				// The rootConfigured check comes first, so tracks.isEmpty() is never reached when
				// no root is set.
				if (!rootConfigured) {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.outside.unconfigured"));
					jteOutput.writeContent("</p>\n    ");
				} else if (tracks.isEmpty()) {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.outside.none", rootDir));
					jteOutput.writeContent("</p>\n    ");
				} else {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					// Two arguments are passed in order; for example, 7 tracks under rootDir gives
					// the arguments 7 and rootDir.
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.outside.count", tracks.size(), rootDir));
					jteOutput.writeContent("</p>\n    ");
					gg.jte.generated.precompiled.cleanup.Jte_page_toolsGenerated.render(jteOutput, jteHtmlInterceptor, tools);
					// The empty first header sits above the column that holds the per-row rename
					// button.
					jteOutput.writeContent("\n    <div class=\"soft-deleted-debug-output\">\n        <table style=\"border-collapse:collapse;font-family:monospace;font-size:0.8rem;\">\n            <thead>\n                <tr>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\"></th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.id"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.title"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.artist"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.col.file_path"));
					jteOutput.writeContent("</th>\n                </tr>\n            </thead>\n            <tbody>\n                ");
					for (var t : tracks) {
						jteOutput.writeContent("\n                <tr>\n                    <td style=\"padding:2px 8px 2px 0;vertical-align:top;\">\n                        ");
						// Membership is tested by track id for each row. Rows whose id is not in
						// the set get an empty first cell.
						if (renameableIds.contains(t.id())) {
							jteOutput.writeContent("\n                        <button type=\"button\"\n                                class=\"btn-row-rename\"\n                                hx-post=\"/tracks/");
							jteOutput.setContext("button", "hx-post");
							// The id is escaped for the hx-post attribute and placed between
							// "/tracks/" and "/fix-path?from=cleanup". hx-disinherit="*" keeps the
							// button from inheriting hx-* attributes set on its ancestors.
							jteOutput.writeUserContent(t.id());
							jteOutput.setContext("button", null);
							jteOutput.writeContent("/fix-path?from=cleanup\"\n                                hx-target=\"closest tr\"\n                                hx-swap=\"delete\"\n                                hx-disinherit=\"*\"\n                               ");
							var renameTitle = fr.zalritia.diggo.lib.web.Messages.t("cleanup.row_rename_title");
							if (TemplateUtils.isAttributeRendered(renameTitle)) {
								jteOutput.writeContent(" title=\"");
								jteOutput.setContext("button", "title");
								jteOutput.writeUserContent(renameTitle);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                            <i class=\"fa-solid fa-file-pen\" aria-hidden=\"true\"></i>\n                        </button>\n                        ");
						}
						jteOutput.writeContent("\n                    </td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(t.id());
						jteOutput.writeContent("</td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(t.title());
						jteOutput.writeContent("</td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						// A null artist yields an empty cell instead of a NullPointerException.
						jteOutput.writeUserContent(t.artist() != null ? t.artist().name() : "");
						jteOutput.writeContent("</td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#f87171;\">");
						jteOutput.setContext("td", null);
						// A null filePath likewise yields an empty cell; otherwise its toString()
						// is escaped and shown.
						jteOutput.writeUserContent(t.filePath() != null ? t.filePath().toString() : "");
						jteOutput.writeContent("</td>\n                </tr>\n                ");
					}
					jteOutput.writeContent("\n            </tbody>\n        </table>\n    </div>\n    ");
				}
				// The script tag sits outside the branches, so it is loaded even when no rows, and
				// so no rename buttons, exist.
				jteOutput.writeContent("\n</div>\n<script src=\"/static/cleanup-row-rename.js\" defer></script>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// All five keys are read with get and have no defaults. A missing "rootConfigured" throws
		// NullPointerException when unboxed, and missing collections become null, which fails
		// later only on the branches that read them.
		render(jteOutput, jteHtmlInterceptor, (java.util.List<fr.zalritia.diggo.lib.model.Track>)params.get("tracks"), (boolean)params.get("rootConfigured"), (String)params.get("rootDir"), (java.util.List<fr.zalritia.diggo.lib.web.ToolAction>)params.get("tools"), (java.util.Set<String>)params.get("renameableIds"));
	}
}
