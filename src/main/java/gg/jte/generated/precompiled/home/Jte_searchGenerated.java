/*
 * Renders the home search row as HTML: a label, a text input carrying combobox ARIA attributes, a
 * submit button with an icon, an optional LLM selector, and a hidden listbox. The one chat flag
 * picks every label, placeholder, input name, button title and icon, so the two modes never mix.
 * renderMap unpacks "chat" and an optional "llm" and delegates to render.
 */
package gg.jte.generated.precompiled.home;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.generated.precompiled.chat.Jte_llm_selectGenerated;

/**
 * Search form markup: text input, submit button and the result list node.
 *
 * <p>When {@code chat} is true the input is named {@code prompt} and the LLM selector is
 * rendered; otherwise the input is named {@code q}.</p>
 */
@SuppressWarnings("unchecked")
public final class Jte_searchGenerated {
	public static final String JTE_NAME = "home/_search.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,5,5,5,9,9,9,9,9,9,9,9,9,18,18,18,18,18,18,18,18,18,21,21,21,21,21,21,21,21,21,22,22,22,22,22,22,22,22,22,23,23,23,23,26,26,27,27,28,28,30,0,0,2,3,0,0,0};
	/**
	 * llm is read only in chat mode, so in plain search mode it may be null.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, boolean chat, fr.zalritia.diggo.chat.ChatService.LlmChoice llm) {
		jteOutput.writeContent("\n<label class=\"home-chat-prompt-label\" for=\"home-chat-prompt-input\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(chat ? Messages.t("home.search.label.chat") : Messages.t("home.search.label"));
		// The label's for value and the input's id are the same literal, so changing one without
		// the other breaks the label link.
		jteOutput.writeContent("</label>\n<div class=\"home-chat-prompt-row\">\n    <input id=\"home-chat-prompt-input\"\n           type=\"text\"\n          ");
		String __jte_attr_value1 = chat ? "prompt" : "q";
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value1)) {
			jteOutput.writeContent(" name=\"");
			jteOutput.setContext("input", "name");
			jteOutput.writeUserContent(__jte_attr_value1);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// aria-controls names "home-search-list", the id of the hidden listbox written last;
		// maxlength caps input at 200 characters in the browser.
		jteOutput.writeContent("\n           required\n           autocomplete=\"off\"\n           maxlength=\"200\"\n           role=\"combobox\"\n           aria-autocomplete=\"list\"\n           aria-expanded=\"false\"\n           aria-controls=\"home-search-list\"\n           data-home-search-input\n          ");
		String __jte_attr_value2 = chat ? Messages.t("home.search.placeholder.chat") : Messages.t("home.search.placeholder");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value2)) {
			jteOutput.writeContent(" placeholder=\"");
			jteOutput.setContext("input", "placeholder");
			jteOutput.writeUserContent(__jte_attr_value2);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <button type=\"submit\"\n            class=\"diggo-chat-send\"\n           ");
		// title and aria-label are built from the same expression, so a change to one message key
		// has to be made in both places.
		String __jte_attr_value3 = chat ? Messages.t("chat.send") : Messages.t("home.search.button");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value3)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_attr_value3);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n           ");
		String __jte_attr_value4 = chat ? Messages.t("chat.send") : Messages.t("home.search.button");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value4)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(__jte_attr_value4);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// The icon class is written inside an open class attribute after "fa-solid", so the
		// context is the i element's class attribute.
		jteOutput.writeContent(">\n        <i class=\"fa-solid ");
		jteOutput.setContext("i", "class");
		jteOutput.writeUserContent(chat ? "fa-paper-plane" : "fa-magnifying-glass");
		jteOutput.setContext("i", null);
		jteOutput.writeContent("\" aria-hidden=\"true\"></i>\n    </button>\n</div>\n");
		if (chat) {
			jteOutput.writeContent("\n");
			// The selector gets the chosen llm plus two fixed string arguments, "home" and "line".
			Jte_llm_selectGenerated.render(jteOutput, jteHtmlInterceptor, llm, "home", "line");
			jteOutput.writeContent("\n");
		}
		jteOutput.writeContent("\n<div id=\"home-search-list\" class=\"home-search-list\" role=\"listbox\" hidden></div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// "chat" has no default, so a missing key makes the unboxing cast throw a
		// NullPointerException; "llm" falls back to null.
		boolean chat = (boolean)params.get("chat");
		fr.zalritia.diggo.chat.ChatService.LlmChoice llm = (fr.zalritia.diggo.chat.ChatService.LlmChoice)params.getOrDefault("llm", null);
		render(jteOutput, jteHtmlInterceptor, chat, llm);
	}
}
