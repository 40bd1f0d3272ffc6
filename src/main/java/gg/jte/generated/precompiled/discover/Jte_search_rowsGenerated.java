/*
 * render walks the rows once and writes one tr per row. The attr helper writes each optional
 * data-* attribute, and the cell helper writes each plain text cell. The status cell hands a
 * probable match to Jte_match_cardGenerated. renderMap defaults the list to empty and delegates to
 * render.
 */
package gg.jte.generated.precompiled.discover;

import fr.zalritia.diggo.lib.web.DiscoverSearchView;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * The table rows of one source's Discover results, streamed into tbody[data-discover-body]. Each
 * row carries its sort keys as data-* attributes (source, title, artist, genre, year, album,
 * label, duration in seconds) for the page script, then the cells in the header's order: source
 * icon, cover (with preview), title linking to the portal page, artist, genre, year, album, label,
 * duration, and the status: in library, probable match card, or nothing.
 */
@SuppressWarnings("unchecked")
public final class Jte_search_rowsGenerated {
	public static final String JTE_NAME = "discover/_search_rows.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,19,19,20,20,22,22,24,24,26,0,0,0};
	/**
	 * An empty list writes only a trailing newline; a null list throws NullPointerException when
	 * the loop starts.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<DiscoverSearchView.Row> rows) {
		for (DiscoverSearchView.Row row : rows) {
			jteOutput.writeContent("\n<tr class=\"discover-row\"");
			// An attribute whose value is null is skipped entirely, so any of these sort keys may
			// be absent from a row. data-url is also emitted, carrying the same page URL as the
			// title link.
			attr(jteOutput, "data-source", row.sourceId());
			attr(jteOutput, "data-title", row.title());
			attr(jteOutput, "data-artist", row.artist());
			attr(jteOutput, "data-genre", row.genre());
			attr(jteOutput, "data-year", row.year());
			attr(jteOutput, "data-album", row.album());
			attr(jteOutput, "data-label", row.label());
			// data-duration is always present, because String.valueOf never returns null; a row of
			// 245 seconds gives data-duration="245".
			attr(jteOutput, "data-duration", String.valueOf(row.durationSec()));
			attr(jteOutput, "data-url", row.pageUrl());
			jteOutput.writeContent(">\n    <td><i class=\"");
			jteOutput.setContext("i", "class");
			jteOutput.writeUserContent(row.icon());
			jteOutput.setContext("i", null);
			jteOutput.writeContent("\" title=\"");
			jteOutput.setContext("i", "title");
			jteOutput.writeUserContent(row.sourceName());
			jteOutput.setContext("i", null);
			jteOutput.writeContent("\" aria-hidden=\"true\"></i></td>\n    <td>");
			// The cover image and the preview button are each optional and independent, so this
			// cell may hold either, both or nothing.
			if (row.coverUrl() != null) {
				jteOutput.writeContent("<img class=\"discover-cover\" src=\"");
				jteOutput.setContext("img", "src");
				jteOutput.writeUserContent(row.coverUrl());
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\" alt=\"\" loading=\"lazy\">");
			}
			if (row.previewUrl() != null) {
				jteOutput.writeContent("<button type=\"button\" class=\"btn-icon\" data-preview-url=\"");
				jteOutput.setContext("button", "data-preview-url");
				jteOutput.writeUserContent(row.previewUrl());
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"><i class=\"fa-solid fa-play\" aria-hidden=\"true\"></i></button>");
			}
			jteOutput.writeContent("</td>\n    <td><a href=\"");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(row.pageUrl());
			jteOutput.setContext("a", null);
			// The portal page opens in a new tab, with noopener noreferrer set.
			jteOutput.writeContent("\" target=\"_blank\" rel=\"noopener noreferrer\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(row.title());
			jteOutput.writeContent("</a></td>\n");
			// Text cells go through cell, which turns null into an empty cell so every row keeps
			// the header's column count.
			cell(jteOutput, row.artist());
			cell(jteOutput, row.genre());
			cell(jteOutput, row.year());
			cell(jteOutput, row.album());
			cell(jteOutput, row.label());
			cell(jteOutput, row.duration());
			jteOutput.writeContent("    <td>");
			// libraryTrackId takes precedence: a row with both an owned track and a probable match
			// shows only the in-library link. With neither, the cell is left empty.
			if (row.libraryTrackId() != null) {
				jteOutput.writeContent("<a class=\"remote-status remote-status--owned\" href=\"/tracks/");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(row.libraryTrackId());
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"><i class=\"fa-solid fa-circle-check\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("discover.search.in_library"));
				jteOutput.writeContent("</a>");
			} else if (row.probable() != null) {
				// The card is rendered closed. Its id comes from the row object's identity hash,
				// for example discover-match-12345678, so the id follows this Row instance rather
				// than its content.
				Jte_match_cardGenerated.render(jteOutput, jteHtmlInterceptor, row.probable(), "discover-match-" + System.identityHashCode(row), false, Messages.t("discover.search.match.rekordbox"), Messages.t("discover.search.match.hint"));
			}
			jteOutput.writeContent("</td>\n</tr>");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * Writes name="value" into the open tr tag, or nothing when value is null. The name is written
	 * as raw markup, so it must be a plain attribute name; only the value is escaped, in that
	 * attribute's context.
	 */
	private static void attr(HtmlTemplateOutput jteOutput, String name, String value) {
		if (value == null) {
			return;
		}
		jteOutput.writeContent(" " + name + "=\"");
		jteOutput.setContext("tr", name);
		jteOutput.writeUserContent(value);
		jteOutput.setContext("tr", null);
		jteOutput.writeContent("\"");
	}
	private static void cell(HtmlTemplateOutput jteOutput, String value) {
		jteOutput.writeContent("    <td>");
		jteOutput.setContext("td", null);
		jteOutput.writeUserContent(value == null ? "" : value);
		jteOutput.writeContent("</td>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing rows key renders no rows. The cast is unchecked, so a list of another element
		// type fails only inside the loop.
		List<DiscoverSearchView.Row> rows = (List<DiscoverSearchView.Row>)params.getOrDefault("rows", List.of());
		render(jteOutput, jteHtmlInterceptor, rows);
	}
}
