/*
 * Renders the compatibility block for a SchemaDriftReport. It writes a paragraph naming the
 * project version and the tested version that WebLayoutInfo reports, then a list holding the
 * expected DBVersion and the expected schema fingerprint. render writes fixed markup and values in
 * document order to the shared HtmlTemplateOutput. It calls setContext before each dynamic value,
 * so the output knows which element that value sits in. renderMap unpacks a name-to-value map and
 * delegates to render, while the drift notice embeds this block by calling render directly.
 */
package gg.jte.generated.precompiled;

import fr.zalritia.diggo.lib.library.schema.SchemaDriftReport;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jte_schema_compatGenerated {
	public static final String JTE_NAME = "_schema_compat.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,9,9,9,10,10,10,13,13,13,13,13,13,15,15,15,16,16,16,20,0,0,5,0,0,0};
	/**
	 * The report must be non-null, since expectedDbVersion and expectedFingerprint are read from
	 * it unconditionally. Fixed markup goes through writeContent as written, and message text goes
	 * through writeUserContent for the context last set.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, SchemaDriftReport report) {
		jteOutput.writeContent("\n<div class=\"schema-compat\">\n    <p>\n        ");
		jteOutput.setContext("p", null);
		// The version is prefixed before it fills the drift.tested message, so a projectVersion of
		// 1.4.0 arrives as "v1.4.0".
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.tested", "v" + fr.zalritia.diggo.lib.web.WebLayoutInfo.projectVersion()));
		jteOutput.writeContent("\n        <strong>Rekordbox ");
		jteOutput.setContext("strong", null);
		// Text is escaped once by WebHtmlEscape.text and written as it is, while the DBVersion
		// value below is passed straight to writeUserContent.
		jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(fr.zalritia.diggo.lib.web.WebLayoutInfo.rekordboxVersionTested()));
		jteOutput.writeContent("</strong>:\n    </p>\n    <ul>\n        <li>");
		jteOutput.setContext("li", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.schema"));
		jteOutput.writeContent(" <code>DBVersion ");
		jteOutput.setContext("code", null);
		jteOutput.writeUserContent(report.expectedDbVersion());
		jteOutput.writeContent("</code></li>\n        <li>\n            ");
		jteOutput.setContext("li", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("drift.checksum"));
		jteOutput.writeContent("\n            <code class=\"schema-compat-checksum\">");
		jteOutput.setContext("code", null);
		jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(report.expectedFingerprint()));
		jteOutput.writeContent("</code>\n        </li>\n    </ul>\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing "report" key gives null, which render then dereferences; an entry of another
		// type makes the cast throw ClassCastException.
		SchemaDriftReport report = (SchemaDriftReport)params.get("report");
		render(jteOutput, jteHtmlInterceptor, report);
	}
}
