/*
 * Renders the outcome fragment of a key normalization inside the nk-fragment div: an error, a
 * nothing-changed message, or a success count with an optional backup path.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jtenormalize_keys_resultGenerated {
	public static final String JTE_NAME = "cleanup/normalize_keys_result.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,7,7,9,9,9,11,11,13,13,13,15,15,17,17,17,18,18,19,19,19,19,19,19,20,20,22,22,24,0,0,2,3,4,0,0,0};
	/**
	 * error must be non-null because isEmpty is always called on it; backupPath is read only on
	 * success. For example, error "", normalized 5 and backupPath "" give the success line for 5
	 * with no backup paragraph.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, int normalized, String backupPath, String error) {
		jteOutput.writeContent("\n<div id=\"nk-fragment\">\n");
		// A non-empty error wins over any count, so normalized is ignored when an error is set.
		if (!error.isEmpty()) {
			jteOutput.writeContent("\n<div class=\"normalize-error\">\n    <p>✗ ");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(error);
			jteOutput.writeContent("</p>\n</div>\n");
		} else if (normalized == 0) {
			jteOutput.writeContent("\n<div class=\"normalize-empty\">\n    <p>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("cleanup.nk.none"));
			jteOutput.writeContent("</p>\n</div>\n");
		} else {
			jteOutput.writeContent("\n<div class=\"normalize-success\">\n    <p>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("cleanup.nk.normalized", normalized));
			jteOutput.writeContent("</p>\n    ");
			if (!backupPath.isEmpty()) {
				jteOutput.writeContent("\n    <p class=\"normalize-backup\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("cleanup.nk.backup"));
				jteOutput.writeContent(" <code>");
				jteOutput.setContext("code", null);
				jteOutput.writeUserContent(backupPath);
				jteOutput.writeContent("</code></p>\n    ");
			}
			jteOutput.writeContent("\n</div>\n");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// normalized is unboxed when passed to render, so the entry must be present and non-null.
		var normalized = (Integer)params.get("normalized");
		var backupPath = (String)params.get("backupPath");
		var error = (String)params.get("error");
		render(jteOutput, jteHtmlInterceptor, normalized, backupPath, error);
	}
}
