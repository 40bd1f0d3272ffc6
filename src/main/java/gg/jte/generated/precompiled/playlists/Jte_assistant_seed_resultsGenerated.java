/*
 * Renders the seed-search results for the playlist assistant as a list of tracks, each inside its
 * own small POST form. Each form submits the track id and the target playlist id to the assistant
 * seed endpoint. With no tracks it prints a no-results message only when a query was typed, so an
 * empty search box yields no visible output.
 */
package gg.jte.generated.precompiled.playlists;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

public final class Jte_assistant_seed_resultsGenerated {
	public static final String JTE_NAME = "playlists/_assistant_seed_results.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,8,8,9,9,10,10,10,11,11,12,12,14,14,16,18,18,18,18,18,18,18,18,18,19,19,19,19,19,19,19,19,19,21,21,21,22,22,22,26,26,28,28,29,0,0,4,5,6,0,0,0};
	/**
	 * tracks and q must be non-null, as isEmpty is called on both; playlistId is only written into
	 * hidden fields.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<Track> tracks, String playlistId, String q) {
		jteOutput.writeContent("\n");

if (tracks.isEmpty()) {

		jteOutput.writeContent("\n    ");

    // Example: empty tracks with q "" emits only newlines, while q "abc" emits the no-results
    // paragraph.
    if (!q.isEmpty()) {
    
				jteOutput.writeContent("\n    <p class=\"assistant-seed-empty\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("assistant.no_results"));
				jteOutput.writeContent("</p>\n    ");

    }
    
				jteOutput.writeContent("\n");
} else {
				jteOutput.writeContent("\n<ul class=\"assistant-seed-list\">\n    ");
				for (Track track : tracks) {
					jteOutput.writeContent("\n    <li>\n        ");
					// hx-boost="false" makes the form submit as a normal browser POST with full
					// navigation, even if an ancestor enables htmx boosting.
					jteOutput.writeContent("\n        <form class=\"assistant-seed-form\" method=\"post\" action=\"/playlists/assistant/seed\" hx-boost=\"false\">\n            <input type=\"hidden\" name=\"trackId\"");
					String trackId = track.id();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(trackId)) {
						jteOutput.writeContent(" value=\"");
						jteOutput.setContext("input", "value");
						jteOutput.writeUserContent(trackId);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n            <input type=\"hidden\" name=\"playlist\"");
					String playlistIdAttr = playlistId;
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(playlistIdAttr)) {
						jteOutput.writeContent(" value=\"");
						jteOutput.setContext("input", "value");
						jteOutput.writeUserContent(playlistIdAttr);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n            <button type=\"submit\" class=\"assistant-seed-item\">\n                <span class=\"assistant-seed-title\">");
					jteOutput.setContext("span", null);
					// A null title falls back to the translated untitled label and a null artist
					// to an empty span, so each button always holds both spans.
					jteOutput.writeUserContent(track.title() != null ? track.title() : Messages.t("similar.untitled"));
					jteOutput.writeContent("</span>\n                <span class=\"assistant-seed-artist\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(track.artist() != null ? track.artist().name() : "");
					jteOutput.writeContent("</span>\n            </button>\n        </form>\n    </li>\n    ");
				}
				jteOutput.writeContent("\n</ul>\n");
}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		List<Track> tracks = (List<Track>)params.get("tracks");
		String playlistId = (String)params.get("playlistId");
		String q = (String)params.get("q");
		render(jteOutput, jteHtmlInterceptor, tracks, playlistId, q);
	}
}
