/*
 * Renders the card that breaks tracks down by import date. Each year bucket becomes a collapsible
 * details element whose summary links to that year's search and shows a bar and a count, with one
 * nested link row for each month inside it. Year bars and the trailing no-import-date row are
 * scaled against the caller's importYearMaxCount. Month bars are scaled against each bucket's own
 * maxMonthCount, so month widths compare months within one year only. Every query comes from
 * StatsQueryBuilder and is URL-encoded into the q parameter of /tracks.
 */
package gg.jte.generated.precompiled.stats;

import fr.zalritia.diggo.lib.stats.ImportMonthCount;
import fr.zalritia.diggo.lib.stats.ImportYearBucket;
import fr.zalritia.diggo.lib.stats.LibraryStats;
import fr.zalritia.diggo.lib.stats.StatsQueryBuilder;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class Jte_import_date_cardGenerated {
	public static final String JTE_NAME = "stats/_import_date_card.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,0,0,0,0,0,0,14,14,14,16,16,20,20,20,20,21,21,21,22,22,22,22,23,23,23,26,26,28,28,28,28,29,29,29,30,30,30,30,31,31,31,33,33,35,35,37,37,39,39,39,39,40,40,40,41,41,41,41,42,42,42,44,44,46,0,0,9,10,11,0,0,0};
	/**
	 * importYearMaxCount is supplied by the caller rather than derived from the buckets, so the
	 * widest year bar reaches 100% only when it equals the largest bucket count.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, LibraryStats stats, List<ImportYearBucket> importYearBuckets, int importYearMaxCount) {
		jteOutput.writeContent("\n<div class=\"stat-card card stat-card--years\">\n    <h3 class=\"detail-section-title\">");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(Messages.t("stats.by_import"));
		jteOutput.writeContent("</h3>\n\n    ");
		for (ImportYearBucket bucket : importYearBuckets) {
			// A details element is written for every bucket, including one whose month list is
			// empty.
			jteOutput.writeContent("\n    <details class=\"year-decade\">\n        <summary class=\"year-decade-summary\">\n            <a class=\"year-decade-label\"\n               href=\"/tracks?q=");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(URLEncoder.encode(StatsQueryBuilder.forImportYear(bucket.year()), StandardCharsets.UTF_8));
			jteOutput.setContext("a", null);
			// stopPropagation stops a click on the year link from bubbling up to the enclosing
			// summary and details elements.
			jteOutput.writeContent("\"\n               onclick=\"event.stopPropagation()\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(bucket.label());
			jteOutput.writeContent("</a>\n            <span class=\"stat-bar\"><span style=\"width:");
			jteOutput.setContext("span", "style");
			// Example: a year with 120 tracks against importYearMaxCount 480 gives 100.0*120/480 =
			// 25, written as width:25%. A zero maximum skips the division and draws every year bar
			// at 0.
			jteOutput.writeUserContent(importYearMaxCount > 0 ? (int)(100.0 * bucket.count() / importYearMaxCount) : 0);
			jteOutput.setContext("span", null);
			jteOutput.writeContent("%\"></span></span>\n            <span class=\"stat-count\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(bucket.count());
			jteOutput.writeContent("</span>\n            <span class=\"year-chevron\" aria-hidden=\"true\">▼</span>\n        </summary>\n        ");
			// Month rows carry both the stat-row--nested class and the stat-bar--nested class,
			// which sets them apart from the year-level rows.
			for (ImportMonthCount count : bucket.months()) {
				jteOutput.writeContent("\n        <a class=\"stat-row stat-row--year stat-row--nested\"\n           href=\"/tracks?q=");
				jteOutput.setContext("a", "href");
				// The month query is built from the month record's own year and month, not from
				// the enclosing bucket.
				jteOutput.writeUserContent(URLEncoder.encode(StatsQueryBuilder.forImportMonth(count.year(), count.month()), StandardCharsets.UTF_8));
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\">\n            <span class=\"stat-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(count.label());
				jteOutput.writeContent("</span>\n            <span class=\"stat-bar stat-bar--nested\"><span style=\"width:");
				jteOutput.setContext("span", "style");
				// This width is measured against the busiest month of the same bucket, not the
				// year maximum. For example, 30 against a maxMonthCount of 90 gives 33.33, which
				// the int cast truncates to 33.
				jteOutput.writeUserContent((int)(100.0 * count.count() / bucket.maxMonthCount()));
				jteOutput.setContext("span", null);
				jteOutput.writeContent("%\"></span></span>\n            <span class=\"stat-count\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(count.count());
				jteOutput.writeContent("</span>\n        </a>\n        ");
			}
			jteOutput.writeContent("\n    </details>\n    ");
		}
		jteOutput.writeContent("\n\n    ");
		// Tracks with no import date get their own stat-missing row after all the buckets, and the
		// row appears only when that count is above zero.
		if (stats.tracksNoImportDate() > 0) {
			jteOutput.writeContent("\n    <a class=\"stat-row stat-missing\"\n       href=\"/tracks?q=");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(URLEncoder.encode(StatsQueryBuilder.forNoImportDate(), StandardCharsets.UTF_8));
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">\n        <span class=\"stat-label\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("stats.no_import"));
			jteOutput.writeContent("</span>\n        <span class=\"stat-bar\"><span style=\"width:");
			jteOutput.setContext("span", "style");
			// This row uses the same scale as the years, so 60 undated tracks against a maximum of
			// 240 draw a 25% bar that can be compared with the year bars above it.
			jteOutput.writeUserContent(importYearMaxCount > 0 ? (int)(100.0 * stats.tracksNoImportDate() / importYearMaxCount) : 0);
			jteOutput.setContext("span", null);
			jteOutput.writeContent("%\"></span></span>\n        <span class=\"stat-count\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(stats.tracksNoImportDate());
			jteOutput.writeContent("</span>\n    </a>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		LibraryStats stats = (LibraryStats)params.get("stats");
		List<ImportYearBucket> importYearBuckets = (List<ImportYearBucket>)params.get("importYearBuckets");
		// importYearMaxCount must be present in params, because unboxing a null Integer throws
		// NullPointerException.
		int importYearMaxCount = (Integer)params.get("importYearMaxCount");
		render(jteOutput, jteHtmlInterceptor, stats, importYearBuckets, importYearMaxCount);
	}
}
