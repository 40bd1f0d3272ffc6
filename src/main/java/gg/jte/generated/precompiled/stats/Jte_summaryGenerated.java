/*
 * Renders the statistics summary block: a heading, then one label/count row each for tracks,
 * artists, genres and albums, plus a duration row when a total duration exists. Playlist and tag
 * rows appear only when the library capabilities allow them. An optional missing-data section is
 * written by the missing-data renderer into the same output. Before each escaped value, setContext
 * names the enclosing tag so jte escapes it for that position. renderMap unpacks a parameter map
 * and hands off to render.
 */
package gg.jte.generated.precompiled.stats;

import fr.zalritia.diggo.lib.web.Messages;

/**
 * Summary card showing total track count, duration, and breakdown counts.
 * Optionally includes the "missing data" section.
 */
@SuppressWarnings("unchecked")
public final class Jte_summaryGenerated {
	/**
	 * Template path that jte uses to identify this renderer.
	 */
	public static final String JTE_NAME = "stats/_summary.jte";
	/**
	 * Line table jte uses to relate positions in this class back to lines of the template named by
	 * JTE_NAME, for error reporting.
	 */
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,9,9,9,10,10,10,10,10,10,11,11,12,12,12,12,12,12,12,12,12,12,12,12,13,13,14,14,14,14,14,14,15,15,15,15,15,15,16,16,16,16,16,16,17,17,18,18,19,19,19,19,19,19,20,20,21,21,22,22,22,22,22,22,23,23,24,24,25,25,25,27,27,29,29,30,0,0,5,6,7,0,0,0};
	/**
	 * Writes everything in document order; stats must be non-null because totalTracks and the map
	 * sizes are read without a check, and title is escaped as heading text.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.stats.LibraryStats stats, String title, boolean showMissing) {
		jteOutput.writeContent("\n<h3 class=\"detail-section-title\">");
		// A null attribute argument means the next value is escaped as element body text.
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(title);
		jteOutput.writeContent("</h3>\n<div class=\"stat-summary-row\"><span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("common.tracks"));
		jteOutput.writeContent("</span><span class=\"stat-count\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(stats.totalTracks());
		jteOutput.writeContent("</span></div>\n");
		// The whole duration row is skipped when there is no duration, since the part accessors
		// below would otherwise be called on null.
		if (stats.totalDuration() != null) {
			jteOutput.writeContent("\n<div class=\"stat-summary-row\"><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("stats.duration"));
			jteOutput.writeContent("</span><span class=\"stat-count\">");
			jteOutput.setContext("span", null);
			// Splits one Duration into parts: 1 day 2 h 30 min 45 s gives toDays 1, toHoursPart 2
			// (0–23) and toMinutesPart 30 (0–59), shown as "1d 2h 30m"; seconds are dropped.
			jteOutput.writeUserContent(stats.totalDuration().toDays());
			jteOutput.writeContent("d ");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(stats.totalDuration().toHoursPart());
			jteOutput.writeContent("h ");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(stats.totalDuration().toMinutesPart());
			jteOutput.writeContent("m</span></div>\n");
		}
		jteOutput.writeContent("\n<div class=\"stat-summary-row\"><span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("stats.artists"));
		jteOutput.writeContent("</span><span class=\"stat-count\">");
		jteOutput.setContext("span", null);
		// Artist, genre and album rows show how many entries each breakdown holds, not a sum of
		// the track counts inside them.
		jteOutput.writeUserContent(stats.byArtist().size());
		jteOutput.writeContent("</span></div>\n<div class=\"stat-summary-row\"><span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("stats.genres"));
		jteOutput.writeContent("</span><span class=\"stat-count\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(stats.byGenre().size());
		jteOutput.writeContent("</span></div>\n<div class=\"stat-summary-row\"><span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("stats.albums"));
		jteOutput.writeContent("</span><span class=\"stat-count\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(stats.byAlbum().size());
		jteOutput.writeContent("</span></div>\n");
		// Capabilities are read once and shared by both visibility checks below.
		fr.zalritia.diggo.lib.library.LibraryCapabilities capabilities = fr.zalritia.diggo.lib.web.WebLayoutInfo.libraryCapabilities();
		jteOutput.writeContent("\n");
		if (fr.zalritia.diggo.lib.web.LibraryViewSupport.showPlaylists(capabilities)) {
			jteOutput.writeContent("\n<div class=\"stat-summary-row\"><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("stats.playlists"));
			jteOutput.writeContent("</span><span class=\"stat-count\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(stats.nbPlaylists());
			jteOutput.writeContent("</span></div>\n");
		}
		jteOutput.writeContent("\n");
		if (fr.zalritia.diggo.lib.web.LibraryViewSupport.showMyTags(capabilities)) {
			jteOutput.writeContent("\n<div class=\"stat-summary-row\"><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("stats.tags"));
			jteOutput.writeContent("</span><span class=\"stat-count\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(stats.nbTags());
			jteOutput.writeContent("</span></div>\n");
		}
		jteOutput.writeContent("\n");
		// The heading and wrapper div are written only together with the nested section, so no
		// empty title is left when showMissing is false.
		if (showMissing) {
			jteOutput.writeContent("\n<h4 class=\"stat-missing-title\">");
			jteOutput.setContext("h4", null);
			jteOutput.writeUserContent(Messages.t("stats.missing_data"));
			jteOutput.writeContent("</h4>\n<div id=\"stats-missing-data\">\n    ");
			// The nested renderer writes straight into this output with the same interceptor,
			// inside the div with id stats-missing-data.
			gg.jte.generated.precompiled.stats.Jte_missing_dataGenerated.render(jteOutput, jteHtmlInterceptor, stats);
			jteOutput.writeContent("\n</div>\n");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * Expects the keys stats, title and showMissing; a missing showMissing fails on unboxing with
	 * NullPointerException, and a value of the wrong type fails with ClassCastException.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		fr.zalritia.diggo.lib.stats.LibraryStats stats = (fr.zalritia.diggo.lib.stats.LibraryStats)params.get("stats");
		String title = (String)params.get("title");
		boolean showMissing = (boolean)params.get("showMissing");
		render(jteOutput, jteHtmlInterceptor, stats, title, showMissing);
	}
}
