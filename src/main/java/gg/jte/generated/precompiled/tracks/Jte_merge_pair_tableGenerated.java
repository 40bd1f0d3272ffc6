/*
 * Renders a two-column comparison of one left track against one candidate right track as HTML
 * table rows. The rows cover a source header with previous/next navigation among the candidates,
 * artwork with a copy-to-left button, bitrate, file path, and, depending on library capabilities,
 * hot cues and playlists. render reads the bitrates and capability flags first, then builds those
 * rows inside an anonymous HtmlContent and hands it, with the field list, to
 * Jte_merge_align_tableGenerated.render, which decides where the rows appear. renderMap unpacks a
 * parameter map by key and forwards to render.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.web.LibraryViewSupport;
import fr.zalritia.diggo.lib.web.MergeTrackSideView;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.ProposalFieldView;
import fr.zalritia.diggo.lib.web.TrackFileFormat;
import fr.zalritia.diggo.lib.web.WebLayoutInfo;

import gg.jte.html.HtmlContent;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

/**
 * Needed because renderMap casts map values of type Object to List<ProposalFieldView> and
 * List<String>, and those generic casts cannot be checked at run time.
 */
@SuppressWarnings("unchecked")
public final class Jte_merge_pair_tableGenerated {
	/**
	 * Template path that identifies this renderer to the jte runtime.
	 */
	public static final String JTE_NAME = "tracks/_merge_pair_table.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,8,0,0,0,0,0,0,18,18,19,19,20,20,21,21,23,32,32,36,36,36,37,37,37,38,38,38,45,45,47,47,48,48,48,48,48,48,48,48,49,49,50,50,50,50,50,50,51,51,53,53,54,54,54,54,54,54,54,54,55,55,58,58,58,59,59,59,60,60,60,69,69,69,71,71,72,72,72,72,72,72,72,72,72,73,73,73,73,73,73,73,73,73,73,73,73,73,73,73,73,73,73,73,73,73,73,73,73,73,74,74,74,74,74,74,74,74,74,74,74,74,74,78,78,79,79,79,79,79,79,79,79,79,79,79,79,79,81,81,83,83,83,83,83,83,83,83,83,83,83,83,88,88,90,90,90,90,91,91,91,91,91,91,91,91,91,94,94,97,97,97,97,97,97,97,97,97,100,100,104,104,111,111,111,112,112,113,113,113,113,113,113,113,114,114,116,116,122,122,122,123,123,124,124,124,124,124,124,124,125,125,127,127,135,135,135,136,136,136,142,142,142,143,143,143,148,148,152,152,152,153,153,153,153,153,153,153,153,153,153,153,153,153,153,153,153,159,159,159,160,160,160,160,160,160,160,160,160,160,160,160,160,160,160,160,164,164,166,166,170,170,170,171,171,173,173,175,175,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,177,177,179,179,185,185,185,186,186,188,188,190,190,191,191,191,191,191,191,191,191,191,191,191,191,191,191,191,191,191,191,191,191,192,192,194,194,198,198,199,199,199,200,0,0,10,11,12,13,14,15,16,0,0,0};
	/**
	 * leftSide and rightSide are dereferenced before anything else, so neither may be null.
	 * rightIndex is the zero-based position of the right track among rightTotal candidates, and
	 * otherRights is indexed by the same positions. A previous link reads
	 * otherRights.get(rightIndex - 1) when rightIndex > 0, and a next link reads
	 * otherRights.get(rightIndex + 1) when rightIndex < rightTotal - 1. A list shorter than those
	 * positions throws IndexOutOfBoundsException partway through the output.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, MergeTrackSideView leftSide, MergeTrackSideView rightSide, List<ProposalFieldView> fields, int rightIndex, int rightTotal, List<String> otherRights, String sessionQuery) {
		jteOutput.writeContent("\n");
		// Both bitrates are read once up front because each side's bitrate row compares its own
		// value against the other side's to decide which one to mark as best.
		var leftBitrate = leftSide.track().bitRate();
		jteOutput.writeContent("\n");
		var rightBitrate = rightSide.track().bitRate();
		jteOutput.writeContent("\n");
		// Each flag is computed once from the library capabilities and decides whether the whole
		// cues row, or the whole playlists row, is emitted for both sides.
		var showCues = LibraryViewSupport.showCues(WebLayoutInfo.libraryCapabilities());
		jteOutput.writeContent("\n");
		var showPlaylists = LibraryViewSupport.showPlaylists(WebLayoutInfo.libraryCapabilities());
		jteOutput.writeContent("\n\n");
		// The HtmlContent body is not written at this point. Its writeTo runs only when the
		// align-table renderer outputs it, and it then uses the parameters and locals captured
		// here. The other arguments, namely the two translated labels, fields, the fixed booleans,
		// the left track and null, are passed through without being read in this method.
		Jte_merge_align_tableGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("merge.keep_left"), Messages.t("merge.other"), new HtmlContent() {
			// This jteOutput parameter shadows the outer one, so every write in the body goes to
			// whatever output the align-table renderer supplies.
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				// Each dynamic value is written with writeUserContent after setContext names the
				// enclosing element, and attribute where there is one, so that jte escapes it for
				// that position. Resetting the attribute to null afterwards returns the output to
				// element-body escaping.
				jteOutput.writeContent("\n        <tr class=\"merge-row-source\" data-merge-row=\"source\">\n            <td class=\"merge-left-cell\">\n                <div class=\"merge-side-meta\">\n                    <span class=\"proposal-source-name\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(leftSide.displayName());
				jteOutput.writeContent("</span>\n                    <code class=\"proposal-external-id\">");
				jteOutput.setContext("code", null);
				jteOutput.writeUserContent(leftSide.track().id());
				jteOutput.writeContent("</code>\n                    <span class=\"merge-side-fileinfo\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(leftSide.fileInfo());
				jteOutput.writeContent("</span>\n                </div>\n            </td>\n            <td class=\"merge-gutter-cell\"></td>\n            <td class=\"merge-right-cell\" id=\"proposal-source-bar\">\n                <div class=\"proposal-source-header\">\n                    <div class=\"proposal-nav\">\n                        ");
				// A zero or negative rightIndex renders an inert span marked aria-disabled instead
				// of a link, because there is no earlier candidate to move to.
				if (rightIndex <= 0) {
					jteOutput.writeContent("\n                        <span class=\"proposal-nav-btn\" aria-disabled=\"true\"><i class=\"fa-solid fa-chevron-left\"></i></span>\n                        ");
				} else {
					// The link is /duplicates/merge? followed by sessionQuery, then a literal
					// &amp;right= and the previous candidate's id. sessionQuery therefore has to
					// carry the rest of the query string without a leading '?'. Both values are
					// written in href context.
					jteOutput.writeContent("\n                        <a class=\"proposal-nav-btn\" href=\"/duplicates/merge?");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(sessionQuery);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("&amp;right=");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(otherRights.get(rightIndex - 1));
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"><i class=\"fa-solid fa-chevron-left\"></i></a>\n                        ");
				}
				jteOutput.writeContent("\n                        <span class=\"proposal-nav-counter\">");
				jteOutput.setContext("span", null);
				// The counter shows a one-based position. For example, rightIndex 0 with
				// rightTotal 3 displays "1 / 3".
				jteOutput.writeUserContent(rightIndex + 1);
				jteOutput.writeContent(" / ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(rightTotal);
				jteOutput.writeContent("</span>\n                        ");
				// The next button is disabled on the last candidate. For example, with rightTotal
				// 3 and rightIndex 2, the test 2 >= 2 holds. When rightTotal is 0 or 1, both
				// buttons end up disabled and otherRights is never read.
				if (rightIndex >= rightTotal - 1) {
					jteOutput.writeContent("\n                        <span class=\"proposal-nav-btn\" aria-disabled=\"true\"><i class=\"fa-solid fa-chevron-right\"></i></span>\n                        ");
				} else {
					jteOutput.writeContent("\n                        <a class=\"proposal-nav-btn\" href=\"/duplicates/merge?");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(sessionQuery);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("&amp;right=");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(otherRights.get(rightIndex + 1));
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"><i class=\"fa-solid fa-chevron-right\"></i></a>\n                        ");
				}
				jteOutput.writeContent("\n                    </div>\n                    <div class=\"merge-side-meta\">\n                        <span class=\"proposal-source-name\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(rightSide.displayName());
				jteOutput.writeContent("</span>\n                        <code class=\"proposal-external-id\">");
				jteOutput.setContext("code", null);
				jteOutput.writeUserContent(rightSide.track().id());
				jteOutput.writeContent("</code>\n                        <span class=\"merge-side-fileinfo\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(rightSide.fileInfo());
				// The artwork row starts here. The left cell shows the left track's image, the
				// gutter holds the copy button, and the right cell is delegated to another
				// renderer.
				jteOutput.writeContent("</span>\n                    </div>\n                </div>\n            </td>\n        </tr>\n\n        <tr class=\"merge-row-artwork\" data-merge-row=\"artwork\">\n            <td class=\"merge-left-cell merge-artwork-cell\">\n                <div class=\"merge-field-inline merge-field-inline-artwork\">\n                    <span class=\"merge-field-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("common.artwork"));
				jteOutput.writeContent("</span>\n                    <div class=\"detail-artwork-wrap\" id=\"merge-left-artwork-wrap\">\n                        ");
				// A playable left track gets its image wrapped in a play button carrying the track
				// id, cue JSON and player codec as data attributes. Otherwise a bare image is
				// written. Both branches keep the id merge-left-artwork and the
				// artworkFallbackLarge onerror handler, so anything that looks up that id finds
				// the image either way.
				if (leftSide.playable()) {
					jteOutput.writeContent("\n                        <button type=\"button\" class=\"detail-artwork-play-btn\"");
					var detailId = leftSide.track().id();
					// When isAttributeRendered rejects a value, the attribute name and its quotes
					// are left out entirely rather than written with an empty value. The same rule
					// applies to each optional attribute below.
					if (TemplateUtils.isAttributeRendered(detailId)) {
						jteOutput.writeContent(" data-detail-play=\"");
						jteOutput.setContext("button", "data-detail-play");
						jteOutput.writeUserContent(detailId);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					var cueData = leftSide.cueDataJson();
					if (TemplateUtils.isAttributeRendered(cueData)) {
						jteOutput.writeContent(" data-play-cues=\"");
						jteOutput.setContext("button", "data-play-cues");
						jteOutput.writeUserContent(cueData);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					// The codec comes from the left track's file format, and the attribute is
					// added only if TrackFileFormat.playerCodec returns a value that
					// isAttributeRendered accepts.
					var playFormat = TrackFileFormat.playerCodec(leftSide.track());
					if (TemplateUtils.isAttributeRendered(playFormat)) {
						jteOutput.writeContent(" data-play-format=\"");
						jteOutput.setContext("button", "data-play-format");
						jteOutput.writeUserContent(playFormat);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					var playTitle = Messages.t("action.play");
					if (TemplateUtils.isAttributeRendered(playTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(playTitle);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					// The image source is /artwork/ followed by the track id, written in src
					// context so the id is escaped as part of the URL attribute.
					jteOutput.writeContent(">\n                            <img src=\"/artwork/");
					jteOutput.setContext("img", "src");
					jteOutput.writeUserContent(leftSide.track().id());
					jteOutput.setContext("img", null);
					jteOutput.writeContent("\" class=\"detail-artwork\"");
					var artworkAlt = Messages.t("common.artwork");
					if (TemplateUtils.isAttributeRendered(artworkAlt)) {
						jteOutput.writeContent(" alt=\"");
						jteOutput.setContext("img", "alt");
						jteOutput.writeUserContent(artworkAlt);
						jteOutput.setContext("img", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                 id=\"merge-left-artwork\" onerror=\"artworkFallbackLarge(this)\">\n                            <span class=\"play-overlay-lg\"><i class=\"fa-solid fa-play\"></i></span>\n                        </button>\n                        ");
				} else {
					// This is the non-playable branch. It writes the same image and alt text as
					// the playable branch, just without the surrounding button and play overlay.
					jteOutput.writeContent("\n                        <img src=\"/artwork/");
					jteOutput.setContext("img", "src");
					jteOutput.writeUserContent(leftSide.track().id());
					jteOutput.setContext("img", null);
					jteOutput.writeContent("\" class=\"detail-artwork\"");
					var artworkAlt = Messages.t("common.artwork");
					if (TemplateUtils.isAttributeRendered(artworkAlt)) {
						jteOutput.writeContent(" alt=\"");
						jteOutput.setContext("img", "alt");
						jteOutput.writeUserContent(artworkAlt);
						jteOutput.setContext("img", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                             id=\"merge-left-artwork\" onerror=\"artworkFallbackLarge(this)\">\n                        ");
				}
				// The modified badge always starts with the hidden class, and this method never
				// removes it.
				jteOutput.writeContent("\n                    </div>\n                    <span class=\"merge-modified-badge merge-artwork-badge hidden\"");
				var modifiedTitle = Messages.t("artwork.modified");
				if (TemplateUtils.isAttributeRendered(modifiedTitle)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("span", "title");
					jteOutput.writeUserContent(modifiedTitle);
					jteOutput.setContext("span", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("common.modified"));
				jteOutput.writeContent("</span>\n                </div>\n            </td>\n            <td class=\"merge-gutter-cell\">\n                <div class=\"merge-gutter-center merge-gutter-center-artwork\">\n                    ");
				// The copy button points at the right track's artwork URL because the copy goes
				// from right to left. It is enabled only when ArtworkLoader.canAssignArtwork
				// accepts the left track, which is the one that would receive the image.
				if (ArtworkLoader.canAssignArtwork(leftSide.track())) {
					jteOutput.writeContent("\n                    <button type=\"button\" class=\"btn-copy-proposal btn-copy-artwork\" id=\"btn-copy-artwork\"\n                            data-artwork-url=\"/artwork/");
					jteOutput.setContext("button", "data-artwork-url");
					jteOutput.writeUserContent(rightSide.track().id());
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"\n                           ");
					var copyTitle = Messages.t("artwork.copy_left");
					if (TemplateUtils.isAttributeRendered(copyTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(copyTitle);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                        <i class=\"fa-solid fa-circle-left\"></i>\n                    </button>\n                    ");
				} else {
					// When the left track cannot take artwork, the button is still rendered but
					// disabled, with an empty data-artwork-url. Its title explains why by passing
					// the left file's format label into the error.artwork_ext message.
					jteOutput.writeContent("\n                    <button type=\"button\" class=\"btn-copy-proposal btn-copy-artwork\" id=\"btn-copy-artwork\"\n                            data-artwork-url=\"\"\n                           ");
					var copyTitle = Messages.t("error.artwork_ext", TrackFileFormat.label(leftSide.track()));
					if (TemplateUtils.isAttributeRendered(copyTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(copyTitle);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(" disabled>\n                        <i class=\"fa-solid fa-circle-left\"></i>\n                    </button>\n                    ");
				}
				jteOutput.writeContent("\n                </div>\n            </td>\n            <td class=\"merge-right-cell merge-artwork-cell\">\n                ");
				// The right artwork cell is rendered by the track-artwork renderer for rightSide,
				// into the same output.
				Jte_merge_track_artworkGenerated.render(jteOutput, jteHtmlInterceptor, rightSide);
				jteOutput.writeContent("\n            </td>\n        </tr>\n\n        <tr class=\"merge-row-bitrate\" data-merge-row=\"bitrate\">\n            <td class=\"merge-left-cell\">\n                <div class=\"merge-field-inline\">\n                    <span class=\"merge-field-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("common.bitrate"));
				jteOutput.writeContent("</span>\n                    ");
				// Only a positive bitrate is formatted with the kbps message; zero or a negative
				// value shows a dash. The best marker requires a strictly higher value than the
				// other side. For example, left 320 and right 256 marks only the left. Equal
				// values mark neither side. Left 0 and right 128 shows a dash on the left and
				// marks the right as best.
				if (leftBitrate > 0) {
					jteOutput.writeContent("\n                    <span class=\"merge-bitrate");
					if (leftBitrate > rightBitrate) {
						jteOutput.writeContent(" merge-bitrate-best");
					}
					jteOutput.writeContent("\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("common.bitrate_kbps", leftBitrate));
					jteOutput.writeContent("</span>\n                    ");
				} else {
					jteOutput.writeContent("\n                    <span class=\"merge-bitrate\">—</span>\n                    ");
				}
				jteOutput.writeContent("\n                </div>\n            </td>\n            <td class=\"merge-gutter-cell\"></td>\n            <td class=\"merge-right-cell\">\n                <div class=\"merge-field-inline\">\n                    <span class=\"merge-field-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("common.bitrate"));
				jteOutput.writeContent("</span>\n                    ");
				// This is the mirror of the left bitrate cell, with the comparison reversed so
				// that at most one side carries merge-bitrate-best.
				if (rightBitrate > 0) {
					jteOutput.writeContent("\n                    <span class=\"merge-bitrate");
					if (rightBitrate > leftBitrate) {
						jteOutput.writeContent(" merge-bitrate-best");
					}
					jteOutput.writeContent("\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("common.bitrate_kbps", rightBitrate));
					jteOutput.writeContent("</span>\n                    ");
				} else {
					jteOutput.writeContent("\n                    <span class=\"merge-bitrate\">—</span>\n                    ");
				}
				// The file path row shows each side's filePath in plain span context, with no link
				// or truncation applied here.
				jteOutput.writeContent("\n                </div>\n            </td>\n        </tr>\n\n        <tr class=\"merge-row-filepath\" data-merge-row=\"filepath\">\n            <td class=\"merge-left-cell\">\n                <div class=\"merge-field-inline merge-field-inline-top\">\n                    <span class=\"merge-field-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("common.file"));
				jteOutput.writeContent("</span>\n                    <span class=\"file-path merge-file-path\"><span class=\"file-path-text\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(leftSide.filePath());
				jteOutput.writeContent("</span></span>\n                </div>\n            </td>\n            <td class=\"merge-gutter-cell\"></td>\n            <td class=\"merge-right-cell\">\n                <div class=\"merge-field-inline merge-field-inline-top\">\n                    <span class=\"merge-field-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("common.file"));
				jteOutput.writeContent("</span>\n                    <span class=\"file-path merge-file-path\"><span class=\"file-path-text\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(rightSide.filePath());
				jteOutput.writeContent("</span></span>\n                </div>\n            </td>\n        </tr>\n\n        ");
				// Cues are shown only when the library supports them. Each side's cueSlots strings
				// are written as one span per slot, in list order. An empty list leaves an empty
				// grid rather than a dash.
				if (showCues) {
					jteOutput.writeContent("\n        <tr class=\"merge-row-cues\" data-merge-row=\"cues\">\n            <td class=\"merge-left-cell\">\n                <div class=\"merge-field-inline\">\n                    <span class=\"merge-field-label\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("common.hot_cues"));
					jteOutput.writeContent("</span>\n                    <span class=\"merge-cue-grid\"");
					var slotsTitle = Messages.t("merge.slots_ah");
					if (TemplateUtils.isAttributeRendered(slotsTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("span", "title");
						jteOutput.writeUserContent(slotsTitle);
						jteOutput.setContext("span", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">");
					for (String cueSlot : leftSide.cueSlots()) {
						jteOutput.writeContent("<span class=\"merge-cue-slot\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(cueSlot);
						jteOutput.writeContent("</span>");
					}
					jteOutput.writeContent("</span>\n                </div>\n            </td>\n            <td class=\"merge-gutter-cell\"></td>\n            <td class=\"merge-right-cell\">\n                <div class=\"merge-field-inline\">\n                    <span class=\"merge-field-label\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("common.hot_cues"));
					jteOutput.writeContent("</span>\n                    <span class=\"merge-cue-grid\"");
					// The right cue grid uses the same title key as the left, looked up separately
					// so each span gets its own attribute check.
					var rightSlotsTitle = Messages.t("merge.slots_ah");
					if (TemplateUtils.isAttributeRendered(rightSlotsTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("span", "title");
						jteOutput.writeUserContent(rightSlotsTitle);
						jteOutput.setContext("span", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">");
					for (String cueSlot : rightSide.cueSlots()) {
						jteOutput.writeContent("<span class=\"merge-cue-slot\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(cueSlot);
						jteOutput.writeContent("</span>");
					}
					jteOutput.writeContent("</span>\n                </div>\n            </td>\n        </tr>\n        ");
				}
				jteOutput.writeContent("\n\n        ");
				// When playlists are supported, each side lists the playlists its track belongs
				// to, or shows a dash when the list is empty.
				if (showPlaylists) {
					jteOutput.writeContent("\n        <tr class=\"merge-row-playlists\" data-merge-row=\"playlists\">\n            <td class=\"merge-left-cell merge-playlists-cell\">\n                <div class=\"merge-field-inline merge-field-inline-top\">\n                    <span class=\"merge-field-label\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("common.playlists"));
					jteOutput.writeContent("</span>\n                    ");
					if (leftSide.playlists().isEmpty()) {
						jteOutput.writeContent("\n                    <span class=\"merge-playlists-empty\">—</span>\n                    ");
					} else {
						jteOutput.writeContent("\n                    <ul class=\"merge-playlists-list\">\n                        ");
						// Each entry links to /tracks with the playlist id and a highlight
						// parameter set to this side's own track id. Both values are written in
						// href context. hx-boost="false" is written on each link.
						for (var ref : leftSide.playlists()) {
							jteOutput.writeContent("\n                        <li><a href=\"/tracks?playlist=");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(ref.playlistId());
							jteOutput.setContext("a", null);
							jteOutput.writeContent("&amp;highlight=");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(leftSide.track().id());
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\" hx-boost=\"false\">");
							// A non-null folderPath is shown as a prefix, giving for example
							// "Folder / Name". A null folderPath shows only the playlist name.
							if (ref.folderPath() != null) {
								jteOutput.setContext("a", null);
								jteOutput.writeUserContent(ref.folderPath());
								jteOutput.writeContent(" / ");
								jteOutput.setContext("a", null);
								jteOutput.writeUserContent(ref.playlistName());
							} else {
								jteOutput.setContext("a", null);
								jteOutput.writeUserContent(ref.playlistName());
							}
							jteOutput.writeContent("</a></li>\n                        ");
						}
						jteOutput.writeContent("\n                    </ul>\n                    ");
					}
					jteOutput.writeContent("\n                </div>\n            </td>\n            <td class=\"merge-gutter-cell\"></td>\n            <td class=\"merge-right-cell merge-playlists-cell\">\n                <div class=\"merge-field-inline merge-field-inline-top\">\n                    <span class=\"merge-field-label\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("common.playlists"));
					jteOutput.writeContent("</span>\n                    ");
					if (rightSide.playlists().isEmpty()) {
						jteOutput.writeContent("\n                    <span class=\"merge-playlists-empty\">—</span>\n                    ");
					} else {
						jteOutput.writeContent("\n                    <ul class=\"merge-playlists-list\">\n                        ");
						// This loop mirrors the left list but uses the right track's id as the
						// highlight value, so each link highlights the track shown on its own
						// side.
						for (var ref : rightSide.playlists()) {
							jteOutput.writeContent("\n                        <li><a href=\"/tracks?playlist=");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(ref.playlistId());
							jteOutput.setContext("a", null);
							jteOutput.writeContent("&amp;highlight=");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(rightSide.track().id());
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\" hx-boost=\"false\">");
							if (ref.folderPath() != null) {
								jteOutput.setContext("a", null);
								jteOutput.writeUserContent(ref.folderPath());
								jteOutput.writeContent(" / ");
								jteOutput.setContext("a", null);
								jteOutput.writeUserContent(ref.playlistName());
							} else {
								jteOutput.setContext("a", null);
								jteOutput.writeUserContent(ref.playlistName());
							}
							jteOutput.writeContent("</a></li>\n                        ");
						}
						jteOutput.writeContent("\n                    </ul>\n                    ");
					}
					jteOutput.writeContent("\n                </div>\n            </td>\n        </tr>\n        ");
				}
				jteOutput.writeContent("\n");
			}
		}, fields, true, false, leftSide.track(), false, false, null);
		// The trailing newline is written after the align-table renderer returns, so it follows
		// everything that renderer emits, including the rows above.
		jteOutput.writeContent("\n");
	}
	/**
	 * Each key is read from params and cast to the type render expects. A missing rightIndex or
	 * rightTotal yields a null Integer, and unboxing it to int throws NullPointerException. A
	 * value of the wrong type throws ClassCastException. Wrong list element types pass this cast
	 * and fail only when the elements are used.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (MergeTrackSideView)params.get("leftSide"), (MergeTrackSideView)params.get("rightSide"), (List<ProposalFieldView>)params.get("fields"), (Integer)params.get("rightIndex"), (Integer)params.get("rightTotal"), (List<String>)params.get("otherRights"), (String)params.get("sessionQuery"));
	}
}
