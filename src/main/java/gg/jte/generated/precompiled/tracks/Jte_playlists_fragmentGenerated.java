/*
 * Renders the #track-playlists block for one track: a heading, the playlists the track belongs to,
 * and an add button that loads the picker. Each item links to the track listing filtered by that
 * playlist and highlighting this track. Each item also has a remove button that sends hx-delete to
 * /tracks/{trackId}/playlists/{playlistId} and swaps the returned #track-playlists in for the
 * current one. The add button fetches /tracks/{trackId}/playlists/picker and places the response's
 * #playlist-picker inside the empty #playlist-picker-container at the end. renderMap unpacks
 * trackId and playlists and calls render.
 */
package gg.jte.generated.precompiled.tracks;

public final class Jte_playlists_fragmentGenerated {
	public static final String JTE_NAME = "tracks/_playlists_fragment.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,8,8,8,9,9,11,11,13,13,13,13,13,13,13,13,13,13,13,13,13,13,13,13,13,13,15,15,15,15,15,15,15,15,19,19,19,19,19,19,19,19,19,21,21,23,23,26,26,26,26,29,29,29,33,0,0,4,5,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String trackId, java.util.List<fr.zalritia.diggo.lib.model.PlaylistRef> playlists) {
		jteOutput.writeContent("\n<div id=\"track-playlists\">\n    <h3 class=\"detail-section-title\">");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.playlists"));
		jteOutput.writeContent("</h3>\n    ");
		// With no playlists, the ul is omitted entirely, but the heading and add button are still
		// written.
		if (!playlists.isEmpty()) {
			jteOutput.writeContent("\n    <ul class=\"detail-playlists\">\n        ");
			for (var ref : playlists) {
				jteOutput.writeContent("\n            <li class=\"playlist-item\">\n                <a href=\"/tracks?playlist=");
				// Both values are written in href context. For example, playlistId "p9" and
				// trackId "t1" give /tracks?playlist=p9&highlight=t1.
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(ref.playlistId());
				jteOutput.setContext("a", null);
				jteOutput.writeContent("&highlight=");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(trackId);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\" class=\"playlist-back-link\">");
				// When folderPath is set, the link text is prefixed with the path; for example,
				// "Work" and "Focus" give "Work / Focus". Otherwise only the name is shown.
				if (ref.folderPath() != null) {
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(ref.folderPath());
					jteOutput.writeContent(" / ");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(ref.playlistName());
				}
				else {
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(ref.playlistName());
				}
				jteOutput.writeContent("</a>\n                <button class=\"btn-remove-playlist\"\n                        hx-delete=\"/tracks/");
				jteOutput.setContext("button", "hx-delete");
				jteOutput.writeUserContent(trackId);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("/playlists/");
				jteOutput.setContext("button", "hx-delete");
				jteOutput.writeUserContent(ref.playlistId());
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"\n                        hx-target=\"#track-playlists\"\n                        hx-select=\"#track-playlists\"\n                        hx-swap=\"outerHTML\"\n                       ");
				// The button gets a title only when isAttributeRendered accepts the message.
				var __jte_html_attribute_0 = fr.zalritia.diggo.lib.web.Messages.t("tracks.remove_from_playlist");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("button", "title");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">×</button>\n            </li>\n        ");
			}
			jteOutput.writeContent("\n    </ul>\n    ");
		}
		jteOutput.writeContent("\n    <div class=\"add-playlist-row\">\n        <button class=\"btn-add-playlist\"\n                hx-get=\"/tracks/");
		jteOutput.setContext("button", "hx-get");
		jteOutput.writeUserContent(trackId);
		jteOutput.setContext("button", null);
		jteOutput.writeContent("/playlists/picker\"\n                hx-target=\"#playlist-picker-container\"\n                hx-select=\"#playlist-picker\"\n                hx-swap=\"innerHTML\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.add_to_playlist"));
		jteOutput.writeContent("</button>\n    </div>\n    <div id=\"playlist-picker-container\"></div>\n</div>\n");
	}
	/**
	 * Missing keys reach render as null, and a null playlists throws NullPointerException at
	 * isEmpty.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		String trackId = (String)params.get("trackId");
		java.util.List<fr.zalritia.diggo.lib.model.PlaylistRef> playlists = (java.util.List<fr.zalritia.diggo.lib.model.PlaylistRef>)params.get("playlists");
		render(jteOutput, jteHtmlInterceptor, trackId, playlists);
	}
}
