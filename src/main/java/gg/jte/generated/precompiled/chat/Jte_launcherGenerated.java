/*
 * Renders the button that opens the chat panel: a comments icon plus the localized launcher text,
 * used for both the title and the aria-label. The template takes no parameters, so renderMap
 * ignores the map it is given. aria-expanded starts as false and aria-controls names
 * diggo-chat-panel, and nothing here changes either one.
 */
package gg.jte.generated.precompiled.chat;

import fr.zalritia.diggo.lib.web.Messages;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_launcherGenerated {
	public static final String JTE_NAME = "chat/_launcher.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,6,6,6,6,6,6,6,6,6,7,7,7,7,7,7,7,7,7,12,0,0,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor) {
		jteOutput.writeContent("\n<button type=\"button\"\n        id=\"diggo-chat-launcher\"\n        class=\"diggo-chat-launcher\"\n        data-chat-open\n       ");
		// Messages.t is called once for each attribute, and each attribute is dropped on its own
		// if isAttributeRendered rejects the text.
		var __jte_html_attribute_0 = Messages.t("chat.launcher");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		var __jte_html_attribute_1 = Messages.t("chat.launcher");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" aria-label=\"");
			// The aria-label context makes the text escaped as an attribute value, the same as
			// title above.
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n        aria-controls=\"diggo-chat-panel\"\n        aria-expanded=\"false\">\n    <i class=\"fa-solid fa-comments\" aria-hidden=\"true\"></i>\n</button>\n");
	}
	/**
	 * The params map is never read.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor);
	}
}
