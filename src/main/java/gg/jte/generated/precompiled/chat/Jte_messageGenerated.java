/*
 * Renders one chat message by testing its role string in a fixed order, and an unknown role
 * produces only blank lines. User and assistant messages become bubbles whose body goes through
 * ChatMarkdownHtml.ofMarkdown, and whose raw text is also kept, escaped, in data-copy-markdown.
 * Other roles produce follow-up chips, plain system or error bubbles, a setup call-to-action, or
 * lists of track or playlist cards. The confirm and confirm_done roles hand off to the confirm
 * card and confirm result renderers, and showLlm affects only the assistant label.
 */
package gg.jte.generated.precompiled.chat;

import fr.zalritia.diggo.lib.web.ChatMarkdownHtml;
import fr.zalritia.diggo.lib.web.ChatWebHandler;
import fr.zalritia.diggo.lib.web.Messages;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_messageGenerated {
	public static final String JTE_NAME = "chat/_message.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,8,8,9,9,10,10,10,11,11,11,13,13,14,14,15,15,16,16,16,17,17,17,19,19,20,20,21,21,22,22,22,22,22,22,22,22,22,22,23,23,27,27,27,27,28,28,30,30,31,31,33,33,33,35,35,37,37,37,39,39,41,41,41,42,42,42,44,44,46,46,47,47,48,48,50,50,52,52,53,53,54,54,56,56,57,57,58,58,59,64,65,65,66,0,0,5,6,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, ChatWebHandler.ChatUiMessage msg, boolean showLlm) {
		jteOutput.writeContent("\n");
		// Comparing with the literal first tolerates a null role, but msg itself must be non-null
		// or this line throws.
		if ("user".equals(msg.role())) {
			jteOutput.writeContent("\n<div class=\"diggo-chat-bubble diggo-chat-bubble-user\" data-copy-markdown=\"");
			// The unrendered Markdown source goes into the attribute, escaped by
			// WebHtmlEscape.text and written unsafe so it is not escaped twice.
			jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(msg.text()));
			jteOutput.writeContent("\">\n    <div class=\"diggo-chat-bubble-label\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(Messages.t("chat.role.you"));
			jteOutput.writeContent("</div>\n    <div class=\"diggo-chat-bubble-text markdown\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(ChatMarkdownHtml.ofMarkdown(msg.text()));
			jteOutput.writeContent("</div>\n</div>\n");
		} else 		if ("assistant".equals(msg.role())) {
			jteOutput.writeContent("\n");
			// An assistant message with null or blank text renders nothing, not even its label.
			if (msg.text() != null && !msg.text().isBlank()) {
				jteOutput.writeContent("\n<div class=\"diggo-chat-bubble diggo-chat-bubble-assistant\" data-copy-markdown=\"");
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(msg.text()));
				jteOutput.writeContent("\">\n    <div class=\"diggo-chat-bubble-label\">");
				jteOutput.setContext("div", null);
				// The model name appears only when showLlm is true and llm is non-blank; for
				// example, showLlm=false with llm set still shows the plain chat.role.diggo label.
				jteOutput.writeUserContent(showLlm && msg.llm() != null && !msg.llm().isBlank()
                ? Messages.t("chat.llm.attribution", msg.llm())
                : Messages.t("chat.role.diggo"));
				jteOutput.writeContent("</div>\n    <div class=\"diggo-chat-bubble-text markdown\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(ChatMarkdownHtml.ofMarkdown(msg.text()));
				jteOutput.writeContent("</div>\n</div>\n");
			}
			jteOutput.writeContent("\n");
		} else 		if ("followups".equals(msg.role())) {
			jteOutput.writeContent("\n");
			// A null or empty follow-up list skips the whole chip group, including its aria-label.
			if (msg.followUps() != null && !msg.followUps().isEmpty()) {
				jteOutput.writeContent("\n<div class=\"diggo-chat-followups\" data-chat-followups role=\"group\"");
				var __jte_html_attribute_0 = Messages.t("chat.followups.label");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("div", "aria-label");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n    ");
				// Each follow-up string is used twice, as data-chat-followup-text and as the
				// visible chip text, and both copies are escaped the same way.
				for (String followUp : msg.followUps()) {
					jteOutput.writeContent("\n    <button type=\"button\"\n            class=\"diggo-chat-followup-chip\"\n            data-chat-followup\n            data-chat-followup-text=\"");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(followUp));
					jteOutput.writeContent("\">");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(followUp));
					jteOutput.writeContent("</button>\n    ");
				}
				jteOutput.writeContent("\n</div>\n");
			}
			jteOutput.writeContent("\n");
		} else 		if ("system".equals(msg.role())) {
			jteOutput.writeContent("\n<div class=\"diggo-chat-bubble diggo-chat-bubble-system\">\n    <div class=\"diggo-chat-bubble-text\">");
			jteOutput.setContext("div", null);
			// System and error text is escaped as plain text, not rendered as Markdown.
			jteOutput.writeUserContent(msg.text());
			jteOutput.writeContent("</div>\n</div>\n");
		} else 		if ("error".equals(msg.role())) {
			jteOutput.writeContent("\n<div class=\"diggo-chat-bubble diggo-chat-bubble-error\" role=\"alert\">\n    <div class=\"diggo-chat-bubble-text\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(msg.text());
			jteOutput.writeContent("</div>\n</div>\n");
		} else 		if ("setup".equals(msg.role())) {
			jteOutput.writeContent("\n<div class=\"diggo-chat-setup\">\n    <p>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("chat.setup.body"));
			jteOutput.writeContent("</p>\n    <a class=\"tool-btn tool-btn--primary\" href=\"/settings/plugins?type=llm\" hx-boost=\"false\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("chat.setup.cta"));
			jteOutput.writeContent("</a>\n</div>\n");
		} else 		if ("tracks".equals(msg.role())) {
			jteOutput.writeContent("\n<div class=\"diggo-chat-track-list\">\n    ");
			// tracks() is iterated without a null check, so a tracks message must carry a non-null
			// list; the same holds for playlists() below.
			for (var card : msg.tracks()) {
				jteOutput.writeContent("\n        ");
				Jte_track_cardGenerated.render(jteOutput, jteHtmlInterceptor, card);
				jteOutput.writeContent("\n    ");
			}
			jteOutput.writeContent("\n</div>\n");
		} else 		if ("playlists".equals(msg.role())) {
			jteOutput.writeContent("\n<div class=\"diggo-chat-playlist-list\">\n    ");
			for (var card : msg.playlists()) {
				jteOutput.writeContent("\n        ");
				Jte_playlist_cardGenerated.render(jteOutput, jteHtmlInterceptor, card);
				jteOutput.writeContent("\n    ");
			}
			jteOutput.writeContent("\n</div>\n");
		} else 		if ("confirm".equals(msg.role())) {
			jteOutput.writeContent("\n    ");
			Jte_confirm_cardGenerated.render(jteOutput, jteHtmlInterceptor, msg.pendingId(), msg.kind(), msg.summary());
			jteOutput.writeContent("\n");
		} else 		if ("confirm_done".equals(msg.role())) {
			jteOutput.writeContent("\n    ");
			// confirm_done always passes error=false, so the result card is marked is-done. Null
			// text, link URL and label become blank strings, which the result renderer treats as
			// no link, and playlists is passed on as-is.
			Jte_confirm_resultGenerated.render(jteOutput, jteHtmlInterceptor, msg.text() != null ? msg.text() : "", false,
                msg.linkUrl() != null ? msg.linkUrl() : "", msg.linkLabel() != null ? msg.linkLabel() : "", msg.playlists());
			jteOutput.writeContent("\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		ChatWebHandler.ChatUiMessage msg = (ChatWebHandler.ChatUiMessage)params.get("msg");
		// When the key is absent, showLlm defaults to false; a key mapped to null throws on
		// unboxing.
		boolean showLlm = (Boolean)params.getOrDefault("showLlm", false);
		render(jteOutput, jteHtmlInterceptor, msg, showLlm);
	}
}
