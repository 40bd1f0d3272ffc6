/*
 * Renders the page that lists planned file moves for tracks whose paths need renaming, inside the
 * shared layout and under a sub-page header. The body goes to the layout as an HtmlContent
 * callback, so it is written whenever the layout calls writeTo, using the values captured from
 * render. The page shows one of three states: a not-configured message, a nothing-to-do message,
 * or a count with the tools bar and a table holding one row per move. renderMap unpacks a
 * parameter map and delegates to render.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.ToolAction;
import fr.zalritia.diggo.lib.write.MoveOperation;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

public final class Jteneeds_renameGenerated {
	public static final String JTE_NAME = "cleanup/needs_rename.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,9,9,9,11,11,13,13,14,14,14,15,15,16,16,16,17,17,18,18,18,19,19,25,25,25,26,26,26,27,27,27,28,28,28,29,29,29,33,33,38,38,38,38,42,42,42,42,42,42,42,42,42,46,46,46,47,47,47,48,48,48,49,49,49,50,50,50,52,52,56,56,59,59,59,60,0,0,5,6,7,0,0,0};
	/**
	 * Precondition: moves may be null only when rootConfigured is false, because isEmpty is
	 * reached only after that check; tools is read only in the table branch.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<MoveOperation> moves, boolean rootConfigured, List<ToolAction> tools) {
		jteOutput.writeContent("\n");
		// The page title and the body callback go to the layout; the callback's jteOutput
		// parameter shadows the outer one, so the body writes to whatever output the layout
		// supplies.
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.needs_rename"), new HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    ");
				Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.needs_rename"));
				jteOutput.writeContent("\n\n    ");
				// The order of checks matters: the unconfigured case wins even when moves has
				// entries, and moves.isEmpty() is never evaluated while the root is unconfigured.
				if (!rootConfigured) {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					// Each setContext call before writeUserContent tells jte which element the
					// text lands in, so the text is escaped for that spot.
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("cleanup.needs_rename.unconfigured"));
					jteOutput.writeContent("</p>\n    ");
				} else if (moves.isEmpty()) {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("cleanup.needs_rename.none"));
					jteOutput.writeContent("</p>\n    ");
				} else {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					// The count message gets the list size; for example, three moves pass 3 and
					// produce three table rows below.
					jteOutput.writeUserContent(Messages.t("cleanup.needs_rename.count", moves.size()));
					jteOutput.writeContent("</p>\n    ");
					Jte_page_toolsGenerated.render(jteOutput, jteHtmlInterceptor, tools);
					jteOutput.writeContent("\n    <div class=\"soft-deleted-debug-output\">\n        <table style=\"border-collapse:collapse;font-family:monospace;font-size:0.8rem;\">\n            <thead>\n                <tr>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\"></th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("common.id"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("common.title"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("common.artist"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("cleanup.col.current_path"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("cleanup.col.target_path"));
					jteOutput.writeContent("</th>\n                </tr>\n            </thead>\n            <tbody>\n                ");
					// One row per MoveOperation, in list order, with duplicates shown as separate
					// rows.
					for (var op : moves) {
						// The button posts to /tracks/{trackId}/fix-path?from=cleanup; hx-target
						// together with hx-swap delete makes htmx remove the enclosing row once
						// the request succeeds, and hx-disinherit stops ancestor hx- attributes
						// from applying to it.
						jteOutput.writeContent("\n                <tr>\n                    <td style=\"padding:2px 8px 2px 0;vertical-align:top;\">\n                        <button type=\"button\"\n                                class=\"btn-row-rename\"\n                                hx-post=\"/tracks/");
						// The id is escaped as hx-post attribute text, then the context is reset
						// to the tag so the literal markup that follows is not treated as part of
						// that attribute.
						jteOutput.setContext("button", "hx-post");
						jteOutput.writeUserContent(op.trackId());
						jteOutput.setContext("button", null);
						jteOutput.writeContent("/fix-path?from=cleanup\"\n                                hx-target=\"closest tr\"\n                                hx-swap=\"delete\"\n                                hx-disinherit=\"*\"\n                               ");
						var t = Messages.t("cleanup.row_rename_title");
						// The title attribute is written only when jte treats the text as
						// renderable; otherwise the button gets no title attribute at all rather
						// than an empty one.
						if (TemplateUtils.isAttributeRendered(t)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(t);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                            <i class=\"fa-solid fa-file-pen\" aria-hidden=\"true\"></i>\n                        </button>\n                    </td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						// trackId is written without a null guard, unlike the columns after it.
						jteOutput.writeUserContent(op.trackId());
						jteOutput.writeContent("</td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						// A null title, artist, source or target each renders as an empty cell;
						// source and target are printed through toString.
						jteOutput.writeUserContent(op.title() != null ? op.title() : "");
						jteOutput.writeContent("</td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(op.artist() != null ? op.artist() : "");
						jteOutput.writeContent("</td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(op.source() != null ? op.source().toString() : "");
						jteOutput.writeContent("</td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#ffb347;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(op.target() != null ? op.target().toString() : "");
						jteOutput.writeContent("</td>\n                </tr>\n                ");
					}
					jteOutput.writeContent("\n            </tbody>\n        </table>\n    </div>\n    ");
				}
				// The closing div and the row-rename script tag are written in every branch,
				// including the two message-only states.
				jteOutput.writeContent("\n</div>\n<script src=\"/static/cleanup-row-rename.js\" defer></script>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * The casts are unchecked: a list with the wrong element type fails only when its elements are
	 * used, and a missing or null rootConfigured entry throws NullPointerException when it is
	 * unboxed for render.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		var moves = (List<MoveOperation>)params.get("moves");
		var rootConfigured = (Boolean)params.get("rootConfigured");
		var tools = (List<ToolAction>)params.get("tools");
		render(jteOutput, jteHtmlInterceptor, moves, rootConfigured, tools);
	}
}
