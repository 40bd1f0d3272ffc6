/*
 * Renders the tracks-by-year card. Each decade bucket becomes a collapsible details element whose
 * summary links to a decade search and shows a bar scaled against yearMaxCount. Inside it, one row
 * per year links to a year search, with a bar scaled against that decade's maxYearCount. A final
 * row for tracks without a year appears only when there are any. Search queries come from
 * StatsQueryBuilder and are URL-encoded as UTF-8 before being escaped into href attributes.
 * renderMap unpacks a parameter map into render.
 */
package gg.jte.generated.precompiled.stats;

import fr.zalritia.diggo.lib.web.Messages;

/**
 * Tracks-by-year card with expandable decade groupings.
 */
@SuppressWarnings("unchecked")
public final class Jte_years_cardGenerated {
	/**
	 * Template path that jte uses to identify this renderer.
	 */
	public static final String JTE_NAME = "stats/_years_card.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,0,0,0,0,0,0,14,14,14,16,16,20,20,20,20,21,21,21,22,22,22,22,23,23,23,26,26,28,28,28,28,29,29,29,30,30,30,30,31,31,31,33,33,35,35,37,37,39,39,39,39,40,40,40,41,41,41,41,42,42,42,44,44,46,0,0,9,10,11,0,0,0};
	/**
	 * Decades are written in list order; yearMaxCount is the shared scale for the decade bars and
	 * the no-year bar, so those widths can be compared with each other.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.stats.LibraryStats stats, java.util.List<fr.zalritia.diggo.lib.stats.YearDecadeBucket> yearDecades, int yearMaxCount) {
		jteOutput.writeContent("\n<div class=\"stat-card card stat-card--years\">\n    <h3 class=\"detail-section-title\">");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(Messages.t("stats.by_year"));
		jteOutput.writeContent("</h3>\n\n    ");
		for (fr.zalritia.diggo.lib.stats.YearDecadeBucket bucket : yearDecades) {
			jteOutput.writeContent("\n    <details class=\"year-decade\">\n        <summary class=\"year-decade-summary\">\n            <a class=\"year-decade-label\"\n               href=\"/tracks?q=");
			// Switching to the href attribute context makes jte escape the value for an attribute;
			// the context is reset to null right after, before plain markup resumes.
			jteOutput.setContext("a", "href");
			// URL-encoding keeps spaces and reserved characters of the query intact as the single
			// q parameter, for example a space becomes "+".
			jteOutput.writeUserContent(java.net.URLEncoder.encode(fr.zalritia.diggo.lib.stats.StatsQueryBuilder.forDecade(bucket.decadeStart()), java.nio.charset.StandardCharsets.UTF_8));
			jteOutput.setContext("a", null);
			// stopPropagation keeps the link's click event from bubbling up to the enclosing
			// summary element.
			jteOutput.writeContent("\"\n               onclick=\"event.stopPropagation()\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(bucket.label());
			jteOutput.writeContent("</a>\n            <span class=\"stat-bar\"><span style=\"width:");
			jteOutput.setContext("span", "style");
			// Multiplying by 100.0 forces floating-point division before truncation: 30 of 120
			// gives 25.0, written as width:25%; a non-positive yearMaxCount yields 0 instead of
			// dividing.
			jteOutput.writeUserContent((yearMaxCount > 0 ? (int) (100.0 * bucket.count() / yearMaxCount) : 0));
			jteOutput.setContext("span", null);
			jteOutput.writeContent("%\"></span></span>\n            <span class=\"stat-count\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(bucket.count());
			jteOutput.writeContent("</span>\n            <span class=\"year-chevron\" aria-hidden=\"true\">▼</span>\n        </summary>\n        ");
			// Each year row is nested inside its decade's details element, so it is visible only
			// while that decade is expanded.
			for (fr.zalritia.diggo.lib.stats.YearCount ycb : bucket.years()) {
				jteOutput.writeContent("\n        <a class=\"stat-row stat-row--year stat-row--nested\"\n           href=\"/tracks?q=");
				jteOutput.setContext("a", "href");
				// The year is boxed to Integer because forYear also takes the null used for the
				// no-year link further down.
				jteOutput.writeUserContent(java.net.URLEncoder.encode(fr.zalritia.diggo.lib.stats.StatsQueryBuilder.forYear(java.lang.Integer.valueOf(ycb.year())), java.nio.charset.StandardCharsets.UTF_8));
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\">\n            <span class=\"stat-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(ycb.year());
				jteOutput.writeContent("</span>\n            <span class=\"stat-bar stat-bar--nested\"><span style=\"width:");
				jteOutput.setContext("span", "style");
				// Nested widths use the decade's own maxYearCount, not yearMaxCount: a count of 7
				// against 14 gives width:50%.
				jteOutput.writeUserContent((int) (100.0 * ycb.count() / bucket.maxYearCount()));
				jteOutput.setContext("span", null);
				jteOutput.writeContent("%\"></span></span>\n            <span class=\"stat-count\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(ycb.count());
				jteOutput.writeContent("</span>\n        </a>\n        ");
			}
			jteOutput.writeContent("\n    </details>\n    ");
		}
		jteOutput.writeContent("\n\n    ");
		// The no-year row is omitted entirely when no tracks lack a year.
		if (stats.tracksNoYear() > 0) {
			jteOutput.writeContent("\n    <a class=\"stat-row stat-missing\"\n       href=\"/tracks?q=");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(java.net.URLEncoder.encode(fr.zalritia.diggo.lib.stats.StatsQueryBuilder.forYear(null), java.nio.charset.StandardCharsets.UTF_8));
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">\n        <span class=\"stat-label\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("stats.no_year"));
			jteOutput.writeContent("</span>\n        <span class=\"stat-bar\"><span style=\"width:");
			jteOutput.setContext("span", "style");
			// Uses the same guard and scale as the decade bars: 15 of 120 gives 12%.
			jteOutput.writeUserContent((yearMaxCount > 0 ? (int) (100.0 * stats.tracksNoYear() / yearMaxCount) : 0));
			jteOutput.setContext("span", null);
			jteOutput.writeContent("%\"></span></span>\n        <span class=\"stat-count\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(stats.tracksNoYear());
			jteOutput.writeContent("</span>\n    </a>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	/**
	 * Expects the keys stats, yearDecades and yearMaxCount; a missing yearMaxCount fails on
	 * unboxing with NullPointerException.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		fr.zalritia.diggo.lib.stats.LibraryStats stats = (fr.zalritia.diggo.lib.stats.LibraryStats)params.get("stats");
		java.util.List<fr.zalritia.diggo.lib.stats.YearDecadeBucket> yearDecades = (java.util.List<fr.zalritia.diggo.lib.stats.YearDecadeBucket>)params.get("yearDecades");
		int yearMaxCount = (int)params.get("yearMaxCount");
		render(jteOutput, jteHtmlInterceptor, stats, yearDecades, yearMaxCount);
	}
}
