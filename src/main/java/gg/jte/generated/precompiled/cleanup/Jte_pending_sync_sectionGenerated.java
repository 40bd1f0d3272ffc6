/*
 * Renders the pending tag-sync section: a heading with the track count, an optional result banner
 * after an apply, and a table comparing each pending field's file value with its database value.
 * `render` writes fixed markup and escaped dynamic values in document order. Before each value it
 * calls `setContext` so the escaping matches the element or attribute the value lands in.
 * `pending.canApply()` governs both the force checkboxes and the apply button, and `renderMap`
 * unpacks a parameter map with defaults before delegating to `render`.
 */
package gg.jte.generated.precompiled.cleanup;

public final class Jte_pending_sync_sectionGenerated {
	public static final String JTE_NAME = "cleanup/_pending_sync_section.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,11,11,11,11,11,11,12,12,13,13,13,14,14,15,15,15,16,16,17,17,18,18,18,19,19,19,25,25,25,26,26,26,27,27,27,31,31,34,34,34,34,34,34,34,34,34,36,36,37,37,37,37,37,37,37,37,37,37,37,37,37,37,37,37,37,38,38,38,39,39,39,39,39,39,39,40,40,40,40,40,40,40,42,42,43,43,43,43,43,43,43,43,43,44,44,44,44,44,44,44,44,44,44,44,44,44,45,45,45,47,47,48,48,48,49,49,52,52,54,54,59,59,65,65,65,66,66,67,67,67,68,68,68,69,69,69,70,70,73,0,0,3,4,5,6,7,8,0,0,0};
	/**
	 * `applied`, `upToDate` and `conflictsKept` appear only in the banner, and `refused` only in
	 * its notice, so all four are ignored unless `applyDone` is true.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.PendingSyncView.Section pending, int applied, int conflictsKept, int upToDate, boolean applyDone, int refused) {
		jteOutput.writeContent("\n<section class=\"pending-sync\" id=\"pending-sync\">\n    <h3>");
		// A null attribute in `setContext` marks the next value as element text, so
		// `writeUserContent` escapes it as HTML body content rather than as an attribute.
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.pending_sync.title"));
		jteOutput.writeContent(" (");
		jteOutput.setContext("h3", null);
		// The count sits inside parentheses after the title, so a `trackCount` of 12 yields a
		// heading ending in "(12)".
		jteOutput.writeUserContent(pending.trackCount());
		jteOutput.writeContent(")</h3>\n    ");
		// The success banner and refused notice exist only after an apply; otherwise the section
		// goes straight to the intro text.
		if (applyDone) {
			jteOutput.writeContent("\n    <div class=\"cleanup-success-banner\" data-pending-sync-done>\u2713 ");
			jteOutput.setContext("div", null);
			// The message arguments are passed in the order applied, upToDate, conflictsKept,
			// which differs from the parameter order of `render`.
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.pending_sync.done", applied, upToDate, conflictsKept));
			jteOutput.writeContent("</div>\n    ");
			// Only a positive refused count adds the warning; zero or a negative value writes
			// nothing extra.
			if (refused > 0) {
				jteOutput.writeContent("\n    <p class=\"notice notice-warning\" data-pending-sync-refused>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.pending_sync.refused", refused));
				jteOutput.writeContent("</p>\n    ");
			}
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.pending_sync.intro"));
		jteOutput.writeContent("</p>\n    <p class=\"stat-category-count\" data-pending-sync-counts>");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.pending_sync.counts", pending.applicable(), pending.conflicts()));
		// `onsubmit` returning false stops the browser from submitting this form itself; it only
		// groups the checkboxes that the apply button pulls in through `hx-include`.
		jteOutput.writeContent("</p>\n\n    <form id=\"pending-sync-form\" onsubmit=\"return false;\">\n        <table class=\"tags-sync-table pending-sync-table\">\n            <thead>\n                <tr>\n                    <th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.tags_sync.col_field"));
		jteOutput.writeContent("</th>\n                    <th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.tags_sync.col_file"));
		jteOutput.writeContent("</th>\n                    <th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.tags_sync.col_rekordbox"));
		jteOutput.writeContent("</th>\n                    <th></th>\n                </tr>\n            </thead>\n            ");
		// Each track gets its own `tbody`, so its header row and its field rows stay grouped, and
		// the header cell spans all four columns.
		for (var row : pending.rows()) {
			jteOutput.writeContent("\n            <tbody class=\"tags-sync-track\">\n                <tr class=\"tags-sync-track-row\">\n                    <td colspan=\"4\"><strong>");
			jteOutput.setContext("strong", null);
			jteOutput.writeUserContent(row.artist());
			jteOutput.writeContent("</strong> - ");
			// The context returns to `td` because the title follows the closing `strong` tag and
			// is plain cell text.
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(row.title());
			jteOutput.writeContent(" <span class=\"tags-sync-path\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(row.path());
			jteOutput.writeContent("</span></td>\n                </tr>\n                ");
			for (var cell : row.cells()) {
				jteOutput.writeContent("\n                <tr class=\"tags-sync-diff pending-sync-diff\"");
				// The `data-field` attribute, name included, is written only when
				// `isAttributeRendered` accepts the key; otherwise the row carries no `data-field`
				// at all.
				var __jte_html_attribute_0 = cell.key();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" data-field=\"");
					// The attribute context makes the key escaped for a quoted attribute value;
					// resetting to `tr` with null afterwards keeps the later static text outside
					// that attribute.
					jteOutput.setContext("tr", "data-field");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("tr", null);
					jteOutput.writeContent("\"");
				}
				// `data-state` is derived from the same `conflict()` flag that picks the last
				// column, e.g. a conflicting cell gets "conflict" plus a force checkbox and any
				// other cell gets "apply" plus the ready label.
				var __jte_html_attribute_1 = cell.conflict() ? "conflict" : "apply";
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" data-state=\"");
					jteOutput.setContext("tr", "data-state");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("tr", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n                    <td>");
				jteOutput.setContext("td", null);
				jteOutput.writeUserContent(cell.label());
				jteOutput.writeContent("</td>\n                    <td class=\"tags-sync-file\">");
				// A null file value is shown as a dash placeholder span, so a missing value is
				// visibly distinct from a written one.
				if (cell.fileValue() == null) {
					jteOutput.writeContent("<span class=\"tags-sync-empty\">—</span>");
				} else {
					jteOutput.setContext("td", null);
					jteOutput.writeUserContent(cell.fileValue());
				}
				jteOutput.writeContent("</td>\n                    <td class=\"tags-sync-db\">");
				// The database-side value gets the same null handling as the file value.
				if (cell.rekordboxValue() == null) {
					jteOutput.writeContent("<span class=\"tags-sync-empty\">—</span>");
				} else {
					jteOutput.setContext("td", null);
					jteOutput.writeUserContent(cell.rekordboxValue());
				}
				jteOutput.writeContent("</td>\n                    <td class=\"pending-sync-state\">\n                        ");
				if (cell.conflict()) {
					jteOutput.writeContent("\n                        <label class=\"pending-sync-force\"");
					var __jte_html_attribute_2 = fr.zalritia.diggo.lib.web.Messages.t("cleanup.pending_sync.conflict_hint");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("label", "title");
						jteOutput.writeUserContent(__jte_html_attribute_2);
						jteOutput.setContext("label", null);
						jteOutput.writeContent("\"");
					}
					// The checkbox value joins track id and field key with a colon, e.g. track 42
					// and key "genre" give "42:genre". Every box shares the name `force`, so one
					// submission can carry several such values.
					jteOutput.writeContent(">\n                            <input type=\"checkbox\" class=\"diggo-checkbox\" name=\"force\" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(row.trackId());
					jteOutput.setContext("input", null);
					jteOutput.writeContent(":");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(cell.key());
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
					// Disabled inputs are not included when a form is serialized, so no force
					// choices can be sent while applying is not allowed.
					if (!pending.canApply()) {
						jteOutput.writeContent(" disabled");
					}
					jteOutput.writeContent(">\n                            ");
					jteOutput.setContext("label", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.pending_sync.force"));
					jteOutput.writeContent("\n                        </label>\n                        ");
				} else {
					jteOutput.writeContent("\n                        <span class=\"pending-sync-ready\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.pending_sync.ready"));
					jteOutput.writeContent("</span>\n                        ");
				}
				jteOutput.writeContent("\n                    </td>\n                </tr>\n                ");
			}
			jteOutput.writeContent("\n            </tbody>\n            ");
		}
		jteOutput.writeContent("\n        </table>\n    </form>\n\n    <div class=\"tags-sync-actions pending-sync-actions\">\n        ");
		// With applying allowed, the button posts the form's fields to the apply endpoint;
		// `hx-swap` set to none keeps the response from being swapped into the target.
		if (pending.canApply()) {
			jteOutput.writeContent("\n        <button type=\"button\" class=\"btn-primary\" id=\"pending-sync-apply\"\n                hx-post=\"/cleanup/tags-out-of-sync/apply-pending\"\n                hx-include=\"#pending-sync-form\"\n                hx-target=\"body\"\n                hx-swap=\"none\"\n                hx-select=\"unset\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.pending_sync.apply"));
			jteOutput.writeContent("</button>\n        ");
		} else {
			// Otherwise the button is rendered disabled with no request attributes, and a link to
			// /license and the quota-used text are added.
			jteOutput.writeContent("\n        <button type=\"button\" class=\"btn-primary\" id=\"pending-sync-apply\" disabled>");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.pending_sync.apply"));
			jteOutput.writeContent("</button>\n        <a class=\"btn-secondary pending-sync-cta\" href=\"/license\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.pending_sync.cta"));
			jteOutput.writeContent("</a>\n        <p class=\"stat-category-count\" data-pending-sync-quota>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.pending_sync.quota_used"));
			jteOutput.writeContent("</p>\n        ");
		}
		jteOutput.writeContent("\n    </div>\n</section>\n");
	}
	/**
	 * The counts default to 0 and `applyDone` to false when their keys are absent. `pending` has
	 * no default, so a missing entry reaches `render` as null and fails at the first `pending`
	 * call. A value of the wrong type fails its cast.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		fr.zalritia.diggo.lib.web.PendingSyncView.Section pending = (fr.zalritia.diggo.lib.web.PendingSyncView.Section)params.get("pending");
		int applied = (Integer)params.getOrDefault("applied", 0);
		int conflictsKept = (Integer)params.getOrDefault("conflictsKept", 0);
		int upToDate = (Integer)params.getOrDefault("upToDate", 0);
		boolean applyDone = (Boolean)params.getOrDefault("applyDone", false);
		int refused = (Integer)params.getOrDefault("refused", 0);
		render(jteOutput, jteHtmlInterceptor, pending, applied, conflictsKept, upToDate, applyDone, refused);
	}
}
