/*
 * Builds the page in the shared layout from two optional models. The pending section is passed to
 * its own renderer along with the apply counters, and the scan page drives everything below it.
 * The started notice and the undo ratio come first. When page is null, only the header, those
 * notices and the pending section appear. Both the scan button and the write form use hx-swap
 * none, so their responses replace no part of the page.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PendingSyncView;
import fr.zalritia.diggo.lib.web.TagSyncView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The "tags out of sync" page: the pending file edits section (when any), then the last scan's
 * drift list as one form posted with hx-post to /cleanup/tags-out-of-sync/write. Each differing
 * field is a checkbox sel=&lt;trackId&gt;:&lt;FIELD&gt; and a direction select
 * dir=&lt;trackId&gt;:&lt;FIELD&gt;:&lt;toFile|toRekordbox&gt;. The scan button, the undo form and the
 * unreadable files close the page; a running job shows a notice instead of the write button, and
 * a list made stale by a write since the scan says so above the scan button.
 */
public final class Jtetags_out_of_syncGenerated {
	public static final String JTE_NAME = "cleanup/tags_out_of_sync.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,19,19,20,20,22,22,24,24,26,26,28,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, TagSyncView.Page page, PendingSyncView.Section pending, boolean applyDone, int applied, int upToDate, int conflictsKept, int refused, boolean started, int undone, int undoFailed) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("cleanup.tags_sync.scan.open"), new gg.jte.html.HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page tags-sync\">\n    ");
				Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("cleanup.tags_sync.scan.open"));
				jteOutput.writeContent("\n");
				if (started) {
					jteOutput.writeContent("    <p class=\"flash flash-info\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("cleanup.tags_sync.write.open"));
					jteOutput.writeContent("</p>\n");
				}
				if (undone > 0 || undoFailed > 0) {
					jteOutput.writeContent("    <p class=\"flash flash-info\">");
					jteOutput.setContext("p", null);
					// The undo result is shown as successes over attempts; for example, 3 undone
					// and 1 failed prints 3 / 4.
					jteOutput.writeUserContent(undone + " / " + (undone + undoFailed));
					jteOutput.writeContent("</p>\n");
				}
				if (pending != null) {
					// The argument order differs from this method's own: applied, conflictsKept,
					// upToDate, applyDone, refused.
					Jte_pending_sync_sectionGenerated.render(jteOutput, jteHtmlInterceptor, pending, applied, conflictsKept, upToDate, applyDone, refused);
				}
				if (page != null) {
					jteOutput.writeContent("    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					// For example, 12 tracks, 18 differences and a total of 40 print the
					// translated 12-track count, then · 18 / 40; all three numbers come
					// precomputed from page.
					jteOutput.writeUserContent(Messages.t("tracks.n_tracks", page.trackCount()) + " · " + page.diffCount() + " / " + page.total());
					jteOutput.writeContent(" <span class=\"settings-hint\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(page.scannedAt());
					jteOutput.writeContent("</span></p>\n");
					// A write since the scan marks the list stale; the rows may no longer differ.
					if (page.stale()) {
						jteOutput.writeContent("    <p class=\"flash flash-info\">");
						jteOutput.setContext("p", null);
						jteOutput.writeUserContent(Messages.t("cleanup.tags_sync.stale"));
						jteOutput.writeContent("</p>\n");
					}
					// The scan button posts to the scan endpoint and swaps nothing. It is disabled
					// while page.busy is true, and the busy notice written next explains why.
					jteOutput.writeContent("    <button type=\"button\" class=\"btn-secondary\" hx-post=\"/cleanup/scan/tags-out-of-sync\" hx-swap=\"none\"");
					if (page.busy()) {
						jteOutput.writeContent(" disabled");
					}
					jteOutput.writeContent(">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("cleanup.tags_sync.scan"));
					jteOutput.writeContent("</button>\n");
					if (page.busy()) {
						jteOutput.writeContent("    <p class=\"flash flash-info\">");
						jteOutput.setContext("p", null);
						jteOutput.writeUserContent(Messages.t("cleanup.tags_sync.busy"));
						jteOutput.writeContent("</p>\n");
					}
					// The whole drift table sits in this one form, so a submit sends every checked
					// sel value and every dir value together.
					jteOutput.writeContent("    <form class=\"tags-sync-form\" hx-post=\"/cleanup/tags-out-of-sync/write\" hx-swap=\"none\">\n        <table class=\"cleanup-list\">\n            <thead><tr><th></th><th>");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("common.track"));
					jteOutput.writeContent("</th><th>");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("cleanup.tags_sync.col_field"));
					jteOutput.writeContent("</th><th>");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("cleanup.tags_sync.col_rekordbox"));
					jteOutput.writeContent("</th><th></th><th>");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("cleanup.tags_sync.col_file"));
					jteOutput.writeContent("</th></tr></thead>\n            <tbody>\n");
					// One table row is written per differing field, not per track, so a track with
					// three differing fields gets three rows that repeat its link.
					for (TagSyncView.Row row : page.rows()) {
						for (TagSyncView.Cell cell : row.cells()) {
							// pair is trackId:key, for example 42:TITLE. The checkbox submits it
							// as sel, and each direction option appends its token, which gives
							// dir=42:TITLE:<token>.
							String pair = row.trackId() + ":" + cell.key();
							jteOutput.writeContent("                <tr data-change=\"");
							jteOutput.setContext("tr", "data-change");
							// data-change carries the cell's change value on the row element
							// itself.
							jteOutput.writeUserContent(cell.change());
							jteOutput.setContext("tr", null);
							jteOutput.writeContent("\"><td><input type=\"checkbox\" name=\"sel\" value=\"");
							jteOutput.setContext("input", "value");
							jteOutput.writeUserContent(pair);
							jteOutput.setContext("input", null);
							jteOutput.writeContent("\"");
							// The checkbox starts checked only when the cell says so.
							if (cell.checked()) {
								jteOutput.writeContent(" checked");
							}
							jteOutput.writeContent("></td><td><a href=\"/tracks/");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(row.trackId());
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\">");
							jteOutput.setContext("a", null);
							jteOutput.writeUserContent(row.artist() + " — " + row.title());
							jteOutput.writeContent("</a></td><td>");
							jteOutput.setContext("td", null);
							jteOutput.writeUserContent(cell.label());
							jteOutput.writeContent("</td><td>");
							jteOutput.setContext("td", null);
							jteOutput.writeUserContent(cell.dbValue() == null ? "" : cell.dbValue());
							jteOutput.writeContent("</td><td><select name=\"dir\" class=\"field-input\">");
							// Every direction constant becomes an option, and the one equal to
							// cell.direction is preselected. The options show only an arrow: → for
							// TO_FILE and ← for any other constant.
							for (fr.zalritia.diggo.core.tagsync.TagSyncDirection d : fr.zalritia.diggo.core.tagsync.TagSyncDirection.values()) {
								jteOutput.writeContent("<option value=\"");
								jteOutput.setContext("option", "value");
								jteOutput.writeUserContent(pair + ":" + d.token());
								jteOutput.setContext("option", null);
								jteOutput.writeContent("\"");
								if (d == cell.direction()) {
									jteOutput.writeContent(" selected");
								}
								jteOutput.writeContent(">");
								jteOutput.writeContent(d == fr.zalritia.diggo.core.tagsync.TagSyncDirection.TO_FILE ? "→" : "←");
								jteOutput.writeContent("</option>");
							}
							jteOutput.writeContent("</select></td><td>");
							jteOutput.setContext("td", null);
							jteOutput.writeUserContent(cell.fileValue() == null ? "" : cell.fileValue());
							jteOutput.writeContent("</td></tr>\n");
						}
					}
					jteOutput.writeContent("            </tbody>\n        </table>\n");
					// With a running job or an empty row list, the form gets no submit button, so
					// nothing can be posted from it.
					if (!page.busy() && !page.rows().isEmpty()) {
						jteOutput.writeContent("        <button type=\"submit\" class=\"btn-primary\">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(Messages.t("settings.save"));
						jteOutput.writeContent("</button>\n");
					}
					jteOutput.writeContent("    </form>\n");
					// The undo form appears only when page.undoFiles is positive. Its button is
					// labelled just with that file count after a rotate-left icon, and it does a
					// full-page POST.
					if (page.undoFiles() > 0) {
						jteOutput.writeContent("    <form method=\"post\" action=\"/cleanup/tags-out-of-sync/undo\" hx-boost=\"false\">\n        <button type=\"submit\" class=\"btn-secondary\"><i class=\"fa-solid fa-rotate-left\" aria-hidden=\"true\"></i> ");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(String.valueOf(page.undoFiles()));
						jteOutput.writeContent("</button>\n    </form>\n");
					}
					// Each unreadable file is listed with its path in code and its reason beside
					// it.
					if (!page.unreadable().isEmpty()) {
						jteOutput.writeContent("    <ul class=\"tags-sync-unreadable\">\n");
						for (TagSyncView.Missing m : page.unreadable()) {
							jteOutput.writeContent("        <li><code>");
							jteOutput.setContext("code", null);
							jteOutput.writeUserContent(m.path());
							jteOutput.writeContent("</code> ");
							jteOutput.setContext("li", null);
							jteOutput.writeUserContent(m.reason());
							jteOutput.writeContent("</li>\n");
						}
						jteOutput.writeContent("    </ul>\n");
					}
				}
				jteOutput.writeContent("</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// page and pending default to null, which hides their parts of the page; every counter
		// defaults to 0 and every flag to false.
		TagSyncView.Page page = (TagSyncView.Page)params.getOrDefault("page", null);
		PendingSyncView.Section pending = (PendingSyncView.Section)params.getOrDefault("pending", null);
		boolean applyDone = (boolean)params.getOrDefault("applyDone", false);
		int applied = (int)params.getOrDefault("applied", 0);
		int upToDate = (int)params.getOrDefault("upToDate", 0);
		int conflictsKept = (int)params.getOrDefault("conflictsKept", 0);
		int refused = (int)params.getOrDefault("refused", 0);
		boolean started = (boolean)params.getOrDefault("started", false);
		int undone = (int)params.getOrDefault("undone", 0);
		int undoFailed = (int)params.getOrDefault("undoFailed", 0);
		render(jteOutput, jteHtmlInterceptor, page, pending, applyDone, applied, upToDate, conflictsKept, refused, started, undone, undoFailed);
	}
}
