/*
 * Renders a playlist's breakdown panel: a top-genres list, a release-year histogram and, when
 * withKeys is set, the key wheel from Jte_fiche_keysGenerated. Each list section writes a
 * localized empty message when its PlaylistStats collection is empty; otherwise it writes one row
 * per entry with a label, a bar whose CSS width is a percent, and a count. The year heading
 * switches to a range form built from stats.minYear and stats.maxYear.
 */
package gg.jte.generated.precompiled.playlists;

import fr.zalritia.diggo.core.PlaylistStats;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jte_fiche_breakdownGenerated {
	public static final String JTE_NAME = "playlists/_fiche_breakdown.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,8,8,8,9,9,10,10,10,11,11,12,12,14,14,14,16,16,16,16,17,17,17,20,20,21,21,24,24,25,25,25,26,26,26,27,27,28,28,28,29,29,31,31,31,33,33,33,33,34,34,34,37,37,38,38,40,40,41,41,42,42,44,0,0,3,4,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, PlaylistStats stats, boolean withKeys) {
		jteOutput.writeContent("\n<div class=\"playlist-fiche-breakdown\">\n    <div class=\"playlist-fiche-genres\">\n        <h3 class=\"detail-section-title\">");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(Messages.t("playlists.stats.top_genres"));
		jteOutput.writeContent("</h3>\n        ");
		if (stats.topGenres().isEmpty()) {
			jteOutput.writeContent("\n        <p class=\"playlist-fiche-empty\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("playlists.stats.no_genres"));
			jteOutput.writeContent("</p>\n        ");
		} else {
			jteOutput.writeContent("\n        ");
			// The row prints share.percent() as text, but the bar width is whatever
			// stats.genreBarPercent returns for that percent, not the raw percent itself.
			for (var share : stats.topGenres()) {
				jteOutput.writeContent("\n        <div class=\"stat-row playlist-stat-row\">\n            <span class=\"stat-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(share.name());
				jteOutput.writeContent("</span>\n            <span class=\"playlist-stat-meter\">\n                <span class=\"stat-bar\"><span style=\"width:");
				// The style context escapes the width for a style attribute; the literal % written
				// next completes the CSS length, so 40 becomes width:40%.
				jteOutput.setContext("span", "style");
				jteOutput.writeUserContent(stats.genreBarPercent(share.percent()));
				jteOutput.setContext("span", null);
				jteOutput.writeContent("%\"></span></span>\n                <span class=\"stat-count\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(share.percent());
				jteOutput.writeContent("%</span>\n            </span>\n        </div>\n        ");
			}
			jteOutput.writeContent("\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    <div class=\"playlist-fiche-years\">\n        ");
		// Each branch writes its own h3 because the title differs: a plain years label when empty,
		// a range label otherwise.
		if (stats.yearDistribution().isEmpty()) {
			jteOutput.writeContent("\n        <h3 class=\"detail-section-title\">");
			jteOutput.setContext("h3", null);
			jteOutput.writeUserContent(Messages.t("playlists.stats.years"));
			jteOutput.writeContent("</h3>\n        <p class=\"playlist-fiche-empty\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("playlists.stats.no_years"));
			jteOutput.writeContent("</p>\n        ");
		} else {
			jteOutput.writeContent("\n        <h3 class=\"detail-section-title\">");
			jteOutput.setContext("h3", null);
			// getAsInt is called with no presence check, so this branch needs minYear and maxYear
			// present whenever yearDistribution is non-empty; for 1998 and 2021 the message gets
			// the strings "1998" and "2021".
			jteOutput.writeUserContent(Messages.t("playlists.stats.years_range", String.valueOf(stats.minYear().getAsInt()), String.valueOf(stats.maxYear().getAsInt())));
			jteOutput.writeContent("</h3>\n        ");
			// Rows come from yearBars; yearDistribution is used only for the emptiness check
			// above.
			for (var bar : stats.yearBars()) {
				jteOutput.writeContent("\n        <div class=\"stat-row playlist-stat-row\">\n            <span class=\"stat-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(bar.label());
				jteOutput.writeContent("</span>\n            <span class=\"playlist-stat-meter\">\n                <span class=\"stat-bar\"><span style=\"width:");
				jteOutput.setContext("span", "style");
				jteOutput.writeUserContent(bar.barPercent());
				jteOutput.setContext("span", null);
				jteOutput.writeContent("%\"></span></span>\n                <span class=\"stat-count\">");
				jteOutput.setContext("span", null);
				// Unlike genre rows, the year count is printed without a percent sign.
				jteOutput.writeUserContent(bar.count());
				jteOutput.writeContent("</span>\n            </span>\n        </div>\n        ");
			}
			jteOutput.writeContent("\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    ");
		// The body template passes true here, so its cards always include the wheel.
		if (withKeys) {
			jteOutput.writeContent("\n    ");
			gg.jte.generated.precompiled.playlists.Jte_fiche_keysGenerated.render(jteOutput, jteHtmlInterceptor, stats);
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// withKeys defaults to true when absent; a missing stats entry passes null, which fails at
		// the first topGenres call.
		render(jteOutput, jteHtmlInterceptor, (PlaylistStats)params.get("stats"),(Boolean)params.getOrDefault("withKeys", true));
	}
}
