/*
 * Renders a safety notice with a backup item, a read-only warning and a legal line, all worded
 * through Messages. The backup text states the retention period when it is positive and uses an
 * indefinite wording otherwise. Only inSettings adds the backup path and switches the legal ending
 * to its settings key. Both legal endings are formatted with the tested version from
 * WebLayoutInfo.
 */
package gg.jte.generated.precompiled;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.WebHtmlEscape;
import fr.zalritia.diggo.lib.web.WebLayoutInfo;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jte_safety_noticeGenerated {
	public static final String JTE_NAME = "_safety_notice.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,12,12,12,14,14,15,15,15,16,16,17,17,17,18,18,19,19,20,20,20,20,20,20,21,21,28,28,28,29,29,29,33,33,33,34,34,34,34,34,34,37,0,0,4,5,6,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String backupPath, int backupRetentionDays, boolean inSettings) {
		jteOutput.writeContent("\n<div class=\"safety-notice\" id=\"safety-notice\">\n    <div class=\"safety-item\">\n        <i class=\"fa-solid fa-shield-halved safety-item-icon is-ok\" aria-hidden=\"true\"></i>\n        <div>\n            <strong>");
		jteOutput.setContext("strong", null);
		jteOutput.writeUserContent(Messages.t("onboarding.safety.backup.title"));
		jteOutput.writeContent("</strong>\n            <p>\n                ");
		// Example: 30 selects the body formatted with 30; 0 or any negative value selects the
		// indefinite text.
		if (backupRetentionDays > 0) {
			jteOutput.writeContent("\n                ");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("onboarding.safety.backup.body", backupRetentionDays));
			jteOutput.writeContent("\n                ");
		} else {
			jteOutput.writeContent("\n                ");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("onboarding.safety.backup.body_indefinite"));
			jteOutput.writeContent("\n                ");
		}
		jteOutput.writeContent("\n                ");
		// backupPath is read only in this branch, so it matters only when inSettings is true.
		if (inSettings) {
			jteOutput.writeContent("\n                ");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("onboarding.safety.backup.where"));
			jteOutput.writeContent(" <code>");
			jteOutput.setContext("code", null);
			// The path is escaped once by WebHtmlEscape and written as it is.
			jteOutput.writeUnsafeContent(WebHtmlEscape.text(backupPath));
			jteOutput.writeContent("</code>\n                ");
		}
		jteOutput.writeContent("\n            </p>\n        </div>\n    </div>\n    <div class=\"safety-item\">\n        <i class=\"fa-solid fa-lock safety-item-icon is-warn\" aria-hidden=\"true\"></i>\n        <div>\n            <strong>");
		jteOutput.setContext("strong", null);
		jteOutput.writeUserContent(Messages.t("onboarding.safety.readonly.title"));
		jteOutput.writeContent("</strong>\n            <p>");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("onboarding.safety.readonly.body"));
		jteOutput.writeContent("</p>\n        </div>\n    </div>\n    <p class=\"safety-legal\">\n        ");
		// The legal sentence is built from three translated pieces, with the at-risk phrase
		// wrapped in strong between them.
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("onboarding.safety.legal_before"));
		jteOutput.writeContent("\n        <strong>");
		jteOutput.setContext("strong", null);
		jteOutput.writeUserContent(Messages.t("onboarding.safety.at_risk"));
		jteOutput.writeContent("</strong>");
		jteOutput.setContext("p", null);
		// The key depends on inSettings, and both keys receive the same version argument.
		jteOutput.writeUserContent(Messages.t(inSettings ? "onboarding.safety.legal_after_settings" : "onboarding.safety.legal_after", WebLayoutInfo.rekordboxVersionTested()));
		jteOutput.writeContent("\n    </p>\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String backupPath = (String)params.get("backupPath");
		// The cast unboxes an Integer, so backupRetentionDays must be present; a missing key
		// throws NullPointerException.
		int backupRetentionDays = (int)params.get("backupRetentionDays");
		// inSettings is the only optional parameter and defaults to false when absent.
		boolean inSettings = ((Boolean)params.getOrDefault("inSettings", false));
		render(jteOutput, jteHtmlInterceptor, backupPath, backupRetentionDays, inSettings);
	}
}
