/*
 * Renders the alternatives head as a div that, while a search runs, polls the server for a fresh
 * copy of itself with htmx, replacing itself with each response. When no search is running and web
 * search is available, it offers a button that starts one. The editor flag travels as a query
 * string on both request paths. renderMap reads "web" and an optional "editor" flag.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.WebAlternativesView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * Head of the alternatives block: the freshness of the cached web results and, when web search is
 * available, the button that starts it (POST /tracks/{id}/alternatives/search, re-rendering the
 * whole block). While a search runs the head polls /tracks/{id}/alternatives/head every 2 s.
 */
public final class Jte_alternatives_headGenerated {
	public static final String JTE_NAME = "tracks/_alternatives_head.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,15,15,16,16,18,18,20,20,22,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, WebAlternativesView web, boolean editor) {
		// Starts with "?" because it is the only query parameter on these paths. For track 42 in
		// the editor the poll path is "/tracks/42/alternatives/head?editor=1".
		String editorQuery = editor ? "?editor=1" : "";
		jteOutput.writeContent("\n<div class=\"alternatives-head\" id=\"alternatives-head\"");
		// The polling attributes are present only while running is true. Each poll replaces the
		// whole div through outerHTML, so the first response rendered with running false carries
		// no hx-trigger, and polling stops.
		if (web.running()) {
			jteOutput.writeContent(" hx-get=\"/tracks/");
			jteOutput.setContext("div", "hx-get");
			jteOutput.writeUserContent(web.trackId() + "/alternatives/head" + editorQuery);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\" hx-trigger=\"every 2s\" hx-target=\"this\" hx-swap=\"outerHTML\" hx-select=\"unset\"");
		}
		jteOutput.writeContent(">\n");
		// The freshness span is skipped when freshness is null or empty.
		if (web.freshness() != null && !web.freshness().isEmpty()) {
			jteOutput.writeContent("    <span class=\"alternatives-freshness\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(web.freshness());
			jteOutput.writeContent("</span>\n");
		}
		// running takes precedence over available: no button is shown during a search. When
		// neither is true, only the freshness text appears.
		if (web.running()) {
			jteOutput.writeContent("    <span class=\"alternatives-running\"><i class=\"fa-solid fa-spinner fa-spin\" aria-hidden=\"true\"></i></span>\n");
		} else if (web.available()) {
			jteOutput.writeContent("    <button type=\"button\" class=\"btn-secondary alternatives-search\" hx-post=\"/tracks/");
			jteOutput.setContext("button", "hx-post");
			// The button's response replaces the whole #track-alternatives block, not just this
			// head.
			jteOutput.writeUserContent(web.trackId() + "/alternatives/search" + editorQuery);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\" hx-target=\"#track-alternatives\" hx-swap=\"outerHTML\" hx-select=\"unset\"><i class=\"fa-solid fa-magnifying-glass\" aria-hidden=\"true\"></i> ");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("tracks.remote.find_version"));
			jteOutput.writeContent("</button>\n");
		}
		jteOutput.writeContent("</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		WebAlternativesView web = (WebAlternativesView)params.get("web");
		// A missing "editor" key defaults to false. A key that is present but null would fail when
		// unboxed.
		boolean editor = (boolean)params.getOrDefault("editor", false);
		render(jteOutput, jteHtmlInterceptor, web, editor);
	}
}
