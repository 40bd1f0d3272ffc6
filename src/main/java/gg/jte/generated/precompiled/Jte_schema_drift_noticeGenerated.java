/*
 * Renders the schema drift warning panel from a SchemaDriftReport and a backup path. It may flag
 * the report as simulated and embeds the compatibility block from Jte_schema_compatGenerated,
 * passing along the same output and interceptor. It adds a note when the result is
 * UNKNOWN_DB_VERSION, then lists each changed table with its kind and its column differences.
 * Fixed advice paragraphs and the backup path close the panel in every case. All visible wording
 * comes from Messages.t keys, and renderMap unpacks "report" and "backupPath" from a map before
 * calling render.
 */
package gg.jte.generated.precompiled;

import fr.zalritia.diggo.lib.library.schema.SchemaDriftReport;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jte_schema_drift_noticeGenerated {
	public static final String JTE_NAME = "_schema_drift_notice.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,10,10,11,11,11,12,12,13,13,14,14,15,15,15,16,16,17,17,19,19,19,21,21,23,23,23,24,24,25,25,25,26,26,27,27,27,28,28,29,29,29,30,30,31,31,31,32,32,33,33,34,34,34,35,35,36,36,37,37,37,38,38,39,39,41,41,44,44,46,46,46,48,48,48,50,50,50,53,53,53,54,54,54,55,55,55,56,56,56,57,57,57,60,0,0,6,7,0,0,0};
	/**
	 * report and report.tables() are read unconditionally, so both must be non-null; each change
	 * must also give non-null column lists when it falls into the changed-table branch.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, SchemaDriftReport report, String backupPath) {
		jteOutput.writeContent("\n<div class=\"notice notice-disclaimer schema-drift-hero\">\n    ");
		if (report.simulated()) {
			jteOutput.writeContent("\n    <p class=\"schema-drift-simulated\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.simulated"));
			jteOutput.writeContent("</p>\n    ");
		}
		jteOutput.writeContent("\n    ");
		// The nested block writes into this same output, so its markup lands inside this div
		// between the simulated note and the unknown-version note. Each later dynamic value sets
		// its own context first, so whatever context the block leaves behind does not carry over.
		Jte_schema_compatGenerated.render(jteOutput, jteHtmlInterceptor, report);
		jteOutput.writeContent("\n    ");
		if (report.result() == fr.zalritia.diggo.lib.library.schema.SchemaCheckResult.UNKNOWN_DB_VERSION) {
			jteOutput.writeContent("\n    <p>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.unknown_version"));
			jteOutput.writeContent("</p>\n    ");
		}
		jteOutput.writeContent("\n    ");
		// An empty table list skips the whole details section, so no heading or empty list is
		// written.
		if (!report.tables().isEmpty()) {
			jteOutput.writeContent("\n    <div class=\"schema-drift-details\">\n        <h3>");
			jteOutput.setContext("h3", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.details.title"));
			jteOutput.writeContent("</h3>\n        <ul class=\"schema-drift-tables\">\n            ");
			// Each SchemaTableChange becomes one list item, with the table name in a code element
			// followed by a label for its kind.
			for (fr.zalritia.diggo.lib.library.schema.SchemaTableChange change : report.tables()) {
				jteOutput.writeContent("\n            <li>\n                <code>");
				jteOutput.setContext("code", null);
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(change.table()));
				jteOutput.writeContent("</code>\n                ");
				// Only ADDED and REMOVED get their own label; every other Kind value falls into
				// the final branch and is shown as a changed table with column details.
				if (change.kind() == fr.zalritia.diggo.lib.library.schema.SchemaTableChange.Kind.ADDED) {
					jteOutput.writeContent("\n                — ");
					// After the code element closes, the label sits directly inside the li, so the
					// context is set to li rather than code.
					jteOutput.setContext("li", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.table.added"));
					jteOutput.writeContent("\n                ");
				} else if (change.kind() == fr.zalritia.diggo.lib.library.schema.SchemaTableChange.Kind.REMOVED) {
					jteOutput.writeContent("\n                — ");
					jteOutput.setContext("li", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.table.removed"));
					jteOutput.writeContent("\n                ");
				} else {
					jteOutput.writeContent("\n                — ");
					jteOutput.setContext("li", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.table.changed"));
					jteOutput.writeContent("\n                ");
					if (!change.addedColumns().isEmpty()) {
						jteOutput.writeContent("\n                <span class=\"schema-drift-cols\">");
						jteOutput.setContext("span", null);
						// Column names are joined with a comma and a space before filling the
						// message, so added columns bpm and key produce "bpm, key".
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.col.added", String.join(", ", change.addedColumns())));
						jteOutput.writeContent("</span>\n                ");
					}
					jteOutput.writeContent("\n                ");
					if (!change.removedColumns().isEmpty()) {
						jteOutput.writeContent("\n                <span class=\"schema-drift-cols\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.col.removed", String.join(", ", change.removedColumns())));
						jteOutput.writeContent("</span>\n                ");
					}
					jteOutput.writeContent("\n                ");
					// When a changed table has neither added nor removed columns, this note keeps
					// the entry from showing only the changed label. If either list is non-empty,
					// only the matching span or spans are written.
					if (change.addedColumns().isEmpty() && change.removedColumns().isEmpty()) {
						jteOutput.writeContent("\n                <span class=\"schema-drift-cols\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.table.definition"));
						jteOutput.writeContent("</span>\n                ");
					}
					jteOutput.writeContent("\n                ");
				}
				jteOutput.writeContent("\n            </li>\n            ");
			}
			jteOutput.writeContent("\n        </ul>\n    </div>\n    ");
		}
		// The advice paragraphs do not depend on the report's result or tables, so they appear on
		// every render.
		jteOutput.writeContent("\n    <p class=\"schema-drift-advice\">\n        ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.advice.before"));
		// The links are fixed markup. Only the message text around them goes through
		// writeUserContent with the p context.
		jteOutput.writeContent("\n        <a href=\"https://rekordbox.com/download/\" target=\"_blank\" rel=\"noopener noreferrer\" hx-boost=\"false\">Rekordbox</a>\n        ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.advice.mid"));
		jteOutput.writeContent("\n        <a href=\"https://webapp.example\" target=\"_blank\" rel=\"noopener noreferrer\" hx-boost=\"false\">webapp.example</a>\n        ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.advice.after"));
		jteOutput.writeContent("\n    </p>\n    <p class=\"schema-drift-advice\">\n        ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.modes.readonly"));
		jteOutput.writeContent("\n        ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.modes.bypass_before"));
		jteOutput.writeContent("\n        <strong>");
		jteOutput.setContext("strong", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.modes.corrupt"));
		jteOutput.writeContent("</strong>\n        ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.modes.bypass_after"));
		jteOutput.writeContent("\n        <code>");
		jteOutput.setContext("code", null);
		// The backup path closes the last paragraph inside a code element, followed by a period.
		jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(backupPath));
		jteOutput.writeContent("</code>.\n    </p>\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Either cast throws ClassCastException if the map holds a value of another type under
		// that key. A missing key gives null.
		SchemaDriftReport report = (SchemaDriftReport)params.get("report");
		String backupPath = (String)params.get("backupPath");
		render(jteOutput, jteHtmlInterceptor, report, backupPath);
	}
}
