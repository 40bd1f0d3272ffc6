/*
 * Renders the orphan-files cleanup page inside the shared layout. The page has a heading, an
 * optional toast after files were trashed, then one of three bodies chosen by the scan flag and
 * the entry list. When there are entries, it writes a count, the tool buttons and a table with one
 * row per entry: relative path, size and a trash button. That button is either disabled, when
 * credits are locked, or an htmx button that sends a DELETE to /cleanup/orphan-files with the
 * URL-encoded relative path. renderMap unpacks a parameter map and forwards to render.
 */
package gg.jte.generated.precompiled.cleanup;

import gg.jte.runtime.TemplateUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jteorphan_filesGenerated {
	public static final String JTE_NAME = "cleanup/orphan_files.jte";
	/**
	 * The jte runtime uses this to map lines of this class to lines of the template named in
	 * JTE_NAME, so error positions can be reported. Entries match by position, so adding or
	 * removing lines here misaligns the reported template lines.
	 */
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,0,0,0,0,0,0,15,15,15,17,17,19,19,20,20,20,21,21,23,23,24,24,24,25,25,26,26,26,27,27,28,28,28,30,30,36,36,36,37,37,37,38,38,38,42,42,43,43,45,45,45,46,46,46,48,48,50,50,50,50,50,50,50,50,50,51,51,51,53,53,55,55,55,55,58,58,58,58,58,58,58,58,58,59,59,59,59,59,59,59,59,59,61,61,61,61,61,61,61,61,61,62,62,62,64,64,67,67,71,71,73,73,73,0,0,8,9,10,11,12,13,0,0,0};
	/**
	 * entries is read only when scanned is true, so it may be null when scanned is false. tools is
	 * used only when the list is non-empty. orphansTrashedToast may be null, because the toast
	 * check tests for null before calling isBlank.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<fr.zalritia.diggo.lib.web.OrphanEntry> entries, boolean scanned, java.util.List<fr.zalritia.diggo.lib.web.ToolAction> tools, boolean creditsLocked, int orphansTrashedCount, String orphansTrashedToast) {
		jteOutput.writeContent("\n");
		// The layout gets the page title and an anonymous HtmlContent whose writeTo writes the
		// body. Inside writeTo, jteOutput is the parameter handed to writeTo, which hides the
		// outer one.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.orphan_files"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    ");
				gg.jte.generated.precompiled.cleanup.Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.orphan_files"));
				jteOutput.writeContent("\n\n    ");
				// All three conditions must hold for the toast to appear. For example, a count of
				// 3 with a blank toast shows nothing, and a count of 0 with a message also shows
				// nothing.
				if (orphansTrashedCount > 0 && orphansTrashedToast != null && !orphansTrashedToast.isBlank()) {
					jteOutput.writeContent("\n    <div class=\"flash-info\">");
					// setContext tells jte which tag, and which attribute if not null, the next
					// user content lands in, so the matching escaping is chosen.
					jteOutput.setContext("div", null);
					// The toast text is HTML-escaped once by WebHtmlEscape and written as it is,
					// so any markup in the message shows up as literal text.
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(orphansTrashedToast));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// scanned is checked first, so entries.isEmpty() is never called before a scan has
				// run.
				if (!scanned) {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.orphan_files.unconfigured"));
					jteOutput.writeContent("</p>\n    ");
				} else if (entries.isEmpty()) {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.orphan_files.none"));
					jteOutput.writeContent("</p>\n    ");
				} else {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					// The entry count is passed as the message argument; for example, 4 entries
					// gives the count message with 4.
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.orphan_files.count", entries.size()));
					jteOutput.writeContent("</p>\n\n    ");
					gg.jte.generated.precompiled.cleanup.Jte_page_toolsGenerated.render(jteOutput, jteHtmlInterceptor, tools);
					jteOutput.writeContent("\n\n    <div class=\"soft-deleted-debug-output\">\n        <table style=\"border-collapse:collapse;font-family:monospace;font-size:0.8rem;width:100%;\">\n            <thead>\n                <tr>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.col.file_path"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:right;padding:2px 12px 2px 12px;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.size"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 0 2px 12px;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.actions"));
					jteOutput.writeContent("</th>\n                </tr>\n            </thead>\n            <tbody>\n                ");
					// Each entry yields one table row, in list order.
					for (var entry : entries) {
						jteOutput.writeContent("\n                ");
						// URLEncoder uses form encoding, so spaces become "+" and slashes become
						// "%2F". For example, "a b/c.mp3" becomes "a+b%2Fc.mp3", which keeps the
						// whole path in one query value. It is computed for every row, but only
						// the unlocked branch uses it.
						var encodedPath = URLEncoder.encode(entry.relativePath(), StandardCharsets.UTF_8);
						jteOutput.writeContent("\n                <tr>\n                    <td style=\"padding:6px 12px 6px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						// The cell shows the raw relative path, escaped by jte for element
						// content. The encoded form only goes into the URL.
						jteOutput.writeUserContent(entry.relativePath());
						jteOutput.writeContent("</td>\n                    <td style=\"padding:6px 12px 6px 12px;vertical-align:top;text-align:right;color:#a8a8a8;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(entry.size());
						jteOutput.writeContent("</td>\n                    <td style=\"padding:6px 0 6px 12px;vertical-align:top;white-space:nowrap;\">\n                        ");
						// The locked branch writes a disabled button with no hx attributes, so
						// clicking it sends no request.
						if (creditsLocked) {
							jteOutput.writeContent("\n                        <button type=\"button\" class=\"tool-btn tool-btn--danger license-gate-disabled\" disabled\n                               ");
							// The action label is nested as an argument into the gated title
							// message.
							var gatedTitle = fr.zalritia.diggo.lib.web.Messages.t("license.gated.title", fr.zalritia.diggo.lib.web.Messages.t("action.move_trash"));
							// The title attribute is written only when isAttributeRendered accepts
							// the value; otherwise the button has no title at all.
							if (TemplateUtils.isAttributeRendered(gatedTitle)) {
								jteOutput.writeContent(" title=\"");
								jteOutput.setContext("button", "title");
								jteOutput.writeUserContent(gatedTitle);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                            <i class=\"fa-solid fa-trash\"></i> ");
							jteOutput.setContext("button", null);
							jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("action.move_trash"));
							jteOutput.writeContent("\n                        </button>\n                        ");
						} else {
							jteOutput.writeContent("\n                        <button class=\"tool-btn tool-btn--danger\"\n                                hx-delete=\"/cleanup/orphan-files?path=");
							jteOutput.setContext("button", "hx-delete");
							// encodedPath is escaped again by jte for the hx-delete attribute
							// context, after the URL encoding done above.
							jteOutput.writeUserContent(encodedPath);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"\n                                hx-target=\"body\"\n                                hx-swap=\"none\"\n                               ");
							// The confirm text is escaped once by WebHtmlEscape and written into the
							// hx-confirm attribute as it is, so htmx reads the plain text.
							var confirmText = fr.zalritia.diggo.lib.web.WebHtmlEscape.text(fr.zalritia.diggo.lib.web.Messages.t("cleanup.orphan_files.trash_confirm"));
							if (TemplateUtils.isAttributeRendered(confirmText)) {
								jteOutput.writeContent(" hx-confirm=\"");
								jteOutput.setContext("button", "hx-confirm");
								jteOutput.writeUnsafeContent(confirmText);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("\n                               ");
							// This attribute carries the absolute path, unlike the relative path
							// used in the URL and in the cell. Like the confirm text, it is
							// escaped once by WebHtmlEscape and then written without jte escaping.
							var confirmPath = fr.zalritia.diggo.lib.web.WebHtmlEscape.text(entry.absolutePath());
							if (TemplateUtils.isAttributeRendered(confirmPath)) {
								jteOutput.writeContent(" data-confirm-path=\"");
								jteOutput.setContext("button", "data-confirm-path");
								jteOutput.writeUnsafeContent(confirmPath);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							// On an error response, the response body text is handed to a
							// client-side alert helper.
							jteOutput.writeContent("\n                                hx-on::response-error=\"DiggoAlert.show(event.detail.xhr.responseText)\"\n                               ");
							var busyMessage = fr.zalritia.diggo.lib.web.Messages.t("js.busy.moving_to_trash");
							if (TemplateUtils.isAttributeRendered(busyMessage)) {
								jteOutput.writeContent(" data-busy-message=\"");
								jteOutput.setContext("button", "data-busy-message");
								// Unlike the confirm text and path, the busy message goes through
								// writeUserContent, so jte escapes it for the attribute.
								jteOutput.writeUserContent(busyMessage);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                            <i class=\"fa-solid fa-trash\"></i> ");
							jteOutput.setContext("button", null);
							jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("action.move_trash"));
							jteOutput.writeContent("\n                        </button>\n                        ");
						}
						jteOutput.writeContent("\n                    </td>\n                </tr>\n                ");
					}
					jteOutput.writeContent("\n            </tbody>\n        </table>\n    </div>\n    ");
				}
				jteOutput.writeContent("\n</div>\n");
			}
		}, false);
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing "scanned" key unboxes null and throws NullPointerException, and a value of the
		// wrong type throws ClassCastException. Missing "entries" or "tools" become null.
		// creditsLocked defaults to false, the count to 0 and the toast to "", which together
		// suppress the toast.
		render(jteOutput, jteHtmlInterceptor, (java.util.List<fr.zalritia.diggo.lib.web.OrphanEntry>)params.get("entries"), (boolean)params.get("scanned"), (java.util.List<fr.zalritia.diggo.lib.web.ToolAction>)params.get("tools"), (boolean)params.getOrDefault("creditsLocked", false), (int)params.getOrDefault("orphansTrashedCount", 0), (String)params.getOrDefault("orphansTrashedToast", ""));
	}
}
