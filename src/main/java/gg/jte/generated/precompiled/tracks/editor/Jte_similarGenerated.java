/*
 * Writes the editor's similar-tracks block. It starts with a form of criterion selects wired
 * through htmx attributes: any change sends a GET to /tracks/<id>/similar/fragment and replaces
 * the whole #te-similar element with the response. Each chip's select name is derived from its
 * criterion. When noCriteria is set, the method stops after a hint. Otherwise it writes the total
 * and one list item per row. renderMap fills defaults for every parameter except source.
 */
package gg.jte.generated.precompiled.tracks.editor;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.SimilarEditorView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The editor's "similar" tab: one select per criterion chip (posted as sim&lt;Criterion&gt; to
 * /tracks/{id}/similar/fragment, which re-renders this block) and the mini-list of the closest
 * tracks with their play button and transition-match pill. Without any criterion the list is
 * replaced by a hint.
 */
@SuppressWarnings("unchecked")
public final class Jte_similarGenerated {
	public static final String JTE_NAME = "tracks/editor/_similar.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,19,19,20,20,22,22,24,24,26,26,28,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Track source, List<SimilarEditorView.Chip> chips, List<SimilarEditorView.RowView> rows, int total, boolean noCriteria) {
		// The outer div carries id te-similar, the form's hx-target; because the swap is
		// outerHTML, each re-render must write this id again so the next change still has a
		// target.
		jteOutput.writeContent("\n<div class=\"te-similar\" id=\"te-similar\">\n    <form class=\"te-similar-chips\" hx-get=\"/tracks/");
		jteOutput.setContext("form", "hx-get");
		jteOutput.writeUserContent(source.id());
		jteOutput.setContext("form", null);
		// hx-trigger="change" fires on any select change inside the form, and hx-get sends the
		// form's fields as query parameters.
		jteOutput.writeContent("/similar/fragment\" hx-trigger=\"change\" hx-target=\"#te-similar\" hx-swap=\"outerHTML\" hx-select=\"unset\">\n");
		for (SimilarEditorView.Chip chip : chips) {
			// The parameter name capitalizes the criterion's first character under Locale.ROOT, so
			// the result does not vary with the default locale; criterion "bpm" becomes "simBpm".
			// An empty criterion throws StringIndexOutOfBoundsException at substring(0, 1).
			String name = "sim" + chip.criterion().substring(0, 1).toUpperCase(Locale.ROOT) + chip.criterion().substring(1);
			jteOutput.writeContent("        <label class=\"te-chip\" title=\"");
			jteOutput.setContext("label", "title");
			jteOutput.writeUserContent(chip.hint());
			jteOutput.setContext("label", null);
			jteOutput.writeContent("\"><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(chip.name());
			jteOutput.writeContent("</span>\n            <select class=\"te-input\" name=\"");
			jteOutput.setContext("select", "name");
			jteOutput.writeUserContent(name);
			jteOutput.setContext("select", null);
			jteOutput.writeContent("\">\n");
			for (SimilarEditorView.Option option : chip.options()) {
				jteOutput.writeContent("                <option value=\"");
				jteOutput.setContext("option", "value");
				jteOutput.writeUserContent(option.token());
				jteOutput.setContext("option", null);
				jteOutput.writeContent("\"");
				// An option is marked selected when its token equals chip.selected(); with a null
				// or unmatched selection none is marked, and the browser then shows the first
				// option.
				if (option.token().equals(chip.selected())) {
					jteOutput.writeContent(" selected");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("option", null);
				jteOutput.writeUserContent(option.label());
				jteOutput.writeContent("</option>\n");
			}
			// The chip's current value is shown next to its select.
			jteOutput.writeContent("            </select>\n            <span class=\"te-chip-value\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(chip.value());
			jteOutput.writeContent("</span>\n        </label>\n");
		}
		jteOutput.writeContent("    </form>\n");
		// With noCriteria the method writes the hint, closes both the paragraph and the outer div
		// itself, and returns; the total and rows are then never written, whatever they hold.
		if (noCriteria) {
			jteOutput.writeContent("    <p class=\"te-similar-empty\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("track_editor.similar.genre_off_hint"));
			jteOutput.writeContent("</p>\n</div>\n");
			return;
		}
		jteOutput.writeContent("    <p class=\"te-similar-total\">");
		jteOutput.setContext("p", null);
		// The count shown comes from the caller's total, not from rows.size().
		jteOutput.writeUserContent(Messages.t("tracks.n_tracks", total));
		jteOutput.writeContent("</p>\n    <ul class=\"te-similar-list\">\n");
		for (SimilarEditorView.RowView row : rows) {
			jteOutput.writeContent("        <li class=\"te-similar-row\" data-track-id=\"");
			jteOutput.setContext("li", "data-track-id");
			jteOutput.writeUserContent(row.id());
			jteOutput.setContext("li", null);
			jteOutput.writeContent("\">\n");
			// Only playable rows get a play button, which carries the row id in data-detail-play
			// and its format in data-play-format.
			if (row.playable()) {
				jteOutput.writeContent("            <button type=\"button\" class=\"btn-icon\" data-detail-play=\"");
				jteOutput.setContext("button", "data-detail-play");
				jteOutput.writeUserContent(row.id());
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\" data-play-format=\"");
				jteOutput.setContext("button", "data-play-format");
				jteOutput.writeUserContent(row.playFormat());
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"><i class=\"fa-solid fa-play\" aria-hidden=\"true\"></i></button>\n");
			}
			jteOutput.writeContent("            <a href=\"/tracks/");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(row.id());
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\" class=\"te-similar-title\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(row.title());
			jteOutput.writeContent("</a>\n            <span class=\"te-similar-artist\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(row.artist());
			jteOutput.writeContent("</span>\n            <span class=\"te-similar-facts\">");
			jteOutput.setContext("span", null);
			// The facts are joined with " · " by string concatenation, so bpmText "128" and
			// keyName "Am" produce "128 · Am · …", and a null part appears as the text "null".
			jteOutput.writeUserContent(row.bpmText() + " · " + row.keyName() + " · " + row.genre() + " · " + row.yearText() + " · " + row.durationText());
			jteOutput.writeContent("</span>\n");
			SimilarEditorView.Pill pill = row.score();
			// The match pill is optional; with band "high" and weak true its class reads "te-match
			// te-match--high te-match--weak".
			if (pill != null) {
				jteOutput.writeContent("            <span class=\"te-match te-match--");
				jteOutput.setContext("span", "class");
				jteOutput.writeUserContent(pill.band());
				jteOutput.writeUserContent(pill.weak() ? " te-match--weak" : "");
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\" title=\"");
				jteOutput.setContext("span", "title");
				jteOutput.writeUserContent(pill.tooltip());
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\" aria-label=\"");
				jteOutput.setContext("span", "aria-label");
				jteOutput.writeUserContent(pill.accessibleName());
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(pill.text());
				jteOutput.writeContent("</span>\n");
			}
			jteOutput.writeContent("        </li>\n");
		}
		jteOutput.writeContent("    </ul>\n</div>\n");
	}
	/**
	 * Chips and rows default to empty lists, total to 0 and noCriteria to false; source has no
	 * default, and a missing one fails at source.id().
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		Track source = (Track)params.get("source");
		List<SimilarEditorView.Chip> chips = (List<SimilarEditorView.Chip>)params.getOrDefault("chips", List.of());
		List<SimilarEditorView.RowView> rows = (List<SimilarEditorView.RowView>)params.getOrDefault("rows", List.of());
		int total = (int)params.getOrDefault("total", 0);
		boolean noCriteria = (boolean)params.getOrDefault("noCriteria", false);
		render(jteOutput, jteHtmlInterceptor, source, chips, rows, total, noCriteria);
	}
}
