/*
 * Renders the artwork block for one side of a track merge view, choosing between a clickable play
 * button wrapped around the image and a plain image. A playable side puts the track id, cue JSON,
 * player format and a title on the button's data attributes and title. Both forms load the image
 * from /artwork/ followed by the track id and call artworkFallbackLarge in the browser if loading
 * fails.
 */
package gg.jte.generated.precompiled.tracks;

import java.util.Map;

public final class Jte_merge_track_artworkGenerated {
	public static final String JTE_NAME = "tracks/_merge_track_artwork.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,7,7,8,8,8,8,8,8,8,8,8,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,10,10,10,10,10,10,10,10,10,10,10,10,10,14,14,15,15,15,15,15,15,15,15,15,15,15,15,15,17,17,19,0,0,4,0,0,0};
	/**
	 * Requires a non-null side whose track() is non-null, since track().id() is read
	 * unconditionally in both branches.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.MergeTrackSideView side) {
		jteOutput.writeContent("\n<div class=\"merge-side-artwork-wrap\">\n    ");
		// The play button and its overlay icon appear only when side.playable() is true.
		if (side.playable()) {
			jteOutput.writeContent("\n    <button type=\"button\" class=\"detail-artwork-play-btn\"");
			String trackId = null;
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(trackId = side.track().id())) {
			jteOutput.writeContent(" data-detail-play=\"");
				jteOutput.setContext("button", "data-detail-play");
			jteOutput.writeUserContent(trackId);
				jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n           ");
			String cueData = null;
			// Cue data goes into a data attribute, escaped for that attribute context, and is left
			// out when it is not rendered.
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(cueData = side.cueDataJson())) {
			jteOutput.writeContent(" data-play-cues=\"");
				jteOutput.setContext("button", "data-play-cues");
			jteOutput.writeUserContent(cueData);
				jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
			}
			String playerFormat = null;
			// The format attribute comes from TrackFileFormat.playerCodec for this track and is
			// dropped when that call gives a value that is not rendered.
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(playerFormat = fr.zalritia.diggo.lib.web.TrackFileFormat.playerCodec(side.track()))) {
			jteOutput.writeContent(" data-play-format=\"");
				jteOutput.setContext("button", "data-play-format");
			jteOutput.writeUserContent(playerFormat);
				jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
			}
			String title = null;
			// The button title is Messages.t for "merge.play_named" with the side's display name
			// as its argument.
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(title = fr.zalritia.diggo.lib.web.Messages.t("merge.play_named", side.displayName()))) {
			jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(title);
				jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        <img src=\"/artwork/");
			// The track id is written in the img src attribute context, so it is escaped for that
			// attribute after the literal /artwork/ prefix.
			jteOutput.setContext("img", "src");
			jteOutput.writeUserContent(side.track().id());
			jteOutput.setContext("img", null);
			jteOutput.writeContent("\" class=\"detail-artwork merge-side-artwork\"");
			String altText = null;
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(altText = fr.zalritia.diggo.lib.web.Messages.t("common.artwork"))) {
			jteOutput.writeContent(" alt=\"");
				jteOutput.setContext("img", "alt");
			jteOutput.writeUserContent(altText);
				jteOutput.setContext("img", null);
			jteOutput.writeContent("\"");
			}
			// The onerror handler stays on the image inside the button, so a failed image load
			// still runs the fallback in the playable form too.
			jteOutput.writeContent("\n             onerror=\"artworkFallbackLarge(this)\">\n        <span class=\"play-overlay-lg\"><i class=\"fa-solid fa-play\"></i></span>\n    </button>\n    ");
		} else {
			// Non-playable form: the same image markup and fallback with no button, cue or format
			// attributes.
			jteOutput.writeContent("\n    <img src=\"/artwork/");
			jteOutput.setContext("img", "src");
			jteOutput.writeUserContent(side.track().id());
			jteOutput.setContext("img", null);
			jteOutput.writeContent("\" class=\"detail-artwork merge-side-artwork\"");
			String altText = null;
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(altText = fr.zalritia.diggo.lib.web.Messages.t("common.artwork"))) {
			jteOutput.writeContent(" alt=\"");
				jteOutput.setContext("img", "alt");
			jteOutput.writeUserContent(altText);
				jteOutput.setContext("img", null);
			jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n         onerror=\"artworkFallbackLarge(this)\">\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	/**
	 * Casts the "side" entry to MergeTrackSideView; a missing entry makes render fail when it
	 * calls side.playable().
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.MergeTrackSideView)params.get("side"));
	}
}
