/*
 * Renders the full chat panel into the output in a fixed order. It writes a wrapper div, then a
 * header holding the compact provider selector and a new-conversation form. After that it writes
 * either the setup block, if chat is not enabled, or the message log, an optional error, the
 * composer and, in developer mode, a lazily loaded debug pane. The turns come from
 * Jte_turnGenerated and the debug body from Jte_debugGenerated. renderMap maps a parameter map
 * onto render's arguments, with defaults for every key except llm.
 */
package gg.jte.generated.precompiled.chat;

import fr.zalritia.diggo.chat.ChatDebugSnapshot;
import fr.zalritia.diggo.chat.ChatService;
import fr.zalritia.diggo.lib.web.ChatWebHandler;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The chat panel loaded into #diggo-chat-panel: header with the provider selector and "new
 * conversation", the message history (_turn), the composer posting message to /chat/send (the
 * answer turn is appended to the log), and, in developer mode, the debug pane. Without a
 * configured LLM it shows the setup call to action instead of the composer. With autoSend the
 * script sends the draft prompt at once.
 */
@SuppressWarnings("unchecked")
public final class Jte_panelGenerated {
	public static final String JTE_NAME = "chat/_panel.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,23,23,24,24,26,26,28,28,30,30,32,32,34,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, boolean enabled, ChatService.LlmChoice llm, String draftPrompt, List<ChatWebHandler.ChatUiMessage> messages, String error, boolean autoSend, boolean developerMode, ChatDebugSnapshot debugSnapshot) {
		jteOutput.writeContent("\n<div class=\"diggo-chat\" id=\"diggo-chat\"");
		// data-chat-autosend is a bare attribute, present only when autoSend is true, so the
		// script tests its presence rather than a value.
		if (autoSend) {
			jteOutput.writeContent(" data-chat-autosend");
		}
		jteOutput.writeContent(">\n    <header class=\"diggo-chat-head\">\n        ");
		// The selector writes nothing when llm is null, so the header still renders without a
		// provider.
		Jte_llm_selectGenerated.render(jteOutput, jteHtmlInterceptor, llm, "panel", "compact");
		// The new-conversation form posts with hx-swap none and then, after the request, fetches
		// /chat/panel into #diggo-chat-panel, so the whole panel is redrawn from the server.
		jteOutput.writeContent("\n        <form method=\"post\" action=\"/chat/new\" hx-post=\"/chat/new\" hx-swap=\"none\" hx-on::after-request=\"htmx.ajax('GET', '/chat/panel', {target: '#diggo-chat-panel', swap: 'innerHTML'})\" class=\"diggo-chat-new\">\n            <button type=\"submit\" class=\"btn-icon\" aria-label=\"+\"><i class=\"fa-solid fa-plus\" aria-hidden=\"true\"></i></button>\n        </form>\n        <button type=\"button\" class=\"btn-icon diggo-chat-close\" data-chat-close aria-label=\"×\">×</button>\n    </header>\n");
		// The setup branch closes the outer div itself before returning, because the closing tag
		// at the end of render is skipped. In this case no log, error, composer or debug pane is
		// written.
		if (!enabled) {
			jteOutput.writeContent("    <div class=\"diggo-chat-setup\">\n        <p>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("chat.setup.body"));
			jteOutput.writeContent("</p>\n        <a class=\"btn-primary\" href=\"/settings/plugins?type=llm\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("chat.setup.cta"));
			jteOutput.writeContent("</a>\n    </div>\n</div>\n");
			return;
		}
		jteOutput.writeContent("    <div class=\"diggo-chat-log\" id=\"diggo-chat-log\" aria-live=\"polite\">\n        ");
		// The second argument is true only when llm is non-null and its selector is visible.
		Jte_turnGenerated.render(jteOutput, jteHtmlInterceptor, messages, llm != null && llm.visible());
		jteOutput.writeContent("\n    </div>\n");
		// Both null and empty suppress the alert; renderMap defaults error to "" so the empty case
		// is the usual one.
		if (error != null && !error.isEmpty()) {
			jteOutput.writeContent("    <p class=\"diggo-chat-error\" role=\"alert\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(error);
			jteOutput.writeContent("</p>\n");
		}
		// Sends append the server's response to #diggo-chat-log (beforeend) rather than replacing
		// it. The form is reset only when the request succeeded, so a failed send keeps the typed
		// text.
		jteOutput.writeContent("    <form class=\"diggo-chat-form\" id=\"diggo-chat-form\" method=\"post\" action=\"/chat/send\" hx-post=\"/chat/send\" hx-target=\"#diggo-chat-log\" hx-swap=\"beforeend\" hx-on::after-request=\"if (event.detail.successful) this.reset()\">\n        <div class=\"diggo-chat-attachments\" data-chat-attachments></div>\n        <textarea name=\"message\" class=\"field-input\" data-no-autosave=\"1\" rows=\"2\" required placeholder=\"");
		jteOutput.setContext("textarea", "placeholder");
		jteOutput.writeUserContent(Messages.t("chat.ask"));
		jteOutput.setContext("textarea", null);
		jteOutput.writeContent("\">");
		jteOutput.setContext("textarea", null);
		// draftPrompt becomes the textarea's initial text; renderMap defaults it to "" so a
		// missing draft leaves the box empty.
		jteOutput.writeUserContent(draftPrompt);
		jteOutput.writeContent("</textarea>\n        <button type=\"submit\" class=\"btn-primary\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("chat.send"));
		jteOutput.writeContent("</button>\n    </form>\n");
		if (developerMode) {
			// The details element loads /chat/debug into its body on the first toggle only
			// ("toggle once"). A supplied debugSnapshot is rendered into the body up front.
			jteOutput.writeContent("    <details class=\"diggo-chat-debug\" hx-get=\"/chat/debug\" hx-trigger=\"toggle once\" hx-target=\"find .diggo-chat-debug-body\" hx-swap=\"innerHTML\">\n        <summary>debug</summary>\n        <div class=\"diggo-chat-debug-body\">");
			if (debugSnapshot != null) {
				Jte_debugGenerated.render(jteOutput, jteHtmlInterceptor, debugSnapshot);
			}
			jteOutput.writeContent("</div>\n    </details>\n");
		}
		jteOutput.writeContent("</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		boolean enabled = (boolean)params.getOrDefault("enabled", false);
		ChatService.LlmChoice llm = (ChatService.LlmChoice)params.get("llm");
		String draftPrompt = (String)params.getOrDefault("draftPrompt", "");
		List<ChatWebHandler.ChatUiMessage> messages = (List<ChatWebHandler.ChatUiMessage>)params.getOrDefault("messages", List.of());
		String error = (String)params.getOrDefault("error", "");
		boolean autoSend = (boolean)params.getOrDefault("autoSend", false);
		boolean developerMode = (boolean)params.getOrDefault("developerMode", false);
		// A null default here behaves the same as get, leaving the pane body empty until it is
		// first opened.
		ChatDebugSnapshot debugSnapshot = (ChatDebugSnapshot)params.getOrDefault("debugSnapshot", null);
		render(jteOutput, jteHtmlInterceptor, enabled, llm, draftPrompt, messages, error, autoSend, developerMode, debugSnapshot);
	}
}
