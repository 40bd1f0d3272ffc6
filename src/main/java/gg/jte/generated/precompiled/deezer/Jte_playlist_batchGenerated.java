/*
 * Renders one page of a Deezer playlist version scan as an HTML fragment. Each track section is
 * handed to the candidates template, and when another page exists a link is added that fetches it.
 * renderMap looks up the same parameters in a map, casts them and calls render, so both entry
 * points write the same markup. The wrapper div is the target of its own next link, so each batch
 * that loads replaces the one before it in place.
 */
package gg.jte.generated.precompiled.deezer;

import fr.zalritia.diggo.lib.web.DeezerVersionsWebHandler;
import fr.zalritia.diggo.lib.web.Messages;

public final class Jte_playlist_batchGenerated {
	public static final String JTE_NAME = "deezer/_playlist_batch.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,12,12,14,18,20,20,21,21,23,23,23,23,23,23,23,23,23,23,23,23,24,24,24,24,24,24,24,24,24,24,24,24,29,29,29,31,31,33,0,0,4,5,6,7,8,9,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String playlistId, int page, java.lang.String mode, java.util.List<DeezerVersionsWebHandler.DeezerTrackSection> sections, boolean hasNext, int nextPage) {
		jteOutput.writeContent("\n<div class=\"deezer-versions-playlist-batch\">\n    ");
		// Sections are written in list order. An empty list yields only the wrapper div and, if
		// hasNext is true, the link.
		for (var section : sections) {
			jteOutput.writeContent("\n    <div class=\"deezer-versions-local-track\">\n        ");
			// Each section's local track and candidate list go to the candidates template with
			// this batch's mode, which writes into the same output.
			gg.jte.generated.precompiled.deezer.Jte_candidatesGenerated.render(jteOutput, jteHtmlInterceptor, section.localTrack(), section.candidates(), mode, "", false);
			jteOutput.writeContent("\n    </div>\n    ");
		}
		jteOutput.writeContent("\n    ");
		// The next-page URL is written twice, into href and into hx-get. With playlistId "p1",
		// nextPage 3 and mode "m", both read /deezer/versions/playlist/p1?page=3&mode=m.
		if (hasNext) {
			jteOutput.writeContent("\n    <a class=\"tool-btn deezer-versions-next\"\n       href=\"/deezer/versions/playlist/");
			// Setting the href attribute context makes writeUserContent escape the value for that
			// attribute. Resetting it to null returns to plain markup before the next literal
			// text.
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(playlistId);
			jteOutput.setContext("a", null);
			jteOutput.writeContent("?page=");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(nextPage);
			jteOutput.setContext("a", null);
			jteOutput.writeContent("&mode=");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(mode);
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\"\n       hx-get=\"/deezer/versions/playlist/");
			jteOutput.setContext("a", "hx-get");
			jteOutput.writeUserContent(playlistId);
			jteOutput.setContext("a", null);
			jteOutput.writeContent("?page=");
			jteOutput.setContext("a", "hx-get");
			jteOutput.writeUserContent(nextPage);
			jteOutput.setContext("a", null);
			jteOutput.writeContent("&mode=");
			jteOutput.setContext("a", "hx-get");
			jteOutput.writeUserContent(mode);
			jteOutput.setContext("a", null);
			// htmx swaps the response in for the enclosing batch div as outerHTML, and
			// hx-disinherit stops this link from inheriting htmx attributes set on its ancestors.
			jteOutput.writeContent("\"\n       hx-target=\"closest .deezer-versions-playlist-batch\"\n       hx-swap=\"outerHTML\"\n       hx-select=\"unset\"\n       hx-disinherit=\"*\">\n        ");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("deezer.versions.scan_next"));
			jteOutput.writeContent("\n    </a>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	/**
	 * Each value is read by name. A missing page, hasNext or nextPage entry throws
	 * NullPointerException when it is unboxed, and a value of another type throws
	 * ClassCastException.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		String playlistId = (String)params.get("playlistId");
		int page = (Integer)params.get("page");
		java.lang.String mode = (java.lang.String)params.get("mode");
		java.util.List<DeezerVersionsWebHandler.DeezerTrackSection> sections = (java.util.List<DeezerVersionsWebHandler.DeezerTrackSection>)params.get("sections");
		boolean hasNext = (Boolean)params.get("hasNext");
		int nextPage = (Integer)params.get("nextPage");
		render(jteOutput, jteHtmlInterceptor, playlistId, page, mode, sections, hasNext, nextPage);
	}
}
