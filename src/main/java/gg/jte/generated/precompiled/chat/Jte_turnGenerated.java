/*
 * Renders a chat turn by passing each message of the list, in order, to the single-message
 * renderer with the same showLlm flag, separated by newlines.
 */
package gg.jte.generated.precompiled.chat;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_turnGenerated {
	public static final String JTE_NAME = "chat/_turn.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,6,6,7,7,8,8,9,0,0,3,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<fr.zalritia.diggo.lib.web.ChatWebHandler.ChatUiMessage> messages, boolean showLlm) {
		jteOutput.writeContent("\n");
		// An empty list writes only the surrounding newlines, while a null list throws
		// NullPointerException when the loop starts.
		for (var message : messages) {
			jteOutput.writeContent("\n    ");
			gg.jte.generated.precompiled.chat.Jte_messageGenerated.render(jteOutput, jteHtmlInterceptor, message, showLlm);
			jteOutput.writeContent("\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// showLlm defaults to false when the map has no entry for it; messages has no default.
		render(jteOutput, jteHtmlInterceptor, (List<fr.zalritia.diggo.lib.web.ChatWebHandler.ChatUiMessage>)params.get("messages"), (boolean)params.getOrDefault("showLlm", false));
	}
}
