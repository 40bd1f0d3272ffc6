/*
 * Writes the HTML page for browsing tracks similar to one source track, optionally next to a
 * pinned playlist, along with the inline script that drives that page in the browser. render wraps
 * everything in the layout template. Inside its content callback it composes the playlist strip,
 * rails, splitters, criteria sidebar, search bar and one or two track tables from the data passed
 * in. renderMap unpacks a parameter map and delegates to render. A non-blank pinnedPlaylistId
 * turns on the playlist pane and the /playlists/assistant URL base, and the script repeats that
 * choice through PINNED_PLAYLIST_ID. The script keeps the page URL, the criteria form and htmx
 * fragment requests in step, and handles dragging tracks onto the source drop zone or onto
 * playlist cards.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.core.SimilarCriteria;
import fr.zalritia.diggo.core.SortKey;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PlaylistStripEntry;
import fr.zalritia.diggo.lib.web.TrackScoreHints;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members, so every render gets all its data through parameters and concurrent
 * renders share nothing but the constants.
 */
public final class JtesimilarGenerated {
	public static final String JTE_NAME = "tracks/similar.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,8,9,10,0,0,0,0,0,0,42,42,43,44,46,46,46,48,48,51,51,51,51,51,51,51,51,51,52,52,52,52,53,53,53,53,53,53,53,53,53,54,54,60,60,62,62,64,64,65,65,66,66,72,72,72,73,73,77,77,77,77,77,77,77,77,77,78,78,78,78,78,78,78,78,78,79,79,81,85,90,90,90,92,92,92,95,114,117,117,118,118,129,129,129,129,130,130,130,130,130,130,130,130,130,130,130,130,134,134,134,134,134,134,134,134,134,135,135,135,135,135,135,135,135,135,137,137,137,138,138,138,138,139,158,161,161,162,162,177,177,177,178,178,178,179,189,190,211,212,239,245,258,259,280,281,287,288,366,425,443,444,463,473,585,601,620,621,622,652,661,661,661,662,0,0,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,0,0,0};
	/**
	 * Output order is page order. Everything after the first newline is produced inside the
	 * anonymous HtmlContent handed to the layout, so it appears wherever the layout writes its
	 * content. pinnedPlaylistName and the playlist* arguments are read only when pinnedPlaylistId
	 * is non-blank. q must be non-null because it reaches URLEncoder.encode.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Track source, SimilarCriteria criteria, List<Track> tracks, String displayQuery, String q, String browseQuery, int page, int totalPages, int total, Map<String, List<String>> cueGrids, Map<String, String> cueDatas, Set<String> playableIds, Set<String> missingFileIds, Map<String, TrackScoreHints> scoreHints, List<SortKey> sortKeys, String sortParam, String dirParam, List<PlaylistStripEntry> stripPlaylists, String pinnedPlaylistId, String pinnedPlaylistName, List<Track> playlistTracks, int playlistPage, int playlistTotalPages, int playlistTotal, Map<String, List<String>> playlistCueGrids, Map<String, String> playlistCueDatas, Set<String> playlistPlayableIds, Set<String> playlistMissingFileIds, Map<String, TrackScoreHints> playlistScoreHints) {
		jteOutput.writeContent("\n");
		// Example: source id t42 with pinned playlist p1 gives /playlists/assistant/t42, while a
		// null or blank pin gives /tracks/similar/t42. The script's similarBasePath makes the same
		// choice from PINNED_PLAYLIST_ID, so the two must change together.
		var assistantPage = pinnedPlaylistId != null && !pinnedPlaylistId.isBlank()
        ? "/playlists/assistant/" + source.id()
        : "/tracks/similar/" + source.id();
		jteOutput.writeContent("\n\n");
		// The page title comes from Messages.t with the source title, falling back to the source
		// id when the title is null.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("tracks.similar_title", source.title() != null ? source.title() : source.id()), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n\n");
				// The strip receives the pin as well. The script later edits its cards through the
				// ids strip-pl-<id> and the class playlist-card.
				gg.jte.generated.precompiled.tracks.Jte_similar_stripGenerated.render(jteOutput, jteHtmlInterceptor, stripPlaylists, pinnedPlaylistId);
				jteOutput.writeContent("\n\n<div class=\"tracks-layout assistant-layout\"\n    ");
				// Each optional attribute follows the same pattern. The value is held in a local,
				// and the name, quotes and value are written only when isAttributeRendered accepts
				// it. setContext names the tag and attribute so writeUserContent escapes for that
				// position, and the null reset ends the attribute context.
				var __jte_html_attribute_0 = assistantPage;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" data-filter-page=\"");
					jteOutput.setContext("div", "data-filter-page");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				// Unlike data-filter-page, the fragment endpoint always sits under
				// /tracks/similar, pinned or not. The script's fetches use the same fixed path.
				jteOutput.writeContent("\n     data-filter-fragment=\"/tracks/similar/");
				jteOutput.setContext("div", "data-filter-fragment");
				jteOutput.writeUserContent(source.id());
				jteOutput.setContext("div", null);
				jteOutput.writeContent("/fragment\"\n    ");
				var __jte_html_attribute_1 = source.id();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" data-suggest-similar=\"");
					jteOutput.setContext("div", "data-suggest-similar");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n    ");
				// The pane names 'left', 'suggestions' and 'playlist' recur in the rails, the
				// splitters, the data-pane attributes and the script's expandAssistantPane calls,
				// so renaming one means touching all of them.
				gg.jte.generated.precompiled.tracks.Jte_pane_railGenerated.render(jteOutput, jteHtmlInterceptor, "left", Messages.t("similar.criteria"), true);
				jteOutput.writeContent("\n    <aside class=\"sidebar\"\n           data-pane=\"left\"\n           data-pane-default=\"240\"\n           data-pane-min=\"180\"\n           data-pane-max=\"480\">\n        ");
				gg.jte.generated.precompiled.tracks.Jte_similar_sidebarGenerated.render(jteOutput, jteHtmlInterceptor, source, criteria);
				jteOutput.writeContent("\n    </aside>\n    ");
				gg.jte.generated.precompiled.tracks.Jte_pane_splitterGenerated.render(jteOutput, jteHtmlInterceptor, "left", Messages.t("similar.criteria_lc"), false);
				jteOutput.writeContent("\n    <div id=\"assistant-workspace\" class=\"tracks-layout assistant-workspace\">\n        ");
				// This is the same non-blank test as assistantPage. The suggestions rail, and the
				// collapse button further down, exist only in the two-pane layout.
				if (pinnedPlaylistId != null && !pinnedPlaylistId.isBlank()) {
					jteOutput.writeContent("\n        ");
					gg.jte.generated.precompiled.tracks.Jte_pane_railGenerated.render(jteOutput, jteHtmlInterceptor, "suggestions", Messages.t("similar.suggestions"), true);
					jteOutput.writeContent("\n        ");
				}
				jteOutput.writeContent("\n        <section id=\"assistant-suggestions\"\n                 class=\"track-main assistant-pane assistant-suggestions\"\n                 data-pane=\"suggestions\"\n                 data-pane-flex=\"true\">\n            <div class=\"pane-header assistant-pane-header\">\n                <h2>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("similar.suggestions"));
				jteOutput.writeContent("</h2>\n                ");
				if (pinnedPlaylistId != null && !pinnedPlaylistId.isBlank()) {
					jteOutput.writeContent("\n                <button type=\"button\"\n                        class=\"filter-panel-close\"\n                        data-pane-collapse=\"suggestions\"\n                       ");
					// Here the suggestions pane's collapse button is labelled as showing the
					// playlist, and the playlist pane's button below mirrors this.
					var __jte_html_attribute_2 = Messages.t("tracks.pane.show", Messages.t("similar.playlist"));
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(__jte_html_attribute_2);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                       ");
					var __jte_html_attribute_3 = Messages.t("similar.show_playlist");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
						jteOutput.writeContent(" aria-label=\"");
						jteOutput.setContext("button", "aria-label");
						jteOutput.writeUserContent(__jte_html_attribute_3);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">×</button>\n                ");
				}
				jteOutput.writeContent("\n            </div>\n            ");
				// The search bar is pointed at the fixed suggestions fragment path for this
				// source.
				gg.jte.generated.precompiled.tracks.Jte_search_barGenerated.render(jteOutput, jteHtmlInterceptor, q, displayQuery, "/tracks/similar/" + source.id() + "/fragment", false);
				// The hide-in-playlists box starts checked, so hiddenPlIds sends the strip's
				// playlist ids on the first script-driven reload. Its change handler calls
				// reloadFragment.
				jteOutput.writeContent("\n            <div class=\"filter-bar\">\n                <label class=\"filter-toggle settings-checkbox-label\">\n                    <input type=\"checkbox\" id=\"hide-in-playlists\" checked\n                           onchange=\"reloadFragment()\">\n                    ");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(Messages.t("tracks.hide_in_playlists"));
				jteOutput.writeContent("\n                </label>\n                <span class=\"filter-count\">");
				jteOutput.setContext("span", null);
				// After each swap of #tracks-table, the htmx:afterSwap listener below replaces
				// this text with the swapped .track-summary text.
				jteOutput.writeUserContent(Messages.t("tracks.n_tracks", total));
				jteOutput.writeContent("</span>\n            </div>\n            <div id=\"tracks-table\">\n                ");
				// Suggestions table: q is passed both raw and URL-encoded, a null browseQuery
				// becomes empty, and 'triggerPage' names the script function used for paging,
				// which is defined below. The remaining literal arguments are fixed for this page.
				gg.jte.generated.precompiled.tracks.Jte_tableGenerated.render(jteOutput, jteHtmlInterceptor, tracks, q, URLEncoder.encode(q, StandardCharsets.UTF_8), browseQuery == null ? "" : browseQuery, page, totalPages, total, cueGrids, cueDatas, playableIds, missingFileIds, scoreHints, sortKeys, sortParam, dirParam, "", false, "", "", null, "", "triggerPage", true, null);
				jteOutput.writeContent("\n            </div>\n        </section>\n        ");
				// In the playlist pane block, the splitter comes before the section and the rail
				// after it.
				if (pinnedPlaylistId != null && !pinnedPlaylistId.isBlank()) {
					jteOutput.writeContent("\n        ");
					gg.jte.generated.precompiled.tracks.Jte_pane_splitterGenerated.render(jteOutput, jteHtmlInterceptor, "playlist", Messages.t("similar.playlist_lc"), false);
					jteOutput.writeContent("\n        <section id=\"assistant-playlist\"\n                 class=\"assistant-pane assistant-playlist\"\n                 data-pane=\"playlist\"\n                 data-pane-persistent\n                 data-pane-default=\"320\"\n                 data-pane-min=\"200\"\n                 data-pane-max=\"720\">\n            <div class=\"pane-header assistant-pane-header\">\n                <h2 id=\"assistant-playlist-name\"><a id=\"assistant-playlist-link\"\n                   class=\"assistant-playlist-link\"\n                   href=\"/tracks?playlist=");
					jteOutput.setContext("a", "href");
					// The playlist id is escaped for an href attribute. selectStripPlaylist later
					// rewrites this href with encodeURIComponent when the pin changes in place.
					jteOutput.writeUserContent(pinnedPlaylistId);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"\n                  ");
					var __jte_html_attribute_4 = Messages.t("similar.open_in_tracks");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("a", "title");
						jteOutput.writeUserContent(__jte_html_attribute_4);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">");
					jteOutput.setContext("a", null);
					// Falls back to the translated generic playlist label when the name is null or
					// blank.
					jteOutput.writeUserContent(pinnedPlaylistName != null && !pinnedPlaylistName.isBlank() ? pinnedPlaylistName : Messages.t("similar.playlist"));
					jteOutput.writeContent("</a></h2>\n                <button type=\"button\"\n                        class=\"filter-panel-close\"\n                        data-pane-collapse=\"playlist\"\n                       ");
					var __jte_html_attribute_5 = Messages.t("tracks.pane.show", Messages.t("similar.suggestions"));
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(__jte_html_attribute_5);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                       ");
					var __jte_html_attribute_6 = Messages.t("similar.show_suggestions");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
						jteOutput.writeContent(" aria-label=\"");
						jteOutput.setContext("button", "aria-label");
						jteOutput.writeUserContent(__jte_html_attribute_6);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">×</button>\n            </div>\n            <p class=\"assistant-playlist-hint\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("similar.playlist_hint"));
					jteOutput.writeContent("</p>\n            <div id=\"playlist-tracks\" data-reorder-fragment=\"/playlists/");
					jteOutput.setContext("div", "data-reorder-fragment");
					// selectStripPlaylist rewrites data-reorder-fragment to the new playlist's
					// tracks path whenever it reloads this pane, so the attribute keeps matching
					// the pane contents.
					jteOutput.writeUserContent(pinnedPlaylistId);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("/tracks\">\n                ");
					// Playlist table: it reads the playlist* data, gets no sort keys and empty
					// query strings, carries both the pinned id and source.id(), and pages through
					// triggerPlaylistPage, which reloads only #playlist-tracks.
					gg.jte.generated.precompiled.tracks.Jte_tableGenerated.render(jteOutput, jteHtmlInterceptor, playlistTracks, "", "", "", playlistPage, playlistTotalPages, playlistTotal, playlistCueGrids, playlistCueDatas, playlistPlayableIds, playlistMissingFileIds, playlistScoreHints, List.of(), "", "", pinnedPlaylistId, false, "", "", null, source.id(), "triggerPlaylistPage", true, null);
					jteOutput.writeContent("\n            </div>\n        </section>\n        ");
					gg.jte.generated.precompiled.tracks.Jte_pane_railGenerated.render(jteOutput, jteHtmlInterceptor, "playlist", Messages.t("similar.playlist"), true);
					jteOutput.writeContent("\n        ");
				}
				// t returns window.DiggoI18n[key], or the key itself when no entry exists. tf
				// replaces the first occurrence of {0}, {1}, and so on with its extra arguments in
				// order; for example, tf(k, 12) on '{0} tracks' gives '12 tracks'. SIMILAR_ID
				// holds the source track id, escaped for script context.
				jteOutput.writeContent("\n    </div>\n</div>\n\n<script>\nfunction t(key) {\n    return (window.DiggoI18n && window.DiggoI18n[key]) || key;\n}\nfunction tf(key) {\n    var s = t(key);\n    for (var i = 1; i < arguments.length; i++) {\n        s = s.replace('{' + (i - 1) + '}', arguments[i]);\n    }\n    return s;\n}\nvar SIMILAR_ID = '");
				jteOutput.setContext("script", null);
				jteOutput.writeUserContent(source.id());
				jteOutput.writeContent("';\nvar PINNED_PLAYLIST_ID = '");
				jteOutput.setContext("script", null);
				// Written inside single quotes in script context. The script treats an empty value
				// as falsy, so withPinnedPlaylist, similarBasePath and triggerPlaylistPage then
				// all behave as unpinned.
				jteOutput.writeUserContent(pinnedPlaylistId);
				jteOutput.writeContent("';\nvar DIGGO_DND_DEBUG = true; ");
				// _diggoDragTrackId keeps the id of the row being dragged, so drop handlers can
				// fall back to it when getData('trackId') comes back empty. dndLog prefixes
				// console output and goes quiet when DIGGO_DND_DEBUG is false.
				jteOutput.writeContent("\nvar _diggoDragTrackId = null;\n\nfunction dndLog() {\n    if (!DIGGO_DND_DEBUG) return;\n    var args = Array.prototype.slice.call(arguments);\n    args.unshift('[diggo-dnd]');\n    console.log.apply(console, args);\n}\n\n");
				jteOutput.writeContent("\n");
				// Drags that start on an active .drag-handle are cancelled, leaving row reordering
				// to that handle. The row comes from currentTarget or the nearest .track-row. The
				// id is stored in both the script variable and window before the empty check,
				// which cancels drags from rows with no data-track-id.
				jteOutput.writeContent("\nfunction diggoTrackDragStart(event) {\n    try {\n        var fromActiveHandle = event.target && event.target.closest\n            && event.target.closest('.drag-handle:not(.drag-handle-inactive)');\n        if (fromActiveHandle) {\n            dndLog('dragstart aborted: active reorder handle');\n            event.preventDefault();\n            return;\n        }\n        var row = event.currentTarget && event.currentTarget.getAttribute\n            ? event.currentTarget\n            : (event.target && event.target.closest ? event.target.closest('.track-row') : null);\n        var trackId = (row && row.getAttribute('data-track-id')) || '';\n        _diggoDragTrackId = trackId || null;\n        window._diggoDragTrackId = trackId || null;\n        if (!trackId) {\n            dndLog('dragstart aborted: empty trackId');\n            event.preventDefault();\n            return;\n        }\n        ");
				jteOutput.writeContent("\n        ");
				// When the player helpers exist and the row yields a playable entry, the drag is
				// stamped for the player and the function returns without setting 'trackId' or
				// text/plain data, so drop handlers must rely on _diggoDragTrackId. Otherwise the
				// drag allows copy and carries the id under both types.
				jteOutput.writeContent("\n        if (typeof diggoLocalEntryFromRow === 'function' && typeof diggoStampPlayerDrag === 'function') {\n            var playable = diggoLocalEntryFromRow(row);\n            if (playable) {\n                diggoStampPlayerDrag(event.dataTransfer, playable);\n                dndLog('dragstart', {\n                    trackId: trackId,\n                    player: true,\n                    target: event.target && event.target.tagName\n                });\n                return;\n            }\n        }\n        event.dataTransfer.effectAllowed = 'copy';\n        event.dataTransfer.setData('trackId', trackId);\n        event.dataTransfer.setData('text/plain', trackId);\n        dndLog('dragstart', {\n            trackId: trackId,\n            target: event.target && event.target.tagName,\n            types: Array.from(event.dataTransfer.types || [])\n        });\n    } catch (err) {\n        console.error('[diggo-dnd] dragstart failed', err);\n    }\n}\nwindow.diggoTrackDragStart = diggoTrackDragStart;\n\n");
				// This document-level capture listener is added once per window because of the
				// _diggoTrackDragCapture flag, so running this script again does not stack
				// listeners. It ignores targets outside a .track-row with a data-track-id, and
				// rows marked draggable='false'.
				jteOutput.writeContent("\nif (!window._diggoTrackDragCapture) {\n    window._diggoTrackDragCapture = true;\n    document.addEventListener('dragstart', function(evt) {\n        var row = evt.target && evt.target.closest && evt.target.closest('.track-row[data-track-id]');\n        if (!row || row.getAttribute('draggable') === 'false') return;\n        ");
				// Only rows whose inline ondragstart mentions diggoTrackDragStart are forwarded.
				// The native event is wrapped in an object exposing just the fields
				// diggoTrackDragStart reads, and preventDefault still cancels the real drag.
				jteOutput.writeContent("\n        if (!row.getAttribute('ondragstart') || row.getAttribute('ondragstart').indexOf('diggoTrackDragStart') < 0) {\n            return;\n        }\n        diggoTrackDragStart({\n            currentTarget: row,\n            target: evt.target,\n            preventDefault: function() { evt.preventDefault(); },\n            dataTransfer: evt.dataTransfer\n        });\n    }, true);\n}\n\n");
				jteOutput.writeContent("\n");
				// Links, images and artwork play buttons inside rows are marked non-draggable, so
				// the browser does not start its own link or image drag from them; the drop
				// handlers reject URL-like payloads. This runs once on load and again after each
				// htmx swap of #tracks-table or of content holding track rows. Swaps of
				// #tracks-table also copy the summary text into the suggestions count.
				jteOutput.writeContent("\nfunction diggoDisableNativeRowDrags(root) {\n    var scope = root || document;\n    scope.querySelectorAll('.track-row a, .track-row img, .track-row .artwork-play-btn').forEach(function(el) {\n        el.setAttribute('draggable', 'false');\n    });\n}\nwindow.diggoDisableNativeRowDrags = diggoDisableNativeRowDrags;\ndiggoDisableNativeRowDrags();\ndocument.addEventListener('htmx:afterSwap', function(evt) {\n    if (!evt.target) return;\n    if (evt.target.id === 'tracks-table' || (evt.target.querySelector && evt.target.querySelector('.track-row'))) {\n        diggoDisableNativeRowDrags(evt.target);\n    }\n    if (evt.target.id === 'tracks-table') {\n        var summary = evt.target.querySelector('.track-summary');\n        var count = document.querySelector('.assistant-suggestions .filter-count');\n        if (summary && count) count.textContent = summary.textContent;\n    }\n});\n\n");
				jteOutput.writeContent("\n");
				// Sets playlist to the pinned id and returns the same params object. With no pin
				// the params are left alone, so a playlist value already in the URL survives.
				jteOutput.writeContent("\nfunction withPinnedPlaylist(params) {\n    if (PINNED_PLAYLIST_ID) params.set('playlist', PINNED_PLAYLIST_ID);\n    return params;\n}\n\n");
				jteOutput.writeContent("\n");
				// With no playlist pane on the page, selectStripPlaylist navigates to the
				// assistant URL with playlist=id. Clicking the current pin only expands the pane.
				// Otherwise it swaps the pin in place: it marks the cards, replaces rather than
				// pushes the history entry, reloads #playlist-tracks and its reorder path, and
				// relabels the header from the card's trimmed .pl-name text. triggerPlaylistPage
				// needs the pane, a pin and htmx. reloadCriteriaFragment fetches the fixed
				// fragment path but pushes the pinned-or-not base path.
				jteOutput.writeContent("\nfunction similarBasePath(trackId) {\n    return PINNED_PLAYLIST_ID ? '/playlists/assistant/' + trackId : '/tracks/similar/' + trackId;\n}\n\nfunction expandAssistantPane(side) {\n    if (window.DiggoTracksPanes && typeof window.DiggoTracksPanes.expand === 'function') {\n        window.DiggoTracksPanes.expand(side);\n    }\n}\n\nfunction selectStripPlaylist(id) {\n    if (!id) return;\n    var p = new URLSearchParams(window.location.search);\n    p.set('playlist', id);\n    if (!document.getElementById('assistant-playlist')) {\n        PINNED_PLAYLIST_ID = id;\n        window.location.href = similarBasePath(SIMILAR_ID) + '?' + p.toString();\n        return;\n    }\n    if (id === PINNED_PLAYLIST_ID) {\n        expandAssistantPane('playlist');\n        return;\n    }\n    PINNED_PLAYLIST_ID = id;\n    document.querySelectorAll('.playlist-card').forEach(function(el) {\n        el.classList.toggle('pinned', el.dataset.playlistId === id);\n    });\n    history.replaceState(null, '', similarBasePath(SIMILAR_ID) + '?' + p.toString());\n    var pane = document.getElementById('playlist-tracks');\n    if (pane && typeof htmx !== 'undefined') {\n        pane.setAttribute('data-reorder-fragment', '/playlists/' + encodeURIComponent(id) + '/tracks');\n        htmx.ajax('GET', '/playlists/' + encodeURIComponent(id) + '/tracks', {\n            target: '#playlist-tracks', swap: 'innerHTML', select: 'unset'\n        });\n    }\n    var nameEl = document.getElementById('assistant-playlist-name');\n    var link = document.getElementById('assistant-playlist-link');\n    var card = document.getElementById('strip-pl-' + id);\n    if (card) {\n        var n = card.querySelector('.pl-name');\n        var label = n ? n.textContent.replace(/^\\s+|\\s+$/g, '') : id;\n        if (link) {\n            link.textContent = label;\n            link.href = '/tracks?playlist=' + encodeURIComponent(id);\n        } else if (nameEl) {\n            nameEl.textContent = label;\n        }\n    }\n    expandAssistantPane('playlist');\n}\n\nfunction triggerPlaylistPage(page) {\n    var pane = document.getElementById('playlist-tracks');\n    if (!pane || !PINNED_PLAYLIST_ID || typeof htmx === 'undefined') return;\n    htmx.ajax('GET', '/playlists/' + encodeURIComponent(PINNED_PLAYLIST_ID) + '/tracks?page=' + page, {\n        target: '#playlist-tracks', swap: 'innerHTML', select: 'unset'\n    });\n}\n\nfunction reloadCriteriaFragment() {\n    var p = applyCriteriaForm(new URLSearchParams(window.location.search));\n    p.set('hideInPlaylists', hiddenPlIds());\n    withPinnedPlaylist(p);\n    var qs = p.toString();\n    htmx.ajax('GET', '/tracks/similar/' + SIMILAR_ID + '/fragment?' + qs,\n        { target: '#tracks-table', swap: 'innerHTML', select: 'unset' });\n    history.pushState(null, '', similarBasePath(SIMILAR_ID) + '?' + qs);\n}\n\nfunction toggleCrit(name, enabled) {\n    var el = document.getElementById('crit-' + name);\n    if (el) {\n        el.classList.toggle('active', enabled);\n        el.classList.toggle('inactive', !enabled);\n    }\n}\n\n");
				// applyCriteriaForm first deletes every criterion key because FormData omits
				// unchecked boxes. Without the delete, a criterion switched off would keep its old
				// URL value; for example, URL bpmOn=on with the BPM box now unchecked ends with no
				// bpmOn. triggerSort overlays the sort params, then the form. triggerPage sets
				// page after the form. hiddenPlIds returns '' when the box is missing or
				// unchecked, and otherwise the comma-joined card ids, such as 'p1,p2'.
				// reloadFragment leaves history untouched.
				jteOutput.writeContent("\nfunction triggerSort(queryString) {\n    var next = new URLSearchParams(window.location.search);\n    var sortQs = new URLSearchParams(queryString);\n    sortQs.forEach(function(v, k) { next.set(k, v); });\n    applyCriteriaForm(next);\n    next.set('hideInPlaylists', hiddenPlIds());\n    withPinnedPlaylist(next);\n    var qs = next.toString();\n    htmx.ajax('GET', '/tracks/similar/' + SIMILAR_ID + '/fragment?' + qs,\n        { target: '#tracks-table', swap: 'innerHTML', select: 'unset' });\n    history.pushState(null, '', similarBasePath(SIMILAR_ID) + '?' + qs);\n}\n\nfunction triggerPage(page) {\n    var p = new URLSearchParams(window.location.search);\n    applyCriteriaForm(p);\n    p.set('page', page);\n    p.set('hideInPlaylists', hiddenPlIds());\n    withPinnedPlaylist(p);\n    var qs = p.toString();\n    htmx.ajax('GET', '/tracks/similar/' + SIMILAR_ID + '/fragment?' + qs,\n        { target: '#tracks-table', swap: 'innerHTML', select: 'unset' });\n    history.pushState(null, '', similarBasePath(SIMILAR_ID) + '?' + qs);\n}\n\nfunction buildCriteriaParams() {\n    var form = document.getElementById('criteria-form');\n    return form ? new URLSearchParams(new FormData(form)).toString() : '';\n}\n\nfunction applyCriteriaForm(params) {\n    ['submitted', 'bpmOn', 'keyOn', 'genreOn', 'yearOn',\n     'simBpm', 'simKey', 'simGenre', 'simYear'].forEach(function(k) { params.delete(k); });\n    var form = document.getElementById('criteria-form');\n    if (form) {\n        new URLSearchParams(new FormData(form)).forEach(function(v, k) { params.set(k, v); });\n    }\n    return params;\n}\n\nfunction hiddenPlIds() {\n    var cb = document.getElementById('hide-in-playlists');\n    if (!cb || !cb.checked) return '';\n    return Array.from(document.querySelectorAll('.playlist-card'))\n        .map(function(el) { return el.dataset.playlistId; }).filter(Boolean).join(',');\n}\n\nfunction reloadFragment() {\n    var p = new URLSearchParams(window.location.search);\n    p.set('hideInPlaylists', hiddenPlIds());\n    withPinnedPlaylist(p);\n    htmx.ajax('GET', '/tracks/similar/' + SIMILAR_ID + '/fragment?' + p.toString(),\n        { target: '#tracks-table', swap: 'innerHTML', select: 'unset' });\n}\n\nfunction onSourceDrop(event) {\n    event.preventDefault();\n    document.getElementById('drop-source').classList.remove('drag-over');\n    ");
				// The id is taken from 'trackId' data, then the script variable, then text/plain,
				// and the variable is cleared afterwards. Empty ids, the current source, and
				// payloads containing '/' or starting with 'http' are ignored. The new page keeps
				// the form criteria but drops other URL params such as page or sort, because the
				// params start from buildCriteriaParams.
				jteOutput.writeContent("\n    var trackId = event.dataTransfer.getData('trackId')\n        || _diggoDragTrackId\n        || event.dataTransfer.getData('text/plain');\n    dndLog('source-drop', { trackId: trackId, types: Array.from(event.dataTransfer.types || []) });\n    _diggoDragTrackId = null;\n    if (!trackId || trackId === SIMILAR_ID) return;\n    if (trackId.indexOf('/') >= 0 || trackId.indexOf('http') === 0) {\n        dndLog('source-drop ignored non-id payload', trackId);\n        return;\n    }\n    expandAssistantPane('suggestions');\n    var p = new URLSearchParams(buildCriteriaParams());\n    p.set('hideInPlaylists', hiddenPlIds());\n    withPinnedPlaylist(p);\n    window.location.href = similarBasePath(trackId) + '?' + p.toString();\n}\n\n");
				jteOutput.writeContent("\n");
				// scrollAssistantToTop resets the window, main and both table containers.
				// afterPlaylistAdd marks the card just-added and then makes the added track the
				// new source, carrying the criteria, hidden playlists and pin.
				jteOutput.writeContent("\nfunction scrollAssistantToTop() {\n    window.scrollTo(0, 0);\n    var main = document.querySelector('main');\n    if (main) main.scrollTop = 0;\n    var suggestions = document.querySelector('.assistant-suggestions #tracks-table');\n    if (suggestions) suggestions.scrollTop = 0;\n    var playlist = document.getElementById('playlist-tracks');\n    if (playlist) playlist.scrollTop = 0;\n}\n\nfunction afterPlaylistAdd(el, trackId) {\n    el.classList.add('just-added');\n    scrollAssistantToTop();\n    var p = new URLSearchParams(buildCriteriaParams());\n    p.set('hideInPlaylists', hiddenPlIds());\n    withPinnedPlaylist(p);\n    var dest = similarBasePath(trackId) + '?' + p.toString();\n    dndLog('afterPlaylistAdd →', dest);\n    ");
				// Navigation waits 450 ms, and the just-added class stays on the card for that
				// time. onStripDrop stops propagation so enclosing elements do not also receive
				// the drop, and it reads both data types before resolving the id.
				jteOutput.writeContent("\n    setTimeout(function() { window.location.href = dest; }, 450);\n}\n\nfunction onStripDrop(event, card) {\n    event.preventDefault();\n    event.stopPropagation();\n    card.classList.remove('drag-over');\n    var fromCustom = event.dataTransfer.getData('trackId');\n    var fromPlain = event.dataTransfer.getData('text/plain');\n    ");
				// Id resolution matches onSourceDrop, and URL-like payloads raise an alert instead
				// of a POST. An ok response continues into afterPlaylistAdd; any other status
				// shows the response body or 'HTTP <status>', and network failures show the error
				// text. stripUnpin removes the card only after an ok DELETE. addStripCard skips a
				// missing strip or an id already present, wires drag, drop and click like the
				// server-rendered cards, and inserts the card before the add button. Clicks on the
				// remove button do not select the card.
				jteOutput.writeContent("\n    var trackId = fromCustom || _diggoDragTrackId || fromPlain;\n    var playlistId = card.dataset.playlistId;\n    dndLog('strip-drop', {\n        trackId: trackId,\n        playlistId: playlistId,\n        types: Array.from(event.dataTransfer.types || []),\n        cardId: card.id,\n        fallbackUsed: !!( _diggoDragTrackId && trackId === _diggoDragTrackId && !fromCustom )\n    });\n    _diggoDragTrackId = null;\n    if (!trackId || !playlistId) {\n        dndLog('strip-drop aborted: missing trackId or playlistId');\n        return;\n    }\n    if (trackId.indexOf('/') >= 0 || trackId.indexOf('http') === 0) {\n        dndLog('strip-drop aborted: payload looks like a URL, not a track id', trackId);\n        DiggoAlert.show('Drag failed: browser dragged a link/URL instead of the track. Try the grip column.');\n        return;\n    }\n    var url = '/tracks/' + encodeURIComponent(trackId) + '/playlists/' + encodeURIComponent(playlistId);\n    dndLog('POST', url);\n    fetch(url, { method: 'POST' })\n        .then(function(r) {\n            dndLog('POST status', r.status, r.ok);\n            if (r.ok) {\n                afterPlaylistAdd(card, trackId);\n                return;\n            }\n            return r.text().then(function(msg) {\n                DiggoAlert.show(msg || ('HTTP ' + r.status));\n            });\n        })\n        .catch(function(err) {\n            console.error('[diggo-dnd] POST failed', err);\n            DiggoAlert.show(String(err));\n        });\n}\n\nfunction stripUnpin(playlistId) {\n    fetch('/strip/' + playlistId, { method: 'DELETE' }).then(function(r) {\n        if (r.ok) {\n            var el = document.getElementById('strip-pl-' + playlistId);\n            if (el) el.remove();\n        }\n    });\n}\n\nfunction addStripCard(id, name, count) {\n    var strip = document.getElementById('similar-strip');\n    if (!strip || document.getElementById('strip-pl-' + id)) return;\n    var addBtn = strip.querySelector('.strip-add-btn');\n\n    var removeBtn = document.createElement('button');\n    removeBtn.className = 'pl-remove';\n    removeBtn.textContent = '×';\n    removeBtn.addEventListener('click', function(e) { e.stopPropagation(); stripUnpin(id); });\n\n    var nameDiv = document.createElement('div');\n    nameDiv.className = 'pl-name';\n    var nameSpan = document.createElement('span');\n    nameSpan.className = 'pl-name-link';\n    var icon = document.createElement('i');\n    icon.className = 'fa-solid fa-music';\n    icon.setAttribute('aria-hidden', 'true');\n    nameSpan.appendChild(icon);\n    nameSpan.appendChild(document.createTextNode(' ' + name));\n    nameDiv.appendChild(nameSpan);\n\n    var metaDiv = document.createElement('div');\n    metaDiv.className = 'pl-meta';\n    metaDiv.id = 'strip-count-' + id;\n    metaDiv.textContent = tf('js.similar.n_tracks', count);\n\n    var hintDiv = document.createElement('div');\n    hintDiv.className = 'pl-hint';\n    hintDiv.textContent = t('js.similar.drag_add');\n\n    var card = document.createElement('div');\n    card.className = 'playlist-card';\n    card.id = 'strip-pl-' + id;\n    card.dataset.playlistId = id;\n    card.addEventListener('dragover', function(e) { e.preventDefault(); card.classList.add('drag-over'); });\n    card.addEventListener('dragleave', function() { card.classList.remove('drag-over'); });\n    card.addEventListener('drop', function(e) { onStripDrop(e, card); });\n    card.addEventListener('click', function(e) {\n        if (e.target.closest && e.target.closest('.pl-remove')) return;\n        selectStripPlaylist(id);\n    });\n    card.appendChild(removeBtn);\n    card.appendChild(nameDiv);\n    card.appendChild(metaDiv);\n    card.appendChild(hintDiv);\n\n    strip.insertBefore(card, addBtn);\n}\n\nfunction stripPinConfirm(id, name, count) {\n    fetch('/strip/' + id, { method: 'POST' }).then(function(r) {\n        if (!r.ok) return;\n        addStripCard(id, name, count);\n        document.getElementById('strip-picker-mount').innerHTML = '';\n    });\n}\n\nfunction toggleStripPicker(btn) {\n    var mount = document.getElementById('strip-picker-mount');\n    if (mount.classList.contains('open')) {\n        mount.classList.remove('open');\n        mount.innerHTML = '';\n        return;\n    }\n    ");
				// The mount is positioned relative to .similar-strip-outer; for example, a button
				// 300px from the outer left edge gives left:300px. The fetched HTML goes through
				// htmx.process so its htmx attributes become active.
				jteOutput.writeContent("\n    var rect = btn.getBoundingClientRect();\n    var outer = btn.closest('.similar-strip-outer');\n    var outerRect = outer.getBoundingClientRect();\n    mount.style.left = (rect.left - outerRect.left) + 'px';\n    mount.style.right = 'auto';\n    mount.style.top = '100%';\n    fetch('/strip/picker?pinOnly=true')\n        .then(function(r) { return r.text(); })\n        .then(function(html) {\n            mount.innerHTML = html;\n            mount.classList.add('open');\n            htmx.process(mount);\n        });\n}\n\n");
				// A click outside the open picker, other than on the add button, closes and
				// empties it; the add button is excluded so its own toggle decides.
				// stripCreateAndPin ignores blank names, posts the trimmed name form-encoded, and
				// on a JSON reply adds a card with a zero count and closes the picker. A failed
				// response changes nothing.
				jteOutput.writeContent("\ndocument.addEventListener('click', function(e) {\n    var mount = document.getElementById('strip-picker-mount');\n    if (!mount || !mount.classList.contains('open')) return;\n    if (!mount.contains(e.target) && !e.target.closest('.strip-add-btn')) {\n        mount.classList.remove('open');\n        mount.innerHTML = '';\n    }\n});\n\nfunction stripCreateAndPin(name) {\n    if (!name || !name.trim()) return;\n    fetch('/strip/playlists', {\n        method: 'POST',\n        headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n        body: 'name=' + encodeURIComponent(name.trim())\n    }).then(function(r) { return r.ok ? r.json() : null; })\n      .then(function(data) {\n          if (!data) return;\n          ");
				jteOutput.writeContent("\n          ");
				jteOutput.writeContent("\n          ");
				// setGenreMode leaves only the clicked segment button active, stores the mode and
				// reloads. In updateBpmLabel, a slider value of 0 shows the exact label and the
				// raw BPM; for example, bpm 128 at 5 shows '± 5%' with range 122–134, rounded from
				// 121.6 and 134.4. A non-positive bpm leaves the range text untouched.
				// updateYearLabel copies the slider into the year radio; for example, year 1998
				// with delta 2 shows 1996–2000.
				jteOutput.writeContent("\n          addStripCard(data.playlistId, data.name, 0);\n          var mount = document.getElementById('strip-picker-mount');\n          if (mount) { mount.classList.remove('open'); mount.innerHTML = ''; }\n      });\n}\n\nfunction setGenreMode(btn, mode) {\n    document.querySelectorAll('#criteria-form .seg-btn').forEach(function(b) { b.classList.remove('active'); });\n    btn.classList.add('active');\n    document.getElementById('genre-mode-input').value = mode;\n    reloadCriteriaFragment();\n}\n\nfunction updateBpmLabel(v, bpm) {\n    var pct = parseInt(v, 10);\n    document.getElementById('bpm-label').textContent = pct === 0 ? t('js.similar.exact') : ('± ' + pct + '%');\n    var rangeEl = document.getElementById('bpm-range');\n    if (rangeEl && bpm > 0) {\n        rangeEl.textContent = pct === 0 ? String(bpm)\n            : (Math.round(bpm * (1 - pct / 100)) + '–' + Math.round(bpm * (1 + pct / 100)));\n    }\n}\n\nfunction updateYearLabel(v, year) {\n    var delta = parseInt(v, 10);\n    var radio = document.getElementById('year-range-radio');\n    if (radio) radio.value = delta;\n    var label = document.getElementById('year-range-label');\n    if (label && year > 0) label.textContent = delta === 0 ? String(year) : ((year - delta) + '–' + (year + delta));\n    ");
				// A delta of 0 shows the exact label, 1 uses the singular key, and anything above
				// 1 uses the plural key with delta filled into {0}. The final call resets every
				// scroll position each time this script runs.
				jteOutput.writeContent("\n    var critVal = document.getElementById('year-label');\n    if (critVal) {\n        critVal.textContent = delta === 0 ? t('js.similar.exact') : tf(delta > 1 ? 'js.similar.year_pm_plural' : 'js.similar.year_pm', delta);\n    }\n}\n\nscrollAssistantToTop();\n</script>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Unpacks named entries and forwards them to render. browseQuery, missingFileIds, scoreHints
	 * and the two playlist equivalents get defaults when absent, and other absent object entries
	 * become null. The six int entries must be present as Integers, because unboxing a missing one
	 * throws NullPointerException.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		Track source = (Track)params.get("source");
		SimilarCriteria criteria = (SimilarCriteria)params.get("criteria");
		List<Track> tracks = (List<Track>)params.get("tracks");
		String displayQuery = (String)params.get("displayQuery");
		String q = (String)params.get("q");
		String browseQuery = (String)params.getOrDefault("browseQuery", "");
		int page = (int)params.get("page");
		int totalPages = (int)params.get("totalPages");
		int total = (int)params.get("total");
		Map<String, List<String>> cueGrids = (Map<String, List<String>>)params.get("cueGrids");
		Map<String, String> cueDatas = (Map<String, String>)params.get("cueDatas");
		Set<String> playableIds = (Set<String>)params.get("playableIds");
		Set<String> missingFileIds = (Set<String>)params.getOrDefault("missingFileIds", Set.of());
		Map<String, TrackScoreHints> scoreHints = (Map<String, TrackScoreHints>)params.getOrDefault("scoreHints", Map.of());
		List<SortKey> sortKeys = (List<SortKey>)params.get("sortKeys");
		String sortParam = (String)params.get("sortParam");
		String dirParam = (String)params.get("dirParam");
		List<PlaylistStripEntry> stripPlaylists = (List<PlaylistStripEntry>)params.get("stripPlaylists");
		String pinnedPlaylistId = (String)params.get("pinnedPlaylistId");
		String pinnedPlaylistName = (String)params.get("pinnedPlaylistName");
		List<Track> playlistTracks = (List<Track>)params.get("playlistTracks");
		int playlistPage = (int)params.get("playlistPage");
		int playlistTotalPages = (int)params.get("playlistTotalPages");
		int playlistTotal = (int)params.get("playlistTotal");
		Map<String, List<String>> playlistCueGrids = (Map<String, List<String>>)params.get("playlistCueGrids");
		Map<String, String> playlistCueDatas = (Map<String, String>)params.get("playlistCueDatas");
		Set<String> playlistPlayableIds = (Set<String>)params.get("playlistPlayableIds");
		Set<String> playlistMissingFileIds = (Set<String>)params.getOrDefault("playlistMissingFileIds", Set.of());
		Map<String, TrackScoreHints> playlistScoreHints = (Map<String, TrackScoreHints>)params.getOrDefault("playlistScoreHints", Map.of());
		// Argument order here must match render's parameter list exactly, since several neighbours
		// share a type and a swap would still compile.
		render(jteOutput, jteHtmlInterceptor, source, criteria, tracks, displayQuery, q, browseQuery, page, totalPages, total, cueGrids, cueDatas, playableIds, missingFileIds, scoreHints, sortKeys, sortParam, dirParam, stripPlaylists, pinnedPlaylistId, pinnedPlaylistName, playlistTracks, playlistPage, playlistTotalPages, playlistTotal, playlistCueGrids, playlistCueDatas, playlistPlayableIds, playlistMissingFileIds, playlistScoreHints);
	}
}
