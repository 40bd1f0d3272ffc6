/*
 * Renders the full help page by passing the shared help body to the site layout as its content.
 * bare is fixed to false, so no link or hidden field carries chrome=bare.
 */
package gg.jte.generated.precompiled.help;

import fr.zalritia.diggo.core.HelpPage;
import fr.zalritia.diggo.core.HelpSearchHit;
import fr.zalritia.diggo.lib.web.HelpHtml;

import java.util.List;
import java.util.Map;

public final class JtepageGenerated {
	public static final String JTE_NAME = "help/page.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,14,14,14,15,15,16,16,16,17,0,0,5,6,7,8,9,10,11,12,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String title, List<HelpPage> pages, List<HelpPage> releases, boolean notFound, HelpPage page, HelpHtml bodyHtml, String searchQuery, List<HelpSearchHit> hits) {
		jteOutput.writeContent("\n");
		// The anonymous HtmlContent captures the parameters and writes the body only when the
		// layout calls writeTo. Where the body lands is therefore decided by the layout.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, title, new gg.jte.html.HtmlContent() {
			@Override
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n    ");
				Jte_bodyGenerated.render(jteOutput, jteHtmlInterceptor, pages, releases, notFound, false, page, bodyHtml, searchQuery, hits);
				jteOutput.writeContent("\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Unlike the other templates, title, pages, releases and notFound use get with no default.
	 * notFound is unboxed from Boolean, so a missing key throws NullPointerException. Null pages
	 * or releases are tolerated by the body.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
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
