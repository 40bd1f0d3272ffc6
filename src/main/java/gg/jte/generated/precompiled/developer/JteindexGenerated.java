/*
 * Renders the developer page inside the shared layout. The page holds a build-info header, fixed
 * links and buttons for developer tools, and one card with a single form that posts the MCP server
 * toggle and any experimental feature flags to /dev/features. render takes typed arguments, and
 * renderMap unpacks the same four values from a map and delegates to it. The page body is an
 * HtmlContent passed to JtelayoutGenerated.render, so it is written wherever the layout calls
 * writeTo. Each piece of variable text is preceded by setContext, so jte escapes it for the
 * element or attribute it lands in.
 */
package gg.jte.generated.precompiled.developer;

import fr.zalritia.diggo.core.BuildInfo;
import fr.zalritia.diggo.lib.web.FeatureFlagRow;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

public final class JteindexGenerated {
	public static final String JTE_NAME = "developer/index.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,8,8,8,11,11,11,12,12,12,12,12,12,12,12,12,14,14,14,16,16,16,17,17,17,18,18,18,23,23,23,23,23,23,23,23,23,24,24,24,24,24,24,24,24,24,25,25,25,25,25,25,25,25,25,26,26,26,26,26,26,26,26,26,27,27,27,33,33,33,33,33,33,33,33,33,34,34,34,40,40,40,46,46,46,46,46,46,46,46,46,47,47,47,53,53,53,54,54,55,55,55,56,56,57,57,57,61,61,63,63,65,65,67,67,67,68,68,68,73,73,73,75,75,75,76,76,76,80,80,80,85,85,85,86,86,86,91,91,91,95,95,95,95,95,95,98,98,98,101,101,102,102,102,104,104,106,106,107,107,107,107,108,108,108,108,109,109,110,110,110,110,111,111,111,111,112,112,114,114,114,115,115,115,118,118,121,121,121,123,123,127,127,127,128,0,0,3,4,5,6,0,0,0};
	/**
	 * Writes the whole page to jteOutput. saved adds the success flash, mcpServerEnabled
	 * pre-checks the MCP box, mcpEndpoint is printed three times, and flags lists the experimental
	 * toggles. flags must not be null, because flags.isEmpty() is called without a check.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, boolean saved, boolean mcpServerEnabled, String mcpEndpoint, List<FeatureFlagRow> flags) {
		jteOutput.writeContent("\n");
		// The body is only written when the layout invokes writeTo. The layout receives the same
		// Messages.t("page.dev") text used for the h2 below. The inner jteOutput parameter is the
		// output handed in by the layout, and it shadows the outer one.
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.dev"), new HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    <div class=\"stats-page-title-row\">\n        <h2 class=\"stats-page-title\">");
				// Before each writeUserContent, the escaping context is set to the enclosing
				// element with no attribute, so the value is escaped as element text.
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("page.dev"));
				jteOutput.writeContent("</h2>\n        <span class=\"dev-build-info\" id=\"dev-build-info\">v");
				jteOutput.setContext("span", null);
				// Version, commit hash and build date are read from the BuildInfo singleton on
				// every render. They are joined as v<version> - build <hash> - <date> and escaped
				// like any other text.
				jteOutput.writeUserContent(BuildInfo.getInstance().getVersion());
				jteOutput.writeContent(" - build ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(BuildInfo.getInstance().getCommitHash());
				jteOutput.writeContent(" - ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(BuildInfo.getInstance().getBuildDate());
				jteOutput.writeContent("</span>\n    </div>\n    <p class=\"settings-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("dev.intro"));
				// Plain navigation links whose hrefs are fixed; only their labels come from
				// messages.
				jteOutput.writeContent("</p>\n    <div class=\"home-links\">\n        <a href=\"/dev/logs\" class=\"home-link\"><i class=\"fa-solid fa-scroll\"></i> ");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("dev.app_logs"));
				jteOutput.writeContent("</a>\n        <a href=\"/dev/paths\" class=\"home-link\"><i class=\"fa-solid fa-folder-tree\"></i> ");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("dev.paths_link"));
				jteOutput.writeContent("</a>\n        <a href=\"/dev/chat-system-prompt\" class=\"home-link\"><i class=\"fa-solid fa-comment-dots\"></i> ");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("dev.chat_prompt_link"));
				// This button and the ones after it are type=button, so none of them submits
				// anything. Whatever they do is left to client-side code keyed on their id or
				// data-* marker.
				jteOutput.writeContent("</a>\n        <button type=\"button\"\n                class=\"home-link\"\n                id=\"diggo-test-notify\"\n                data-diggo-test-notify\n               ");
				// Each optional data-* attribute holds a message text and is written only when
				// TemplateUtils.isAttributeRendered accepts it. jte leaves out null values, so a
				// null text drops the whole data-title="..." pair instead of writing it empty.
				var __jte_html_attribute_0 = Messages.t("dev.test_notification_title");
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" data-title=\"");
					// Switching the context to the data-title attribute escapes the text for a
					// quoted attribute value. The context returns to the bare button element
					// before the closing quote, so later text is escaped as element content again.
					jteOutput.setContext("button", "data-title");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n               ");
				var __jte_html_attribute_1 = Messages.t("dev.test_notification_body");
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" data-body=\"");
					jteOutput.setContext("button", "data-body");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n               ");
				var __jte_html_attribute_2 = Messages.t("dev.test_notification_sent");
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
					jteOutput.writeContent(" data-sent=\"");
					jteOutput.setContext("button", "data-sent");
					jteOutput.writeUserContent(__jte_html_attribute_2);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n               ");
				// data-unavailable appears on both the notification and inspector buttons, each
				// with its own message key.
				var __jte_html_attribute_3 = Messages.t("dev.test_notification_unavailable");
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
					jteOutput.writeContent(" data-unavailable=\"");
					jteOutput.setContext("button", "data-unavailable");
					jteOutput.writeUserContent(__jte_html_attribute_3);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <i class=\"fa-solid fa-bell\"></i> ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("dev.test_notification"));
				jteOutput.writeContent("\n        </button>\n        <button type=\"button\"\n                class=\"home-link\"\n                id=\"diggo-open-inspector\"\n                data-diggo-open-inspector\n               ");
				var __jte_html_attribute_4 = Messages.t("dev.open_inspector_unavailable");
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
					jteOutput.writeContent(" data-unavailable=\"");
					jteOutput.setContext("button", "data-unavailable");
					jteOutput.writeUserContent(__jte_html_attribute_4);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <i class=\"fa-solid fa-code\"></i> ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("dev.open_inspector"));
				// Unlike its neighbours, the preview button carries no data-* text attributes.
				jteOutput.writeContent("\n        </button>\n        <button type=\"button\"\n                class=\"home-link\"\n                id=\"diggo-whats-new-preview\"\n                data-whats-new-preview>\n            <i class=\"fa-solid fa-gift\"></i> ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("dev.whats_new_preview"));
				jteOutput.writeContent("\n        </button>\n        <button type=\"button\"\n                class=\"home-link\"\n                id=\"diggo-whats-new-reset\"\n                data-whats-new-reset\n               ");
				var __jte_html_attribute_5 = Messages.t("dev.whats_new_reset_done");
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
					jteOutput.writeContent(" data-done=\"");
					jteOutput.setContext("button", "data-done");
					jteOutput.writeUserContent(__jte_html_attribute_5);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <i class=\"fa-solid fa-rotate-left\"></i> ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("dev.whats_new_reset"));
				// The status paragraph is rendered empty and hidden; nothing on the server side
				// writes into it.
				jteOutput.writeContent("\n        </button>\n    </div>\n    <p id=\"diggo-notify-status\" class=\"settings-hint\" hidden></p>\n\n    <div class=\"card\">\n        <h3>");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(Messages.t("dev.mcp_title"));
				jteOutput.writeContent("</h3>\n        ");
				// saved only adds the success flash inside the MCP card; nothing else on the page
				// depends on it.
				if (saved) {
					jteOutput.writeContent("\n        <div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("settings.saved"));
					jteOutput.writeContent("</div>\n        ");
				}
				jteOutput.writeContent("\n        <p class=\"settings-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("dev.mcp_intro"));
				// hx-boost="false" opts this form out of htmx boosting, so it submits as an
				// ordinary full-page POST. Every checkbox below, the MCP one and the experimental
				// flags alike, sits inside this one form.
				jteOutput.writeContent("</p>\n        <form method=\"post\" action=\"/dev/features\" hx-boost=\"false\">\n            <div class=\"settings-checkboxes\" style=\"flex-direction:column;align-items:flex-start\">\n                <label class=\"settings-checkbox-label\">\n                    ");
				// The two literal input variants differ only by the checked attribute. A browser
				// sends nothing for an unchecked box, so only a checked box yields
				// features.mcpServer=true in the post.
				if (mcpServerEnabled) {
					jteOutput.writeContent("\n                    <input type=\"checkbox\" name=\"features.mcpServer\" value=\"true\" checked id=\"feature-mcpServer\">\n                    ");
				} else {
					jteOutput.writeContent("\n                    <input type=\"checkbox\" name=\"features.mcpServer\" value=\"true\" id=\"feature-mcpServer\">\n                    ");
				}
				jteOutput.writeContent("\n                    <span>\n                        ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("dev.mcp_enable"));
				jteOutput.writeContent("\n                        <span class=\"settings-hint\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("dev.mcp_enable_hint"));
				jteOutput.writeContent("</span>\n                    </span>\n                </label>\n            </div>\n\n            <p class=\"settings-hint\" style=\"margin-top:1rem\"><code>");
				jteOutput.setContext("code", null);
				// mcpEndpoint appears three times: bare here, then as the url value of two JSON
				// config snippets, the second of which adds a "type": "http" entry. Each time it
				// is escaped as HTML element text.
				jteOutput.writeUserContent(mcpEndpoint);
				jteOutput.writeContent("</code></p>\n\n            <h4 style=\"margin-top:1.25rem\">");
				jteOutput.setContext("h4", null);
				jteOutput.writeUserContent(Messages.t("dev.mcp_cursor_title"));
				jteOutput.writeContent("</h4>\n            <p class=\"settings-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("dev.mcp_cursor_hint"));
				jteOutput.writeContent("</p>\n            <pre class=\"dev-mcp-snippet\">{\n  \"mcpServers\": {\n    \"diggo\": {\n      \"url\": \"");
				jteOutput.setContext("pre", null);
				jteOutput.writeUserContent(mcpEndpoint);
				jteOutput.writeContent("\"\n    }\n  }\n}</pre>\n\n            <h4 style=\"margin-top:1.25rem\">");
				jteOutput.setContext("h4", null);
				jteOutput.writeUserContent(Messages.t("dev.mcp_claude_title"));
				jteOutput.writeContent("</h4>\n            <p class=\"settings-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("dev.mcp_claude_hint"));
				jteOutput.writeContent("</p>\n            <pre class=\"dev-mcp-snippet\">{\n  \"mcpServers\": {\n    \"diggo\": {\n      \"type\": \"http\",\n      \"url\": \"");
				jteOutput.setContext("pre", null);
				jteOutput.writeUserContent(mcpEndpoint);
				jteOutput.writeContent("\"\n    }\n  }\n}</pre>\n            <p class=\"settings-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("dev.mcp_docs_link"));
				// The help link is also unboosted and carries the data-diggo-open-help marker.
				jteOutput.writeContent(" <a href=\"/help/mcp\" class=\"settings-hint-link\" data-diggo-open-help hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("nav.help"));
				// This submit posts the whole form, including any experimental flag boxes rendered
				// after it.
				jteOutput.writeContent("</a></p>\n\n            <div class=\"settings-save-row\">\n                <button type=\"submit\" class=\"btn-save\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("settings.save"));
				jteOutput.writeContent("</button>\n            </div>\n\n            ");
				// With an empty list, the experimental heading, the flag checkboxes and the second
				// save button are all omitted. The first save button still posts the MCP box.
				if (!flags.isEmpty()) {
					jteOutput.writeContent("\n            <h3 style=\"margin-top:2rem\">");
					jteOutput.setContext("h3", null);
					jteOutput.writeUserContent(Messages.t("dev.experimental_features"));
					jteOutput.writeContent("</h3>\n            <div class=\"settings-checkboxes\" style=\"flex-direction:column;align-items:flex-start\">\n                ");
					// Rows are written in list order. Each settingsKey appears twice: in the name
					// after features. and in the id after feature-. For a key beta that gives name
					// features.beta and id feature-beta, the same pattern as features.mcpServer
					// and feature-mcpServer above. Equal keys in two rows give equal ids.
					for (FeatureFlagRow row : flags) {
						jteOutput.writeContent("\n                <label class=\"settings-checkbox-label\">\n                    ");
						if (row.enabled()) {
							jteOutput.writeContent("\n                    <input type=\"checkbox\" name=\"features.");
							// The literal features. prefix is raw markup; only the key after it is
							// escaped, in the name attribute's context.
							jteOutput.setContext("input", "name");
							jteOutput.writeUserContent(row.settingsKey());
							jteOutput.setContext("input", null);
							jteOutput.writeContent("\" value=\"true\" checked\n                           id=\"feature-");
							jteOutput.setContext("input", "id");
							jteOutput.writeUserContent(row.settingsKey());
							jteOutput.setContext("input", null);
							jteOutput.writeContent("\">\n                    ");
						} else {
							jteOutput.writeContent("\n                    <input type=\"checkbox\" name=\"features.");
							jteOutput.setContext("input", "name");
							jteOutput.writeUserContent(row.settingsKey());
							jteOutput.setContext("input", null);
							jteOutput.writeContent("\" value=\"true\"\n                           id=\"feature-");
							jteOutput.setContext("input", "id");
							jteOutput.writeUserContent(row.settingsKey());
							jteOutput.setContext("input", null);
							jteOutput.writeContent("\">\n                    ");
						}
						jteOutput.writeContent("\n                    <span>\n                        ");
						jteOutput.setContext("span", null);
						// label and hint are escaped as text. The checkbox sits inside the label
						// element, so clicking either text toggles it.
						jteOutput.writeUserContent(row.label());
						jteOutput.writeContent("\n                        <span class=\"settings-hint\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(row.hint());
						jteOutput.writeContent("</span>\n                    </span>\n                </label>\n                ");
					}
					// A second save button closes the flag list; both buttons submit the same
					// form.
					jteOutput.writeContent("\n            </div>\n            <div class=\"settings-save-row\">\n                <button type=\"submit\" class=\"btn-save\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("settings.save"));
					jteOutput.writeContent("</button>\n            </div>\n            ");
				}
				jteOutput.writeContent("\n        </form>\n    </div>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Each map value is cast to its parameter type, and no key has a default. saved and
	 * mcpServerEnabled are unboxed, so a missing key or null value throws NullPointerException,
	 * and a value of another type throws ClassCastException.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		boolean saved = (boolean)params.get("saved");
		boolean mcpServerEnabled = (boolean)params.get("mcpServerEnabled");
		String mcpEndpoint = (String)params.get("mcpEndpoint");
		// The cast to List<FeatureFlagRow> is unchecked, so an element of another type only fails
		// when the loop reads it.
		List<FeatureFlagRow> flags = (List<FeatureFlagRow>)params.get("flags");
		render(jteOutput, jteHtmlInterceptor, saved, mcpServerEnabled, mcpEndpoint, flags);
	}
}
