/*
 * Renders a full page for one statistics category by passing the layout renderer a page title and
 * an HtmlContent body. The body writes a back link to /stats, the category heading, a line
 * counting rows against total tracks, and a card built from the rows. The card's scale is the
 * highest row count, with 1 used when there are no rows. renderMap unpacks a parameter map into
 * render.
 */
package gg.jte.generated.precompiled.stats;

import fr.zalritia.diggo.lib.web.Messages;

@SuppressWarnings("unchecked")
public final class JtecategoryGenerated {
	/**
	 * Template path that jte uses to identify this renderer.
	 */
	public static final String JTE_NAME = "stats/category.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,10,10,10,12,12,12,13,13,13,14,14,14,15,20,22,22,22,23,0,0,5,6,7,8,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<fr.zalritia.diggo.lib.web.StatRow> rows, String title, String category, fr.zalritia.diggo.lib.stats.LibraryStats stats) {
		jteOutput.writeContent("\n");
		// Page title joins the category title and the localized stats page name, for example
		// "Genres — " followed by the translation of page.stats.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, (title + " — " + Messages.t("page.stats")), new gg.jte.html.HtmlContent() {
			// This jteOutput parameter shadows the outer one, so the body goes to whatever output
			// the layout passes in.
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    <a class=\"back-link\" href=\"/stats\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("common.back_stats"));
				jteOutput.writeContent("</a>\n    <h2 class=\"stats-page-title\">");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(title);
				jteOutput.writeContent("</h2>\n    <p class=\"stat-category-count\">");
				jteOutput.setContext("p", null);
				// The message receives two arguments: the number of rows and the library's total
				// track count, for example 12 and 340.
				jteOutput.writeUserContent(Messages.t("stats.entries_tracks", rows.size(), stats.totalTracks()));
				jteOutput.writeContent("</p>\n    ");
				// Counts 5, 9 and 2 give a scale of 9; an empty list is short-circuited to 1, so
				// orElse(1) only backs that same case.
				gg.jte.generated.precompiled.stats.Jte_cardGenerated.render(jteOutput, jteHtmlInterceptor, title, rows, null, (rows.isEmpty() ? 1 : rows.stream().mapToInt(r -> r.count()).max().orElse(1)));
				jteOutput.writeContent("\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Expects the keys rows, title, category and stats; a value of the wrong type fails with
	 * ClassCastException.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		java.util.List<fr.zalritia.diggo.lib.web.StatRow> rows = (java.util.List<fr.zalritia.diggo.lib.web.StatRow>)params.get("rows");
		String title = (String)params.get("title");
		String category = (String)params.get("category");
		fr.zalritia.diggo.lib.stats.LibraryStats stats = (fr.zalritia.diggo.lib.stats.LibraryStats)params.get("stats");
		render(jteOutput, jteHtmlInterceptor, rows, title, category, stats);
	}
}
