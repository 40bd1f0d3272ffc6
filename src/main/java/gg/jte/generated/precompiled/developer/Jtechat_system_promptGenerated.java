/*
 * Renders the developer page for editing the chat system prompt inside the shared layout. The page
 * body is an anonymous HtmlContent that is passed to the layout template with the translated
 * title. Its writeTo writes the headings, an optional success notice and a form that holds the
 * current prompt. The form has two submit buttons, and only the reset button adds a reset=1 field,
 * which lets the handler tell a save from a reset.
 */
package gg.jte.generated.precompiled.developer;

import fr.zalritia.diggo.lib.web.Messages;

public final class Jtechat_system_promptGenerated {
	public static final String JTE_NAME = "developer/chat_system_prompt.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,4,4,4,6,6,6,7,7,7,8,8,8,9,9,10,10,10,11,11,14,14,14,16,16,16,18,18,18,19,19,19,24,24,24,25,0,0,1,2,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, boolean saved, String prompt) {
		jteOutput.writeContent("\n");
		// The body is a callback, so its markup is written only when and where the layout calls
		// writeTo.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("dev.chat_prompt.title"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    <h2 class=\"stats-page-title\">");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("dev.chat_prompt.title"));
				jteOutput.writeContent("</h2>\n    <p class=\"settings-hint\"><a href=\"/dev\" class=\"back-link\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("dev.chat_prompt.back"));
				jteOutput.writeContent("</a></p>\n    <p class=\"settings-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("dev.chat_prompt.hint"));
				jteOutput.writeContent("</p>\n    ");
				// The success notice is written only when saved is true.
				if (saved) {
					jteOutput.writeContent("\n    <div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("dev.chat_prompt.saved"));
					jteOutput.writeContent("</div>\n    ");
				}
				// hx-boost="false" keeps this form out of htmx boosting, so the browser makes a
				// normal full-page POST to /dev/chat-system-prompt.
				jteOutput.writeContent("\n    <div class=\"card\">\n        <form method=\"post\" action=\"/dev/chat-system-prompt\" hx-boost=\"false\">\n            <label for=\"chat-system-prompt\">");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(Messages.t("dev.chat_prompt.label"));
				jteOutput.writeContent("</label>\n            <textarea id=\"chat-system-prompt\" name=\"chat.systemPrompt\" rows=\"12\" class=\"settings-textarea\"\n                      style=\"width:100%;font-family:ui-monospace,monospace;font-size:0.85rem\">");
				// In the textarea context the prompt is escaped as text, so characters such as <
				// in it appear literally inside the field.
				jteOutput.setContext("textarea", null);
				jteOutput.writeUserContent(prompt);
				jteOutput.writeContent("</textarea>\n            <div class=\"settings-panel-actions\" style=\"margin-top:0.75rem\">\n                <button type=\"submit\" class=\"btn-primary\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("dev.chat_prompt.save"));
				// Both buttons submit the same form, and this one also sends reset=1 along with
				// chat.systemPrompt.
				jteOutput.writeContent("</button>\n                <button type=\"submit\" name=\"reset\" value=\"1\" class=\"btn-secondary\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("dev.chat_prompt.reset"));
				jteOutput.writeContent("</button>\n            </div>\n        </form>\n    </div>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * A missing saved entry throws NullPointerException when it is unboxed. The prompt is passed
	 * on exactly as found.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		boolean saved = (Boolean)params.get("saved");
		String prompt = (String)params.get("prompt");
		render(jteOutput, jteHtmlInterceptor, saved, prompt);
	}
}
