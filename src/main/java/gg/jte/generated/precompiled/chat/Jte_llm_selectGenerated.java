/*
 * Renders the LLM provider selector fragment into the given output. render writes a wrapper div
 * whose class suffix comes from variant and whose data-chat-llm attribute comes from placement.
 * Inside it goes one of three things: a select whose change posts through htmx to /chat/provider,
 * a plain attribution span, or nothing. renderMap reads the same arguments from a parameter map,
 * fills in "panel" and "line" when placement or variant is absent, and hands off to render.
 */
package gg.jte.generated.precompiled.chat;

import fr.zalritia.diggo.chat.ChatService;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The LLM provider selector: a select posting the chosen provider to /chat/provider, shown only
 * when there is more than one provider to choose from; otherwise only the attribution line of the
 * current provider. placement names where it sits (home, panel), variant its look (line, compact).
 */
public final class Jte_llm_selectGenerated {
	public static final String JTE_NAME = "chat/_llm_select.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,14,14,15,15,17,17,19,19,21,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, ChatService.LlmChoice llm, String placement, String variant) {
		// A null choice writes nothing at all, not even the wrapper div, so callers can pass null
		// without producing an empty container.
		if (llm == null) {
			return;
		}
		jteOutput.writeContent("\n<div class=\"diggo-chat-llm diggo-chat-llm--");
		// setContext names the element and attribute that the next user value lands in, so
		// writeUserContent can escape it for that spot; it is reset to null once the attribute
		// closes.
		jteOutput.setContext("div", "class");
		jteOutput.writeUserContent(variant);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\" data-chat-llm=\"");
		jteOutput.setContext("div", "data-chat-llm");
		jteOutput.writeUserContent(placement);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\">\n");
		// When visible() is false, no control is rendered at all, only the attribution below or an
		// empty div.
		if (llm.visible()) {
			jteOutput.writeContent("    <select name=\"provider\" class=\"field-input diggo-chat-llm-select\" hx-post=\"/chat/provider\" hx-trigger=\"change\" hx-swap=\"none\" aria-label=\"");
			jteOutput.setContext("select", "aria-label");
			// A null currentName becomes "" so the attribution message still receives its argument
			// when used as the select's label.
			jteOutput.writeUserContent(Messages.t("chat.llm.attribution", llm.currentName() == null ? "" : llm.currentName()));
			jteOutput.setContext("select", null);
			jteOutput.writeContent("\">\n");
			for (ChatService.LlmChoice.Option option : llm.options()) {
				jteOutput.writeContent("        <option value=\"");
				jteOutput.setContext("option", "value");
				jteOutput.writeUserContent(option.id());
				jteOutput.setContext("option", null);
				jteOutput.writeContent("\"");
				// The bare selected attribute marks the provider the browser shows first; the
				// options' selected flags decide which one that is.
				if (option.selected()) {
					jteOutput.writeContent(" selected");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("option", null);
				jteOutput.writeUserContent(option.name());
				jteOutput.writeContent("</option>\n");
			}
			jteOutput.writeContent("    </select>\n");
		} else if (llm.currentName() != null) {
			// Only reached when the selector is hidden and a current name exists; hidden with a
			// null name leaves the div empty.
			jteOutput.writeContent("    <span class=\"diggo-chat-llm-name\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("chat.llm.attribution", llm.currentName()));
			jteOutput.writeContent("</span>\n");
		}
		jteOutput.writeContent("</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Plain get here, so a missing "llm" key yields null and render returns without output.
		ChatService.LlmChoice llm = (ChatService.LlmChoice)params.get("llm");
		String placement = (String)params.getOrDefault("placement", "panel");
		String variant = (String)params.getOrDefault("variant", "line");
		render(jteOutput, jteHtmlInterceptor, llm, placement, variant);
	}
}
