/*
 * Renders one track card for a chat answer. The artwork is wrapped in a play button only for
 * playable tracks, so the button's opening and closing tags are written under the same test. The
 * facts line is assembled in Java by joining whichever of BPM, key, genre and duration are present
 * with " · ". The attach button carries the ask type "track" with the card's id and title for the
 * client script. renderMap reads the card from the parameter map and calls render.
 */
package gg.jte.generated.precompiled.chat;

import fr.zalritia.diggo.lib.web.ChatWebHandler;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

/**
 * One track card in a chat answer: artwork with a play button for a playable track, title (link to
 * the track), artist and the short facts line, and the attach button that adds the track to the
 * next question (data-chat-attach-track with the ask type, id and label, like the playlist card).
 */
public final class Jte_track_cardGenerated {
	public static final String JTE_NAME = "chat/_track_card.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,16,16,17,17,19,19,21,21,23,23,25,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, ChatWebHandler.ChatTrackCard card) {
		jteOutput.writeContent("\n<div class=\"diggo-chat-track\" data-track-id=\"");
		jteOutput.setContext("div", "data-track-id");
		// render reads card.id() first, so a card must always be supplied; renderMap passes null
		// through when the key is missing.
		jteOutput.writeUserContent(card.id());
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\">\n");
		// This opening tag and the closing one further down both depend on card.playable();
		// changing one test without the other breaks the nesting of the markup.
		if (card.playable()) {
			jteOutput.writeContent("    <button type=\"button\" class=\"diggo-chat-track-play\" data-detail-play=\"");
			jteOutput.setContext("button", "data-detail-play");
			jteOutput.writeUserContent(card.id());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
			String format = card.playerFormat();
			// data-play-format is written only when isAttributeRendered accepts the format, so a
			// missing format drops the whole attribute instead of leaving an empty one.
			if (TemplateUtils.isAttributeRendered(format)) {
				jteOutput.writeContent(" data-play-format=\"");
				jteOutput.setContext("button", "data-play-format");
				jteOutput.writeUserContent(format);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n");
		}
		jteOutput.writeContent("        <img class=\"diggo-chat-track-art\" src=\"");
		jteOutput.setContext("img", "src");
		jteOutput.writeUserContent(card.artworkUrl());
		jteOutput.setContext("img", null);
		// If the artwork fails to load, the onerror handler calls artworkFallbackSmall on the
		// image.
		jteOutput.writeContent("\" alt=\"\" loading=\"lazy\" onerror=\"artworkFallbackSmall(this)\">\n");
		if (card.playable()) {
			jteOutput.writeContent("    </button>\n");
		}
		jteOutput.writeContent("    <div class=\"diggo-chat-track-text\">\n        <a class=\"diggo-chat-track-title\" href=\"");
		jteOutput.setContext("a", "href");
		jteOutput.writeUserContent(card.trackUrl());
		jteOutput.setContext("a", null);
		jteOutput.writeContent("\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(card.title());
		jteOutput.writeContent("</a>\n        <span class=\"diggo-chat-track-artist\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(card.artist());
		jteOutput.writeContent("</span>\n        <span class=\"diggo-chat-track-facts\">");
		jteOutput.setContext("span", null);
		// Each fact is appended with a separator only when the builder already holds text, so
		// there is never a leading or doubled " · ".
		StringBuilder facts = new StringBuilder();
		// A null or non-positive BPM is skipped. %.0f under Locale.ROOT rounds to a whole number
		// with a plain decimal form whatever the default locale, for example 127.6 gives "128
		// BPM".
		if (card.bpm() != null && card.bpm() > 0) facts.append(String.format(java.util.Locale.ROOT, "%.0f BPM", card.bpm()));
		// Example: BPM null, key "8A" and genre "House" give "8A · House", because the key starts
		// an empty builder with no separator.
		if (card.key() != null && !card.key().isEmpty()) facts.append(facts.isEmpty() ? "" : " · ").append(card.key());
		if (card.genre() != null && !card.genre().isEmpty()) facts.append(facts.isEmpty() ? "" : " · ").append(card.genre());
		if (card.durationLabel() != null && !card.durationLabel().isEmpty()) facts.append(facts.isEmpty() ? "" : " · ").append(card.durationLabel());
		// When all four facts are missing, the span is written empty rather than left out.
		jteOutput.writeUserContent(facts.toString());
		jteOutput.writeContent("</span>\n    </div>\n    <div class=\"diggo-chat-track-actions\">\n        <button type=\"button\" class=\"diggo-chat-track-attach\" data-chat-attach-track data-chat-ask-type=\"track\" data-chat-ask-id=\"");
		// The id and title go into data attributes that the attach script reads to add this track
		// to the next question.
		jteOutput.setContext("button", "data-chat-ask-id");
		jteOutput.writeUserContent(card.id());
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\" data-chat-ask-label=\"");
		jteOutput.setContext("button", "data-chat-ask-label");
		jteOutput.writeUserContent(card.title());
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\" title=\"");
		jteOutput.setContext("button", "title");
		// The button's tooltip reuses the same "chat.ask" message as the composer placeholder.
		jteOutput.writeUserContent(Messages.t("chat.ask"));
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\"><i class=\"fa-solid fa-paperclip\" aria-hidden=\"true\"></i></button>\n    </div>\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		ChatWebHandler.ChatTrackCard card = (ChatWebHandler.ChatTrackCard)params.get("card");
		render(jteOutput, jteHtmlInterceptor, card);
	}
}
