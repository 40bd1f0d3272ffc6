/*
 * Builds the help layout in two parts: a nav with the search form, the page list and an optional
 * release list, then an article. The article holds exactly one of three contents. suffix and
 * currentSlug are computed once and reused by every link and by the active-entry test. renderMap
 * supplies defaults for absent keys.
 */
package gg.jte.generated.precompiled.help;

import fr.zalritia.diggo.core.HelpPage;
import fr.zalritia.diggo.core.HelpSearchHit;
import fr.zalritia.diggo.lib.web.HelpHtml;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The help docs body shared by the full page and the bare window: a sidebar listing the pages and
 * the release notes, the search form (GET /help/search?q=), then either the search hits, a
 * not-found notice or the page's rendered markdown. Links keep chrome=bare in the bare window.
 */
@SuppressWarnings("unchecked")
public final class Jte_bodyGenerated {
	public static final String JTE_NAME = "help/_body.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,19,19,20,20,22,22,24,24,26,26,28,28,30,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<HelpPage> pages, List<HelpPage> releases, boolean notFound, boolean bare, HelpPage page, HelpHtml bodyHtml, String searchQuery, List<HelpSearchHit> hits) {
		// Appended to every help link so navigation inside the bare window stays bare. For
		// example, slug "intro" gives /help/intro?chrome=bare, or plain /help/intro on the full
		// page.
		String suffix = bare ? "?chrome=bare" : "";
		// With no page the slug is empty, so no sidebar entry is marked active unless a page
		// itself has an empty slug.
		String currentSlug = page == null ? "" : page.slug();
		jteOutput.writeContent("\n<div class=\"help-layout\">\n    <nav class=\"help-nav\">\n        <form class=\"help-search\" method=\"get\" action=\"/help/search\">\n");
		// Carries chrome=bare through the GET search submit, because the form's action has no
		// suffix of its own.
		if (bare) {
			jteOutput.writeContent("            <input type=\"hidden\" name=\"chrome\" value=\"bare\">\n");
		}
		jteOutput.writeContent("            <input type=\"search\" name=\"q\" class=\"field-input\" value=\"");
		jteOutput.setContext("input", "value");
		// A null query renders as an empty value instead of the text "null".
		jteOutput.writeUserContent(searchQuery == null ? "" : searchQuery);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" placeholder=\"");
		jteOutput.setContext("input", "placeholder");
		jteOutput.writeUserContent(Messages.t("help.search.title"));
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\">\n        </form>\n        <ul class=\"help-pages\">\n");
		// A null page list is treated as empty. The release list, by contrast, is written only
		// when it is non-null and has at least one entry.
		for (HelpPage p : pages == null ? List.<HelpPage>of() : pages) {
			jteOutput.writeContent("            <li");
			if (p.slug().equals(currentSlug)) {
				jteOutput.writeContent(" class=\"active\"");
			}
			jteOutput.writeContent("><a href=\"/help/");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(p.slug() + suffix);
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(p.title());
			jteOutput.writeContent("</a></li>\n");
		}
		jteOutput.writeContent("        </ul>\n");
		if (releases != null && !releases.isEmpty()) {
			jteOutput.writeContent("        <ul class=\"help-releases\">\n");
			for (HelpPage r : releases) {
				jteOutput.writeContent("            <li><a href=\"/help/");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(r.slug() + suffix);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(r.title());
				jteOutput.writeContent("</a></li>\n");
			}
			jteOutput.writeContent("        </ul>\n");
		}
		jteOutput.writeContent("    </nav>\n    <article class=\"help-content\">\n");
		// Branch order sets the precedence: a non-null hits list wins over notFound and bodyHtml.
		// An empty hits list shows the no-match notice and still writes an empty ol.
		if (hits != null) {
			jteOutput.writeContent("        <h1>");
			jteOutput.setContext("h1", null);
			jteOutput.writeUserContent(Messages.t("help.search.title"));
			jteOutput.writeContent("</h1>\n");
			if (hits.isEmpty()) {
				jteOutput.writeContent("        <p class=\"help-no-hits\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("common.no_match"));
				jteOutput.writeContent("</p>\n");
			}
			jteOutput.writeContent("        <ol class=\"help-hits\">\n");
			for (HelpSearchHit hit : hits) {
				jteOutput.writeContent("            <li><a href=\"/help/");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(hit.slug() + suffix);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(hit.title());
				// The snippet is HTML the search service built, with the matched words marked.
				jteOutput.writeContent("</a><p class=\"help-snippet\">");
				// The snippet goes through writeContent, which writes it unescaped so its markup
				// survives. A null snippet writes nothing.
				jteOutput.writeContent(hit.snippetHtml() == null ? "" : hit.snippetHtml());
				jteOutput.writeContent("</p></li>\n");
			}
			jteOutput.writeContent("        </ol>\n");
		} else if (notFound || bodyHtml == null) {
			jteOutput.writeContent("        <p class=\"help-not-found\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("common.no_match"));
			jteOutput.writeContent("</p>\n");
		} else {
			jteOutput.writeContent("        <div class=\"help-markdown\">");
			jteOutput.writeUserContent(bodyHtml);
			jteOutput.writeContent("</div>\n");
		}
		jteOutput.writeContent("    </article>\n</div>\n");
	}
	/**
	 * hits defaults to null here, so a map without it renders page mode, not search mode. pages
	 * and releases default to empty lists, and searchQuery to "".
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		List<HelpPage> pages = (List<HelpPage>)params.getOrDefault("pages", List.of());
		List<HelpPage> releases = (List<HelpPage>)params.getOrDefault("releases", List.of());
		boolean notFound = (boolean)params.getOrDefault("notFound", false);
		boolean bare = (boolean)params.getOrDefault("bare", false);
		HelpPage page = (HelpPage)params.getOrDefault("page", null);
		HelpHtml bodyHtml = (HelpHtml)params.getOrDefault("bodyHtml", null);
		String searchQuery = (String)params.getOrDefault("searchQuery", "");
		List<HelpSearchHit> hits = (List<HelpSearchHit>)params.getOrDefault("hits", null);
		render(jteOutput, jteHtmlInterceptor, pages, releases, notFound, bare, page, bodyHtml, searchQuery, hits);
	}
}
