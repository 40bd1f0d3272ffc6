/*
 * Renders the outcome of a confirm or cancel action as a swap container that holds a status card
 * and, when there are any, a list of playlist cards. The error flag picks the card's status class,
 * the text is escaped into the summary, and a link appears only for a non-blank URL. Each playlist
 * card goes to Jte_playlist_cardGenerated.render in list order.
 */
package gg.jte.generated.precompiled.chat;

import fr.zalritia.diggo.lib.web.ChatWebHandler;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_confirm_resultGenerated {
	public static final String JTE_NAME = "chat/_confirm_result.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,7,7,7,7,8,8,8,9,9,10,10,10,10,10,10,10,10,10,10,10,10,11,11,13,13,15,15,16,16,17,17,19,19,21,0,0,0,1,2,3,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String text, boolean error, String linkUrl, String linkLabel, List<ChatWebHandler.ChatPlaylistCard> playlists) {
		jteOutput.writeContent("\n<div class=\"diggo-chat-confirm-swap\" data-chat-confirm-done>\n    <div class=\"diggo-chat-confirm-card ");
		jteOutput.setContext("div", "class");
		// Written in class-attribute context, so error=true yields class "diggo-chat-confirm-card
		// is-error" and false yields "... is-done".
		jteOutput.writeUserContent(error ? "is-error" : "is-done");
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\">\n        <p class=\"diggo-chat-confirm-summary\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(text);
		jteOutput.writeContent("</p>\n        ");
		// Null, empty and whitespace-only URLs all skip the link.
		if (linkUrl != null && !linkUrl.isBlank()) {
			jteOutput.writeContent("\n        <a class=\"diggo-chat-confirm-link\"");
			var __jte_html_attribute_0 = linkUrl;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" hx-boost=\"false\">");
			jteOutput.setContext("a", null);
			// A null or blank label falls back to the URL itself, for example linkLabel null with
			// linkUrl "/p/1" shows "/p/1".
			jteOutput.writeUserContent(linkLabel != null && !linkLabel.isBlank() ? linkLabel : linkUrl);
			jteOutput.writeContent("</a>\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    ");
		// A null or empty list skips the playlist wrapper div entirely.
		if (playlists != null && !playlists.isEmpty()) {
			jteOutput.writeContent("\n    <div class=\"diggo-chat-playlist-list\">\n        ");
			for (ChatWebHandler.ChatPlaylistCard card : playlists) {
				jteOutput.writeContent("\n            ");
				Jte_playlist_cardGenerated.render(jteOutput, jteHtmlInterceptor, card);
				jteOutput.writeContent("\n        ");
			}
			jteOutput.writeContent("\n    </div>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String text = (String)params.get("text");
		// Unboxing means a missing "error" key throws NullPointerException.
		boolean error = (Boolean)params.get("error");
		String linkUrl = (String)params.get("linkUrl");
		String linkLabel = (String)params.get("linkLabel");
		// getOrDefault covers only an absent key; a key mapped to null still passes null, which
		// the check in render tolerates.
		List<ChatWebHandler.ChatPlaylistCard> playlists = (List)params.getOrDefault("playlists", List.of());
		render(jteOutput, jteHtmlInterceptor, text, error, linkUrl, linkLabel, playlists);
	}
}
