/*
 * Renders a strip of playlist cards that tracks can be dropped onto, plus a button for adding
 * another playlist and an empty mount for a picker. Each card carries its playlist id several
 * times: in element ids, in a data attribute and inside inline handlers. Client-side functions use
 * these copies to select, unpin or drop onto that card. The card whose id equals pinnedPlaylistId
 * gets the "pinned" class. renderMap casts the map entries and forwards them to render.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PlaylistStripEntry;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_similar_stripGenerated {
	public static final String JTE_NAME = "tracks/_similar_strip.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,7,10,10,10,11,11,12,12,12,12,12,12,12,12,13,13,13,13,13,13,13,13,13,19,19,19,19,21,21,21,23,23,23,23,23,23,23,24,24,24,26,26,28,28,28,30,33,0,0,4,5,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<PlaylistStripEntry> stripPlaylists, String pinnedPlaylistId) {
		jteOutput.writeContent("\n");
		jteOutput.writeContent("\n<div class=\"similar-strip-outer\">\n    <div id=\"similar-strip\" class=\"similar-strip\">\n        <span class=\"strip-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("similar.drop_onto"));
		jteOutput.writeContent("</span>\n        ");
		// With an empty list only the label, the add button and the picker mount are written; a
		// null list throws.
		for (var sp : stripPlaylists) {
			jteOutput.writeContent("\n        <div class=\"playlist-card ");
			jteOutput.setContext("div", "class");
			// The call is made on the entry's id, so a null pinnedPlaylistId just pins nothing.
			// Example: pinned "p2" with cards "p1" and "p2" yields classes "playlist-card " and
			// "playlist-card pinned".
			jteOutput.writeUserContent(sp.playlistId().equals(pinnedPlaylistId) ? "pinned" : "");
			jteOutput.setContext("div", null);
			// The "strip-pl-" and "strip-count-" ids make each card and its count reachable by
			// playlist id, so they must stay unique per playlist.
			jteOutput.writeContent("\" id=\"strip-pl-");
			jteOutput.setContext("div", "id");
			jteOutput.writeUserContent(sp.playlistId());
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"\n            ");
			// The click handler below reads the id back through this.dataset.playlistId.
			var __jte_html_attribute_0 = sp.playlistId();
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" data-playlist-id=\"");
				jteOutput.setContext("div", "data-playlist-id");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\"");
			}
			// A click that lands inside the remove button is ignored by the card, and the button
			// also stops propagation, so unpinning never selects the playlist as well.
			jteOutput.writeContent("\n             onclick=\"if (!event.target.closest('.pl-remove')) selectStripPlaylist(this.dataset.playlistId)\"\n             ondragover=\"event.preventDefault(); this.classList.add('drag-over')\"\n             ondragleave=\"this.classList.remove('drag-over')\"\n             ondrop=\"onStripDrop(event, this)\">\n            <button class=\"pl-remove\" type=\"button\"\n                    onclick=\"event.stopPropagation(); stripUnpin('");
			// The id is inserted inside a quoted script argument, so it is written under the
			// onclick context, which escapes it for that position.
			jteOutput.setContext("button", "onclick");
			jteOutput.writeUserContent(sp.playlistId());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("')\">×</button>\n            <div class=\"pl-name\">\n                <span class=\"pl-name-link\"><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i> ");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(sp.name());
			jteOutput.writeContent("</span>\n            </div>\n            <div class=\"pl-meta\" id=\"strip-count-");
			jteOutput.setContext("div", "id");
			jteOutput.writeUserContent(sp.playlistId());
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("div", null);
			// The card count is formatted from the entry's trackCount through the
			// "similar.n_tracks" message.
			jteOutput.writeUserContent(Messages.t("similar.n_tracks", sp.trackCount()));
			jteOutput.writeContent("</div>\n            <div class=\"pl-hint\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(Messages.t("similar.drag_add"));
			jteOutput.writeContent("</div>\n        </div>\n        ");
		}
		jteOutput.writeContent("\n        <button class=\"strip-add-btn\" type=\"button\"\n                onclick=\"toggleStripPicker(this)\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("similar.add_playlist"));
		jteOutput.writeContent("</button>\n    </div>\n    ");
		// The mount is left empty and sits outside the "similar-strip" div, so content placed
		// there does not appear among the cards.
		jteOutput.writeContent("\n    <div id=\"strip-picker-mount\" class=\"strip-picker-mount\"></div>\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		List<PlaylistStripEntry> stripPlaylists = (List<PlaylistStripEntry>)params.get("stripPlaylists");
		String pinnedPlaylistId = (String)params.get("pinnedPlaylistId");
		render(jteOutput, jteHtmlInterceptor, stripPlaylists, pinnedPlaylistId);
	}
}
