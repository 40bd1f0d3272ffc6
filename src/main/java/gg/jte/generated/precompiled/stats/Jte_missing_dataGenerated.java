/*
 * Renders the library's missing-data summary. For each metadata field with untagged tracks, it
 * writes a link to the track search for those tracks, with a localised message that carries the
 * count. The genre, artist, BPM, rating and year checks are independent, so any combination of
 * links can appear, each only when its count is above zero. Artwork is handled separately because
 * its count is an optional int, and the absent, zero and positive cases each render differently.
 * The single all-clear message appears only when every count, artwork included, is known to be
 * zero.
 */
package gg.jte.generated.precompiled.stats;

import fr.zalritia.diggo.lib.stats.LibraryStats;
import fr.zalritia.diggo.lib.stats.StatsQueryBuilder;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Jte_missing_dataGenerated {
	public static final String JTE_NAME = "stats/_missing_data.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,9,9,10,11,12,12,12,13,13,14,14,15,15,15,15,15,15,15,16,16,17,17,18,18,18,18,18,18,18,19,19,20,20,21,21,21,21,21,21,21,22,22,23,23,24,24,24,24,24,24,24,25,25,26,26,27,27,27,27,27,27,27,28,28,29,29,30,30,31,31,31,31,31,31,31,32,32,33,33,33,34,34,35,35,36,36,36,37,37,39,0,0,6,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, LibraryStats stats) {
		jteOutput.writeContent("\n<div class=\"stat-missing-section\">\n    ");
		// The all-clear needs the artwork count to be present and zero. While it is absent, this
		// message is held back even if every other count is zero, and the pending artwork span
		// below is shown instead.
		if (stats.tracksNoGenre() == 0 && stats.tracksNoArtist() == 0 && stats.tracksNoBpm() == 0 && stats.tracksNoRating() == 0 && stats.tracksNoYear() == 0 && stats.tracksNoArtwork().isPresent() && stats.tracksNoArtwork().getAsInt() == 0) {
			jteOutput.writeContent("\n    <span class=\"stat-missing-ok\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("stats.missing.none"));
			jteOutput.writeContent("</span>\n    ");
		}
		jteOutput.writeContent("\n    ");
		if (stats.tracksNoGenre() > 0) {
			jteOutput.writeContent("\n    <a class=\"stat-missing-link\" href=\"/tracks?q=");
			jteOutput.setContext("a", "href");
			// The no-genre link uses the query StatsQueryBuilder builds for a null genre, and the
			// artist and year links below pass null the same way.
			jteOutput.writeUserContent(URLEncoder.encode(StatsQueryBuilder.forGenre(null), StandardCharsets.UTF_8));
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("a", null);
			// The count is passed as a message argument so the localised text can include it.
			jteOutput.writeUserContent(Messages.t("stats.missing.no_genre", stats.tracksNoGenre()));
			jteOutput.writeContent("</a>\n    ");
		}
		jteOutput.writeContent("\n    ");
		if (stats.tracksNoArtist() > 0) {
			jteOutput.writeContent("\n    <a class=\"stat-missing-link\" href=\"/tracks?q=");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(URLEncoder.encode(StatsQueryBuilder.forArtist(null), StandardCharsets.UTF_8));
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("stats.missing.no_artist", stats.tracksNoArtist()));
			jteOutput.writeContent("</a>\n    ");
		}
		jteOutput.writeContent("\n    ");
		if (stats.tracksNoBpm() > 0) {
			jteOutput.writeContent("\n    <a class=\"stat-missing-link\" href=\"/tracks?q=");
			jteOutput.setContext("a", "href");
			// The BPM link uses a fixed query string instead of a StatsQueryBuilder method. It is
			// still URL-encoded, so its spaces, colons and brackets stay inside the q parameter.
			jteOutput.writeUserContent(URLEncoder.encode("bpm:0 -duration:[0 TO 9]", StandardCharsets.UTF_8));
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("stats.missing.no_bpm", stats.tracksNoBpm()));
			jteOutput.writeContent("</a>\n    ");
		}
		jteOutput.writeContent("\n    ");
		if (stats.tracksNoRating() > 0) {
			jteOutput.writeContent("\n    <a class=\"stat-missing-link\" href=\"/tracks?q=");
			jteOutput.setContext("a", "href");
			// The no-rating link passes a rating of 0 to forRating.
			jteOutput.writeUserContent(URLEncoder.encode(StatsQueryBuilder.forRating(0), StandardCharsets.UTF_8));
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("stats.missing.no_rating", stats.tracksNoRating()));
			jteOutput.writeContent("</a>\n    ");
		}
		jteOutput.writeContent("\n    ");
		if (stats.tracksNoYear() > 0) {
			jteOutput.writeContent("\n    <a class=\"stat-missing-link\" href=\"/tracks?q=");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(URLEncoder.encode(StatsQueryBuilder.forYear(null), StandardCharsets.UTF_8));
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("stats.missing.no_year", stats.tracksNoYear()));
			jteOutput.writeContent("</a>\n    ");
		}
		jteOutput.writeContent("\n    ");
		// An absent artwork count shows a pending span. A present count goes either to a link when
		// it is positive or to an ok span when it is zero.
		if (stats.tracksNoArtwork().isPresent()) {
			jteOutput.writeContent("\n        ");
			if (stats.tracksNoArtwork().getAsInt() > 0) {
				jteOutput.writeContent("\n        <a class=\"stat-missing-link\" href=\"/tracks?q=");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(URLEncoder.encode(StatsQueryBuilder.forNoArtwork(), StandardCharsets.UTF_8));
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("stats.missing.no_artwork", stats.tracksNoArtwork().getAsInt()));
				jteOutput.writeContent("</a>\n        ");
			} else {
				jteOutput.writeContent("\n        <span class=\"stat-missing-ok\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("stats.missing.no_artwork", 0));
				jteOutput.writeContent("</span>\n        ");
			}
			jteOutput.writeContent("\n    ");
		} else {
			jteOutput.writeContent("\n    <span class=\"stat-missing-pending\">");
			jteOutput.setContext("span", null);
			// The same message key gets a dash string here, where the other artwork calls pass a
			// number.
			jteOutput.writeUserContent(Messages.t("stats.missing.no_artwork", "—"));
			jteOutput.writeContent("</span>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing stats entry is cast to null, which makes render throw NullPointerException at
		// its first count read.
		LibraryStats stats = (LibraryStats)params.get("stats");
		render(jteOutput, jteHtmlInterceptor, stats);
	}
}
