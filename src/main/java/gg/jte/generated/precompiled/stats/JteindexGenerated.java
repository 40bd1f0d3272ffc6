/*
 * Builds the library stats page by passing the page title and a body to the shared layout
 * renderer, with each card drawn by a separate renderer. The body is an anonymous HtmlContent. Its
 * writeTo runs only when the layout writes it, using the render parameters it captured. Each
 * row-list card gets its rows, a detail link or null, and the largest row count, so bars are
 * scaled against that row. renderMap unpacks the same values by name and unboxes the int ones
 * before calling render.
 */
package gg.jte.generated.precompiled.stats;

import fr.zalritia.diggo.lib.web.Messages;

/**
 * Stats index page — summary card, top genre, artist and album cards, plus
 * rating, BPM, key, year and import-date cards.
 * Top cards link to the dedicated detail page when there are more than ten entries.
 */
@SuppressWarnings("unchecked")
public final class JteindexGenerated {
	public static final String JTE_NAME = "stats/index.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,0,0,0,0,0,0,22,22,22,25,25,25,26,26,30,32,32,35,36,41,43,44,49,51,52,57,59,60,65,67,68,73,75,76,81,83,84,88,90,91,95,99,99,99,100,0,0,7,8,9,10,11,12,13,14,15,16,17,18,19,20,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.stats.LibraryStats stats, java.util.List<fr.zalritia.diggo.lib.web.StatRow> topGenres, int totalGenres, java.util.List<fr.zalritia.diggo.lib.web.StatRow> topArtists, int totalArtists, java.util.List<fr.zalritia.diggo.lib.web.StatRow> topAlbums, int totalAlbums, java.util.List<fr.zalritia.diggo.lib.web.StatRow> ratingRows, java.util.List<fr.zalritia.diggo.lib.web.StatRow> bpmRows, java.util.List<fr.zalritia.diggo.lib.web.StatRow> keyRows, java.util.List<fr.zalritia.diggo.lib.stats.YearDecadeBucket> yearDecades, int yearMaxCount, java.util.List<fr.zalritia.diggo.lib.stats.ImportYearBucket> importYearBuckets, int importYearMaxCount) {
		jteOutput.writeContent("\n");
		// The layout receives the translated title, the body object and false. The body is not
		// written here but when the layout calls writeTo.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.stats"), new gg.jte.html.HtmlContent() {
			// Inside writeTo, jteOutput is the parameter the layout passes in and shadows the
			// outer output. Writes in this body go wherever the layout directs.
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    <div class=\"stats-page-header\">\n        <h2 class=\"stats-page-title\">");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("stats.library"));
				jteOutput.writeContent("</h2>\n        ");
				gg.jte.generated.precompiled.Jte_scan_library_btnGenerated.render(jteOutput, jteHtmlInterceptor, "/stats/scan-artwork", "stats-missing-data");
				jteOutput.writeContent("\n    </div>\n    <div class=\"stats-grid\">\n\n        ");
				jteOutput.writeContent("\n        <div class=\"stat-card card\">\n            ");
				// The summary renderer gets the whole stats object, its own translated title and
				// the flag true.
				gg.jte.generated.precompiled.stats.Jte_summaryGenerated.render(jteOutput, jteHtmlInterceptor, stats, Messages.t("stats.summary"), true);
				jteOutput.writeContent("\n        </div>\n\n        ");
				jteOutput.writeContent("\n        ");
				// The largest count is the bar scale: rows with counts 4, 9 and 2 pass 9. An empty
				// list passes 1 instead of 0, so the card never scales against zero. The link
				// depends on totalGenres, the full genre count, not on the list size: a total of
				// 10 gives null and 11 gives "/stats/genres", even when only ten rows are shown.
				gg.jte.generated.precompiled.stats.Jte_cardGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("stats.top_genres"), topGenres, totalGenres > 10 ? "/stats/genres" : null, (topGenres.isEmpty() ? 1 : topGenres.stream().mapToInt(r -> r.count()).max().orElse(1)));
				jteOutput.writeContent("\n\n        ");
				jteOutput.writeContent("\n        ");
				// Same rule as for genres: the link appears only when totalArtists exceeds ten,
				// and the scale is the top count, or 1 when the list is empty.
				gg.jte.generated.precompiled.stats.Jte_cardGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("stats.top_artists"), topArtists, totalArtists > 10 ? "/stats/artists" : null, (topArtists.isEmpty() ? 1 : topArtists.stream().mapToInt(r -> r.count()).max().orElse(1)));
				jteOutput.writeContent("\n\n        ");
				jteOutput.writeContent("\n        ");
				// Albums use the same threshold against totalAlbums and the same scale rule.
				gg.jte.generated.precompiled.stats.Jte_cardGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("stats.top_albums"), topAlbums, totalAlbums > 10 ? "/stats/albums" : null, (topAlbums.isEmpty() ? 1 : topAlbums.stream().mapToInt(r -> r.count()).max().orElse(1)));
				jteOutput.writeContent("\n\n        ");
				jteOutput.writeContent("\n        ");
				// The rating card, like the BPM card below, is always given a null link.
				gg.jte.generated.precompiled.stats.Jte_cardGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("stats.by_rating"), ratingRows, null, (ratingRows.isEmpty() ? 1 : ratingRows.stream().mapToInt(r -> r.count()).max().orElse(1)));
				jteOutput.writeContent("\n\n        ");
				jteOutput.writeContent("\n        ");
				gg.jte.generated.precompiled.stats.Jte_cardGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("stats.by_bpm"), bpmRows, null, (bpmRows.isEmpty() ? 1 : bpmRows.stream().mapToInt(r -> r.count()).max().orElse(1)));
				jteOutput.writeContent("\n\n        ");
				jteOutput.writeContent("\n        ");
				// Keys have no separate total, so the link is decided by the size of the list
				// passed in: eleven or more key rows give "/stats/keys".
				gg.jte.generated.precompiled.stats.Jte_cardGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("stats.by_key"), keyRows, keyRows.size() > 10 ? "/stats/keys" : null, (keyRows.isEmpty() ? 1 : keyRows.stream().mapToInt(r -> r.count()).max().orElse(1)));
				jteOutput.writeContent("\n\n        ");
				jteOutput.writeContent("\n        ");
				// The years card and the import-date card take a maximum count supplied by the
				// caller instead of one derived here.
				gg.jte.generated.precompiled.stats.Jte_years_cardGenerated.render(jteOutput, jteHtmlInterceptor, stats, yearDecades, yearMaxCount);
				jteOutput.writeContent("\n\n        ");
				jteOutput.writeContent("\n        ");
				gg.jte.generated.precompiled.stats.Jte_import_date_cardGenerated.render(jteOutput, jteHtmlInterceptor, stats, importYearBuckets, importYearMaxCount);
				jteOutput.writeContent("\n\n    </div>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Each int parameter is cast from Object to int, which casts to Integer and then unboxes. A
	 * missing key throws NullPointerException, and a Long value throws ClassCastException.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		fr.zalritia.diggo.lib.stats.LibraryStats stats = (fr.zalritia.diggo.lib.stats.LibraryStats)params.get("stats");
		// List casts are unchecked, and the class-level SuppressWarnings covers them. Element
		// types are only checked when a row is actually used.
		java.util.List<fr.zalritia.diggo.lib.web.StatRow> topGenres = (java.util.List<fr.zalritia.diggo.lib.web.StatRow>)params.get("topGenres");
		int totalGenres = (int)params.get("totalGenres");
		java.util.List<fr.zalritia.diggo.lib.web.StatRow> topArtists = (java.util.List<fr.zalritia.diggo.lib.web.StatRow>)params.get("topArtists");
		int totalArtists = (int)params.get("totalArtists");
		java.util.List<fr.zalritia.diggo.lib.web.StatRow> topAlbums = (java.util.List<fr.zalritia.diggo.lib.web.StatRow>)params.get("topAlbums");
		int totalAlbums = (int)params.get("totalAlbums");
		java.util.List<fr.zalritia.diggo.lib.web.StatRow> ratingRows = (java.util.List<fr.zalritia.diggo.lib.web.StatRow>)params.get("ratingRows");
		java.util.List<fr.zalritia.diggo.lib.web.StatRow> bpmRows = (java.util.List<fr.zalritia.diggo.lib.web.StatRow>)params.get("bpmRows");
		java.util.List<fr.zalritia.diggo.lib.web.StatRow> keyRows = (java.util.List<fr.zalritia.diggo.lib.web.StatRow>)params.get("keyRows");
		java.util.List<fr.zalritia.diggo.lib.stats.YearDecadeBucket> yearDecades = (java.util.List<fr.zalritia.diggo.lib.stats.YearDecadeBucket>)params.get("yearDecades");
		int yearMaxCount = (int)params.get("yearMaxCount");
		java.util.List<fr.zalritia.diggo.lib.stats.ImportYearBucket> importYearBuckets = (java.util.List<fr.zalritia.diggo.lib.stats.ImportYearBucket>)params.get("importYearBuckets");
		int importYearMaxCount = (int)params.get("importYearMaxCount");
		render(jteOutput, jteHtmlInterceptor, stats, topGenres, totalGenres, topArtists, totalArtists, topAlbums, totalAlbums, ratingRows, bpmRows, keyRows, yearDecades, yearMaxCount, importYearBuckets, importYearMaxCount);
	}
}
