/*
 * Writes the track list as HTML: a wrapper div with total and page data, the localized count, then
 * either a no-match paragraph or the table and pager. render first builds a query-string prefix
 * from the browse query, playlist and folder, and each sortable header extends it with its own
 * sort and dir. Per-track lookups (score hints, playability, missing files, cue data and cue
 * grids) come from maps and sets keyed by track id, and each tolerates null and a missing entry.
 * The removable-playlist flag drives three places together: the wrapper's data attributes, the
 * extra header cell and each row's remove button.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.core.SortKey;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.TrackScoreHints;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tracks table: sortable headers (each calls triggerSort with the browse query plus the new
 * sort), one row per track with its play cell, fields, hot-cue grid and cue data, and a pager
 * that calls the page function the caller names (triggerPage, triggerPlaylistPage …). The
 * remove-from-playlist button appears only for a removable playlist; cellEdit marks the rows
 * whose fields can be edited in place (POST /tracks/{id}/field).
 */
@SuppressWarnings("unchecked")
public final class Jte_tableGenerated {
	public static final String JTE_NAME = "tracks/_table.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,25,25,26,26,28,28,30,30,32,32,34,34,36,36,38,38,40,40,42,42,44,44,46,46,48,48,50,50,52,0,0,0};
	/**
	 * Each pair is the value sent as sort= and the message key of the header label. The body cells
	 * below are written by hand in the same order, so changing this table alone would misalign
	 * headers and cells.
	 */
	private static final String[][] COLUMNS = {
			{"title", "common.title"}, {"artist", "common.artist"}, {"genre", "common.genre"},
			{"bpm", "common.bpm"}, {"key", "common.key"}, {"rating", "common.rating"},
			{"duration", "common.duration"}, {"year", "common.year"}};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<Track> tracks, String query, String queryEncoded, String browseQuery, int page, int totalPages, int total, Map<String, List<String>> cueGrids, Map<String, String> cueDatas, Set<String> playableIds, Set<String> missingFileIds, Map<String, TrackScoreHints> scoreHints, List<SortKey> sortKeys, String sortParam, String dirParam, String playlistId, boolean playlistRemovable, String playlistName, String playlistRemovableId, String folderId, String highlightId, String pageFn, boolean cellEdit, QueryFacets columnFacets) {
		// The browse query already carries q and the facets; sort and dir are appended per header.
		String base = browseQuery == null || browseQuery.isEmpty() ? "" : browseQuery + "&";
		// Playlist and folder are URL-encoded and appended only when not blank. Each piece ends in
		// &, so a header can append sort= directly, e.g. browse query q=x with playlist "p 1"
		// gives q=x&playlist=p+1&.
		if (playlistId != null && !playlistId.isBlank()) {
			base += "playlist=" + URLEncoder.encode(playlistId, StandardCharsets.UTF_8) + "&";
		}
		if (folderId != null && !folderId.isBlank()) {
			base += "folder=" + URLEncoder.encode(folderId, StandardCharsets.UTF_8) + "&";
		}
		// The total and page data are written before the empty check, so they are present even
		// when no tracks match.
		jteOutput.writeContent("\n<div class=\"tracks-table-wrap\" data-total=\"");
		jteOutput.setContext("div", "data-total");
		jteOutput.writeUserContent(total);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\" data-page=\"");
		jteOutput.setContext("div", "data-page");
		jteOutput.writeUserContent(page);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\"");
		// data-playlist-id uses playlistRemovableId rather than playlistId, the same id the remove
		// buttons put in their delete path.
		if (playlistRemovable) {
			jteOutput.writeContent(" data-playlist-id=\"");
			jteOutput.setContext("div", "data-playlist-id");
			jteOutput.writeUserContent(playlistRemovableId);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\" data-playlist-name=\"");
			jteOutput.setContext("div", "data-playlist-name");
			jteOutput.writeUserContent(playlistName);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n<p class=\"tracks-total\">");
		jteOutput.setContext("p", null);
		// The count line is written in every case, including above the no-match message.
		jteOutput.writeUserContent(Messages.t("tracks.n_tracks", total));
		jteOutput.writeContent("</p>\n");
		if (tracks == null || tracks.isEmpty()) {
			jteOutput.writeContent("<p class=\"tracks-empty\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("tracks.no_match"));
			jteOutput.writeContent("</p>\n</div>\n");
			return;
		}
		jteOutput.writeContent("<table class=\"tracks-table\">\n    <thead>\n        <tr>\n            <th class=\"col-play\"></th>\n");
		for (String[] col : COLUMNS) {
			// A click on the current sort column flips the direction; any other column starts ascending.
			boolean current = col[0].equalsIgnoreCase(sortParam);
			// With sort=bpm and dir=asc, the bpm header offers desc and every other header offers
			// asc. With dir=desc, or any other dir, the bpm header offers asc again; both
			// comparisons ignore case.
			String nextDir = current && "asc".equalsIgnoreCase(dirParam) ? "desc" : "asc";
			// The column keys come from the fixed table above, so they are appended without
			// encoding.
			String sortQs = base + "sort=" + col[0] + "&dir=" + nextDir;
			jteOutput.writeContent("            <th class=\"col-");
			jteOutput.setContext("th", "class");
			jteOutput.writeUserContent(col[0]);
			// The current column gets sorted plus a direction class, and any dir other than asc
			// shows as desc. For example, an empty dir on the sorted column gives "sorted
			// sorted-desc".
			jteOutput.writeUserContent(current ? " sorted sorted-" + ("asc".equalsIgnoreCase(dirParam) ? "asc" : "desc") : "");
			jteOutput.setContext("th", null);
			jteOutput.writeContent("\"><a href=\"#\" onclick=\"triggerSort('");
			jteOutput.setContext("a", "onclick");
			// The query string sits inside a single-quoted JavaScript string in onclick, and the
			// onclick context has the output escape it for that attribute.
			jteOutput.writeUserContent(sortQs);
			jteOutput.setContext("a", null);
			jteOutput.writeContent("'); return false;\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t(col[1]));
			jteOutput.writeContent("</a></th>\n");
		}
		jteOutput.writeContent("            <th class=\"col-cues\">");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(Messages.t("common.hot_cues"));
		jteOutput.writeContent("</th>\n");
		if (playlistRemovable) {
			jteOutput.writeContent("            <th class=\"col-remove\"></th>\n");
		}
		jteOutput.writeContent("        </tr>\n    </thead>\n    <tbody>\n");
		for (Track track : tracks) {
			// A null hints map or a missing entry falls back to TrackScoreHints.none().
			TrackScoreHints hints = scoreHints == null ? TrackScoreHints.none()
					: scoreHints.getOrDefault(track.id(), TrackScoreHints.none());
			// Null sets count as empty, so the track is neither playable nor missing.
			boolean playable = playableIds != null && playableIds.contains(track.id());
			boolean missing = missingFileIds != null && missingFileIds.contains(track.id());
			// Classes are appended in a fixed order: highlighted, file-missing, then the hints'
			// own class, e.g. "track-row track-highlighted track-file-missing". A null highlightId
			// matches no track.
			String rowClass = "track-row"
					+ (track.id().equals(highlightId) ? " track-highlighted" : "")
					+ (missing ? " track-file-missing" : "")
					+ (hints.rowCssClass() == null || hints.rowCssClass().isEmpty() ? "" : " " + hints.rowCssClass());
			String cues = cueDatas == null ? null : cueDatas.get(track.id());
			jteOutput.writeContent("        <tr class=\"");
			jteOutput.setContext("tr", "class");
			jteOutput.writeUserContent(rowClass);
			jteOutput.setContext("tr", null);
			jteOutput.writeContent("\" id=\"track-");
			jteOutput.setContext("tr", "id");
			jteOutput.writeUserContent(track.id());
			jteOutput.setContext("tr", null);
			jteOutput.writeContent("\" data-track-id=\"");
			jteOutput.setContext("tr", "data-track-id");
			jteOutput.writeUserContent(track.id());
			jteOutput.setContext("tr", null);
			jteOutput.writeContent("\"");
			// data-play-cues is written only when the cue map has an entry for this track.
			if (cues != null) {
				jteOutput.writeContent(" data-play-cues=\"");
				jteOutput.setContext("tr", "data-play-cues");
				jteOutput.writeUserContent(cues);
				jteOutput.setContext("tr", null);
				jteOutput.writeContent("\"");
			}
			// When cellEdit is set, every row gets the bare data-cell-edit attribute; renderMap
			// defaults it to true.
			if (cellEdit) {
				jteOutput.writeContent(" data-cell-edit");
			}
			// The row tooltip is taken from the hints only when they are not empty.
			if (!hints.isEmpty()) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("tr", "title");
				jteOutput.writeUserContent(hints.tooltip());
				jteOutput.setContext("tr", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n            <td class=\"col-play\">");
			// The play cell receives only the track id and the playable flag.
			Jte_artwork_play_cellGenerated.render(jteOutput, jteHtmlInterceptor, track.id(), playable);
			jteOutput.writeContent("</td>\n            <td class=\"col-title\" data-field=\"title\"><a href=\"/tracks/");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(track.id());
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("a", null);
			// A null or blank title shows a dash, so the link always has text to click.
			jteOutput.writeUserContent(track.title() == null || track.title().isBlank() ? "—" : track.title());
			jteOutput.writeContent("</a></td>\n            <td class=\"col-artist\" data-field=\"artist\">");
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(track.artist() == null ? "" : track.artist().name());
			jteOutput.writeContent("</td>\n            <td class=\"col-genre\" data-field=\"genre\">");
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(track.genre() == null ? "" : track.genre().name());
			jteOutput.writeContent("</td>\n            <td class=\"col-bpm\" data-field=\"bpm\">");
			jteOutput.setContext("td", null);
			// BPM shows one decimal under Locale.ROOT, so the separator is always a dot, e.g. 128
			// gives 128.0. Zero or a negative value shows blank.
			jteOutput.writeUserContent(track.bpm() > 0 ? String.format(java.util.Locale.ROOT, "%.1f", track.bpm()) : "");
			jteOutput.writeContent("</td>\n            <td class=\"col-key\" data-field=\"key\">");
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(track.key() == null ? "" : track.key().name());
			jteOutput.writeContent("</td>\n            <td class=\"col-rating\" data-field=\"rating\">");
			jteOutput.setContext("td", null);
			// Stars are clamped to 0..5, so 7 gives five stars and -1 gives none.
			jteOutput.writeUserContent("★".repeat(Math.max(0, Math.min(5, track.ratingStars()))));
			jteOutput.writeContent("</td>\n            <td class=\"col-duration\">");
			jteOutput.setContext("td", null);
			// The duration cell carries no data-field, unlike the other field cells.
			jteOutput.writeUserContent(DurationFormat.format(track.length()));
			jteOutput.writeContent("</td>\n            <td class=\"col-year\" data-field=\"year\">");
			jteOutput.setContext("td", null);
			// A year of 0 or below shows blank.
			jteOutput.writeUserContent(track.year() > 0 ? String.valueOf(track.year()) : "");
			jteOutput.writeContent("</td>\n            <td class=\"col-cues hot-cue-grid\">");
			jteOutput.setContext("td", null);
			// The grid pieces are joined with no separator; a null map or a missing entry leaves
			// the cell empty.
			List<String> grid = cueGrids == null ? null : cueGrids.get(track.id());
			jteOutput.writeUserContent(grid == null ? "" : String.join("", grid));
			jteOutput.writeContent("</td>\n");
			if (playlistRemovable) {
				// The delete path joins the track id and the removable playlist id, e.g.
				// /tracks/t1/playlists/p9. hx-target closest tr with hx-swap delete removes this
				// row once the request succeeds.
				jteOutput.writeContent("            <td class=\"col-remove\"><button type=\"button\" class=\"btn-icon\" hx-delete=\"/tracks/");
				jteOutput.setContext("button", "hx-delete");
				jteOutput.writeUserContent(track.id());
				jteOutput.writeContent("/playlists/");
				jteOutput.writeUserContent(playlistRemovableId);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\" hx-target=\"closest tr\" hx-swap=\"delete\" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(Messages.t("tracks.remove_from_playlist"));
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"><i class=\"fa-solid fa-xmark\" aria-hidden=\"true\"></i></button></td>\n");
			}
			jteOutput.writeContent("        </tr>\n");
		}
		jteOutput.writeContent("    </tbody>\n</table>\n");
		// The pager appears only with more than one page, and page is zero-based. Prev needs page
		// > 0, and next needs page+1 < totalPages. For page 0 of 3, the label message gets 1 and
		// 3, and only next is shown, calling pageFn with 1.
		if (totalPages > 1) {
			jteOutput.writeContent("<nav class=\"tracks-pager\">\n");
			if (page > 0) {
				jteOutput.writeContent("    <button type=\"button\" class=\"btn-secondary\" onclick=\"");
				jteOutput.setContext("button", "onclick");
				// pageFn is written as a function call with the target page, e.g. triggerPage(4),
				// escaped for the onclick attribute.
				jteOutput.writeUserContent(pageFn + "(" + (page - 1) + ")");
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("common.prev"));
				jteOutput.writeContent("</button>\n");
			}
			jteOutput.writeContent("    <span class=\"tracks-page\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("tracks.page", page + 1, totalPages));
			jteOutput.writeContent("</span>\n");
			if (page + 1 < totalPages) {
				jteOutput.writeContent("    <button type=\"button\" class=\"btn-secondary\" onclick=\"");
				jteOutput.setContext("button", "onclick");
				jteOutput.writeUserContent(pageFn + "(" + (page + 1) + ")");
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("common.next_page"));
				jteOutput.writeContent("</button>\n");
			}
			jteOutput.writeContent("</nav>\n");
		}
		jteOutput.writeContent("</div>\n");
	}
	/**
	 * Only tracks has no default; a missing list gives null, which renders the no-match message.
	 * The other defaults are page 0, totalPages 1, pageFn triggerPage, cellEdit true, folderId
	 * null, empty strings and empty collections.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		List<Track> tracks = (List<Track>)params.get("tracks");
		String query = (String)params.getOrDefault("query", "");
		String queryEncoded = (String)params.getOrDefault("queryEncoded", "");
		String browseQuery = (String)params.getOrDefault("browseQuery", "");
		int page = (int)params.getOrDefault("page", 0);
		int totalPages = (int)params.getOrDefault("totalPages", 1);
		int total = (int)params.getOrDefault("total", 0);
		Map<String, List<String>> cueGrids = (Map<String, List<String>>)params.getOrDefault("cueGrids", Map.of());
		Map<String, String> cueDatas = (Map<String, String>)params.getOrDefault("cueDatas", Map.of());
		Set<String> playableIds = (Set<String>)params.getOrDefault("playableIds", Set.of());
		Set<String> missingFileIds = (Set<String>)params.getOrDefault("missingFileIds", Set.of());
		Map<String, TrackScoreHints> scoreHints = (Map<String, TrackScoreHints>)params.getOrDefault("scoreHints", Map.of());
		List<SortKey> sortKeys = (List<SortKey>)params.getOrDefault("sortKeys", List.of());
		String sortParam = (String)params.getOrDefault("sortParam", "");
		String dirParam = (String)params.getOrDefault("dirParam", "");
		String playlistId = (String)params.getOrDefault("playlistId", "");
		boolean playlistRemovable = (boolean)params.getOrDefault("playlistRemovable", false);
		String playlistName = (String)params.getOrDefault("playlistName", "");
		String playlistRemovableId = (String)params.getOrDefault("playlistRemovableId", "");
		String folderId = (String)params.getOrDefault("folderId", null);
		String highlightId = (String)params.getOrDefault("highlightId", "");
		String pageFn = (String)params.getOrDefault("pageFn", "triggerPage");
		boolean cellEdit = (boolean)params.getOrDefault("cellEdit", true);
		QueryFacets columnFacets = (QueryFacets)params.getOrDefault("columnFacets", null);
		render(jteOutput, jteHtmlInterceptor, tracks, query, queryEncoded, browseQuery, page, totalPages, total, cueGrids, cueDatas, playableIds, missingFileIds, scoreHints, sortKeys, sortParam, dirParam, playlistId, playlistRemovable, playlistName, playlistRemovableId, folderId, highlightId, pageFn, cellEdit, columnFacets);
	}
}
