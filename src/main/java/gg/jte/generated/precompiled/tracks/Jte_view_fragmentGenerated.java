/*
 * Renders one track's detail block into the jte output it is given, either as read-only field rows
 * or as an edit form. render writes in document order: the optional pending banner and flash
 * messages, the artwork (wrapped in a play button when playable), and then either the form or the
 * analyse button, the field table and the similar-track list. fieldValue turns each catalog field
 * key into the text shown or prefilled, and hintField picks the score-hint field for a row header;
 * a key either one does not handle gives an empty value and no hint. renderMap unpacks a parameter
 * map, fills defaults and calls render.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.core.MergeFieldCatalog;
import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PendingSyncView;
import fr.zalritia.diggo.lib.web.TrackAdvisory;
import fr.zalritia.diggo.lib.web.TrackNav;
import fr.zalritia.diggo.lib.web.TrackScoreHints;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The track's field block, swapped in place as div#track-view. In view mode each field is a row
 * (header through _score_field_th, so cleaning hints show), with the artwork play button and
 * the MIR genre chips; in edit mode the same fields become a form posted to /tracks/{id} with
 * hx-post, the error message above it. artworkVersion busts the artwork cache after an upload.
 */
@SuppressWarnings("unchecked")
public final class Jte_view_fragmentGenerated {
	public static final String JTE_NAME = "tracks/_view_fragment.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,8,9,10,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,30,30,31,31,33,33,35,35,37,37,39,39,41,41,43,43,45,45,47,0,0,0};
	/**
	 * Writes the whole block in one pass. track must not be null, since its id goes into the root
	 * attribute, the artwork URL and every hx URL. Several parameters (advisory, the nav values,
	 * trackNav, backHref) are accepted here but are not read by this body.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Track track, boolean editMode, String errorMessage, boolean playable, String cueDataJson, TrackAdvisory advisory, TrackScoreHints scoreHints, List<TrackAdvisory.TrackRef> similarTracks, String navPlaylist, String navQuery, String navSort, String navDir, long artworkVersion, String navFilterQs, TrackNav trackNav, String backHref, List<MirGenreChip> mirGenreChips, String flashMessage, String artworkError, PendingSyncView.Row pendingBanner) {
		// Swaps a null scoreHints for the empty hints object, so each header row below always gets
		// a usable hints value.
		TrackScoreHints hints = scoreHints == null ? TrackScoreHints.none() : scoreHints;
		jteOutput.writeContent("\n<div id=\"track-view\" class=\"track-view\" data-track-id=\"");
		// jte escapes user content according to the context set here, in this case an attribute of
		// a div. Each attribute write is bracketed this way and reset to a null attribute
		// afterwards, so the following raw markup is not treated as still inside the attribute.
		jteOutput.setContext("div", "data-track-id");
		jteOutput.writeUserContent(track.id());
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\">\n");
		// The banner is a nested template, written first inside the root div, so it sits above the
		// artwork and the fields.
		if (pendingBanner != null) {
			Jte_pending_bannerGenerated.render(jteOutput, jteHtmlInterceptor, pendingBanner);
		}
		// Null and empty both mean no success message, so a caller can pass either one.
		if (flashMessage != null && !flashMessage.isEmpty()) {
			jteOutput.writeContent("    <p class=\"flash flash-success\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(flashMessage);
			jteOutput.writeContent("</p>\n");
		}
		// Out of edit mode a declined one-click fix brings its reason here.
		if (!editMode && errorMessage != null && !errorMessage.isEmpty()) {
			jteOutput.writeContent("    <p class=\"flash flash-error\" role=\"alert\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(errorMessage);
			jteOutput.writeContent("</p>\n");
		}
		jteOutput.writeContent("    <div class=\"detail-artwork-wrap\">\n");
		// The opening button here and the closing tag after the image are gated on the same flag,
		// so the image is wrapped only when playable is true. Keep the two checks in step, or the
		// markup becomes unbalanced.
		if (playable) {
			jteOutput.writeContent("        <button type=\"button\" class=\"detail-artwork-play-btn\" data-detail-play=\"");
			jteOutput.setContext("button", "data-detail-play");
			jteOutput.writeUserContent(track.id());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\" data-play-cues=\"");
			jteOutput.setContext("button", "data-play-cues");
			// A null cue list is written as the JSON empty array "[]", so the play script always
			// receives valid JSON.
			jteOutput.writeUserContent(cueDataJson == null ? "[]" : cueDataJson);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\" data-play-format=\"");
			jteOutput.setContext("button", "data-play-format");
			// The codec string for the player comes from the track's file format, through the
			// shared TrackFileFormat helper.
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.TrackFileFormat.playerCodec(track));
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\">\n");
		}
		jteOutput.writeContent("        <img src=\"/artwork/");
		jteOutput.setContext("img", "src");
		jteOutput.writeUserContent(track.id());
		// A positive version adds a query string: artworkVersion 42 gives /artwork/{id}?v=42, so
		// the URL changes after a new upload. Zero or a negative value adds nothing, which leaves
		// the plain URL the browser may already hold.
		jteOutput.writeUserContent(artworkVersion > 0 ? "?v=" + artworkVersion : "");
		jteOutput.setContext("img", null);
		jteOutput.writeContent("\" class=\"detail-artwork\" alt=\"");
		jteOutput.setContext("img", "alt");
		jteOutput.writeUserContent(Messages.t("common.artwork"));
		jteOutput.setContext("img", null);
		// A failed image load calls artworkFallbackLarge, a page-level script function, with the
		// img element.
		jteOutput.writeContent("\" onerror=\"artworkFallbackLarge(this)\">\n");
		if (playable) {
			jteOutput.writeContent("        </button>\n");
		}
		// An artwork upload error is shown inside the artwork wrapper, separate from the field
		// error message.
		if (artworkError != null && !artworkError.isEmpty()) {
			jteOutput.writeContent("        <p class=\"field-error\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(artworkError);
			jteOutput.writeContent("</p>\n");
		}
		jteOutput.writeContent("    </div>\n");
		// The form carries both a plain action and hx-post to the same /tracks/{id} URL. With htmx
		// the response replaces the whole #track-view element (outerHTML), so the server has to
		// answer with this same block, in view or edit mode.
		if (editMode) {
			jteOutput.writeContent("    <form class=\"track-edit-form\" method=\"post\" action=\"/tracks/");
			jteOutput.setContext("form", "action");
			jteOutput.writeUserContent(track.id());
			jteOutput.setContext("form", null);
			jteOutput.writeContent("\" hx-post=\"/tracks/");
			jteOutput.setContext("form", "hx-post");
			jteOutput.writeUserContent(track.id());
			jteOutput.setContext("form", null);
			jteOutput.writeContent("\" hx-target=\"#track-view\" hx-swap=\"outerHTML\">\n");
			// In edit mode errorMessage appears here, inside the form, as a field error. The
			// earlier flash-error paragraph requires !editMode, so one message is never shown
			// twice.
			if (errorMessage != null && !errorMessage.isEmpty()) {
				jteOutput.writeContent("        <p class=\"field-error\" role=\"alert\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(errorMessage);
				jteOutput.writeContent("</p>\n");
			}
			// Only the mergeable catalog entries become inputs. Each input is named after the
			// entry key, so the posted form fields use the catalog keys, and its value is
			// prefilled through fieldValue.
			for (MergeFieldCatalog.Entry entry : MergeFieldCatalog.mergeable()) {
				jteOutput.writeContent("        <label class=\"field-row\"><span>");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t(entry.labelKey()));
				jteOutput.writeContent("</span>\n            <input class=\"field-input\" type=\"text\" name=\"");
				jteOutput.setContext("input", "name");
				jteOutput.writeUserContent(entry.key());
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(fieldValue(track, entry.key()));
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"></label>\n");
			}
			jteOutput.writeContent("        <div class=\"form-actions\">\n            <button type=\"submit\" class=\"btn-primary\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("settings.save"));
			jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"btn-secondary\" hx-get=\"/tracks/");
			jteOutput.setContext("button", "hx-get");
			jteOutput.writeUserContent(track.id());
			jteOutput.setContext("button", null);
			// The cancel button does not submit the form. It fetches /tracks/{id}/view-form and
			// swaps that response over the whole block.
			jteOutput.writeContent("/view-form\" hx-target=\"#track-view\" hx-swap=\"outerHTML\">×</button>\n        </div>\n    </form>\n");
		} else {
			// Analyse what is missing (BPM, key, genre) when an engine can: the answer is this view,
			// and the progress bar follows /tracks/{id}/analyze-all/progress meanwhile.
			fr.zalritia.diggo.lib.web.TrackAnalyzePlan analyzePlan = fr.zalritia.diggo.lib.web.TrackAnalyzePlan.forTrack(track);
			// The analyse control is written only when the plan for this track says it should be
			// visible. Its tooltip text also comes from the plan.
			if (analyzePlan.visible()) {
				jteOutput.writeContent("    <div class=\"track-analyze\">\n        <button type=\"button\" class=\"btn-secondary\" data-analyze-all hx-post=\"/tracks/");
				jteOutput.setContext("button", "hx-post");
				jteOutput.writeUserContent(track.id());
				jteOutput.setContext("button", null);
				// The response again replaces #track-view. hx-select="unset" stops any hx-select
				// inherited from an ancestor from filtering the returned markup.
				jteOutput.writeContent("/analyze-all\" hx-target=\"#track-view\" hx-swap=\"outerHTML\" hx-select=\"unset\" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(analyzePlan.tooltip());
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"><i class=\"fa-solid fa-wave-square\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("tracks.analyze_all.button"));
				jteOutput.writeContent("</button>\n        <progress class=\"track-analyze-progress\" max=\"100\" hidden></progress>\n    </div>\n");
			}
			jteOutput.writeContent("    <table class=\"detail-fields\">\n");
			// Read-only rows follow displayOrder rather than mergeable, so this list of fields can
			// differ from the edit form's. Each row carries its key in data-field.
			for (MergeFieldCatalog.Entry entry : MergeFieldCatalog.displayOrder()) {
				jteOutput.writeContent("        <tr data-field=\"");
				jteOutput.setContext("tr", "data-field");
				jteOutput.writeUserContent(entry.key());
				jteOutput.setContext("tr", null);
				jteOutput.writeContent("\">\n            ");
				// The header row gets the translated label, the shared hints and the hint field
				// for this key. For keys hintField does not handle, such as duration or album, the
				// field argument is null.
				Jte_score_field_thGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t(entry.labelKey()), hints, hintField(entry.key()), false, null, false);
				jteOutput.writeContent("\n            <td>");
				jteOutput.setContext("td", null);
				jteOutput.writeUserContent(fieldValue(track, entry.key()));
				// MIR genre chips are added only in the genre row, right after the stored genre
				// text. A null chip list is skipped.
				if ("genre".equals(entry.key()) && mirGenreChips != null) {
					for (MirGenreChip chip : mirGenreChips) {
						Jte_genre_mir_chipGenerated.render(jteOutput, jteHtmlInterceptor, chip, track.id(), true, false);
					}
				}
				jteOutput.writeContent("</td>\n        </tr>\n");
			}
			jteOutput.writeContent("    </table>\n");
			// The similar-track list is written only when the list is non-null and non-empty. Each
			// entry links to /tracks/{id}.
			if (similarTracks != null && !similarTracks.isEmpty()) {
				jteOutput.writeContent("    <ul class=\"detail-similar\">\n");
				for (TrackAdvisory.TrackRef ref : similarTracks) {
					jteOutput.writeContent("        <li><a href=\"/tracks/");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(ref.id());
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(ref.title());
					jteOutput.writeContent("</a></li>\n");
				}
				jteOutput.writeContent("    </ul>\n");
			}
		}
		jteOutput.writeContent("</div>\n");
	}
	/**
	 * Maps a catalog key to the display string. Missing objects or names become an empty string
	 * rather than "null". Numbers that are zero or below (bpm, rating, year) also become empty, so
	 * an unset value shows as blank. Unknown keys fall through to "".
	 */
	private static String fieldValue(Track track, String key) {
		return switch (key) {
			case "title" -> track.title() == null ? "" : track.title();
			case "artist" -> track.artist() == null || track.artist().name() == null ? "" : track.artist().name();
			case "genre" -> track.genre() == null || track.genre().name() == null ? "" : track.genre().name();
			// Locale.ROOT keeps a dot as the decimal separator whatever the server locale is: a
			// bpm of 124.5 gives "124.50", and 0 gives "".
			case "bpm" -> track.bpm() > 0 ? String.format(Locale.ROOT, "%.2f", track.bpm()) : "";
			case "duration" -> DurationFormat.format(track.length());
			case "key" -> track.key() == null || track.key().name() == null ? "" : track.key().name();
			case "rating" -> track.ratingStars() > 0 ? String.valueOf(track.ratingStars()) : "";
			case "year" -> track.year() > 0 ? String.valueOf(track.year()) : "";
			case "album" -> track.album() == null || track.album().name() == null ? "" : track.album().name();
			case "label" -> track.label() == null || track.label().name() == null ? "" : track.label().name();
			case "comment" -> track.comment() == null ? "" : track.comment();
			default -> "";
		};
	}
	/**
	 * Returns the score-hint field for keys that have one, and null for the rest (duration, album,
	 * label, comment and unknown keys).
	 */
	private static TrackScoreHints.Field hintField(String key) {
		return switch (key) {
			case "title" -> TrackScoreHints.Field.TITLE;
			case "artist" -> TrackScoreHints.Field.ARTIST;
			case "genre" -> TrackScoreHints.Field.GENRE;
			case "bpm" -> TrackScoreHints.Field.BPM;
			case "key" -> TrackScoreHints.Field.KEY;
			case "year" -> TrackScoreHints.Field.YEAR;
			case "rating" -> TrackScoreHints.Field.RATING;
			default -> null;
		};
	}
	/**
	 * Unpacks the parameters by name and calls render. getOrDefault falls back only when a key is
	 * absent. A key present with a null value passes null through, which throws on the boolean
	 * casts and is otherwise handled by render's own null checks.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// track has no default and is read with get, so the map must contain it.
		Track track = (Track)params.get("track");
		boolean editMode = (boolean)params.getOrDefault("editMode", false);
		String errorMessage = (String)params.getOrDefault("errorMessage", "");
		boolean playable = (boolean)params.getOrDefault("playable", false);
		String cueDataJson = (String)params.getOrDefault("cueDataJson", "[]");
		TrackAdvisory advisory = (TrackAdvisory)params.getOrDefault("advisory", TrackAdvisory.none());
		TrackScoreHints scoreHints = (TrackScoreHints)params.getOrDefault("scoreHints", TrackScoreHints.none());
		List<TrackAdvisory.TrackRef> similarTracks = (List<TrackAdvisory.TrackRef>)params.getOrDefault("similarTracks", List.of());
		String navPlaylist = (String)params.getOrDefault("navPlaylist", "");
		String navQuery = (String)params.getOrDefault("navQuery", "");
		String navSort = (String)params.getOrDefault("navSort", "");
		String navDir = (String)params.getOrDefault("navDir", "");
		// The value must be boxed as a Long. An Integer under this key fails the cast with a
		// ClassCastException.
		long artworkVersion = (long)params.getOrDefault("artworkVersion", 0L);
		String navFilterQs = (String)params.getOrDefault("navFilterQs", null);
		TrackNav trackNav = (TrackNav)params.getOrDefault("trackNav", null);
		String backHref = (String)params.getOrDefault("backHref", null);
		List<MirGenreChip> mirGenreChips = (List<MirGenreChip>)params.getOrDefault("mirGenreChips", List.of());
		String flashMessage = (String)params.getOrDefault("flashMessage", null);
		String artworkError = (String)params.getOrDefault("artworkError", null);
		PendingSyncView.Row pendingBanner = (PendingSyncView.Row)params.getOrDefault("pendingBanner", null);
		render(jteOutput, jteHtmlInterceptor, track, editMode, errorMessage, playable, cueDataJson, advisory, scoreHints, similarTracks, navPlaylist, navQuery, navSort, navDir, artworkVersion, navFilterQs, trackNav, backHref, mirGenreChips, flashMessage, artworkError, pendingBanner);
	}
}
