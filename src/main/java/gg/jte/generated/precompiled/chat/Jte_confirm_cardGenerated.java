/*
 * Renders the confirmation card for a pending chat action: a kind label, a summary paragraph, and
 * two POST forms, one to /chat/confirm and one to /chat/cancel. Static markup and escaped values
 * are written in document order through the jte output, and renderMap unpacks a parameter map by
 * name before delegating to render. The card's data-pending-id and both hidden inputs all take the
 * single pendingId argument, so either button sends the same id.
 */
package gg.jte.generated.precompiled.chat;

import fr.zalritia.diggo.lib.web.Messages;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_confirm_cardGenerated {
	public static final String JTE_NAME = "chat/_confirm_card.jte";
	/**
	 * Maps generated Java lines to lines of the .jte template so that runtime errors point at the
	 * template; it stays aligned only while this code matches what jte generated.
	 */
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,7,7,7,7,7,7,7,7,7,8,8,8,9,9,9,15,15,15,15,15,15,15,15,15,16,16,16,22,22,22,22,22,22,22,22,22,23,23,23,27,0,0,3,4,5,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String pendingId, String kind, String summary) {
		jteOutput.writeContent("\n<div class=\"diggo-chat-confirm-card\"");
		// The attribute, name and quotes included, is written only when isAttributeRendered
		// accepts the value, so a rejected pendingId leaves the div with no data-pending-id at all
		// rather than an empty one.
		var __jte_html_attribute_0 = pendingId;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" data-pending-id=\"");
			// Switching to the attribute context makes writeUserContent escape for an attribute
			// value, and resetting the context to null afterwards returns to element-body escaping
			// for the text that follows.
			jteOutput.setContext("div", "data-pending-id");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(" data-chat-confirm>\n    <div class=\"diggo-chat-confirm-kind\">");
		// kind and summary are escaped as plain body text, so any markup inside them shows as
		// literal characters.
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(kind);
		jteOutput.writeContent("</div>\n    <p class=\"diggo-chat-confirm-summary\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(summary);
		jteOutput.writeContent("</p>\n    <div class=\"diggo-chat-confirm-actions\">\n        <form method=\"post\"\n              action=\"/chat/confirm\"\n              hx-boost=\"false\"\n              data-chat-confirm-form=\"confirm\">\n            <input type=\"hidden\" name=\"pendingId\"");
		// The hidden inputs re-read the same pendingId, and each applies its own
		// isAttributeRendered check.
		var __jte_html_attribute_1 = pendingId;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n            <button type=\"submit\" class=\"btn-confirm\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("chat.confirm"));
		jteOutput.writeContent("</button>\n        </form>\n        <form method=\"post\"\n              action=\"/chat/cancel\"\n              hx-boost=\"false\"\n              data-chat-confirm-form=\"cancel\">\n            <input type=\"hidden\" name=\"pendingId\"");
		var __jte_html_attribute_2 = pendingId;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n            <button type=\"submit\" class=\"btn-cancel\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("chat.cancel"));
		jteOutput.writeContent("</button>\n        </form>\n    </div>\n</div>\n");
	}
	/**
	 * Values are read by key and cast: a missing key gives null, and a value of the wrong type
	 * throws ClassCastException before anything is written.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String pendingId = (String)params.get("pendingId");
		String kind = (String)params.get("kind");
		String summary = (String)params.get("summary");
		render(jteOutput, jteHtmlInterceptor, pendingId, kind, summary);
	}
}
