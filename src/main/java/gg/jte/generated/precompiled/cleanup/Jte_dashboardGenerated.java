/*
 * Renders the whole cleanup dashboard, starting with a header that holds the localized title, the
 * library track count, a link to low-score tracks and a refresh button. Optional banners follow: a
 * rename success line when renamedCount is positive, and a trashed-orphans notice when that count
 * is positive and a non-blank toast is given. An optional advice row then renders the drag card
 * before the easy card through the advice card renderer. The table renderer receives the sections
 * and the total track count, and an empty normalize-keys panel div closes the page.
 */
package gg.jte.generated.precompiled.cleanup;

import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_dashboardGenerated {
	public static final String JTE_NAME = "cleanup/_dashboard.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,16,16,16,17,17,17,18,18,18,25,25,25,25,25,25,25,25,25,27,27,27,31,31,32,32,32,33,33,34,34,35,35,35,36,36,37,37,38,38,38,38,39,39,40,40,41,41,42,42,43,43,44,44,46,46,49,49,54,0,0,6,7,8,9,10,11,0,0,0};
	/**
	 * cleaningSections and totalTracks feed the table, the two counts and the toast decide whether
	 * the banners appear, and advice may be null.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<fr.zalritia.diggo.lib.web.CleaningSection> cleaningSections, int totalTracks, int renamedCount, int orphansTrashedCount, String orphansTrashedToast, fr.zalritia.diggo.lib.web.CleanupAdviceView advice) {
		jteOutput.writeContent("\n<div id=\"cleanup-dashboard\" class=\"stats-page\">\n    <div class=\"stats-page-header cleanup-page-header\">\n        <div class=\"cleanup-header-lead\">\n            <h2 class=\"stats-page-title\">");
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("page.cleanup"));
		jteOutput.writeContent("</h2>\n            <p class=\"stat-category-count\">");
		jteOutput.setContext("p", null);
		// totalTracks is passed as an argument to the message lookup, so the count appears inside
		// the translated text.
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.tracks_in_library", totalTracks));
		// The ampersand is written as &amp; because this is raw markup that jte does not escape.
		jteOutput.writeContent("</p>\n            <a class=\"cleanup-score-warn-link\" href=\"/tracks?score=warn&amp;from=cleanup\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.score_warn.link"));
		// The refresh button keeps its endpoint in data-url and starts with data-busy set to
		// false. On click it calls the page function refreshCleanupDashboard with itself as the
		// argument.
		jteOutput.writeContent("</a>\n        </div>\n        <div class=\"cleanup-header-score\">\n            <button type=\"button\" class=\"btn-secondary cleanup-refresh-btn\"\n                    onclick=\"refreshCleanupDashboard(this)\"\n                    data-url=\"/cleanup/refresh\"\n                    data-busy=\"false\"\n                   ");
		String refreshTooltip = fr.zalritia.diggo.lib.web.Messages.t("cleanup.refresh.tooltip");
		// The title attribute is left off when isAttributeRendered rejects the looked-up tooltip
		// text.
		if (TemplateUtils.isAttributeRendered(refreshTooltip)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(refreshTooltip);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n                <i class=\"fa-solid fa-rotate\" aria-hidden=\"true\"></i>\n                <span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.refresh.library"));
		jteOutput.writeContent("</span>\n            </button>\n        </div>\n    </div>\n    ");
		// A zero or negative renamedCount shows no banner. A count of 3, for example, shows the
		// check mark followed by the cleanup.files_renamed text built with 3.
		if (renamedCount > 0) {
			jteOutput.writeContent("\n    <div class=\"cleanup-success-banner\">✓ ");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.files_renamed", renamedCount));
			jteOutput.writeContent("</div>\n    ");
		}
		jteOutput.writeContent("\n    ");
		// All three conditions must hold. A count of 2 with a null or blank toast shows nothing,
		// and the count itself is never printed, only the toast text.
		if (orphansTrashedCount > 0 && orphansTrashedToast != null && !orphansTrashedToast.isBlank()) {
			jteOutput.writeContent("\n    <div class=\"flash-info\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(orphansTrashedToast));
			jteOutput.writeContent("</div>\n    ");
		}
		jteOutput.writeContent("\n    ");
		// A null advice, or one whose empty() is true, skips the whole row, so no accessor is ever
		// called on a null advice.
		if (advice != null && !advice.empty()) {
			jteOutput.writeContent("\n    <div class=\"cleanup-advice");
			jteOutput.setContext("div", "class");
			// single() adds the cleanup-advice--single class. Otherwise an empty string is
			// written, which leaves the class as plain cleanup-advice.
			jteOutput.writeUserContent(advice.single() ? " cleanup-advice--single" : "");
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\">\n        ");
			// The drag and easy cards are each checked for null on their own, so either can appear
			// without the other, and drag always comes first.
			if (advice.drag() != null) {
				jteOutput.writeContent("\n        ");
				gg.jte.generated.precompiled.cleanup.Jte_advice_cardGenerated.render(jteOutput, jteHtmlInterceptor, advice.drag());
				jteOutput.writeContent("\n        ");
			}
			jteOutput.writeContent("\n        ");
			if (advice.easy() != null) {
				jteOutput.writeContent("\n        ");
				gg.jte.generated.precompiled.cleanup.Jte_advice_cardGenerated.render(jteOutput, jteHtmlInterceptor, advice.easy());
				jteOutput.writeContent("\n        ");
			}
			jteOutput.writeContent("\n    </div>\n    ");
		}
		jteOutput.writeContent("\n\n    <div id=\"cleanup-table-panel\">\n        ");
		// The table sits inside a div with the fixed id cleanup-table-panel, next to the empty
		// normalize-keys-panel div.
		gg.jte.generated.precompiled.cleanup.Jte_tableGenerated.render(jteOutput, jteHtmlInterceptor, cleaningSections, totalTracks);
		jteOutput.writeContent("\n    </div>\n\n    <div id=\"normalize-keys-panel\"></div>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// orphansTrashedCount defaults to 0 and the toast to an empty string, which keeps the
		// trashed notice hidden. totalTracks and renamedCount have no default, so if either is
		// missing, the int cast of null throws NullPointerException.
		render(jteOutput, jteHtmlInterceptor, (List<fr.zalritia.diggo.lib.web.CleaningSection>)params.get("cleaningSections"), (int)params.get("totalTracks"), (int)params.get("renamedCount"), (int)params.getOrDefault("orphansTrashedCount", 0), (String)params.getOrDefault("orphansTrashedToast", ""), (fr.zalritia.diggo.lib.web.CleanupAdviceView)params.get("advice"));
	}
}
