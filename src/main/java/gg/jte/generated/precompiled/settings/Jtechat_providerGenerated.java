/*
 * Renders the settings page for one chat provider inside the shared layout, from the provider id,
 * title, logo URL, a ready-made form panel and the outcome of the last save or connection test.
 * render first works out the test button's CSS class and label from testOk and testResult. It then
 * passes the layout an HtmlContent body that writes a toolbar with logo, heading and test button,
 * then optional flash messages, then a form that posts back to the provider's own path. renderMap
 * takes the same values from a name-keyed map and calls render. Most dynamic values go through
 * writeUserContent right after setContext names the enclosing tag and attribute, and the context
 * is set back to the bare tag before literal markup resumes.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.TrustedHtmlFragment;
import fr.zalritia.diggo.lib.web.WebHtmlEscape;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jtechat_providerGenerated {
	public static final String JTE_NAME = "settings/chat_provider.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,17,17,18,18,19,19,20,20,21,22,24,24,24,29,29,29,29,29,29,29,29,29,31,31,31,34,34,34,34,34,34,34,34,34,36,36,36,36,37,37,37,37,38,38,38,38,38,38,38,38,38,39,39,39,39,39,40,40,40,40,40,40,40,40,40,41,41,41,41,41,41,41,41,41,42,42,42,42,42,42,42,42,42,43,43,43,43,43,43,43,43,43,43,43,43,46,46,47,47,47,48,48,49,49,50,50,50,51,51,52,52,53,53,53,54,54,56,56,56,56,57,57,57,60,60,60,61,61,61,65,65,65,66,0,0,5,6,7,8,9,10,11,12,13,14,15,0,0,0};
	/**
	 * testResult and error are dereferenced with isEmpty, so passing null for either throws
	 * NullPointerException; an empty string means no message.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, DiggoSettings settings, String providerId, String title, String logoUrl, TrustedHtmlFragment panelHtml, boolean saved, String error, String testResult, boolean testOk, boolean testEnabled, String requiredFields) {
		jteOutput.writeContent("\n");
		// testOk only matters when there is a result to show: with testResult "" both flags stay
		// false whatever testOk is, so the button looks untested.
		var testOkFlag = testOk && !testResult.isEmpty();
		jteOutput.writeContent("\n");
		var testFailFlag = !testOk && !testResult.isEmpty();
		jteOutput.writeContent("\n");
		// Trace with testOk false and testResult "timeout": testFailFlag is true, the class
		// becomes "btn-test is-fail" and the label comes from settings.chat.test_fail_btn; with
		// testOk true it would be "btn-test is-ok".
		var testBtnClass = "btn-test" + (testOkFlag ? " is-ok" : testFailFlag ? " is-fail" : "");
		jteOutput.writeContent("\n");
		var testBtnLabel = testOkFlag ? Messages.t("settings.chat.test_ok_btn") : testFailFlag ? Messages.t("settings.chat.test_fail_btn") : Messages.t("settings.chat.test");
		jteOutput.writeContent("\n\n");
		// The page body is handed over as an HtmlContent, and writeTo writes the section into
		// whichever output it receives.
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, title, new HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"settings-chat\">\n    <div class=\"settings-chat-provider-toolbar\">\n        <h2 class=\"settings-chat-provider-heading setup-source-brand\">\n            <span class=\"setup-source-icon setup-source-icon--logo\" aria-hidden=\"true\">\n                <img class=\"chat-provider-logo\"");
				var __jte_html_attribute_0 = logoUrl;
				// The attribute name and its quotes are written only inside this check, so a value
				// it rejects leaves no src attribute at all rather than an empty one.
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" src=\"");
					jteOutput.setContext("img", "src");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("img", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(" alt=\"\" width=\"28\" height=\"28\">\n            </span>\n            <span class=\"setup-source-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(title);
				// The button's class comes from the flags above, so its colour always agrees with
				// the label written at its end.
				jteOutput.writeContent("</span>\n        </h2>\n        <button type=\"button\"\n               ");
				var __jte_html_attribute_1 = testBtnClass;
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" class=\"");
					jteOutput.setContext("button", "class");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				// providerId is placed inside both URL paths, e.g. "local" gives
				// "/settings/chat/local/test" and "/settings/chat/local/models?refresh=1".
				jteOutput.writeContent("\n                data-chat-settings-test\n                data-test-url=\"/settings/chat/");
				jteOutput.setContext("button", "data-test-url");
				jteOutput.writeUserContent(providerId);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("/test\"\n                data-models-url=\"/settings/chat/");
				jteOutput.setContext("button", "data-models-url");
				jteOutput.writeUserContent(providerId);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("/models?refresh=1\"\n               ");
				var __jte_html_attribute_2 = requiredFields;
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
					jteOutput.writeContent(" data-required-fields=\"");
					jteOutput.setContext("button", "data-required-fields");
					jteOutput.writeUserContent(__jte_html_attribute_2);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n               ");
				// The button is disabled only when testEnabled is false; otherwise no disabled
				// attribute is written.
				if (!testEnabled) {
					jteOutput.writeContent(" disabled");
				}
				jteOutput.writeContent("\n               ");
				// All four label texts are written as data attributes next to the label actually
				// shown, so every state's wording is present in the markup.
				var __jte_html_attribute_3 = Messages.t("settings.chat.test");
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
					jteOutput.writeContent(" data-label-idle=\"");
					jteOutput.setContext("button", "data-label-idle");
					jteOutput.writeUserContent(__jte_html_attribute_3);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n               ");
				var __jte_html_attribute_4 = Messages.t("settings.chat.test_testing");
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
					jteOutput.writeContent(" data-label-testing=\"");
					jteOutput.setContext("button", "data-label-testing");
					jteOutput.writeUserContent(__jte_html_attribute_4);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n               ");
				var __jte_html_attribute_5 = Messages.t("settings.chat.test_ok_btn");
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
					jteOutput.writeContent(" data-label-ok=\"");
					jteOutput.setContext("button", "data-label-ok");
					jteOutput.writeUserContent(__jte_html_attribute_5);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n               ");
				var __jte_html_attribute_6 = Messages.t("settings.chat.test_fail_btn");
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
					jteOutput.writeContent(" data-label-fail=\"");
					jteOutput.setContext("button", "data-label-fail");
					jteOutput.writeUserContent(__jte_html_attribute_6);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("button", null);
				// testBtnLabel was picked from the same flags as testBtnClass, so a failed test
				// shows the fail wording on a button marked is-fail.
				jteOutput.writeUserContent(testBtnLabel);
				jteOutput.writeContent("</button>\n    </div>\n\n    ");
				// The saved flag alone controls the success banner; its text is a fixed message,
				// not caller input.
				if (saved) {
					jteOutput.writeContent("\n    <div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("settings.chat.saved"));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				// The message is escaped once by WebHtmlEscape.text and written as it is.
				if (!error.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUnsafeContent(WebHtmlEscape.text(error));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				// This is the same condition as testFailFlag, so a failed test shows both the red
				// button and the failure text, while a successful test adds no banner.
				if (!testResult.isEmpty() && !testOk) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUnsafeContent(WebHtmlEscape.text(testResult));
					jteOutput.writeContent("</div>\n    ");
				}
				// The form posts to the provider's own path, e.g. "/settings/chat/local", using
				// the same providerId as the test URLs.
				jteOutput.writeContent("\n\n    <form id=\"settings-chat-form\" method=\"post\" action=\"/settings/chat/");
				jteOutput.setContext("form", "action");
				jteOutput.writeUserContent(providerId);
				jteOutput.setContext("form", null);
				jteOutput.writeContent("\" class=\"settings-chat-form\" hx-boost=\"false\">\n        ");
				jteOutput.setContext("form", null);
				jteOutput.writeUserContent(panelHtml);
				jteOutput.writeContent("\n\n        <div class=\"settings-panel-actions\">\n            <a href=\"/settings/plugins?type=llm\" class=\"btn-secondary\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("settings.panel.back"));
				jteOutput.writeContent("</a>\n            <button class=\"btn-save\" type=\"submit\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("settings.chat.save"));
				jteOutput.writeContent("</button>\n        </div>\n    </form>\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Each value is looked up by its parameter name; a missing key or a null for saved, testOk or
	 * testEnabled fails on unboxing with NullPointerException, and a value of the wrong type fails
	 * the cast with ClassCastException.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (DiggoSettings)params.get("settings"), (String)params.get("providerId"), (String)params.get("title"), (String)params.get("logoUrl"), (TrustedHtmlFragment)params.get("panelHtml"), (boolean)params.get("saved"), (String)params.get("error"), (String)params.get("testResult"), (boolean)params.get("testOk"), (boolean)params.get("testEnabled"), (String)params.get("requiredFields"));
	}
}
