/*
 * Renders a track's detail page inside the shared layout. The page has a header with a back link
 * and optional previous/next navigation, the main track view, a hot cue table, and a bottom row
 * holding playlist membership and alternatives. Two library capability checks decide whether cues
 * and playlists appear at all, and the soft-deleted flag adds a warning banner and drops the
 * alternatives. Every dynamic value goes through setContext followed by writeUserContent, so it is
 * escaped for the element text or attribute it lands in. renderMap turns a parameter map into
 * typed arguments, with defaults for optional keys, and calls render.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.metadata.CuePalette;
import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.web.AlternativesView;
import fr.zalritia.diggo.lib.web.LibraryViewSupport;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PendingSyncView;
import fr.zalritia.diggo.lib.web.TrackAdvisory;
import fr.zalritia.diggo.lib.web.TrackNav;
import fr.zalritia.diggo.lib.web.TrackScoreHints;
import fr.zalritia.diggo.lib.web.WebAlternativesView;
import fr.zalritia.diggo.lib.web.WebLayoutInfo;

import java.util.List;
import java.util.Map;

public final class JtedetailsGenerated {
	public static final String JTE_NAME = "tracks/details.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,8,9,10,0,0,0,0,0,0,35,36,36,37,37,38,38,38,40,40,43,43,43,45,45,47,47,48,48,48,49,49,53,53,53,53,53,53,53,53,53,54,54,54,55,55,56,56,59,59,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,67,67,67,69,69,71,71,71,71,71,71,73,73,75,75,75,75,75,75,75,75,75,75,75,75,75,75,75,75,75,75,75,75,75,76,76,76,76,76,76,76,76,76,76,76,76,76,76,76,76,76,76,76,76,76,81,81,81,83,83,86,86,91,91,93,93,95,95,95,99,99,99,100,100,100,101,101,101,105,105,106,106,106,106,106,106,106,106,106,107,107,107,107,107,107,107,107,107,108,108,108,108,108,108,108,108,108,110,110,110,110,111,111,111,112,112,113,113,113,113,113,113,113,113,113,114,114,117,120,117,118,119,120,121,121,121,123,123,127,127,130,130,131,131,131,131,131,131,131,131,131,132,132,133,133,134,134,135,135,136,136,137,137,139,139,141,141,141,142,0,0,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Track track, List<PlaylistRef> playlists, List<Cue> cues, boolean editMode, String errorMessage, boolean playable, String cueDataJson, TrackAdvisory advisory, TrackScoreHints scoreHints, List<TrackAdvisory.TrackRef> similarTracks, TrackNav trackNav, String navPlaylist, String navQuery, String navFilterQs, String navSort, String navDir, boolean softDeleted, boolean fromCleanup, List<MirGenreChip> mirGenreChips, PendingSyncView.Row pendingBanner, AlternativesView alternatives, WebAlternativesView webAlternatives, String altFilter) {
		// Both flags are read from WebLayoutInfo.libraryCapabilities at render time, so the cue
		// table and playlists can appear or not for the same track depending on what those
		// capabilities report.
		boolean showCues = LibraryViewSupport.showCues(WebLayoutInfo.libraryCapabilities());
		jteOutput.writeContent("\n");
		boolean showPlaylists = LibraryViewSupport.showPlaylists(WebLayoutInfo.libraryCapabilities());
		jteOutput.writeContent("\n");
		// The is-single modifier marks a bottom row that holds one fragment. Playlists on and not
		// soft-deleted gives the plain class and both fragments. Playlists on and soft-deleted
		// leaves only playlists. Playlists off and not soft-deleted leaves only alternatives. With
		// playlists off and soft-deleted, the row is not written at all.
		String bottomRowClass = showPlaylists && !softDeleted ? "detail-bottom-row" : "detail-bottom-row is-single";
		jteOutput.writeContent("\n");
		// The page title falls back to the translated common.track label when the track has no
		// title. The body is an anonymous HtmlContent, so none of its markup is written until the
		// layout calls writeTo, and the captured parameters are read at that point.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, track.title() != null ? track.title() : Messages.t("common.track"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"track-detail\">\n    ");
				// Soft-deleted tracks get a warning banner above the header; the same flag later
				// hides the alternatives fragment.
				if (softDeleted) {
					jteOutput.writeContent("\n    <div class=\"soft-deleted-banner flash-warning\">\n        <i class=\"fa-solid fa-triangle-exclamation\"></i>\n        ");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("tracks.soft_deleted"));
					jteOutput.writeContent("\n    </div>\n    ");
				}
				jteOutput.writeContent("\n    <div class=\"detail-header\">\n        ");
				// Arrivals from the cleanup view get a link back there; otherwise the link returns
				// to the track list and carries the track id for the onclick handler.
				if (fromCleanup) {
					jteOutput.writeContent("\n        <a class=\"cleanup-back\" href=\"/cleanup\" hx-boost=\"false\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("cleanup.back"));
					jteOutput.writeContent("</a>\n        ");
				} else {
					jteOutput.writeContent("\n        <a class=\"back-link\"\n           href=\"/tracks\"\n           hx-boost=\"false\"\n          ");
					var trackId = track.id();
					// The data-track-id attribute is written only when isAttributeRendered accepts
					// the id; when it is skipped, this.dataset.trackId in the onclick handler is
					// undefined.
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(trackId)) {
						jteOutput.writeContent(" data-track-id=\"");
						jteOutput.setContext("a", "data-track-id");
						jteOutput.writeUserContent(trackId);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n           onclick=\"backToTracks(event, this.dataset.trackId)\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("common.back_tracks"));
					jteOutput.writeContent("</a>\n        ");
				}
				jteOutput.writeContent("\n        ");
				// Without a TrackNav the whole navigation strip is omitted; with one, both slot
				// divs are always written and each holds a link only when that neighbour exists.
				if (trackNav != null) {
					jteOutput.writeContent("\n        <div class=\"track-nav-inline\">\n            <div class=\"track-nav-slot track-nav-slot-prev\">\n                ");
					if (trackNav.prev() != null) {
						// href and hx-get carry the same URL, built from the neighbour id and the
						// navigation state, so a click without htmx lands on the same page. Each
						// value is written after setContext for its attribute, while the literal
						// separators stay fixed. navFilterQs goes in as a ready query fragment
						// between two ampersands, so an empty value leaves an empty segment such
						// as &&sort=.
						jteOutput.writeContent("\n                    <a class=\"track-nav-btn\"\n                       href=\"/tracks/");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(trackNav.prev().id());
						jteOutput.setContext("a", null);
						jteOutput.writeContent("/legacy?playlist=");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(navPlaylist);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("&");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(navFilterQs);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("&sort=");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(navSort);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("&dir=");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(navDir);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"\n                       hx-get=\"/tracks/");
						jteOutput.setContext("a", "hx-get");
						jteOutput.writeUserContent(trackNav.prev().id());
						jteOutput.setContext("a", null);
						jteOutput.writeContent("/legacy?playlist=");
						jteOutput.setContext("a", "hx-get");
						jteOutput.writeUserContent(navPlaylist);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("&");
						jteOutput.setContext("a", "hx-get");
						jteOutput.writeUserContent(navFilterQs);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("&sort=");
						jteOutput.setContext("a", "hx-get");
						jteOutput.writeUserContent(navSort);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("&dir=");
						jteOutput.setContext("a", "hx-get");
						jteOutput.writeUserContent(navDir);
						jteOutput.setContext("a", null);
						// htmx fetches the neighbour's URL and keeps only the children of the
						// returned main element. It swaps them into this page's main and pushes
						// the URL into history, so browser back steps through the visited tracks.
						jteOutput.writeContent("\"\n                       hx-target=\"main\"\n                       hx-select=\"main > *\"\n                       hx-push-url=\"true\"\n                       onclick=\"saveTracksUrl()\">\n                       <i class=\"fa-solid fa-backward\"></i><span class=\"track-nav-title\">");
						jteOutput.setContext("span", null);
						// A neighbour without a title shows an em dash instead of an empty label.
						jteOutput.writeUserContent(trackNav.prev().title() != null ? trackNav.prev().title() : "—");
						jteOutput.writeContent("</span>\n                    </a>\n                ");
					}
					jteOutput.writeContent("\n            </div>\n            <span class=\"track-nav-counter\">");
					jteOutput.setContext("span", null);
					// Position and total are printed as supplied, for example 4 / 12.
					jteOutput.writeUserContent(trackNav.position());
					jteOutput.writeContent(" / ");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(trackNav.total());
					jteOutput.writeContent("</span>\n            <div class=\"track-nav-slot track-nav-slot-next\">\n                ");
					// The next link mirrors the previous one, with the title placed before the
					// forward icon instead of after the backward icon.
					if (trackNav.next() != null) {
						jteOutput.writeContent("\n                    <a class=\"track-nav-btn\"\n                       href=\"/tracks/");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(trackNav.next().id());
						jteOutput.setContext("a", null);
						jteOutput.writeContent("/legacy?playlist=");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(navPlaylist);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("&");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(navFilterQs);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("&sort=");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(navSort);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("&dir=");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(navDir);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"\n                       hx-get=\"/tracks/");
						jteOutput.setContext("a", "hx-get");
						jteOutput.writeUserContent(trackNav.next().id());
						jteOutput.setContext("a", null);
						jteOutput.writeContent("/legacy?playlist=");
						jteOutput.setContext("a", "hx-get");
						jteOutput.writeUserContent(navPlaylist);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("&");
						jteOutput.setContext("a", "hx-get");
						jteOutput.writeUserContent(navFilterQs);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("&sort=");
						jteOutput.setContext("a", "hx-get");
						jteOutput.writeUserContent(navSort);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("&dir=");
						jteOutput.setContext("a", "hx-get");
						jteOutput.writeUserContent(navDir);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"\n                       hx-target=\"main\"\n                       hx-select=\"main > *\"\n                       hx-push-url=\"true\"\n                       onclick=\"saveTracksUrl()\">\n                       <span class=\"track-nav-title\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(trackNav.next().title() != null ? trackNav.next().title() : "—");
						jteOutput.writeContent("</span><i class=\"fa-solid fa-forward\"></i>\n                    </a>\n                ");
					}
					jteOutput.writeContent("\n            </div>\n        </div>\n        ");
				}
				jteOutput.writeContent("\n    </div>\n\n    <div class=\"detail-content-grid\">\n        <div class=\"detail-col-main\">\n            ");
				// The main column delegates to the view fragment. Its arguments are positional and
				// must follow that fragment's render signature, with 0L and null filling the slots
				// this page has no values for.
				gg.jte.generated.precompiled.tracks.Jte_view_fragmentGenerated.render(jteOutput, jteHtmlInterceptor, track, editMode, errorMessage, playable, cueDataJson, advisory, scoreHints, similarTracks, navPlaylist, navQuery, navSort, navDir, 0L, null, null, null, mirGenreChips, null, null, pendingBanner);
				jteOutput.writeContent("\n        </div>\n        ");
				// The cue column appears only when cues are enabled and the list is non-empty.
				// cues itself must not be null, since isEmpty is called on it and renderMap
				// supplies no default for that key.
				if (showCues && !cues.isEmpty()) {
					jteOutput.writeContent("\n        <div class=\"detail-col-cues\">\n            <h3 class=\"detail-section-title\">");
					jteOutput.setContext("h3", null);
					jteOutput.writeUserContent(Messages.t("tracks.hot_cues"));
					jteOutput.writeContent("</h3>\n            <table class=\"cue-table\">\n                <thead>\n                    <tr>\n                        <th class=\"cue-col-badge\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("common.cue"));
					jteOutput.writeContent("</th>\n                        <th class=\"cue-col-pos\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("common.position"));
					jteOutput.writeContent("</th>\n                        <th class=\"cue-col-label\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("tracks.cue_label"));
					jteOutput.writeContent("</th>\n                    </tr>\n                </thead>\n                <tbody>\n                    ");
					for (var cue : cues) {
						jteOutput.writeContent("\n                        <tr");
						// When the track is playable, each row gets a class, a data-cue-pos in
						// seconds and a seek tooltip. Otherwise these values are empty or null,
						// isAttributeRendered rejects them, and the row carries no attributes.
						var cueClass = playable ? "cue-row-playable" : "";
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(cueClass)) {
							jteOutput.writeContent(" class=\"");
							jteOutput.setContext("tr", "class");
							jteOutput.writeUserContent(cueClass);
							jteOutput.setContext("tr", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                           ");
						// Seconds are formatted with three decimals in Locale.US so the separator
						// is a dot whatever the server locale: a cue at 83450 ms becomes 83.450.
						var cuePos = playable ? String.format(java.util.Locale.US, "%.3f", cue.position().toMillis() / 1000.0) : null;
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(cuePos)) {
							jteOutput.writeContent(" data-cue-pos=\"");
							jteOutput.setContext("tr", "data-cue-pos");
							jteOutput.writeUserContent(cuePos);
							jteOutput.setContext("tr", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                           ");
						var cueTitle = playable ? Messages.t("tracks.seek_cue") : null;
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(cueTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("tr", "title");
							jteOutput.writeUserContent(cueTitle);
							jteOutput.setContext("tr", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                            <td class=\"cue-col-badge\">\n                                <span class=\"cue-badge\" style=\"background:");
						jteOutput.setContext("span", "style");
						// The badge colour comes from CuePalette.resolveRgb, printed as six hex
						// digits, so 0x1e90ff gives #1e90ff. A result of 0 counts as no colour and
						// falls back to orange for loops and green for plain cues, so a cue
						// resolving to pure black also gets the fallback.
						jteOutput.writeUserContent(CuePalette.resolveRgb(cue.colorArgb(), cue.colorTableIndex()) != 0 ? String.format("#%06x", CuePalette.resolveRgb(cue.colorArgb(), cue.colorTableIndex())) : (cue.isLoop() ? "#ff9500" : "#2de415"));
						jteOutput.setContext("span", null);
						jteOutput.writeContent("\">\n                                    ");
						jteOutput.setContext("span", null);
						// The slot number becomes a letter counted from 'A' (code 65): slot 1
						// shows A and slot 3 shows C, while a slot of 0 or below gives a character
						// before A.
						jteOutput.writeUserContent((char)(65 + cue.hotCueSlot() - 1));
						jteOutput.writeContent("\n                                    ");
						// Loop cues add a repeat icon with a translated tooltip inside the badge.
						if (cue.isLoop()) {
							jteOutput.writeContent("\n                                        <i class=\"fa-solid fa-repeat cue-badge-loop\"");
							var loopTitle = Messages.t("common.loop");
							if (gg.jte.runtime.TemplateUtils.isAttributeRendered(loopTitle)) {
								jteOutput.writeContent(" title=\"");
								jteOutput.setContext("i", "title");
								jteOutput.writeUserContent(loopTitle);
								jteOutput.setContext("i", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("></i>\n                                    ");
						}
						jteOutput.writeContent("\n                                </span>\n                            </td>\n                            <td class=\"cue-col-pos\">");
						jteOutput.setContext("td", null);
						// The position is shown as minutes, two-digit seconds and tenths, with the
						// tenths truncated: 83450 ms gives 1:23.4. Minutes are the total from
						// toMinutes, so a cue at exactly 65 minutes shows 65:00.0 rather than
						// rolling into hours.
						jteOutput.writeUserContent(String.format("%d:%02d.%d", (int)cue.position().toMinutes(), cue.position().toSecondsPart(), cue.position().toMillisPart() / 100));
						jteOutput.writeContent("</td>\n                            <td class=\"cue-col-label\">");
						jteOutput.setContext("td", null);
						// A cue without a comment gets an empty label cell.
						jteOutput.writeUserContent(cue.comment() != null ? cue.comment() : "");
						jteOutput.writeContent("</td>\n                        </tr>\n                    ");
					}
					jteOutput.writeContent("\n                </tbody>\n            </table>\n        </div>\n        ");
				}
				jteOutput.writeContent("\n    </div>\n\n    ");
				// The bottom row is skipped only when playlists are hidden and the track is
				// soft-deleted, since then neither fragment would be written.
				if (showPlaylists || !softDeleted) {
					jteOutput.writeContent("\n    <div");
					var rowClass = bottomRowClass;
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(rowClass)) {
						jteOutput.writeContent(" class=\"");
						jteOutput.setContext("div", "class");
						jteOutput.writeUserContent(rowClass);
						jteOutput.setContext("div", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n        ");
					if (showPlaylists) {
						jteOutput.writeContent("\n        ");
						// Playlist membership is rendered for the track id, with the playlists
						// list passed through unchanged.
						gg.jte.generated.precompiled.tracks.Jte_playlists_fragmentGenerated.render(jteOutput, jteHtmlInterceptor, track.id(), playlists);
						jteOutput.writeContent("\n        ");
					}
					jteOutput.writeContent("\n        ");
					if (!softDeleted) {
						jteOutput.writeContent("\n        ");
						// Alternatives are rendered with the sort fixed to duration descending and
						// the current altFilter; an untitled track passes an empty string as its
						// title.
						gg.jte.generated.precompiled.tracks.Jte_alternatives_fragmentGenerated.render(jteOutput, jteHtmlInterceptor, alternatives, false, webAlternatives, altFilter, "duration", "desc", track.title() != null ? track.title() : "", null, false);
						jteOutput.writeContent("\n        ");
					}
					jteOutput.writeContent("\n    </div>\n    ");
				}
				jteOutput.writeContent("\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Keys read with get must be present when their values are unboxed, so a missing editMode,
	 * playable or softDeleted throws NullPointerException. getOrDefault substitutes its default
	 * only when the key is absent, so a key present with null still yields null.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		Track track = (Track)params.get("track");
		List<PlaylistRef> playlists = (List<PlaylistRef>)params.get("playlists");
		List<Cue> cues = (List<Cue>)params.get("cues");
		boolean editMode = (Boolean)params.get("editMode");
		String errorMessage = (String)params.get("errorMessage");
		boolean playable = (Boolean)params.get("playable");
		String cueDataJson = (String)params.get("cueDataJson");
		TrackAdvisory advisory = (TrackAdvisory)params.get("advisory");
		TrackScoreHints scoreHints = (TrackScoreHints)params.getOrDefault("scoreHints", TrackScoreHints.none());
		List<TrackAdvisory.TrackRef> similarTracks = (List<TrackAdvisory.TrackRef>)params.get("similarTracks");
		TrackNav trackNav = (TrackNav)params.get("trackNav");
		String navPlaylist = (String)params.get("navPlaylist");
		String navQuery = (String)params.get("navQuery");
		String navFilterQs = (String)params.getOrDefault("navFilterQs", "");
		String navSort = (String)params.get("navSort");
		String navDir = (String)params.get("navDir");
		boolean softDeleted = (Boolean)params.get("softDeleted");
		// fromCleanup defaults to false, so only callers that set it switch the back link to the
		// cleanup page.
		boolean fromCleanup = (Boolean)params.getOrDefault("fromCleanup", false);
		List<MirGenreChip> mirGenreChips = (List<MirGenreChip>)params.getOrDefault("mirGenreChips", List.of());
		PendingSyncView.Row pendingBanner = (PendingSyncView.Row)params.getOrDefault("pendingBanner", null);
		// Missing alternatives fall back to empty views built with an empty string, and altFilter
		// defaults to all.
		AlternativesView alternatives = (AlternativesView)params.getOrDefault("alternatives", AlternativesView.empty(""));
		WebAlternativesView webAlternatives = (WebAlternativesView)params.getOrDefault("webAlternatives", WebAlternativesView.none(""));
		String altFilter = (String)params.getOrDefault("altFilter", "all");
		render(jteOutput, jteHtmlInterceptor, track, playlists, cues, editMode, errorMessage, playable, cueDataJson, advisory, scoreHints, similarTracks, trackNav, navPlaylist, navQuery, navFilterQs, navSort, navDir, softDeleted, fromCleanup, mirGenreChips, pendingBanner, alternatives, webAlternatives, altFilter);
	}
}
