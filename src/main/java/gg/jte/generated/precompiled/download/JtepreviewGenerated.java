/*
 * Renders the download preview page: a summary of an import plan, one row per planned entry, an
 * apply form, and hidden data that inline scripts turn into toasts. Each row shows its source
 * details and either its library match or the choices still open. render first derives counts and
 * the apply-disabled flag from the plan, then hands the page body to the shared layout as a
 * content object whose writeTo walks the rows by index. That index is written into every per-row
 * form field name, so the order of the rows list decides which row a submitted field refers to.
 * renderMap unpacks a parameter map and forwards it to render.
 */
package gg.jte.generated.precompiled.download;

import fr.zalritia.diggo.lib.audio.BrowserPlaybackAudio;
import fr.zalritia.diggo.lib.download.OriginTrack;
import fr.zalritia.diggo.lib.download.SourceCandidate;
import fr.zalritia.diggo.lib.download.SourceResolution;
import fr.zalritia.diggo.lib.download.importplan.ImportAction;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportEntry;
import fr.zalritia.diggo.lib.download.importplan.ImportKind;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.web.DownloadPreviewRow;
import fr.zalritia.diggo.lib.web.DownloadRowFormat;
import fr.zalritia.diggo.lib.web.FolderOpener;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.TrackFileFormat;
import fr.zalritia.diggo.lib.web.WebHtmlEscape;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.runtime.TemplateUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members and keeps no state between calls; a page is produced by calling render
 * or renderMap.
 */
public final class JtepreviewGenerated {
	public static final String JTE_NAME = "download/preview.jte";
	public static final int[] JTE_LINE_INFO = {1,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,0,0,0,0,0,0,39,39,40,40,41,41,42,42,43,44,45,45,47,47,47,51,51,52,52,52,53,53,54,54,54,55,55,59,59,59,60,60,62,62,63,63,63,64,64,65,65,65,66,66,68,68,71,71,74,74,74,76,76,79,79,82,82,83,83,83,83,83,83,83,83,83,84,84,85,85,85,85,85,85,85,85,85,86,86,87,87,87,89,89,89,89,89,89,89,89,89,89,89,89,91,91,92,92,93,93,94,94,95,95,96,96,97,98,98,99,99,100,100,101,102,102,103,104,104,105,106,106,107,108,108,109,109,110,110,111,112,112,112,112,112,112,112,112,112,112,113,113,113,113,114,114,115,115,115,115,115,115,115,115,115,116,116,117,117,117,117,118,118,119,119,119,119,120,120,122,122,125,125,126,126,126,126,126,126,126,126,126,127,127,129,129,132,132,133,133,133,133,133,133,133,133,133,133,133,133,134,134,135,135,135,136,136,137,137,138,138,139,139,139,140,140,141,141,141,142,142,143,143,143,144,144,145,145,147,147,147,147,147,147,147,153,153,154,154,154,154,154,154,154,154,154,155,155,157,157,158,158,160,160,162,162,162,162,162,162,162,162,162,163,163,163,163,163,163,163,163,163,164,164,164,164,164,164,164,164,164,165,165,165,165,165,165,165,165,165,166,166,166,166,166,166,166,166,166,167,167,167,167,170,170,171,171,171,171,172,172,175,175,175,175,175,175,175,177,177,177,177,177,177,177,180,180,182,182,182,185,185,185,187,187,188,188,188,188,188,188,188,188,188,188,188,188,188,188,188,188,188,191,191,192,192,193,193,193,193,193,193,193,193,193,193,193,193,193,193,193,193,193,193,193,193,193,193,193,193,193,196,196,200,200,200,202,202,204,204,204,206,206,209,209,209,209,212,212,212,214,214,214,214,214,214,214,218,218,218,218,218,218,218,218,218,218,218,218,218,219,219,219,219,219,219,219,219,219,220,220,220,223,223,225,225,225,225,225,225,225,225,227,227,229,229,229,231,231,232,232,233,233,234,237,237,238,238,238,238,238,238,238,238,238,239,239,241,241,244,244,245,245,245,245,245,245,245,245,245,245,245,245,246,246,247,247,247,248,248,250,250,250,250,250,250,250,254,254,254,254,254,254,254,254,254,254,254,254,255,255,255,255,255,255,255,255,255,256,256,256,259,259,261,261,262,263,265,265,265,265,266,266,266,266,266,266,266,266,266,268,268,268,271,271,271,271,272,272,272,272,272,272,272,273,273,273,273,273,273,273,273,274,274,274,274,274,274,274,274,274,276,276,276,276,276,276,276,276,278,278,280,280,280,281,281,282,283,285,285,285,285,286,286,286,286,286,286,286,286,286,288,288,288,291,291,291,291,292,292,292,292,292,292,292,293,293,293,293,293,293,293,293,294,294,294,294,294,294,294,294,294,297,297,299,299,301,301,302,302,302,302,302,302,302,302,302,303,303,303,305,305,307,307,308,308,308,308,308,308,308,308,311,311,315,315,318,318,319,319,321,321,321,321,321,321,321,321,321,322,322,322,322,322,322,322,322,322,323,323,325,325,326,326,327,327,329,329,329,329,329,329,329,329,329,329,329,329,330,330,331,331,331,332,332,333,333,335,335,337,337,337,337,337,337,337,337,337,337,337,337,340,340,340,340,340,340,340,340,340,340,340,340,340,340,340,340,340,345,345,345,345,345,345,345,345,345,345,345,345,347,347,348,348,348,351,351,351,351,351,351,351,351,351,351,351,351,351,351,351,351,351,355,355,355,357,357,359,359,361,361,364,364,364,365,365,366,366,366,366,366,366,366,367,367,370,370,372,372,373,373,374,375,376,377,378,379,381,381,382,382,383,383,384,384,385,385,419,419,420,420,422,422,423,423,424,424,445,445,446,446,447,447,449,449,457,457,459,459,459,460,0,0,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,0,0,0};
	/**
	 * Writes the whole page into jteOutput in one pass. failedCount should count failed rows
	 * within rows, since the success count is their difference. defaultSelection holds the row
	 * indexes checked at first when selectable is true. mirSummaries is read without a null check,
	 * while mirFailedTitles and mirWarnings may be null.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, ImportPlan plan, List<DownloadPreviewRow> rows, boolean applied, boolean filesOnlyMode, boolean localPlan, boolean showEnrich, String enrichIds, int failedCount, List<String> mirFailedTitles, List<String> mirWarnings, List<ImportApplyReport.MirSummary> mirSummaries, boolean applying, int applyDone, int applyTotal, boolean selectable, Set<Integer> defaultSelection) {
		jteOutput.writeContent("\n");
		// Counts entries planned as new imports for the summary line. For example, 12 entries with
		// 7 NEW and 3 REUSE give 12, 7 and 3, leaving 2 entries of other actions that the summary
		// does not break out.
		long newCount = plan.entries().stream()
                .filter(e -> e.action() == ImportAction.NEW)
                .count();
		jteOutput.writeContent("\n");
		// Counts entries that reuse an existing library track; an entry of any other action falls
		// in neither count.
		long reuseCount = plan.entries().stream()
                .filter(e -> e.action() == ImportAction.REUSE)
                .count();
		jteOutput.writeContent("\n");
		// No clamping is done, so the caller must keep failedCount between 0 and rows.size(). With
		// 10 rows and 2 failures the apply summary reports 8 succeeded and 2 failed.
		int successCount = rows.size() - failedCount;
		jteOutput.writeContent("\n");
		// True when at least one entry has something to act on: any action other than UNRESOLVED,
		// or an origin whose source resolution is UNRESOLVED. Three UNRESOLVED entries with no
		// origin give false. Giving one of them an origin with an UNRESOLVED source turns the
		// result true.
		boolean anyMatch = plan.entries().stream()
                .anyMatch(e -> e.action() != ImportAction.UNRESOLVED
                        || (e.origin() != null && e.sourceResolution() == SourceResolution.UNRESOLVED));
		jteOutput.writeContent("\n");
		// In selection mode only an empty default selection disables apply, whatever the plan
		// holds. Otherwise apply is disabled when the plan reports nothing to apply or no entry
		// passes the anyMatch test. The flag only picks which button markup the form further down
		// renders.
		boolean disableApply = selectable ? defaultSelection.isEmpty() : (plan.nothingToApply() || !anyMatch);
		jteOutput.writeContent("\n\n");
		// The body is written inside writeTo of the content object handed to the layout, not here.
		// That object captures render's parameters and the locals above, which is why they must
		// stay effectively final.
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor,  Messages.t("page.download"), new gg.jte.html.HtmlContent() {
            public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
			jteOutput.writeContent("\n<div class=\"stats-page download-preview-page\">\n    <h2 class=\"stats-page-title\">\n        <i class=\"fa-solid fa-cloud-arrow-down\"></i>\n        ");
			// Playlist plans put the playlist name into the heading message; every other kind uses
			// the single-track heading, which takes no arguments.
			if (plan.kind() == ImportKind.PLAYLIST) {
				jteOutput.writeContent("\n        ");
				// setContext names the tag, and the attribute when it is not null, that the next
				// user content is written into, so writeUserContent escapes for that spot. A null
				// attribute means element text. The same pairing recurs throughout the page.
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent( Messages.t("download.preview_heading_playlist", plan.playlistName()));
				jteOutput.writeContent("\n        ");
			} else {
				jteOutput.writeContent("\n        ");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent( Messages.t("download.preview_heading_track"));
				jteOutput.writeContent("\n        ");
			}
			jteOutput.writeContent("\n    </h2>\n\n    <div class=\"card\" style=\"margin-bottom:1rem\">\n        <p>");
			jteOutput.setContext("p", null);
			// Arguments go in this order: total entries, then the NEW count, then the REUSE count.
			jteOutput.writeUserContent( Messages.t("download.preview_summary", plan.entries().size(), newCount, reuseCount));
			jteOutput.writeContent("</p>\n        ");
			// Shown only after an apply has run. filesOnlyMode chooses the wording for a
			// files-only run or a full import; both use the same success and failure counts.
			if (applied) {
				jteOutput.writeContent("\n        <p class=\"download-apply-summary\">\n            ");
				if (filesOnlyMode) {
					jteOutput.writeContent("\n            ");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent( Messages.t("download.apply_summary_files", successCount, failedCount));
					jteOutput.writeContent("\n            ");
				} else {
					jteOutput.writeContent("\n            ");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent( Messages.t("download.apply_summary_import", successCount, failedCount));
					jteOutput.writeContent("\n            ");
				}
				jteOutput.writeContent("\n        </p>\n        ");
			}
			jteOutput.writeContent("\n    </div>\n\n    ");
			// While an apply is still running, a status card shows progress as applyDone of
			// applyTotal and carries the status route in data-status-url. The apply form below is
			// left out in this state.
			if (applying) {
				jteOutput.writeContent("\n    <div class=\"card download-apply-running\" id=\"download-apply-running\" data-status-url=\"/discover/download/apply/status\" role=\"status\">\n        <i class=\"fa-solid fa-spinner fa-spin\" aria-hidden=\"true\"></i>\n        <span id=\"download-apply-running-text\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent( Messages.t("download.apply_running", applyDone, applyTotal));
				jteOutput.writeContent("</span>\n    </div>\n    ");
			}
			jteOutput.writeContent("\n\n    <div class=\"card\">\n        ");
			// The select bar appears only in selection mode; the per-row checkboxes it refers to
			// are written inside the row loop.
			if (selectable) {
				jteOutput.writeContent("\n        <div class=\"download-select-bar\">\n            <label class=\"download-select-all\">\n                ");
				// Compares sizes only: when every index in defaultSelection is within
				// 0..rows.size()-1, equal sizes mean every row is selected. The two branches
				// differ only in the checked attribute.
				if (defaultSelection.size() == rows.size()) {
					jteOutput.writeContent("\n                <input type=\"checkbox\" class=\"diggo-checkbox\" id=\"download-select-all\"");
					String selectAllAria = Messages.t("download.select_all");
					// isAttributeRendered decides whether the attribute is written at all; a null
					// message leaves out the aria-label instead of printing an empty one.
					if (TemplateUtils.isAttributeRendered(selectAllAria)) {
						jteOutput.writeContent(" aria-label=\"");
						jteOutput.setContext("input", "aria-label");
						jteOutput.writeUserContent(selectAllAria);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(" checked>\n                ");
				} else {
					jteOutput.writeContent("\n                <input type=\"checkbox\" class=\"diggo-checkbox\" id=\"download-select-all\"");
					String selectAllAria = Messages.t("download.select_all");
					if (TemplateUtils.isAttributeRendered(selectAllAria)) {
						jteOutput.writeContent(" aria-label=\"");
						jteOutput.setContext("input", "aria-label");
						jteOutput.writeUserContent(selectAllAria);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                ");
				}
				jteOutput.writeContent("\n                ");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent( Messages.t("download.select_all"));
				jteOutput.writeContent("\n            </label>\n            <span class=\"download-select-count\" id=\"download-select-count\"");
				// Passing the literal strings {0} and {1} as arguments gives a copy of the message
				// with placeholder text where the counts go, kept in data-template. The visible
				// span text is built from the real counts.
				String selectedCountTemplate = Messages.t("download.selected_count", "{0}", "{1}");
				if (TemplateUtils.isAttributeRendered(selectedCountTemplate)) {
					jteOutput.writeContent(" data-template=\"");
					jteOutput.setContext("span", "data-template");
					jteOutput.writeUserContent(selectedCountTemplate);
					jteOutput.setContext("span", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("span", null);
				// Visible count is the default selection size against the total rows, for example
				// 3 of 5.
				jteOutput.writeUserContent( Messages.t("download.selected_count", defaultSelection.size(), rows.size()));
				jteOutput.writeContent("</span>\n        </div>\n        ");
			}
			jteOutput.writeContent("\n        ");
			// Rows are indexed rather than iterated because i is written into field names and ids.
			// Entry and candidates are read from the row at i, not from plan.entries() at i.
			for (int i = 0; i < rows.size(); i++) {
				jteOutput.writeContent("\n        ");
				DownloadPreviewRow row = rows.get(i);
				jteOutput.writeContent("\n        ");
				// entry carries the plan decision and source data. track is the library track the
				// row matched, and it may be null.
				ImportEntry entry = row.entry();
				jteOutput.writeContent("\n        ");
				Track track = row.matchedTrack();
				jteOutput.writeContent("\n        ");
				// Maps the action to a row style: NEEDS_CONFIRMATION is fuzzy, NEW is new, and
				// every other action, UNRESOLVED and ALREADY_ON_DISK included, falls to exact.
				String diffClass = entry.action() == ImportAction.NEEDS_CONFIRMATION ? "diff-fuzzy" :
                                entry.action() == ImportAction.NEW ? "diff-new" : "diff-exact";
				jteOutput.writeContent("\n        ");
				// Directory of the row's file, read only by the open-folder button in the
				// already-on-disk branch; null when the row has no file path.
				Path path = row.filePath() != null ? FolderOpener.directoryOf(row.filePath()) : null;
				jteOutput.writeContent("\n        ");
				OriginTrack origin = entry.origin();
				jteOutput.writeContent("\n        ");
				// Source fields prefer the origin track and fall back to enrichment or the source
				// item only when there is no origin. For cover and page URL, an origin with a null
				// field still wins and gives null. Year alone also falls back when origin.year()
				// is null: a null origin year with enrichment year 1998 shows 1998.
				String coverUrl = origin != null ? origin.artworkUrl()
                                : (entry.enrichment() != null ? DownloadRowFormat.coverDataUri(entry.enrichment().coverArt()) : null);
				jteOutput.writeContent("\n        ");
				String durationText = origin != null ? DownloadRowFormat.duration(origin.durationSeconds())
                                : (entry.enrichment() != null ? DownloadRowFormat.duration(entry.enrichment().durationSeconds()) : null);
				jteOutput.writeContent("\n        ");
				Integer year = (origin != null && origin.year() != null) ? origin.year()
                                : (entry.enrichment() != null ? entry.enrichment().year() : null);
				jteOutput.writeContent("\n        ");
				String pageUrl = origin != null ? origin.pageUrl()
                                : (entry.sourceItem() != null ? entry.sourceItem().sourceUrl() : null);
				jteOutput.writeContent("\n        ");
				// Title and artist come from the origin when present, else from the entry itself.
				String title = origin != null ? origin.title() : entry.title();
				jteOutput.writeContent("\n        ");
				String artist = origin != null ? origin.artist() : entry.artist();
				jteOutput.writeContent("\n        ");
				// A provider label is worked out only for RESOLVED sources; elsewhere it stays
				// null. A RESOLVED entry without a source item passes null to providerLabel.
				String providerLabel = entry.sourceResolution() == SourceResolution.RESOLVED
                                ? DownloadRowFormat.providerLabel(entry.sourceItem() != null ? entry.sourceItem().sourceUrl() : null)
                                : null;
				// The class list has three parts: the diff style, then done and failed suffixes
				// that each carry their own leading space or are empty. A completed, unfailed new
				// row therefore reads diff-new download-row-done.
				jteOutput.writeContent("\n        <div class=\"diff-group download-row ");
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent(diffClass);
				jteOutput.setContext("div", null);
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent( row.completed() ? " download-row-done" : "");
				jteOutput.setContext("div", null);
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent( row.failed() ? " download-row-failed" : "");
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\">\n            <div class=\"download-row-grid");
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent( selectable ? " download-row-selectable" : "");
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\">\n                ");
				if (selectable) {
					jteOutput.writeContent("\n                <label class=\"download-col download-col-select\"");
					// The per-row label reuses the select-all message as its title.
					String selectAllTitle = Messages.t("download.select_all");
					if (TemplateUtils.isAttributeRendered(selectAllTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("label", "title");
						jteOutput.writeUserContent(selectAllTitle);
						jteOutput.setContext("label", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                    ");
					// Each row checkbox is named sel_ plus the row index. Its form attribute ties
					// it to the apply form, so it submits with that form although it sits outside
					// it. It starts checked when defaultSelection contains i.
					if (defaultSelection.contains(i)) {
						jteOutput.writeContent("\n                    <input type=\"checkbox\" class=\"diggo-checkbox download-select\" name=\"sel_");
						jteOutput.setContext("input", "name");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\" form=\"download-apply-form\" checked>\n                    ");
					} else {
						jteOutput.writeContent("\n                    <input type=\"checkbox\" class=\"diggo-checkbox download-select\" name=\"sel_");
						jteOutput.setContext("input", "name");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\" form=\"download-apply-form\">\n                    ");
					}
					jteOutput.writeContent("\n                </label>\n                ");
				}
				jteOutput.writeContent("\n                <div class=\"download-col download-col-source\">\n                    <span class=\"download-cover-wrap\">\n                        ");
				// With no cover URL a placeholder icon takes the cover's place.
				if (coverUrl != null) {
					jteOutput.writeContent("\n                        <img class=\"download-cover\"");
					String coverSrc = coverUrl;
					if (TemplateUtils.isAttributeRendered(coverSrc)) {
						jteOutput.writeContent(" src=\"");
						jteOutput.setContext("img", "src");
						jteOutput.writeUserContent(coverSrc);
						jteOutput.setContext("img", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(" alt=\"\">\n                        ");
				} else {
					jteOutput.writeContent("\n                        <span class=\"download-cover download-cover-placeholder\"><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i></span>\n                        ");
				}
				jteOutput.writeContent("\n                    </span>\n                    <span class=\"download-col-body\">\n                        ");
				// The title links out only for a non-blank page URL, in a new tab with noopener
				// and noreferrer, so the opened page gets no handle to this window and no
				// referrer. A blank or null URL falls back to plain text.
				if (pageUrl != null && !pageUrl.isBlank()) {
					jteOutput.writeContent("\n                        <a");
					String pageHref = pageUrl;
					if (TemplateUtils.isAttributeRendered(pageHref)) {
						jteOutput.writeContent(" href=\"");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(pageHref);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(" target=\"_blank\" rel=\"noopener noreferrer\" class=\"download-title-link\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent( title);
					jteOutput.writeContent("</a>\n                        ");
				} else {
					jteOutput.writeContent("\n                        <span class=\"download-title-link\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent( title);
					jteOutput.writeContent("</span>\n                        ");
				}
				jteOutput.writeContent("\n                        ");
				// Source-resolution badges appear only for entries with an origin. A resolution
				// outside the three checked values writes no badge.
				if (origin != null) {
					jteOutput.writeContent("\n                        ");
					if (entry.sourceResolution() == SourceResolution.RESOLVED) {
						jteOutput.writeContent("\n                        <span class=\"badge badge-success\">");
						jteOutput.setContext("span", null);
						// The resolved badge names the provider when a label was worked out, else
						// it shows a generic matched text.
						jteOutput.writeUserContent( providerLabel != null ? providerLabel : Messages.t("download.row_matched"));
						jteOutput.writeContent("</span>\n                        ");
					} else if (entry.sourceResolution() == SourceResolution.NEEDS_CONFIRMATION) {
						jteOutput.writeContent("\n                        <span class=\"badge badge-info\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent( Messages.t("download.badge_source_confirm"));
						jteOutput.writeContent("</span>\n                        ");
					} else if (entry.sourceResolution() == SourceResolution.UNRESOLVED) {
						jteOutput.writeContent("\n                        <span class=\"badge badge-danger\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent( Messages.t("download.badge_source_unresolved"));
						jteOutput.writeContent("</span>\n                        ");
					}
					jteOutput.writeContent("\n                        ");
				}
				jteOutput.writeContent("\n                        <span class=\"download-col-meta\">\n                            ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent( artist);
				jteOutput.setContext("span", null);
				// Duration and year each add a part after " · " only when present, and a year of 0
				// or below counts as absent. An artist with a duration and year 0 shows just the
				// artist, a separator and the duration text.
				jteOutput.writeUserContent( durationText != null ? " · " + durationText : "");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent( (year != null && year > 0) ? " · " + year : "");
				jteOutput.writeContent("\n                        </span>\n                    </span>\n                </div>\n\n                <div class=\"download-col download-col-match\">\n                    ");
				// A completed row gets a check icon ahead of whatever the rest of the match column
				// shows.
				if (row.completed()) {
					jteOutput.writeContent("\n                    <span class=\"download-row-check\"");
					String doneTitle = Messages.t("download.row_done");
					if (TemplateUtils.isAttributeRendered(doneTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("span", "title");
						jteOutput.writeUserContent(doneTitle);
						jteOutput.setContext("span", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("><i class=\"fa-solid fa-circle-check\" aria-hidden=\"true\"></i></span>\n                    ");
				}
				jteOutput.writeContent("\n\n                    ");
				// At most one branch of this chain fills the match column. A matched track wins
				// over every action-based branch, so a NEEDS_CONFIRMATION entry that already has a
				// track shows the track, not its candidates. A REUSE entry without a track, or a
				// failed NEW entry, gets nothing from the chain.
				if (track != null) {
					jteOutput.writeContent("\n                    ");
					// Playability is decided from the track's file path. Playable tracks wrap the
					// artwork in a play button carrying id, title, artist and codec as data
					// attributes; other tracks show the artwork alone.
					boolean playable = BrowserPlaybackAudio.isPlayable(track.filePath());
					jteOutput.writeContent("\n                    <span class=\"download-cover-wrap\">\n                        ");
					if (playable) {
						jteOutput.writeContent("\n                        <button type=\"button\" class=\"artwork-play-btn download-artwork-play-btn\"\n                               ");
						String trackId = track.id();
						if (TemplateUtils.isAttributeRendered(trackId)) {
							jteOutput.writeContent(" data-detail-play=\"");
							jteOutput.setContext("button", "data-detail-play");
							jteOutput.writeUserContent(trackId);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                               ");
						// A null title or artist becomes an empty string, so these data attributes
						// are still written instead of being dropped as null.
						String trackTitle = track.title() != null ? track.title() : "";
						if (TemplateUtils.isAttributeRendered(trackTitle)) {
							jteOutput.writeContent(" data-play-title=\"");
							jteOutput.setContext("button", "data-play-title");
							jteOutput.writeUserContent(trackTitle);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                               ");
						String trackArtist = track.artist() != null ? track.artist().name() : "";
						if (TemplateUtils.isAttributeRendered(trackArtist)) {
							jteOutput.writeContent(" data-play-artist=\"");
							jteOutput.setContext("button", "data-play-artist");
							jteOutput.writeUserContent(trackArtist);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                               ");
						// The codec comes from the track's file format helper and, like the other
						// attributes, is dropped when null.
						String playerCodec = TrackFileFormat.playerCodec(track);
						if (TemplateUtils.isAttributeRendered(playerCodec)) {
							jteOutput.writeContent(" data-play-format=\"");
							jteOutput.setContext("button", "data-play-format");
							jteOutput.writeUserContent(playerCodec);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                               ");
						String playTitle = Messages.t("action.play");
						if (TemplateUtils.isAttributeRendered(playTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(playTitle);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						// Artwork is fetched by track id. The inline onerror hides the image
						// instead of showing a broken one when the request fails.
						jteOutput.writeContent(">\n                            <img class=\"download-cover\" src=\"/artwork/");
						jteOutput.setContext("img", "src");
						jteOutput.writeUserContent( track.id());
						jteOutput.setContext("img", null);
						jteOutput.writeContent("\" alt=\"\" onerror=\"this.style.visibility='hidden'\">\n                            <span class=\"play-overlay\"><i class=\"fa-solid fa-play\"></i></span>\n                        </button>\n                        ");
					} else {
						jteOutput.writeContent("\n                        <img class=\"download-cover\" src=\"/artwork/");
						jteOutput.setContext("img", "src");
						jteOutput.writeUserContent( track.id());
						jteOutput.setContext("img", null);
						jteOutput.writeContent("\" alt=\"\" onerror=\"this.style.visibility='hidden'\">\n                        ");
					}
					// hx-boost is set to false, so htmx leaves this link to normal browser
					// navigation.
					jteOutput.writeContent("\n                    </span>\n                    <span class=\"download-col-body\">\n                        <a href=\"/tracks/");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent( track.id());
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\" class=\"download-title-link download-track-link\" hx-boost=\"false\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent( track.title());
					jteOutput.writeContent("</a>\n                        <span class=\"download-col-meta\">\n                            ");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent( track.artist() != null ? track.artist().name() : "");
					jteOutput.setContext("span", null);
					// A formatted duration of null adds nothing; otherwise it follows " · ".
					jteOutput.writeUserContent( DownloadRowFormat.duration(track.length()) != null ? " · " + DownloadRowFormat.duration(track.length()) : "");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent( track.year() > 0 ? " · " + track.year() : "");
					jteOutput.writeContent("\n                        </span>\n                    </span>\n                    ");
				} else if (entry.action() == ImportAction.ALREADY_ON_DISK) {
					jteOutput.writeContent("\n                    <div class=\"download-already-block\">\n                        <span class=\"badge badge-danger\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent( Messages.t("download.badge_already_downloaded"));
					jteOutput.writeContent("</span>\n                        <span class=\"file-path download-file-path\">\n                            <span class=\"file-path-copyable\">\n                            <span class=\"file-path-text\">");
					jteOutput.setContext("span", null);
					// The text shows the entry's target path, but the open-folder button uses the
					// directory of the row's file path. Each button appears only when its own
					// value is not null.
					jteOutput.writeUserContent( entry.targetPath() != null ? entry.targetPath().toString() : "");
					jteOutput.writeContent("</span>\n                            <span class=\"file-path-actions\">\n                                ");
					if (path != null) {
						jteOutput.writeContent("\n                                <button type=\"button\" class=\"btn-open-folder\"");
						String pathText = path.toString();
						if (TemplateUtils.isAttributeRendered(pathText)) {
							jteOutput.writeContent(" data-open-folder=\"");
							jteOutput.setContext("button", "data-open-folder");
							jteOutput.writeUserContent(pathText);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						String openFolderTitle = Messages.t("common.open_folder");
						if (TemplateUtils.isAttributeRendered(openFolderTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(openFolderTitle);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                                    <i class=\"fa-regular fa-folder-open\" aria-hidden=\"true\"></i>\n                                </button>\n                                ");
					}
					jteOutput.writeContent("\n                                ");
					if (entry.targetPath() != null) {
						jteOutput.writeContent("\n                                <button type=\"button\" class=\"btn-copy-path\"");
						// The copy button carries the full target path, not its directory; its
						// title and aria-label use the same copy message.
						String targetText = entry.targetPath().toString();
						if (TemplateUtils.isAttributeRendered(targetText)) {
							jteOutput.writeContent(" data-copy=\"");
							jteOutput.setContext("button", "data-copy");
							jteOutput.writeUserContent(targetText);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						String copyTitle = Messages.t("js.copy.copy");
						if (TemplateUtils.isAttributeRendered(copyTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(copyTitle);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						String copyLabel = Messages.t("js.copy.copy");
						if (TemplateUtils.isAttributeRendered(copyLabel)) {
							jteOutput.writeContent(" aria-label=\"");
							jteOutput.setContext("button", "aria-label");
							jteOutput.writeUserContent(copyLabel);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                                    <i class=\"fa-regular fa-copy\" aria-hidden=\"true\"></i>\n                                </button>\n                                ");
					}
					jteOutput.writeContent("\n                            </span>\n                            </span>\n                        </span>\n                        <p class=\"download-hint\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent( Messages.t("download.already_downloaded_hint"));
					jteOutput.writeContent("</p>\n                    </div>\n                    ");
				} else if (entry.action() == ImportAction.NEEDS_CONFIRMATION) {
					jteOutput.writeContent("\n                    <div class=\"download-candidates-block\">\n                        <span class=\"badge badge-warning\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent( Messages.t("download.badge_close_matches"));
					jteOutput.writeContent("</span>\n                        <div class=\"download-candidate-list\">\n                            ");
					// Each library candidate gets a pick button tagged with the group pick_ plus
					// the row index and with the candidate's track id. The candidate list is
					// iterated directly, so it must not be null.
					for (Track match : entry.candidates()) {
						jteOutput.writeContent("\n                            <div class=\"download-candidate\">\n                                <span class=\"download-cover-wrap\">\n                                    <img class=\"download-cover download-cover-sm\" src=\"/artwork/");
						jteOutput.setContext("img", "src");
						jteOutput.writeUserContent( match.id());
						jteOutput.setContext("img", null);
						jteOutput.writeContent("\" alt=\"\" onerror=\"this.style.visibility='hidden'\">\n                                </span>\n                                <span class=\"download-col-body\">\n                                    <span class=\"download-title-link\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent( match.title());
						jteOutput.writeContent("</span>\n                                    <span class=\"download-col-meta\">\n                                        ");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent( match.artist() != null ? match.artist().name() : "");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent( DownloadRowFormat.duration(match.length()) != null ? " · " + DownloadRowFormat.duration(match.length()) : "");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent( match.year() > 0 ? " · " + match.year() : "");
						jteOutput.writeContent("\n                                    </span>\n                                </span>\n                                <button type=\"button\" class=\"btn-candidate-pick\"\n                                        data-pick-group=\"pick_");
						jteOutput.setContext("button", "data-pick-group");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
						String matchId = match.id();
						if (TemplateUtils.isAttributeRendered(matchId)) {
							jteOutput.writeContent(" data-candidate-id=\"");
							jteOutput.setContext("button", "data-candidate-id");
							jteOutput.writeUserContent(matchId);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                                       ");
						String pickTitle = Messages.t("download.candidate_same_button");
						if (TemplateUtils.isAttributeRendered(pickTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(pickTitle);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                                    ");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent( Messages.t("download.candidate_same_button"));
						jteOutput.writeContent("\n                                </button>\n                            </div>\n                            ");
					}
					// The hidden pick_ field starts with an empty value and sits outside the form
					// element. It joins the apply form through its form attribute, and its id
					// matches the pick buttons' group name.
					jteOutput.writeContent("\n                        </div>\n                        <input type=\"hidden\" name=\"pick_");
					jteOutput.setContext("input", "name");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\" id=\"pick_");
					jteOutput.setContext("input", "id");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\" value=\"\" form=\"download-apply-form\">\n                    </div>\n                    ");
				} else if (entry.action() == ImportAction.NEEDS_SOURCE_CONFIRMATION) {
					jteOutput.writeContent("\n                    <div class=\"download-candidates-block\">\n                        <span class=\"badge badge-info\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent( Messages.t("download.badge_source_confirm"));
					jteOutput.writeContent("</span>\n                        <div class=\"download-candidate-list\">\n                            ");
					// Each source candidate's duration is compared with the origin's, or with null
					// when there is no origin. The result is shown after a Δ only when the
					// formatter returns text.
					for (SourceCandidate candidate : entry.sourceCandidates()) {
						jteOutput.writeContent("\n                            ");
						String durationText2 = DownloadRowFormat.duration(candidate.durationSeconds());
						jteOutput.writeContent("\n                            ");
						String deltaText = DownloadRowFormat.durationDeltaPercent(
                                                origin != null ? origin.durationSeconds() : null, candidate.durationSeconds());
						jteOutput.writeContent("\n                            <div class=\"download-candidate\">\n                                <span class=\"download-cover-wrap\">\n                                    ");
						if (candidate.artworkUrl() != null) {
							jteOutput.writeContent("\n                                    <img class=\"download-cover download-cover-sm\"");
							String artworkSrc = candidate.artworkUrl();
							if (TemplateUtils.isAttributeRendered(artworkSrc)) {
								jteOutput.writeContent(" src=\"");
								jteOutput.setContext("img", "src");
								jteOutput.writeUserContent(artworkSrc);
								jteOutput.setContext("img", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(" alt=\"\" onerror=\"this.style.visibility='hidden'\">\n                                    ");
						} else {
							jteOutput.writeContent("\n                                    <span class=\"download-cover download-cover-sm download-cover-placeholder\"><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i></span>\n                                    ");
						}
						jteOutput.writeContent("\n                                </span>\n                                <span class=\"download-col-body\">\n                                    ");
						if (candidate.pageUrl() != null) {
							jteOutput.writeContent("\n                                    <a");
							String candidateHref = candidate.pageUrl();
							if (TemplateUtils.isAttributeRendered(candidateHref)) {
								jteOutput.writeContent(" href=\"");
								jteOutput.setContext("a", "href");
								jteOutput.writeUserContent(candidateHref);
								jteOutput.setContext("a", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(" target=\"_blank\" rel=\"noopener noreferrer\" class=\"download-title-link\">");
							jteOutput.setContext("a", null);
							jteOutput.writeUserContent( candidate.title());
							jteOutput.writeContent("</a>\n                                    ");
						} else {
							jteOutput.writeContent("\n                                    <span class=\"download-title-link\">");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent( candidate.title());
							jteOutput.writeContent("</span>\n                                    ");
						}
						jteOutput.writeContent("\n                                    <span class=\"download-col-meta\">\n                                        ");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent( candidate.artist());
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent( durationText2 != null ? " · " + durationText2 : "");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent( deltaText != null ? " · Δ" + deltaText : "");
						jteOutput.writeContent("\n                                    </span>\n                                </span>\n                                <button type=\"button\" class=\"btn-candidate-pick\"\n                                        data-pick-group=\"source_pick_");
						jteOutput.setContext("button", "data-pick-group");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\" data-candidate-id=\"");
						jteOutput.setContext("button", "data-candidate-id");
						// The candidate id is the provider and the external id joined by a colon,
						// each escaped in attribute context; provider p and id 42 give p:42.
						jteOutput.writeUserContent(candidate.provider());
						jteOutput.setContext("button", null);
						jteOutput.writeContent(":");
						jteOutput.setContext("button", "data-candidate-id");
						jteOutput.writeUserContent(candidate.externalId());
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"\n                                       ");
						String pickTitle = Messages.t("download.proposal_pick_button");
						if (TemplateUtils.isAttributeRendered(pickTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(pickTitle);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                                    ");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent( Messages.t("download.proposal_pick_button"));
						jteOutput.writeContent("\n                                </button>\n                            </div>\n                            ");
					}
					jteOutput.writeContent("\n                        </div>\n                        ");
					// The search URL is built from the origin's artist and title when an origin
					// exists, else from the entry's own. It goes into data-yt-search-url and is
					// left out when null.
					String youtubeUrl = DownloadRowFormat.youtubeSearchUrl(
                                        origin != null ? origin.artist() : entry.artist(),
                                        origin != null ? origin.title() : entry.title());
					// The reveal button's data-yt-reveal value matches the paste block's id,
					// yt-block- plus the row index, so each row's button points at its own block.
					jteOutput.writeContent("\n                        <button type=\"button\" class=\"btn-secondary download-yt-reveal-btn\"\n                                data-yt-reveal=\"yt-block-");
					jteOutput.setContext("button", "data-yt-reveal");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"\n                               ");
					String youtubeUrlAttr = youtubeUrl;
					if (TemplateUtils.isAttributeRendered(youtubeUrlAttr)) {
						jteOutput.writeContent(" data-yt-search-url=\"");
						jteOutput.setContext("button", "data-yt-search-url");
						jteOutput.writeUserContent(youtubeUrlAttr);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                            <i class=\"fa-brands fa-youtube\" aria-hidden=\"true\"></i>\n                            ");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent( Messages.t("download.proposal_search_youtube_button"));
					jteOutput.writeContent("\n                            <i class=\"fa-solid fa-arrow-up-right-from-square\" aria-hidden=\"true\"></i>\n                        </button>\n                        <div class=\"download-yt-paste\" id=\"yt-block-");
					jteOutput.setContext("div", "id");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("div", null);
					// The paste block starts hidden. Its text input, yt_url_ plus the row index,
					// joins the apply form through its form attribute.
					jteOutput.writeContent("\" hidden>\n                            <label for=\"yt_url_");
					jteOutput.setContext("label", "for");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("label", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("label", null);
					jteOutput.writeUserContent( Messages.t("download.proposal_yt_url_label"));
					jteOutput.writeContent("</label>\n                            <input type=\"text\" id=\"yt_url_");
					jteOutput.setContext("input", "id");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\" name=\"yt_url_");
					jteOutput.setContext("input", "name");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\" class=\"field-input\"\n                                   form=\"download-apply-form\"");
					String ytPlaceholder = Messages.t("download.proposal_yt_url_ph");
					if (TemplateUtils.isAttributeRendered(ytPlaceholder)) {
						jteOutput.writeContent(" placeholder=\"");
						jteOutput.setContext("input", "placeholder");
						jteOutput.writeUserContent(ytPlaceholder);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					// source_pick_ plus the row index starts empty and matches the group name on
					// this row's source pick buttons.
					jteOutput.writeContent(">\n                        </div>\n                        <input type=\"hidden\" name=\"source_pick_");
					jteOutput.setContext("input", "name");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\" id=\"source_pick_");
					jteOutput.setContext("input", "id");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\" value=\"\" form=\"download-apply-form\">\n                    </div>\n                    ");
				} else if (entry.action() == ImportAction.UNRESOLVED) {
					jteOutput.writeContent("\n                    <div class=\"download-candidates-block\">\n                        <p class=\"download-hint\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent( Messages.t("download.source_unresolved_hint"));
					jteOutput.writeContent("</p>\n                        ");
					String youtubeUrl = DownloadRowFormat.youtubeSearchUrl(
                                        origin != null ? origin.artist() : entry.artist(),
                                        origin != null ? origin.title() : entry.title());
					jteOutput.writeContent("\n                        <button type=\"button\" class=\"btn-secondary download-yt-reveal-btn\"\n                                data-yt-reveal=\"yt-block-");
					jteOutput.setContext("button", "data-yt-reveal");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"\n                               ");
					String youtubeUrlAttr = youtubeUrl;
					if (TemplateUtils.isAttributeRendered(youtubeUrlAttr)) {
						jteOutput.writeContent(" data-yt-search-url=\"");
						jteOutput.setContext("button", "data-yt-search-url");
						jteOutput.writeUserContent(youtubeUrlAttr);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                            <i class=\"fa-brands fa-youtube\" aria-hidden=\"true\"></i>\n                            ");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent( Messages.t("download.proposal_search_youtube_button"));
					jteOutput.writeContent("\n                            <i class=\"fa-solid fa-arrow-up-right-from-square\" aria-hidden=\"true\"></i>\n                        </button>\n                        <div class=\"download-yt-paste\" id=\"yt-block-");
					jteOutput.setContext("div", "id");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\" hidden>\n                            <label for=\"yt_url_");
					jteOutput.setContext("label", "for");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("label", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("label", null);
					jteOutput.writeUserContent( Messages.t("download.proposal_yt_url_label"));
					jteOutput.writeContent("</label>\n                            <input type=\"text\" id=\"yt_url_");
					jteOutput.setContext("input", "id");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\" name=\"yt_url_");
					jteOutput.setContext("input", "name");
					jteOutput.writeUserContent(i);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\" class=\"field-input\"\n                                   form=\"download-apply-form\"");
					String ytPlaceholder = Messages.t("download.proposal_yt_url_ph");
					if (TemplateUtils.isAttributeRendered(ytPlaceholder)) {
						jteOutput.writeContent(" placeholder=\"");
						jteOutput.setContext("input", "placeholder");
						jteOutput.writeUserContent(ytPlaceholder);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                        </div>\n                    </div>\n                    ");
				} else if (entry.action() == ImportAction.NEW && !row.failed()) {
					jteOutput.writeContent("\n                    <span class=\"badge badge-success\">NEW</span>\n                    ");
				}
				jteOutput.writeContent("\n\n                    ");
				// When the error message is not null it goes into the badge's title; the visible
				// text is always the generic failure message.
				if (row.failed()) {
					jteOutput.writeContent("\n                    <span class=\"badge badge-danger\"");
					String errorMessage = row.errorMessage();
					if (TemplateUtils.isAttributeRendered(errorMessage)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("span", "title");
						jteOutput.writeUserContent(errorMessage);
						jteOutput.setContext("span", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                        <i class=\"fa-solid fa-triangle-exclamation\" aria-hidden=\"true\"></i> ");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent( Messages.t("download.row_failed"));
					jteOutput.writeContent("\n                    </span>\n                    ");
				}
				jteOutput.writeContent("\n\n                    ");
				// Adds one warning icon per entry warning, each titled with the warning label, a
				// colon and the warning text. warnings() is iterated directly, so it must not be
				// null.
				for (String warning : entry.warnings()) {
					jteOutput.writeContent("\n                    <span class=\"badge badge-warning\" title=\"");
					jteOutput.setContext("span", "title");
					jteOutput.writeUserContent( Messages.t("download.entry_warning"));
					jteOutput.setContext("span", null);
					jteOutput.writeContent(": ");
					jteOutput.setContext("span", "title");
					jteOutput.writeUserContent(warning);
					jteOutput.setContext("span", null);
					jteOutput.writeContent("\">\n                        <i class=\"fa-solid fa-triangle-exclamation\" aria-hidden=\"true\"></i>\n                    </span>\n                    ");
				}
				jteOutput.writeContent("\n                </div>\n            </div>\n        </div>\n        ");
			}
			jteOutput.writeContent("\n    </div>\n\n    ");
			// The apply form exists only when no apply has run or started and the plan has
			// entries. Without it, the form-bound inputs in the rows have no form to join.
			if (!applied && !applying && !plan.entries().isEmpty()) {
				jteOutput.writeContent("\n    ");
				// Local plans get the local-import label; others get the general apply label.
				String applyLabel = localPlan
                        ? Messages.t("download.apply_import_local")
                        : Messages.t("download.apply_button");
				// Posts to the apply route. The busy message and the none-selected hint ride along
				// as data attributes, each left out when its message is null.
				jteOutput.writeContent("\n    <form id=\"download-apply-form\" method=\"post\" action=\"/discover/download/apply\"\n         ");
				String busyMessage = Messages.t("js.busy.importing");
				if (TemplateUtils.isAttributeRendered(busyMessage)) {
					jteOutput.writeContent(" data-busy-message=\"");
					jteOutput.setContext("form", "data-busy-message");
					jteOutput.writeUserContent(busyMessage);
					jteOutput.setContext("form", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n         ");
				String noneSelectedHint = Messages.t("download.apply_none_selected");
				if (TemplateUtils.isAttributeRendered(noneSelectedHint)) {
					jteOutput.writeContent(" data-none-selected-hint=\"");
					jteOutput.setContext("form", "data-none-selected-hint");
					jteOutput.writeUserContent(noneSelectedHint);
					jteOutput.setContext("form", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n        ");
				// selection=1 marks a submission made in selection mode. Unchecked checkboxes
				// submit nothing, so only checked rows send a sel_ field.
				if (selectable) {
					jteOutput.writeContent("\n        <input type=\"hidden\" name=\"selection\" value=\"1\">\n        ");
				}
				jteOutput.writeContent("\n        ");
				// Local plans get a single import button. Other plans get a split button whose
				// menu adds a filesOnly submit. Both submit the field mode, whose value tells
				// import from files-only.
				if (localPlan) {
					jteOutput.writeContent("\n            ");
					// The disabled button carries the disabled hint as its title; the enabled
					// button has no title.
					if (disableApply) {
						jteOutput.writeContent("\n            <button type=\"submit\" name=\"mode\" value=\"import\" class=\"btn-primary\" disabled\n                   ");
						String disabledHint = Messages.t("download.apply_disabled_hint");
						if (TemplateUtils.isAttributeRendered(disabledHint)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(disabledHint);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent( applyLabel);
						jteOutput.writeContent("</button>\n            ");
					} else {
						jteOutput.writeContent("\n            <button type=\"submit\" name=\"mode\" value=\"import\" class=\"btn-primary\">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent( applyLabel);
						jteOutput.writeContent("</button>\n            ");
					}
					jteOutput.writeContent("\n        ");
				} else {
					jteOutput.writeContent("\n        <div class=\"split-button\" id=\"download-apply-split\">\n            ");
					// In the disabled split button every part is disabled and titled with the
					// disabled hint, while the caret keeps the menu label as its aria-label. The
					// menu starts hidden in both variants.
					if (disableApply) {
						jteOutput.writeContent("\n            <button type=\"submit\" name=\"mode\" value=\"import\" class=\"btn-primary\" disabled\n                   ");
						String disabledHint = Messages.t("download.apply_disabled_hint");
						if (TemplateUtils.isAttributeRendered(disabledHint)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(disabledHint);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent( applyLabel);
						jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"split-button-caret\" id=\"download-apply-caret\" disabled\n                    aria-haspopup=\"menu\" aria-expanded=\"false\" aria-controls=\"download-apply-menu\"\n                   ");
						String caretTitle = Messages.t("download.apply_disabled_hint");
						if (TemplateUtils.isAttributeRendered(caretTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(caretTitle);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						String caretLabel = Messages.t("download.mode_menu_label");
						if (TemplateUtils.isAttributeRendered(caretLabel)) {
							jteOutput.writeContent(" aria-label=\"");
							jteOutput.setContext("button", "aria-label");
							jteOutput.writeUserContent(caretLabel);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                <i class=\"fa-solid fa-caret-down\" aria-hidden=\"true\"></i>\n            </button>\n            <div class=\"split-button-menu\" id=\"download-apply-menu\" hidden role=\"menu\">\n                <button type=\"submit\" name=\"mode\" value=\"filesOnly\" class=\"split-button-item\" role=\"menuitem\" disabled\n                       ");
						String filesOnlyTitle = Messages.t("download.apply_disabled_hint");
						if (TemplateUtils.isAttributeRendered(filesOnlyTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(filesOnlyTitle);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent( Messages.t("download.apply_files_only_button"));
						jteOutput.writeContent("</button>\n            </div>\n            ");
					} else {
						jteOutput.writeContent("\n            <button type=\"submit\" name=\"mode\" value=\"import\" class=\"btn-primary\">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent( applyLabel);
						jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"split-button-caret\" id=\"download-apply-caret\"\n                    aria-haspopup=\"menu\" aria-expanded=\"false\" aria-controls=\"download-apply-menu\"\n                   ");
						String caretTitle = Messages.t("download.mode_menu_label");
						if (TemplateUtils.isAttributeRendered(caretTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(caretTitle);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						String caretLabel = Messages.t("download.mode_menu_label");
						if (TemplateUtils.isAttributeRendered(caretLabel)) {
							jteOutput.writeContent(" aria-label=\"");
							jteOutput.setContext("button", "aria-label");
							jteOutput.writeUserContent(caretLabel);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                <i class=\"fa-solid fa-caret-down\" aria-hidden=\"true\"></i>\n            </button>\n            <div class=\"split-button-menu\" id=\"download-apply-menu\" hidden role=\"menu\">\n                <button type=\"submit\" name=\"mode\" value=\"filesOnly\" class=\"split-button-item\" role=\"menuitem\">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent( Messages.t("download.apply_files_only_button"));
						jteOutput.writeContent("</button>\n            </div>\n            ");
					}
					jteOutput.writeContent("\n        </div>\n        ");
				}
				jteOutput.writeContent("\n    </form>\n    ");
			}
			// The back link is always shown. The enrich link appears only when showEnrich is true,
			// with enrichIds placed after ids= in its href.
			jteOutput.writeContent("\n\n    <div class=\"download-preview-actions\">\n        <a href=\"/discover/download\" class=\"btn-secondary\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent( Messages.t("download.back"));
			jteOutput.writeContent("</a>\n        ");
			if (showEnrich) {
				jteOutput.writeContent("\n        <a href=\"/enrich/start?ids=");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent( enrichIds);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\" class=\"btn-primary\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent( Messages.t("download.enrich_button"));
				jteOutput.writeContent("</a>\n        ");
			}
			jteOutput.writeContent("\n    </div>\n</div>\n");
			// mirSummaries is dereferenced without a null check, unlike the two lists below, so
			// callers pass an empty list when there are none. Each summary becomes a hidden span
			// whose data attributes the inline script that follows reads.
			if (!mirSummaries.isEmpty()) {
				jteOutput.writeContent("\n<div hidden aria-hidden=\"true\">\n    ");
				for (ImportApplyReport.MirSummary summary : mirSummaries) {
					jteOutput.writeContent("\n    ");
					// Null fields become empty strings. bpm is rounded to a whole number with the
					// root locale, so 127.6 gives 128 and the digits do not depend on the server
					// locale.
					String title = summary.title() != null ? summary.title() : "";
					String bpm = summary.bpm() != null ? String.format(java.util.Locale.ROOT, "%.0f", summary.bpm()) : "";
					String camelotKey = summary.camelotKey() != null ? summary.camelotKey() : "";
					String labels = summary.labels() != null ? summary.labels() : "";
					jteOutput.writeContent("\n    <span data-mir-summary\n          data-mir-title=\"");
					// These values go through WebHtmlEscape.text and are then written with
					// writeUnsafeContent, which applies no escaping of its own. The attribute
					// quotes come from the literal markup around them.
					jteOutput.writeUnsafeContent( WebHtmlEscape.text(title));
					jteOutput.writeContent("\"\n          data-mir-bpm=\"");
					jteOutput.writeUnsafeContent( WebHtmlEscape.text(bpm));
					jteOutput.writeContent("\"\n          data-mir-key=\"");
					jteOutput.writeUnsafeContent( WebHtmlEscape.text(camelotKey));
					jteOutput.writeContent("\"\n          data-mir-labels=\"");
					jteOutput.writeUnsafeContent( WebHtmlEscape.text(labels));
					jteOutput.writeContent("\"></span>\n    ");
				}
				// The script shows one info toast per summary span: a first line with the title,
				// then BPM, key and labels joined by " · " for the ones present. A bpm of 128 with
				// no key or labels gives the first line, a newline, then BPM 128. Values are
				// escaped through a text node because the toast is shown as HTML. i18n falls back
				// from the page's message table to the given default, then to the key.
				jteOutput.writeContent("\n</div>\n<script>\n  (function () {\n    function i18n(key, fallback) {\n      return (window.DiggoI18n && window.DiggoI18n[key]) || fallback || key;\n    }\n    function esc(text) {\n      var d = document.createElement('div');\n      d.textContent = text == null ? '' : String(text);\n      return d.innerHTML;\n    }\n    document.querySelectorAll('[data-mir-summary]').forEach(function (el) {\n      var title = el.getAttribute('data-mir-title') || '';\n      var bpm = el.getAttribute('data-mir-bpm') || '';\n      var key = el.getAttribute('data-mir-key') || '';\n      var labels = el.getAttribute('data-mir-labels') || '';\n      var line1 = i18n('js.download.mir.toast_done', 'Audio analysis done for <strong>{0}</strong>')\n        .replace('{0}', esc(title));\n      var parts = [];\n      if (bpm) {\n        parts.push(i18n('js.download.mir.toast_bpm', 'BPM {0}').replace('{0}', esc(bpm)));\n      }\n      if (key) {\n        parts.push(i18n('js.download.mir.toast_key', 'Key {0}').replace('{0}', esc(key)));\n      }\n      if (labels) {\n        parts.push(esc(labels));\n      }\n      var html = parts.length ? (line1 + '\\n' + parts.join(' · ')) : line1;\n      DiggoToast.show(html, { tone: 'info', html: true, durationMs: 4500, topic: 'essentia.analysis', kind: 'event' });\n    });\n  })();\n</script>\n");
			}
			jteOutput.writeContent("\n");
			// Failed titles become hidden spans. The script gathers them, drops empty ones and
			// shows one sticky warning toast with a header and one line per title: A and B give
			// the header, then - A, then - B. It returns early when the container is missing or no
			// titles remain.
			if (mirFailedTitles != null && !mirFailedTitles.isEmpty()) {
				jteOutput.writeContent("\n<div hidden aria-hidden=\"true\" id=\"mir-failed-toast-data\">\n    ");
				for (String failedTitle : mirFailedTitles) {
					jteOutput.writeContent("\n    <span data-mir-failed-title=\"");
					jteOutput.writeUnsafeContent( WebHtmlEscape.text(failedTitle));
					jteOutput.writeContent("\"></span>\n    ");
				}
				jteOutput.writeContent("\n</div>\n<script>\n  (function () {\n    function i18n(key, fallback) {\n      return (window.DiggoI18n && window.DiggoI18n[key]) || fallback || key;\n    }\n    var root = document.getElementById('mir-failed-toast-data');\n    if (!root) return;\n    var titles = Array.prototype.map.call(\n      root.querySelectorAll('[data-mir-failed-title]'),\n      function (el) { return el.getAttribute('data-mir-failed-title') || ''; }\n    ).filter(Boolean);\n    if (!titles.length) return;\n    var header = i18n('js.download.mir.toast_could_not_analyze', 'Could not analyze:');\n    DiggoToast.show(header + '\\n- ' + titles.join('\\n- '), {\n      tone: 'warning',\n      sticky: true\n    });\n  })();\n</script>\n");
			}
			jteOutput.writeContent("\n");
			if (mirWarnings != null && !mirWarnings.isEmpty()) {
				jteOutput.writeContent("\n");
				// All warnings are joined by newlines into one attribute, so the script shows them
				// as a single sticky warning toast.
				String warningsText = String.join("\n", mirWarnings);
				jteOutput.writeContent("\n<div hidden aria-hidden=\"true\">\n    <span data-mir-warning=\"");
				jteOutput.writeUnsafeContent( WebHtmlEscape.text(warningsText));
				jteOutput.writeContent("\"></span>\n</div>\n<script>\n  DiggoToast.show(document.querySelector('[data-mir-warning]').dataset.mirWarning, {\n    tone: 'warning',\n    sticky: true\n  });\n</script>\n");
			}
			// The page script is deferred, so it runs after parsing ends, by which point the
			// inline scripts above have already run.
			jteOutput.writeContent("\n<script src=\"/static/download-preview.js?v=2\" defer></script>\n");
            }
        }, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Unpacks params by name and forwards them to render. Boolean and int values are unboxed, so a
	 * missing key there throws NullPointerException and a wrongly typed value throws
	 * ClassCastException. The list and set casts are unchecked, so wrong element types fail only
	 * later, when the elements are used.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		JtepreviewGenerated.render(jteOutput, jteHtmlInterceptor, (ImportPlan)params.get("plan"), (List<DownloadPreviewRow>)params.get("rows"), (boolean)params.get("applied"), (boolean)params.get("filesOnlyMode"), (boolean)params.get("localPlan"), (boolean)params.get("showEnrich"), (String)params.get("enrichIds"), (int)params.get("failedCount"), (List<String>)params.get("mirFailedTitles"), (List<String>)params.get("mirWarnings"), (List<ImportApplyReport.MirSummary>)params.get("mirSummaries"), (boolean)params.get("applying"), (int)params.get("applyDone"), (int)params.get("applyTotal"), (boolean)params.get("selectable"), (Set<Integer>)params.get("defaultSelection"));
	}
}
