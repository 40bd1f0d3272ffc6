/*
 * Renders one playlist card for the chat view. The shared playlist body renderer draws the card
 * first, with its final argument fixed to true. Only when the card is not a folder does it then
 * append an attach button, which carries the card's id and name as data attributes. Before each
 * attribute value is written, the output context is switched to that button attribute so jte
 * escapes it for attribute use, and afterwards it is reset to null.
 */
package gg.jte.generated.precompiled.chat;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_playlist_cardGenerated {
	public static final String JTE_NAME = "chat/_playlist_card.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,11,12,12,18,18,18,18,18,18,18,18,18,19,19,19,19,19,19,19,19,19,20,20,20,20,20,20,20,20,20,22,22,22,25,25,26,0,0,3,0,0,0};
	/**
	 * card must be non-null, because name() is read at the body call before any check; name() is
	 * then read again for the button's label attribute.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.ChatWebHandler.ChatPlaylistCard card) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.playlists.Jte_fiche_bodyGenerated.render(jteOutput, jteHtmlInterceptor, card.name(), card.folderPath(), card.stats(), card.folder(), card.browseUrl(), true);
		jteOutput.writeContent("\n");
		// Folders get no attach button, so only a card with folder() false can be attached from
		// chat.
		if (!card.folder()) {
			jteOutput.writeContent("\n<div class=\"diggo-chat-track-actions diggo-chat-playlist-actions\">\n    <button type=\"button\"\n            class=\"diggo-chat-track-attach diggo-chat-playlist-attach\"\n            data-chat-attach-playlist\n            data-chat-ask-type=\"playlist\"\n           ");
			String id = card.id();
			// If isAttributeRendered rejects the id, for example when it is null, the whole
			// data-chat-ask-id attribute is left out rather than written as an empty value.
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(id)) {
				jteOutput.writeContent(" data-chat-ask-id=\"");
				jteOutput.setContext("button", "data-chat-ask-id");
				jteOutput.writeUserContent(id);
				// Resetting to the bare button context stops later writes from being escaped as if
				// they were still inside this attribute.
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n           ");
			String name = card.name();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(name)) {
				jteOutput.writeContent(" data-chat-ask-label=\"");
				jteOutput.setContext("button", "data-chat-ask-label");
				jteOutput.writeUserContent(name);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n           ");
			// The tooltip and the visible label below both come from the chat.playlist.attach key,
			// so they share one lookup key.
			String attachTitle = fr.zalritia.diggo.lib.web.Messages.t("chat.playlist.attach");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(attachTitle)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(attachTitle);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        <i class=\"fa-solid fa-paperclip\" aria-hidden=\"true\"></i>\n        ");
			// The context is set to element body before the label is written, so the label is
			// escaped as HTML text and not as an attribute value.
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("chat.playlist.attach"));
			jteOutput.writeContent("\n    </button>\n</div>\n");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * Map entry point: the card is read from the "card" key and cast. A missing key gives null,
	 * which throws NullPointerException at the first accessor call in render.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.ChatWebHandler.ChatPlaylistCard)params.get("card"));
	}
}
