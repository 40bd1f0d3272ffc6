/*
 * Renders one statistics card: a heading, one row per StatRow with its label, a proportional bar
 * and its count, then an optional link to a full listing. A row whose query is non-empty becomes a
 * link to the track search, with that query URL-encoded into the q parameter. Any other row
 * becomes a div with the same inner markup. Labels go through the Camelot label renderer, so
 * key-like labels appear as badges. Bar widths are scaled against the caller's maxCount rather
 * than being computed from the rows.
 */
package gg.jte.generated.precompiled.stats;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.StatRow;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class Jte_cardGenerated {
	public static final String JTE_NAME = "stats/_card.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,12,12,12,13,13,14,14,15,15,15,15,16,16,16,16,17,17,18,18,18,18,19,19,19,21,21,22,22,22,22,23,23,24,24,24,24,25,25,25,27,27,28,28,29,29,30,30,30,30,30,30,30,30,30,30,30,30,31,31,33,0,0,6,7,8,9,0,0,0};
	/**
	 * Each width is row.count relative to maxCount, so when maxCount equals the largest row count
	 * that row's bar reaches 100%, and any count above maxCount gives a width over 100.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String title, List<StatRow> rows, String viewAllHref, int maxCount) {
		jteOutput.writeContent("\n<div class=\"stat-card card\">\n    <h3 class=\"detail-section-title\">");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(title);
		jteOutput.writeContent("</h3>\n    ");
		// The link branch and the div branch repeat the same inner markup, so a change to the row
		// layout has to be made in both.
		for (var row : rows) {
			jteOutput.writeContent("\n        ");
			// A null query and an empty query both fall through to the plain div branch.
			if (row.query() != null && !row.query().isEmpty()) {
				jteOutput.writeContent("\n        <a class=\"stat-row");
				jteOutput.setContext("a", "class");
				// Appends the stat-missing modifier inside the class attribute, escaped for the
				// class-attribute context set just before it.
				jteOutput.writeUserContent(row.missing() ? " stat-missing" : "");
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"\n           href=\"/tracks?q=");
				jteOutput.setContext("a", "href");
				// URL-encodes the query as UTF-8 so that spaces, ampersands and other reserved
				// characters stay inside one q parameter; URLEncoder turns each space into a plus
				// sign.
				jteOutput.writeUserContent(URLEncoder.encode(row.query(), StandardCharsets.UTF_8));
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\">\n            <span class=\"stat-label\">");
				gg.jte.generated.precompiled.stats.Jte_camelot_labelGenerated.render(jteOutput, jteHtmlInterceptor, row.label());
				jteOutput.writeContent("</span>\n            <span class=\"stat-bar\"><span style=\"width:");
				jteOutput.setContext("span", "style");
				// Example: count 10 with maxCount 40 gives 100.0*10/40 = 25.0, written as
				// width:25%; count 1 with maxCount 3 gives 33.33, truncated by the int cast to 33.
				// A maxCount of zero skips the division and gives 0.
				jteOutput.writeUserContent(maxCount > 0 ? (int)(100.0 * row.count() / maxCount) : 0);
				jteOutput.setContext("span", null);
				jteOutput.writeContent("%\"></span></span>\n            <span class=\"stat-count\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(row.count());
				jteOutput.writeContent("</span>\n        </a>\n        ");
			} else {
				jteOutput.writeContent("\n        <div class=\"stat-row");
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent(row.missing() ? " stat-missing" : "");
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\">\n            <span class=\"stat-label\">");
				gg.jte.generated.precompiled.stats.Jte_camelot_labelGenerated.render(jteOutput, jteHtmlInterceptor, row.label());
				jteOutput.writeContent("</span>\n            <span class=\"stat-bar\"><span style=\"width:");
				jteOutput.setContext("span", "style");
				jteOutput.writeUserContent(maxCount > 0 ? (int)(100.0 * row.count() / maxCount) : 0);
				jteOutput.setContext("span", null);
				jteOutput.writeContent("%\"></span></span>\n            <span class=\"stat-count\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(row.count());
				jteOutput.writeContent("</span>\n        </div>\n        ");
			}
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n    ");
		// A null href leaves out the view-all link entirely.
		if (viewAllHref != null) {
			jteOutput.writeContent("\n    <a class=\"stat-view-all\"");
			var __jte_html_attribute_0 = viewAllHref;
			// Once the link is shown, isAttributeRendered decides whether the href attribute is
			// written at all, so a value it rejects gives an anchor with no href.
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("a", null);
			// The link text comes from the stats.view_all message key.
			jteOutput.writeUserContent(Messages.t("stats.view_all"));
			jteOutput.writeContent("</a>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String title = (String)params.get("title");
		List<StatRow> rows = (List<StatRow>)params.get("rows");
		String viewAllHref = (String)params.get("viewAllHref");
		// maxCount must be present in params, because unboxing a null Integer throws
		// NullPointerException.
		int maxCount = (Integer)params.get("maxCount");
		render(jteOutput, jteHtmlInterceptor, title, rows, viewAllHref, maxCount);
	}
}
