/*
 * Writes the proposals panel as HTML: the search-again button, the source list when stats exist,
 * then either a no-match paragraph or the full table. render takes typed arguments, and renderMap
 * fills them from a parameter map. The field columns come from ProposalGridViewMapper.GRID_FIELDS
 * and are walked three times, for the header, the library row and each proposal row, so every row
 * has one cell per field in the same order. The grid rows already carry their hidden flag, cell
 * kinds and duration match; this code only turns them into attributes and CSS modifiers. Each user
 * value is escaped for the tag and attribute that setContext names before it.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.core.enrich.SuggestedValue;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.web.GridCellKind;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.ProposalGrid;
import fr.zalritia.diggo.lib.web.ProposalGridCell;
import fr.zalritia.diggo.lib.web.ProposalGridRow;
import fr.zalritia.diggo.lib.web.ProposalGridViewMapper;
import fr.zalritia.diggo.lib.web.ProposalSourceStatView;
import fr.zalritia.diggo.lib.web.TrackProposalView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The deep-search proposals as a spreadsheet: a source summary (results per source), then one
 * row per source proposal (rank, source, duration with its same-version match, one cell per grid
 * field marked add/replace/same) under a first row holding the track's own values. Each filled
 * cell is a take button (data-field, data-value, data-source) the merge script copies into the
 * editor; a hidden source's row is rendered hidden, and each source of the summary toggles its
 * rows (the script posts the hidden set to /enrich/source-filter). A button searches again.
 */
@SuppressWarnings("unchecked")
public final class Jte_proposals_gridGenerated {
	public static final String JTE_NAME = "tracks/_proposals_grid.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,8,9,10,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,30,30,31,31,33,33,35,35,37,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Track track, TrackProposalView proposal, ProposalGrid grid, List<ProposalSourceStatView> sourceStats, Map<String, List<SuggestedValue>> fieldSuggestions) {
		jteOutput.writeContent("\n<div class=\"proposals-grid\" id=\"proposals-grid\">\n");
		// Searches the sources again once their cached answers are dropped.
		jteOutput.writeContent("    <button type=\"button\" class=\"btn-secondary proposals-refresh\" data-action=\"proposals-refresh\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("track_editor.fill.search_again"));
		jteOutput.writeContent("</button>\n");
		// The summary is skipped for null or empty stats, but the table below still renders, since
		// it depends only on the grid.
		if (sourceStats != null && !sourceStats.isEmpty()) {
			// Each source toggles its rows; data-hidden holds every hidden source id, posted whole.
			List<String> hiddenIds = grid == null ? List.of() : grid.hiddenSourceIds();
			// With no grid, the hidden set is empty, so every toggle starts pressed. Ids are
			// joined with commas, e.g. [a, b] gives "a,b", and an empty set gives an empty
			// attribute.
			jteOutput.writeContent("    <ul class=\"proposals-sources\" data-hidden=\"");
			jteOutput.setContext("ul", "data-hidden");
			jteOutput.writeUserContent(String.join(",", hiddenIds));
			jteOutput.setContext("ul", null);
			jteOutput.writeContent("\">\n");
			for (ProposalSourceStatView stat : sourceStats) {
				jteOutput.writeContent("        <li data-source=\"");
				jteOutput.setContext("li", "data-source");
				jteOutput.writeUserContent(stat.id());
				jteOutput.setContext("li", null);
				jteOutput.writeContent("\"><button type=\"button\" class=\"proposals-source\" data-source-toggle aria-pressed=\"");
				// aria-pressed is true for a shown source and false for a hidden one. It is
				// written as raw content because it can only be one of the two literals.
				jteOutput.writeContent(hiddenIds.contains(stat.id()) ? "false" : "true");
				jteOutput.writeContent("\">");
				gg.jte.generated.precompiled.Jte_source_iconGenerated.render(jteOutput, jteHtmlInterceptor, stat.iconClass(), "");
				jteOutput.writeContent(" ");
				jteOutput.setContext("button", null);
				// Label and count form one escaped string, e.g. a label Foo with 12 results shows
				// "Foo (12)".
				jteOutput.writeUserContent(stat.label() + " (" + stat.resultCount() + ")");
				jteOutput.writeContent("</button></li>\n");
			}
			jteOutput.writeContent("    </ul>\n");
		}
		// A null grid and a grid with no rows both end in the no-match message. So the header and
		// library row are written only when at least one proposal row exists.
		if (grid == null || grid.rows().isEmpty()) {
			jteOutput.writeContent("    <p class=\"proposals-empty\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("common.no_match"));
			jteOutput.writeContent("</p>\n</div>\n");
			return;
		}
		// The two leading header cells line up with the icon column and the duration column that
		// each row opens with. Each field header's text is looked up under common.<field>.
		jteOutput.writeContent("    <table class=\"proposals-table\">\n        <thead><tr><th></th><th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(Messages.t("common.duration"));
		jteOutput.writeContent("</th>");
		for (String field : ProposalGridViewMapper.GRID_FIELDS) {
			jteOutput.writeContent("<th>");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(Messages.t("common." + field));
			jteOutput.writeContent("</th>");
		}
		// The library row holds the track's own values for comparison. Its duration comes from the
		// grid rather than the track and is blank when the grid has none.
		jteOutput.writeContent("</tr></thead>\n        <tbody>\n            <tr class=\"proposals-library-row\"><td><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i></td><td>");
		jteOutput.setContext("td", null);
		jteOutput.writeUserContent(grid.libraryDurationMs() == null ? "" : DurationFormat.formatMs(grid.libraryDurationMs()));
		jteOutput.writeContent("</td>");
		for (String field : ProposalGridViewMapper.GRID_FIELDS) {
			jteOutput.writeContent("<td data-field=\"");
			jteOutput.setContext("td", "data-field");
			jteOutput.writeUserContent(field);
			jteOutput.setContext("td", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("td", null);
			// Each value comes from TrackFieldDisplay by field name, in the same column order as
			// the header.
			jteOutput.writeUserContent(fr.zalritia.diggo.core.TrackFieldDisplay.value(track, field));
			jteOutput.writeContent("</td>");
		}
		jteOutput.writeContent("</tr>\n");
		// data-source on each row is what the summary toggles match against. A hidden row is still
		// written, with the hidden attribute, rather than left out.
		for (ProposalGridRow row : grid.rows()) {
			jteOutput.writeContent("            <tr class=\"proposals-row\" data-source=\"");
			jteOutput.setContext("tr", "data-source");
			jteOutput.writeUserContent(row.sourceId());
			jteOutput.setContext("tr", null);
			jteOutput.writeContent("\" data-rank=\"");
			jteOutput.setContext("tr", "data-rank");
			jteOutput.writeUserContent(row.rank());
			jteOutput.setContext("tr", null);
			jteOutput.writeContent("\"");
			if (row.hidden()) {
				jteOutput.writeContent(" hidden");
			}
			// The source page opens in a new tab with noopener noreferrer, so it gets no handle on
			// this window and no referrer.
			jteOutput.writeContent(">\n                <td><a href=\"");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(row.pageUrl());
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\" target=\"_blank\" rel=\"noopener noreferrer\" title=\"");
			jteOutput.setContext("a", "title");
			jteOutput.writeUserContent(row.sourceName());
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">");
			gg.jte.generated.precompiled.Jte_source_iconGenerated.render(jteOutput, jteHtmlInterceptor, row.iconClass(), "");
			jteOutput.writeContent("</a>");
			// previewUrl must not be null, because isEmpty is called on it; an empty string means
			// no play button.
			if (!row.previewUrl().isEmpty()) {
				jteOutput.writeContent(" <button type=\"button\" class=\"btn-icon\" data-preview-url=\"");
				jteOutput.setContext("button", "data-preview-url");
				jteOutput.writeUserContent(row.previewUrl());
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"><i class=\"fa-solid fa-play\" aria-hidden=\"true\"></i></button>");
			}
			jteOutput.writeContent("</td>\n                <td class=\"proposals-duration proposals-duration--");
			jteOutput.setContext("td", "class");
			// A null match gives the modifier unknown. Otherwise the enum name is lower-cased
			// under Locale.ROOT, so a constant SAME becomes proposals-duration--same whatever the
			// default locale is.
			jteOutput.writeUserContent(row.durationMatch() == null ? "unknown" : row.durationMatch().name().toLowerCase(java.util.Locale.ROOT));
			jteOutput.setContext("td", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(row.durationMs() == null ? "" : DurationFormat.formatMs(row.durationMs()));
			jteOutput.writeContent("</td>\n");
			for (String field : ProposalGridViewMapper.GRID_FIELDS) {
				// A field the row has no cell for and a cell of kind EMPTY both give a bare td,
				// which keeps the column count equal across rows.
				ProposalGridCell cell = row.cells().get(field);
				if (cell == null || cell.kind() == GridCellKind.EMPTY) {
					jteOutput.writeContent("                <td></td>\n");
					continue;
				}
				jteOutput.writeContent("                <td class=\"proposals-cell proposals-cell--");
				jteOutput.setContext("td", "class");
				// The lower-cased kind name becomes the modifier, e.g. a kind REPLACE gives
				// proposals-cell--replace.
				jteOutput.writeUserContent(cell.kind().name().toLowerCase(java.util.Locale.ROOT));
				jteOutput.setContext("td", null);
				// The button carries the field, the value and the row's source id, each escaped
				// for its own attribute; the same value is also its visible text.
				jteOutput.writeContent("\"><button type=\"button\" class=\"proposals-take\" data-field=\"");
				jteOutput.setContext("button", "data-field");
				jteOutput.writeUserContent(field);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\" data-value=\"");
				jteOutput.setContext("button", "data-value");
				jteOutput.writeUserContent(cell.value());
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\" data-source=\"");
				jteOutput.setContext("button", "data-source");
				jteOutput.writeUserContent(row.sourceId());
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(cell.value());
				jteOutput.writeContent("</button></td>\n");
			}
			jteOutput.writeContent("            </tr>\n");
		}
		jteOutput.writeContent("        </tbody>\n    </table>\n</div>\n");
	}
	/**
	 * track and grid are read without defaults. Missing sourceStats and fieldSuggestions become
	 * empty collections, and a missing proposal becomes null.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		Track track = (Track)params.get("track");
		TrackProposalView proposal = (TrackProposalView)params.getOrDefault("proposal", null);
		ProposalGrid grid = (ProposalGrid)params.get("grid");
		List<ProposalSourceStatView> sourceStats = (List<ProposalSourceStatView>)params.getOrDefault("sourceStats", List.of());
		Map<String, List<SuggestedValue>> fieldSuggestions = (Map<String, List<SuggestedValue>>)params.getOrDefault("fieldSuggestions", Map.of());
		render(jteOutput, jteHtmlInterceptor, track, proposal, grid, sourceStats, fieldSuggestions);
	}
}
