/*
 * Renders a complete standalone help HTML document: a doctype, an html element with an optional
 * lang attribute, a head with the title, icons, stylesheet and a deferred script, then a body with
 * class help-bare whose content comes from Jte_bodyGenerated. renderMap unpacks a parameter map
 * into the typed arguments of render, so both entry points write the same markup.
 */
package gg.jte.generated.precompiled.help;

import fr.zalritia.diggo.core.HelpPage;
import fr.zalritia.diggo.core.HelpSearchHit;
import fr.zalritia.diggo.lib.web.HelpHtml;
import fr.zalritia.diggo.lib.web.Messages;

import java.util.List;
import java.util.Map;

public final class JtebareGenerated {
	public static final String JTE_NAME = "help/bare.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,16,16,16,16,16,16,16,16,16,20,20,20,27,27,30,0,0,6,7,8,9,10,11,12,13,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String title, List<HelpPage> pages, List<HelpPage> releases, boolean notFound, HelpPage page, HelpHtml bodyHtml, String searchQuery, List<HelpSearchHit> hits) {
		jteOutput.writeContent("\n<!DOCTYPE html>\n<html");
		var lang = Messages.htmlLang();
		// The lang attribute, name included, is written only when isAttributeRendered accepts the
		// value; otherwise the html tag is closed without it.
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(lang)) {
			jteOutput.writeContent(" lang=\"");
			// Setting the context to the lang attribute tells the output where the next user
			// content lands, so it can escape it for that attribute. The context is reset right
			// after, so later content is not treated as attribute text.
			jteOutput.setContext("html", "lang");
			jteOutput.writeUserContent(lang);
			jteOutput.setContext("html", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n<head>\n    <meta charset=\"UTF-8\">\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n    <title>");
		jteOutput.setContext("title", null);
		jteOutput.writeUserContent(title);
		jteOutput.writeContent(" — Diggo Help</title>\n    <link rel=\"icon\" href=\"/static/favicon.svg\" type=\"image/svg+xml\">\n    <link rel=\"icon\" href=\"/static/favicon.ico\" sizes=\"any\">\n    <link rel=\"stylesheet\" href=\"/static/style.css\">\n    <script src=\"/static/tauri-open-external.js\" defer></script>\n</head>\n<body class=\"help-bare\">\n    ");
		// The fourth argument is the fixed value true rather than a caller parameter; all other
		// arguments except title are forwarded unchanged.
		Jte_bodyGenerated.render(jteOutput, jteHtmlInterceptor, pages, releases, notFound, true, page, bodyHtml, searchQuery, hits);
		jteOutput.writeContent("\n</body>\n</html>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Only the last four keys have fallbacks: page, bodyHtml and hits become null and
		// searchQuery becomes an empty string. A missing notFound gives a null Boolean, which
		// throws NullPointerException when unboxed to the boolean parameter, and a value of the
		// wrong type throws ClassCastException.
		render(jteOutput, jteHtmlInterceptor, 
			(String)params.get("title"), 
			(List<HelpPage>)params.get("pages"), 
			(List<HelpPage>)params.get("releases"), 
			(Boolean)params.get("notFound"), 
			(HelpPage)params.getOrDefault("page", null), 
			(HelpHtml)params.getOrDefault("bodyHtml", null), 
			(String)params.getOrDefault("searchQuery", ""), 
			(List<HelpSearchHit>)params.getOrDefault("hits", null)
		);
	}
}
