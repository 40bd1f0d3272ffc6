/*
 * Renders the page where a user picks a seed track for the playlist assistant, wrapped in the
 * shared layout with a translated tab title. An empty playlistId means there is no target
 * playlist, so a generic hint is shown; otherwise a badge and a hint name the playlist. The search
 * box uses htmx to send a GET to the seed-search endpoint 300 ms after its text changes. That
 * request carries the box's value as q plus the URL-encoded playlist id, and the response goes
 * into the empty results div at the bottom.
 */
package gg.jte.generated.precompiled.playlists;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Jte_assistant_seedGenerated {
	public static final String JTE_NAME = "playlists/_assistant_seed.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,7,7,8,8,10,10,10,12,12,12,12,12,12,12,12,12,13,13,13,15,15,16,16,16,16,16,16,16,16,16,18,18,18,20,20,20,21,21,22,22,22,23,23,26,26,26,26,26,26,26,26,26,28,28,28,28,36,36,36,37,0,0,4,5,0,0,0};
	/**
	 * playlistId must be non-null, since both isEmpty and URLEncoder.encode are called on it;
	 * playlistName is only used when playlistId is non-empty.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String playlistId, String playlistName) {
		jteOutput.writeContent("\n");

boolean hasPlaylist = !playlistId.isEmpty();

		jteOutput.writeContent("\n");

// Encoded once up front because it lands in a query string; for example an id of "a b&c" becomes
// "a+b%26c", and writeUserContent then HTML-escapes that for the attribute.
String playlistIdEncoded = URLEncoder.encode(playlistId, StandardCharsets.UTF_8);

		jteOutput.writeContent("\n\n");
		// The anonymous HtmlContent is passed as the layout's body and captures hasPlaylist,
		// playlistId, playlistName and playlistIdEncoded from this method.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("playlists.tab.assistant"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n\n<div class=\"assistant-seed-picker\" id=\"assistant-seed-picker\"");
				String playlistIdAttr = playlistId;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(playlistIdAttr)) {
					jteOutput.writeContent(" data-playlist-id=\"");
					// Switching the output context to the attribute before writing user content
					// makes jte escape the id for an HTML attribute; resetting it to null
					// afterwards returns to plain element content.
					jteOutput.setContext("div", "data-playlist-id");
					jteOutput.writeUserContent(playlistIdAttr);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n    <a class=\"back-link\" href=\"/playlists\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("common.back_playlists"));
				jteOutput.writeContent("</a>\n\n    ");

    if (hasPlaylist) {
    
				jteOutput.writeContent("\n    <div class=\"assistant-target-badge\"");
				String badgePlaylistIdAttr = playlistId;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(badgePlaylistIdAttr)) {
					jteOutput.writeContent(" data-playlist-id=\"");
					jteOutput.setContext("div", "data-playlist-id");
					jteOutput.writeUserContent(badgePlaylistIdAttr);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n        <i class=\"fa-solid fa-thumbtack\"></i>\n        <span>");
				jteOutput.setContext("span", null);
				// The playlist name is handed to the translated messages as an argument, so each
				// message text decides where the name appears.
				jteOutput.writeUserContent(Messages.t("assistant.target_playlist", playlistName));
				jteOutput.writeContent("</span>\n    </div>\n    <p class=\"assistant-seed-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("assistant.seed_empty_playlist", playlistName));
				jteOutput.writeContent("</p>\n    ");

    } else {
    
				jteOutput.writeContent("\n    <p class=\"assistant-seed-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("assistant.pick_seed_track_generic"));
				jteOutput.writeContent("</p>\n    ");

    }
    
				jteOutput.writeContent("\n\n    <input type=\"text\" id=\"assistant-seed-search\" class=\"search-input\"\n          ");
				String placeholder = Messages.t("assistant.search_placeholder");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(placeholder)) {
					jteOutput.writeContent(" placeholder=\"");
					jteOutput.setContext("input", "placeholder");
					jteOutput.writeUserContent(placeholder);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n           autocomplete=\"off\"\n           hx-get=\"/playlists/assistant/seed-search?playlist=");
				jteOutput.setContext("input", "hx-get");
				jteOutput.writeUserContent(playlistIdEncoded);
				jteOutput.setContext("input", null);
				// hx-select="unset" stops any hx-select inherited from an ancestor from filtering
				// the response, so the whole returned fragment is placed in the results div.
				jteOutput.writeContent("\"\n           hx-trigger=\"keyup changed delay:300ms\"\n           hx-target=\"#assistant-seed-results\"\n           hx-select=\"unset\"\n           name=\"q\">\n\n    <div id=\"assistant-seed-results\" class=\"assistant-seed-results\"></div>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Looks up both parameters by name; a missing playlistId arrives as null and render then fails
	 * at isEmpty, so callers must supply it, using an empty string for no playlist.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String playlistId = (String)params.get("playlistId");
		String playlistName = (String)params.get("playlistName");
		render(jteOutput, jteHtmlInterceptor, playlistId, playlistName);
	}
}
