/*
 * Renders a banner block headed by a localized title and a count, followed by a three-column table
 * with one row per cell of the given row. The banner ends with a link to the tags-out-of-sync
 * cleanup page. Each table row carries the cell key and a conflict-or-apply state as data
 * attributes, then shows the cell label and the two values, substituting a dash placeholder for
 * any null value. Conflicting cells also get a localized marker appended to the last column.
 * renderMap only pulls the banner entry from a map and delegates.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PendingSyncView;

public final class Jte_pending_bannerGenerated {
	public static final String JTE_NAME = "tracks/_pending_banner.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,8,8,8,9,9,9,14,14,14,15,15,15,16,16,16,20,20,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,22,22,22,23,23,23,23,23,23,23,24,24,24,24,24,24,24,24,24,24,24,24,24,26,26,29,29,29,31,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, PendingSyncView.Row banner) {
		jteOutput.writeContent("\n<div class=\"pending-banner\" data-pending-banner>\n    <div class=\"pending-banner-head\">\n        <i class=\"fa-solid fa-hourglass-half\" aria-hidden=\"true\"></i>\n        <strong>");
		jteOutput.setContext("strong", null);
		jteOutput.writeUserContent(Messages.t("tracks.pending_banner.title"));
		jteOutput.writeContent("</strong>\n        <span>");
		jteOutput.setContext("span", null);
		// The count comes from the same cells list iterated below, so three cells give the number
		// 3 and three table rows. An empty list still renders the banner, with an empty tbody.
		jteOutput.writeUserContent(Messages.t("tracks.pending_banner.text", banner.cells().size()));
		jteOutput.writeContent("</span>\n    </div>\n    <table class=\"pending-banner-table\">\n        <thead>\n            <tr>\n                <th>");
		jteOutput.setContext("th", null);
		// The column headings reuse message keys from the cleanup tag-sync screen, so renaming
		// those keys changes both views.
		jteOutput.writeUserContent(Messages.t("cleanup.tags_sync.col_field"));
		jteOutput.writeContent("</th>\n                <th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(Messages.t("cleanup.tags_sync.col_file"));
		jteOutput.writeContent("</th>\n                <th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(Messages.t("cleanup.tags_sync.col_rekordbox"));
		jteOutput.writeContent("</th>\n            </tr>\n        </thead>\n        <tbody>\n            ");
		for (var cell : banner.cells()) {
			jteOutput.writeContent("\n            <tr");
			var __jte_html_attribute_0 = cell.key();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" data-field=\"");
				jteOutput.setContext("tr", "data-field");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("tr", null);
				jteOutput.writeContent("\"");
			}
			// The state is derived only from cell.conflict(): true gives "conflict" and false
			// gives "apply".
			var __jte_html_attribute_1 = cell.conflict() ? "conflict" : "apply";
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" data-state=\"");
				jteOutput.setContext("tr", "data-state");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("tr", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n                <td>");
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(cell.label());
			jteOutput.writeContent("</td>\n                <td>");
			// Only null triggers the dash placeholder. An empty string is not null, so it goes
			// through writeUserContent and leaves the cell visibly blank.
			if (cell.fileValue() == null) {
				jteOutput.writeContent("<span class=\"tags-sync-empty\">—</span>");
			}
			else {
				jteOutput.setContext("td", null);
				jteOutput.writeUserContent(cell.fileValue());
			}
			jteOutput.writeContent("</td>\n                <td>");
			if (cell.rekordboxValue() == null) {
				jteOutput.writeContent("<span class=\"tags-sync-empty\">—</span>");
			}
			else {
				jteOutput.setContext("td", null);
				jteOutput.writeUserContent(cell.rekordboxValue());
			}
			// The conflict marker is placed inside the same cell as the last value, after a space
			// and before the cell closes.
			if (cell.conflict()) {
				jteOutput.writeContent(" <span class=\"pending-banner-conflict\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("tracks.pending_banner.conflict"));
				jteOutput.writeContent("</span>");
			}
			jteOutput.writeContent("</td>\n            </tr>\n            ");
		}
		// The link target is a fixed path, and its text reuses a message key from the file-only
		// toast.
		jteOutput.writeContent("\n        </tbody>\n    </table>\n    <a href=\"/cleanup/tags-out-of-sync\" class=\"pending-banner-link\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("file_only.toast.action"));
		jteOutput.writeContent("</a>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// A missing banner entry arrives as null, and render then fails on banner.cells().
		render(jteOutput, jteHtmlInterceptor, (PendingSyncView.Row)params.get("banner"));
	}
}
