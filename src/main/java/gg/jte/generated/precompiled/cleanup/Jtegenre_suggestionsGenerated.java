/*
 * Wraps its body in the shared layout as an anonymous HtmlContent, so the body is written only
 * when the layout calls writeTo, using the captured parameters. In order, the body writes the
 * result banner, the preselect dropdown and the range line. Unless the page has no rows, it then
 * writes the editable table, the save control and the pager. renderMap gives every parameter a
 * default, so the page renders from a sparse map.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.core.mir.GenrePreselect;
import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.web.GenreSuggestionRowView;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The MIR genre suggestions review: the preselect level form (POST .../preselect, level), then one
 * page of tracks without a genre in a form posted to /cleanup/genre-suggestions. Each row has its
 * play button, the suggestion chips and a genre-&lt;trackId&gt; input prefilled with the genre the
 * preselect level picks; offset and afterSave ride along. Paging keeps the saved/skipped banner.
 */
@SuppressWarnings("unchecked")
public final class Jtegenre_suggestionsGenerated {
	public static final String JTE_NAME = "cleanup/genre_suggestions.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,21,21,22,22,24,24,26,26,28,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<GenreSuggestionRowView> rows, int offset, int total, int from, int to, boolean hasPrev, int prevOffset, boolean hasNext, int nextOffset, int saved, int skipped, String enrichSaveAction, boolean applyLocked, String preselect, Map<GenrePreselect, Integer> preselectCounts) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("cleanup.genre_suggestions.link"), new gg.jte.html.HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page genre-suggestions\">\n    ");
				Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("cleanup.genre_suggestions.link"));
				jteOutput.writeContent("\n");
				// The banner shows when either counter is positive. For saved 3 and skipped 2 it
				// writes the saved label, 3, a middle dot, the skipped label and 2. With skipped 0
				// the second half is left off.
				if (saved > 0 || skipped > 0) {
					jteOutput.writeContent("    <p class=\"flash flash-success\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("settings.saved") + " " + saved + (skipped > 0 ? " · " + Messages.t("tracks.skipped") + " " + skipped : ""));
					jteOutput.writeContent("</p>\n");
				}
				// Choosing a level submits the form at once through onchange. hx-boost is off, so
				// the browser does a normal POST and full page load.
				jteOutput.writeContent("    <form method=\"post\" action=\"/cleanup/genre-suggestions/preselect\" class=\"genre-preselect\" hx-boost=\"false\">\n        <select name=\"level\" class=\"field-input\" onchange=\"this.form.submit()\">\n");
				// Writes one option per enum constant in declaration order, with the constant name
				// as its value. The match with preselect is exact string equality, so a preselect
				// naming no constant selects nothing and the browser shows the first option.
				for (GenrePreselect level : GenrePreselect.values()) {
					jteOutput.writeContent("            <option value=\"");
					jteOutput.setContext("option", "value");
					jteOutput.writeUserContent(level.name());
					jteOutput.setContext("option", null);
					jteOutput.writeContent("\"");
					if (level.name().equals(preselect)) {
						jteOutput.writeContent(" selected");
					}
					jteOutput.writeContent(">");
					jteOutput.setContext("option", null);
					// Levels missing from preselectCounts show 0; for example, a level counted 7
					// reads as its translated name followed by (7).
					jteOutput.writeUserContent(Messages.t(level.messageKey()) + " (" + preselectCounts.getOrDefault(level, 0) + ")");
					jteOutput.writeContent("</option>\n");
				}
				jteOutput.writeContent("        </select>\n    </form>\n    <p class=\"stat-category-count\">");
				jteOutput.setContext("p", null);
				// The range arrives precomputed: from 1, to 50 and total 120 print as 1–50 / 120.
				jteOutput.writeUserContent(from + "–" + to + " / " + total);
				jteOutput.writeContent("</p>\n");
				// With no rows the page ends after the range line, with no form and no pager even
				// if hasPrev is true. The early return closes the outer div itself because the
				// closing markup below is skipped.
				if (rows.isEmpty()) {
					jteOutput.writeContent("</div>\n");
					return;
				}
				// The hidden offset returns with the save so the handler knows which page was
				// posted, and afterSave carries enrichSaveAction, which renderMap defaults to
				// SAVE.
				jteOutput.writeContent("    <form method=\"post\" action=\"/cleanup/genre-suggestions\" hx-boost=\"false\">\n        <input type=\"hidden\" name=\"offset\" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(offset);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\">\n        <input type=\"hidden\" name=\"afterSave\" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(enrichSaveAction);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\">\n        <table class=\"cleanup-list\">\n            <thead><tr><th></th><th>");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(Messages.t("common.title"));
				jteOutput.writeContent("</th><th>");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(Messages.t("common.artist"));
				jteOutput.writeContent("</th><th>");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(Messages.t("tracks.mir_genre_chips"));
				jteOutput.writeContent("</th><th>");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(Messages.t("common.genre"));
				jteOutput.writeContent("</th></tr></thead>\n            <tbody>\n");
				for (GenreSuggestionRowView row : rows) {
					// One track id keys the row attribute, the play cell, the track link, each
					// chip and the input name, so all of them in a row point to the same track.
					String id = row.track().id();
					jteOutput.writeContent("                <tr data-track-id=\"");
					jteOutput.setContext("tr", "data-track-id");
					jteOutput.writeUserContent(id);
					jteOutput.setContext("tr", null);
					jteOutput.writeContent("\">\n                    <td>");
					gg.jte.generated.precompiled.tracks.Jte_artwork_play_cellGenerated.render(jteOutput, jteHtmlInterceptor, id, row.playable());
					jteOutput.writeContent("</td>\n                    <td><a href=\"/tracks/");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(id);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(row.titleDisplay());
					jteOutput.writeContent("</a></td>\n                    <td>");
					jteOutput.setContext("td", null);
					jteOutput.writeUserContent(row.artistDisplay());
					jteOutput.writeContent("</td>\n                    <td>");
					for (MirGenreChip chip : row.chips()) {
						// A chip is marked when its label equals the row's auto genre. The null
						// check keeps equals from being called on a chip without a label.
						gg.jte.generated.precompiled.tracks.Jte_genre_mir_chipGenerated.render(jteOutput, jteHtmlInterceptor, chip, id, true, chip.label() != null && chip.label().equals(row.autoGenre()));
					}
					// Each input is named genre- plus the track id, so a single POST carries one
					// separately named value per row.
					jteOutput.writeContent("</td>\n                    <td><input class=\"field-input\" type=\"text\" name=\"genre-");
					jteOutput.setContext("input", "name");
					jteOutput.writeUserContent(id);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\" value=\"");
					jteOutput.setContext("input", "value");
					// A null auto genre prefills an empty field instead of the text null.
					jteOutput.writeUserContent(row.autoGenre() == null ? "" : row.autoGenre());
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"></td>\n                </tr>\n");
				}
				jteOutput.writeContent("            </tbody>\n        </table>\n");
				// When applying is licence-locked, the gated-action control takes the place of the
				// submit button, so the form cannot be submitted from this page.
				if (applyLocked) {
					gg.jte.generated.precompiled.license.Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("settings.save"), "btn-primary");
				} else {
					jteOutput.writeContent("        <button type=\"submit\" class=\"btn-primary\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("settings.save"));
					jteOutput.writeContent("</button>\n");
				}
				jteOutput.writeContent("    </form>\n    <nav class=\"pager\">\n");
				// Each pager link is a plain GET that carries only its new offset in the query
				// string.
				if (hasPrev) {
					jteOutput.writeContent("        <a class=\"btn-secondary\" href=\"/cleanup/genre-suggestions?offset=");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(prevOffset);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("common.prev"));
					jteOutput.writeContent("</a>\n");
				}
				if (hasNext) {
					jteOutput.writeContent("        <a class=\"btn-secondary\" href=\"/cleanup/genre-suggestions?offset=");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(nextOffset);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("common.next_page"));
					jteOutput.writeContent("</a>\n");
				}
				jteOutput.writeContent("    </nav>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Absent keys fall back to an empty row list, zeros, false, SAVE and NONE. getOrDefault
		// returns a stored null as it is, so a key explicitly mapped to null still fails when the
		// int or boolean cast unboxes it.
		List<GenreSuggestionRowView> rows = (List<GenreSuggestionRowView>)params.getOrDefault("rows", List.of());
		int offset = (int)params.getOrDefault("offset", 0);
		int total = (int)params.getOrDefault("total", 0);
		int from = (int)params.getOrDefault("from", 0);
		int to = (int)params.getOrDefault("to", 0);
		boolean hasPrev = (boolean)params.getOrDefault("hasPrev", false);
		int prevOffset = (int)params.getOrDefault("prevOffset", 0);
		boolean hasNext = (boolean)params.getOrDefault("hasNext", false);
		int nextOffset = (int)params.getOrDefault("nextOffset", 0);
		int saved = (int)params.getOrDefault("saved", 0);
		int skipped = (int)params.getOrDefault("skipped", 0);
		String enrichSaveAction = (String)params.getOrDefault("enrichSaveAction", "SAVE");
		boolean applyLocked = (boolean)params.getOrDefault("applyLocked", false);
		// The NONE default selects an option only if a GenrePreselect constant has exactly that
		// name.
		String preselect = (String)params.getOrDefault("preselect", "NONE");
		Map<GenrePreselect, Integer> preselectCounts = (Map<GenrePreselect, Integer>)params.getOrDefault("preselectCounts", Map.of());
		render(jteOutput, jteHtmlInterceptor, rows, offset, total, from, to, hasPrev, prevOffset, hasNext, nextOffset, saved, skipped, enrichSaveAction, applyLocked, preselect, preselectCounts);
	}
}
