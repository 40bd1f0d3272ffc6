/*
 * Renders a track's artwork image and wraps it in a play button when playable is true. Both
 * branches write the same img: source /artwork/ plus the track id, an empty alt, draggable off,
 * and an onerror hook that calls artworkFallbackSmall on the element. The button form adds a
 * data-row-play attribute holding the track id, a localized play title and a play icon overlay.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_artwork_play_cellGenerated {
	public static final String JTE_NAME = "tracks/_artwork_play_cell.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,3,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,5,5,5,5,8,8,8,8,8,8,8,8,8,12,12,13,13,13,13,16,16,16,16,16,16,16,16,16,18,18,19,0,0,1,2,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String trackId, boolean playable) {
		if (playable) {
			jteOutput.writeContent("\n<button class=\"artwork-play-btn\"");
			// A null track id leaves out data-row-play entirely.
			String trackIdAttr = trackId;
			if (TemplateUtils.isAttributeRendered(trackIdAttr)) {
				jteOutput.writeContent(" data-row-play=\"");
				jteOutput.setContext("button", "data-row-play");
				jteOutput.writeUserContent(trackIdAttr);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			// The title comes from the message key action.play and is omitted when the lookup
			// returns null.
			String playLabel = Messages.t("action.play");
			if (TemplateUtils.isAttributeRendered(playLabel)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(playLabel);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n    <img src=\"/artwork/");
			jteOutput.setContext("img", "src");
			jteOutput.writeUserContent(trackId);
			jteOutput.setContext("img", null);
			jteOutput.writeContent("\"\n         class=\"track-artwork\"\n         alt=\"\"\n        ");
			// The literal is never null, so draggable="false" is always written, which stops the
			// artwork from being dragged out of the list.
			String draggable = "false";
			if (TemplateUtils.isAttributeRendered(draggable)) {
				jteOutput.writeContent(" draggable=\"");
				jteOutput.setContext("img", "draggable");
				jteOutput.writeUserContent(draggable);
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n         onerror=\"artworkFallbackSmall(this)\">\n    <span class=\"play-overlay\"><i class=\"fa-solid fa-play\"></i></span>\n</button>\n");
		} else {
			jteOutput.writeContent("\n<img src=\"/artwork/");
			jteOutput.setContext("img", "src");
			jteOutput.writeUserContent(trackId);
			jteOutput.setContext("img", null);
			jteOutput.writeContent("\"\n     class=\"track-artwork\"\n     alt=\"\"\n    ");
			String draggable = "false";
			if (TemplateUtils.isAttributeRendered(draggable)) {
				jteOutput.writeContent(" draggable=\"");
				jteOutput.setContext("img", "draggable");
				jteOutput.writeUserContent(draggable);
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n     onerror=\"artworkFallbackSmall(this)\">\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// playable has no default: an absent entry is null, and unboxing it to boolean throws
		// NullPointerException.
		render(jteOutput, jteHtmlInterceptor, (String)params.get("trackId"), (boolean)params.get("playable"));
	}
}
