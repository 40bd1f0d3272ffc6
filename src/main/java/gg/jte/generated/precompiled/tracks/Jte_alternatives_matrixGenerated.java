/*
 * Renders the alternatives matrix with htmx request links that are all built from one base path.
 * Filter and sort links carry the current filter, sort, direction and editor flag, so the
 * replacement matrix keeps that state. The output runs in a fixed order: the current-version line
 * in the editor, the filter nav, an early close when the matrix is empty, then the header, then
 * one row per version with its hit cells and a hide button, and finally the not-duplicate action
 * in the editor. renderMap fills in defaults for the optional parameters.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.VersionMatrix;
import fr.zalritia.diggo.lib.web.WebAlternativesView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The version matrix as div#alternatives-matrix: filter links (GET
 * /tracks/{id}/alternatives/matrix?filter=…, swapping the matrix alone), then a table with one
 * column per source and one row per version. A library hit links to the track and can be played;
 * a web hit links to its page, shows "owned" when bought, and offers the download modal when its
 * source allows downloads. Each row can be hidden as a whole (POST dismiss-row with its keys and
 * library ids). Possible-only rows are collapsed unless possibleOpen. In the editor the current
 * version heads the matrix.
 */
public final class Jte_alternatives_matrixGenerated {
	public static final String JTE_NAME = "tracks/_alternatives_matrix.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,24,24,25,25,27,27,29,29,31,31,33,33,35,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, VersionMatrix matrix, WebAlternativesView web, boolean possibleOpen) {
		// Starts with "&" because it is always appended after other query parameters. A non-null
		// editor() is what marks editor mode throughout.
		String editorQuery = matrix.editor() != null ? "&editor=1" : "";
		// For track 42 this is "/tracks/42/alternatives". Every request URL below extends it.
		String base = "/tracks/" + matrix.trackId() + "/alternatives";
		jteOutput.writeContent("\n<div id=\"alternatives-matrix\" class=\"alternatives-matrix\" data-filter=\"");
		jteOutput.setContext("div", "data-filter");
		jteOutput.writeUserContent(matrix.filter());
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\">\n");
		if (matrix.editor() != null) {
			VersionMatrix.Current current = matrix.editor().current();
			jteOutput.writeContent("    <p class=\"alternatives-current\"><strong>");
			jteOutput.setContext("strong", null);
			jteOutput.writeUserContent(current.title());
			jteOutput.writeContent("</strong> ");
			jteOutput.setContext("p", null);
			// quality must not be null. When it is empty the separator is dropped, so "3:45" with
			// "FLAC" prints "3:45 · FLAC" and "3:45" with "" prints "3:45".
			jteOutput.writeUserContent(current.duration() + (current.quality().isEmpty() ? "" : " · " + current.quality()));
			jteOutput.writeContent("</p>\n");
		}
		jteOutput.writeContent("    <nav class=\"alternatives-filters\">\n");
		// The four filters are fixed, and each label is the raw filter name. The one equal to the
		// current filter gets " active". An unknown filter marks none of them.
		for (String f : new String[] {"all", "longer", "library", "web"}) {
			jteOutput.writeContent("        <button type=\"button\" class=\"alternatives-filter");
			jteOutput.setContext("button", "class");
			jteOutput.writeUserContent(f.equals(matrix.filter()) ? " active" : "");
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\" hx-get=\"");
			jteOutput.setContext("button", "hx-get");
			// A filter link keeps the sort and direction. With filter "longer", sort "duration"
			// and dir "asc" outside the editor, the path is
			// "/tracks/42/alternatives/matrix?filter=longer&sort=duration&dir=asc".
			jteOutput.writeUserContent(base + "/matrix?filter=" + f + "&sort=" + matrix.sort() + "&dir=" + matrix.dir() + editorQuery);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\" hx-target=\"#alternatives-matrix\" hx-swap=\"outerHTML\" hx-select=\"unset\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(f);
			jteOutput.writeContent("</button>\n");
		}
		jteOutput.writeContent("    </nav>\n");
		// An empty matrix closes the div and returns at once, so no table and no not-duplicate
		// button are written, even in the editor.
		if (matrix.isEmpty()) {
			jteOutput.writeContent("    <p class=\"alternatives-empty\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("common.no_match"));
			jteOutput.writeContent("</p>\n</div>\n");
			return;
		}
		jteOutput.writeContent("    <table class=\"alternatives-table\">\n        <thead><tr><th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(Messages.t("common.title"));
		jteOutput.writeContent("</th><th><a href=\"#\" hx-get=\"");
		jteOutput.setContext("a", "hx-get");
		// The duration header toggles direction. It asks for "asc" only when the matrix is already
		// sorted by duration descending; otherwise it asks for "desc". So the first click coming
		// from any other sort sorts longest first.
		jteOutput.writeUserContent(base + "/matrix?filter=" + matrix.filter() + "&sort=duration&dir="
				+ ("duration".equals(matrix.sort()) && "desc".equals(matrix.dir()) ? "asc" : "desc") + editorQuery);
		jteOutput.setContext("a", null);
		jteOutput.writeContent("\" hx-target=\"#alternatives-matrix\" hx-swap=\"outerHTML\" hx-select=\"unset\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("common.duration"));
		jteOutput.writeContent("</a></th>\n");
		// Header columns and row cells are written in separate loops. They line up only if each
		// row has one cell per column, in the same order.
		for (VersionMatrix.Column column : matrix.columns()) {
			jteOutput.writeContent("            <th class=\"alternatives-col\" data-source=\"");
			jteOutput.setContext("th", "data-source");
			jteOutput.writeUserContent(column.sourceId());
			jteOutput.setContext("th", null);
			jteOutput.writeContent("\"><i class=\"");
			jteOutput.setContext("i", "class");
			// A null icon class writes an empty class attribute.
			jteOutput.writeUserContent(column.iconClass() == null ? "" : column.iconClass());
			jteOutput.setContext("i", null);
			jteOutput.writeContent("\" aria-hidden=\"true\"></i> ");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(column.displayName());
			if (column.running()) {
				jteOutput.writeContent(" <i class=\"fa-solid fa-spinner fa-spin\" aria-hidden=\"true\"></i>");
			}
			jteOutput.writeContent("</th>\n");
		}
		// The empty last header cell sits above each row's hide button.
		jteOutput.writeContent("            <th></th>\n        </tr></thead>\n        <tbody>\n");
		for (VersionMatrix.Row row : matrix.rows()) {
			jteOutput.writeContent("            <tr class=\"alternatives-row");
			jteOutput.setContext("tr", "class");
			// Both classes can apply to the same row.
			jteOutput.writeUserContent(row.possible() ? " alternative-possible" : "");
			jteOutput.writeUserContent(row.longer() ? " alternative-longer" : "");
			jteOutput.setContext("tr", null);
			jteOutput.writeContent("\"");
			// Possible-only rows are written with the hidden attribute unless possibleOpen is
			// true. They stay in the markup either way.
			if (row.possible() && !possibleOpen) {
				jteOutput.writeContent(" hidden");
			}
			jteOutput.writeContent(">\n                <td><span class=\"alternative-title\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(row.title());
			jteOutput.writeContent("</span>");
			if (row.labelKey() != null) {
				jteOutput.writeContent(" <span class=\"alternative-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t(row.labelKey()));
				jteOutput.writeContent("</span>");
			}
			jteOutput.writeContent("</td>\n                <td>");
			jteOutput.setContext("td", null);
			// A null duration leaves the cell blank.
			jteOutput.writeUserContent(row.duration() == null ? "" : row.duration());
			jteOutput.writeContent("</td>\n");
			for (VersionMatrix.Cell cell : row.cells()) {
				jteOutput.writeContent("                <td class=\"alternatives-cell\">");
				// A cell may hold several hits, each followed by a space.
				for (VersionMatrix.Hit hit : cell.hits()) {
					// A library hit gets a play button only when playable, then a link to the
					// track showing a check icon and the artist.
					if (hit.library()) {
						if (hit.playable()) {
							jteOutput.writeContent("<button type=\"button\" class=\"btn-icon\" data-detail-play=\"");
							jteOutput.setContext("button", "data-detail-play");
							jteOutput.writeUserContent(hit.trackId());
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\" data-play-format=\"");
							jteOutput.setContext("button", "data-play-format");
							jteOutput.writeUserContent(hit.playFormat());
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"><i class=\"fa-solid fa-play\" aria-hidden=\"true\"></i></button>");
						}
						jteOutput.writeContent("<a href=\"");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(hit.href());
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i> ");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(hit.artist());
						jteOutput.writeContent("</a> ");
					} else {
						jteOutput.writeContent("<a href=\"");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(hit.href());
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\" target=\"_blank\" rel=\"noopener noreferrer\">");
						jteOutput.setContext("a", null);
						// The link text is the hit's duration, or an arrow when that is null or
						// empty.
						jteOutput.writeUserContent(hit.duration() == null || hit.duration().isEmpty() ? "↗" : hit.duration());
						jteOutput.writeContent("</a>");
						if (hit.owned()) {
							jteOutput.writeContent(" <span class=\"alternative-owned\">");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(Messages.t("tracks.remote.owned"));
							jteOutput.writeContent("</span>");
						}
						if (hit.downloadable()) {
							jteOutput.writeContent(" <button type=\"button\" class=\"btn-icon alternative-download\" hx-get=\"");
							jteOutput.setContext("button", "hx-get");
							// Each value is URL-encoded, so a title "A & B" is sent as "A+%26+B"
							// and cannot split the query. A null title, artist or duration is sent
							// as an empty parameter, and the cover parameter is left out when it
							// is null. href must not be null, because URLEncoder.encode rejects
							// null.
							jteOutput.writeUserContent(base + "/download/modal?source=" + cell.sourceId()
									+ "&url=" + URLEncoder.encode(hit.href(), StandardCharsets.UTF_8)
									+ "&title=" + URLEncoder.encode(hit.title() == null ? "" : hit.title(), StandardCharsets.UTF_8)
									+ "&artist=" + URLEncoder.encode(hit.artist() == null ? "" : hit.artist(), StandardCharsets.UTF_8)
									+ "&duration=" + URLEncoder.encode(hit.duration() == null ? "" : hit.duration(), StandardCharsets.UTF_8)
									+ (hit.coverUrl() == null ? "" : "&cover=" + URLEncoder.encode(hit.coverUrl(), StandardCharsets.UTF_8)));
							jteOutput.setContext("button", null);
							// The modal's markup is appended to the end of body instead of
							// replacing anything.
							jteOutput.writeContent("\" hx-target=\"body\" hx-swap=\"beforeend\" hx-select=\"unset\"><i class=\"fa-solid fa-download\" aria-hidden=\"true\"></i></button>");
						}
						jteOutput.writeContent(" ");
					}
				}
				jteOutput.writeContent("</td>\n");
			}
			// Every key and other parameter is followed by "&", and the final parameter closes the
			// string. Keys ["k1"] and ids ["7"] outside the editor with possibleOpen true give
			// "/tracks/42/alternatives/dismiss-row?key=k1&other=7&open=1". A row with neither
			// gives "?open=0".
			StringBuilder dismiss = new StringBuilder(base + "/dismiss-row?");
			for (String key : row.webKeys()) {
				dismiss.append("key=").append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('&');
			}
			for (String other : row.libraryTrackIds()) {
				dismiss.append("other=").append(URLEncoder.encode(other, StandardCharsets.UTF_8)).append('&');
			}
			// In the editor the open state is not sent, only editor=1.
			dismiss.append(matrix.editor() != null ? "editor=1" : "open=" + (possibleOpen ? "1" : "0"));
			jteOutput.writeContent("                <td><button type=\"button\" class=\"btn-icon alternative-dismiss\" hx-post=\"");
			jteOutput.setContext("button", "hx-post");
			jteOutput.writeUserContent(dismiss.toString());
			jteOutput.setContext("button", null);
			// Hiding a row replaces the whole #track-alternatives block, not only the matrix.
			jteOutput.writeContent("\" hx-target=\"#track-alternatives\" hx-swap=\"outerHTML\" hx-select=\"unset\" aria-label=\"×\">×</button></td>\n            </tr>\n");
		}
		jteOutput.writeContent("        </tbody>\n    </table>\n");
		if (matrix.editor() != null && !matrix.editor().duplicateGroup().isEmpty()) {
			// Each id in the group becomes its own other parameter. ["5", "9"] gives
			// "/tracks/42/alternatives/not-duplicate?editor=1&other=5&other=9".
			StringBuilder notDup = new StringBuilder(base + "/not-duplicate?editor=1");
			for (String other : matrix.editor().duplicateGroup()) {
				notDup.append("&other=").append(URLEncoder.encode(other, StandardCharsets.UTF_8));
			}
			jteOutput.writeContent("    <p class=\"alternatives-duplicates\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("tracks.duplicate_group"));
			jteOutput.writeContent(" <button type=\"button\" class=\"btn-secondary\" hx-post=\"");
			jteOutput.setContext("button", "hx-post");
			jteOutput.writeUserContent(notDup.toString());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\" hx-target=\"#track-alternatives\" hx-swap=\"outerHTML\" hx-select=\"unset\">≠</button></p>\n");
		}
		jteOutput.writeContent("</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		VersionMatrix matrix = (VersionMatrix)params.get("matrix");
		// A missing "web" entry defaults to WebAlternativesView.none("").
		WebAlternativesView web = (WebAlternativesView)params.getOrDefault("web", WebAlternativesView.none(""));
		// A missing "possibleOpen" key defaults to false, so possible-only rows start hidden.
		boolean possibleOpen = (boolean)params.getOrDefault("possibleOpen", false);
		render(jteOutput, jteHtmlInterceptor, matrix, web, possibleOpen);
	}
}
