/*
 * Renders a paginated page of local tracks flagged for low bitrate, placed inside the shared
 * layout, with each track shown as a card above its replacement candidates. render hands the whole
 * body to the layout as one anonymous HtmlContent. For each section it first works out quality,
 * bitrate, duration text and playability from the local track, then writes the track header,
 * metadata line and ignore/delete buttons, and finally passes the candidate list to the candidates
 * template. The count line and pagination links come straight from the totals and flags the caller
 * supplies. A closing script block puts localized toast strings on window before a deferred page
 * script loads. renderMap unpacks a parameter map and forwards to render.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.audio.BrowserPlaybackAudio;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.web.AudioQualityView;
import fr.zalritia.diggo.lib.web.CleanupWebHandler;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.generated.precompiled.deezer.Jte_candidatesGenerated;
import gg.jte.generated.precompiled.tracks.Jte_audio_quality_signalGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

/**
 * Needed for the unchecked cast of the sections list in renderMap.
 */
@SuppressWarnings("unchecked")
public final class Jtelow_bitrate_deezerGenerated {
	public static final String JTE_NAME = "cleanup/low_bitrate_deezer.jte";
	/**
	 * Maps each line of this class to a line of the template named by JTE_NAME, which jte uses to
	 * point runtime errors at the template source.
	 */
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,0,0,0,0,0,0,19,19,19,21,21,23,23,24,24,24,25,25,26,26,26,28,28,29,29,30,30,31,31,32,32,33,33,33,33,33,33,33,33,33,38,38,40,40,40,40,40,40,40,40,40,41,41,41,41,41,41,41,41,41,42,42,42,42,42,42,42,42,42,43,43,43,43,43,43,43,43,43,44,44,44,44,48,48,49,49,49,49,51,51,54,54,54,54,54,54,54,56,56,57,57,57,58,58,59,59,60,60,60,61,61,62,62,63,63,63,64,64,65,65,66,66,66,67,67,69,69,70,70,71,71,72,72,72,73,73,80,80,80,80,80,80,80,80,80,80,80,80,82,82,82,82,82,82,82,82,82,82,82,82,86,91,93,93,96,96,97,97,97,97,97,97,97,98,98,99,99,100,100,100,100,100,100,100,101,101,103,103,107,107,107,108,108,108,109,109,109,110,110,110,114,114,114,115,0,0,8,9,10,11,12,13,14,15,16,17,0,0,0};
	/**
	 * Each dynamic value is written with writeUserContent after setContext, so jte escapes it for
	 * the element or attribute named there. setContext(tag, null) switches back to element-body
	 * context once an attribute value is closed.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<CleanupWebHandler.LowBitrateDeezerSection> sections, int page, int total, int rangeStart, int rangeEnd, boolean hasNext, boolean hasPrev, int nextPage, int prevPage, String mode) {
		jteOutput.writeContent("\n");
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.low_bitrate_deezer"), new HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page low-bitrate-deezer-page\">\n    ");
				Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.low_bitrate_deezer"));
				jteOutput.writeContent("\n\n    ");
				// When total is 0, only the empty message is written. The sections list and the
				// pagination are skipped even if the list is non-empty, but the script block below
				// is still written in both branches.
				if (total == 0) {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.none"));
					jteOutput.writeContent("</p>\n    ");
				} else {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					// The three numbers are printed exactly as supplied. Nothing here checks that
					// rangeStart <= rangeEnd <= total.
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.deezer_range", rangeStart, rangeEnd, total));
					jteOutput.writeContent("</p>\n\n    ");
					for (var section : sections) {
						jteOutput.writeContent("\n    ");
						// Computed once per section and shared by the quality tooltip and the
						// signal template further down.
						var quality = AudioQuality.of(section.localTrack());
						jteOutput.writeContent("\n    ");
						// A bitrate of 0 or below becomes null, which hides the kbps text later.
						// For example, 320 is kept as 320, while 0 yields null and the tooltip is
						// built without a bitrate.
						var bitRate = section.localTrack().bitRate() > 0 ? section.localTrack().bitRate() : null;
						jteOutput.writeContent("\n    ");
						// A null length gives an empty string, and the duration span below is then
						// skipped by its isBlank check.
						var durationText = section.localTrack().length() != null
                                ? DurationFormat.format(section.localTrack().length())
                                : "";
						jteOutput.writeContent("\n    ");
						// Decides whether the artwork is wrapped in a play button or shown as a
						// bare image.
						var playable = BrowserPlaybackAudio.isPlayable(section.localTrack().filePath());
						jteOutput.writeContent("\n    <section class=\"low-bitrate-deezer-section card\"");
						var sectionTrackId = section.localTrack().id();
						// The attribute, including its name, is written only when
						// TemplateUtils.isAttributeRendered accepts the value. The same pattern
						// guards every optional attribute in this method.
						if (TemplateUtils.isAttributeRendered(sectionTrackId)) {
							jteOutput.writeContent(" data-low-bitrate-track-id=\"");
							jteOutput.setContext("section", "data-low-bitrate-track-id");
							jteOutput.writeUserContent(sectionTrackId);
							jteOutput.setContext("section", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n        <div class=\"low-bitrate-deezer-local\">\n            <div class=\"low-bitrate-deezer-local-header\">\n            <div class=\"low-bitrate-deezer-local-main\">\n                <span class=\"download-cover-wrap\">\n                    ");
						// Both branches use the same artwork URL built from the track id. The
						// playable branch adds a button that carries the id, title, artist and a
						// localized label as data attributes.
						if (playable) {
							jteOutput.writeContent("\n                    <button type=\"button\" class=\"artwork-play-btn download-artwork-play-btn\"\n                           ");
							var playTrackId = section.localTrack().id();
							if (TemplateUtils.isAttributeRendered(playTrackId)) {
								jteOutput.writeContent(" data-detail-play=\"");
								jteOutput.setContext("button", "data-detail-play");
								jteOutput.writeUserContent(playTrackId);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("\n                           ");
							// A null title becomes an empty string before the attribute check. A
							// null artist likewise gives an empty artist value.
							var playTitle = section.localTrack().title() != null ? section.localTrack().title() : "";
							if (TemplateUtils.isAttributeRendered(playTitle)) {
								jteOutput.writeContent(" data-play-title=\"");
								jteOutput.setContext("button", "data-play-title");
								jteOutput.writeUserContent(playTitle);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("\n                           ");
							var playArtist = section.localTrack().artist() != null ? section.localTrack().artist().name() : "";
							if (TemplateUtils.isAttributeRendered(playArtist)) {
								jteOutput.writeContent(" data-play-artist=\"");
								jteOutput.setContext("button", "data-play-artist");
								jteOutput.writeUserContent(playArtist);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("\n                           ");
							var playLabel = fr.zalritia.diggo.lib.web.Messages.t("action.play");
							if (TemplateUtils.isAttributeRendered(playLabel)) {
								jteOutput.writeContent(" title=\"");
								jteOutput.setContext("button", "title");
								jteOutput.writeUserContent(playLabel);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							// The track id forms the path of the artwork URL. The onerror handler
							// hides the image instead of showing a broken-image icon when the
							// request fails.
							jteOutput.writeContent(">\n                        <img class=\"download-cover detail-artwork\" src=\"/artwork/");
							jteOutput.setContext("img", "src");
							jteOutput.writeUserContent(section.localTrack().id());
							jteOutput.setContext("img", null);
							jteOutput.writeContent("\" alt=\"\"\n                             onerror=\"this.style.visibility='hidden'\">\n                        <span class=\"play-overlay\"><i class=\"fa-solid fa-play\"></i></span>\n                    </button>\n                    ");
						} else {
							jteOutput.writeContent("\n                    <img class=\"download-cover detail-artwork\" src=\"/artwork/");
							jteOutput.setContext("img", "src");
							jteOutput.writeUserContent(section.localTrack().id());
							jteOutput.setContext("img", null);
							jteOutput.writeContent("\" alt=\"\"\n                         onerror=\"this.style.visibility='hidden'\">\n                    ");
						}
						// Links to the track detail page by id. The hx-boost attribute is set to
						// false on this link.
						jteOutput.writeContent("\n                </span>\n                <div class=\"low-bitrate-deezer-local-body\">\n                    <a href=\"/tracks/");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(section.localTrack().id());
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\" class=\"download-title-link\" hx-boost=\"false\">");
						jteOutput.setContext("a", null);
						// A null title is written as an empty link text rather than failing.
						jteOutput.writeUserContent(section.localTrack().title() != null ? section.localTrack().title() : "");
						jteOutput.writeContent("</a>\n                    <div class=\"download-col-meta\">\n                        ");
						// The metadata parts follow their own rules: artist needs a non-null
						// artist, album needs a non-blank name, genre needs a non-null genre, and
						// duration needs non-blank text. Each part after the artist starts with a
						// middle-dot separator.
						if (section.localTrack().artist() != null) {
							jteOutput.writeContent("\n                        <span>");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(section.localTrack().artist().name());
							jteOutput.writeContent("</span>\n                        ");
						}
						jteOutput.writeContent("\n                        ");
						// The name is checked for both null and blank, so an album with an empty
						// or whitespace-only name is not shown.
						if (section.localTrack().album() != null && section.localTrack().album().name() != null && !section.localTrack().album().name().isBlank()) {
							jteOutput.writeContent("\n                        <span>\u00B7 ");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(section.localTrack().album().name());
							jteOutput.writeContent("</span>\n                        ");
						}
						jteOutput.writeContent("\n                        ");
						if (section.localTrack().genre() != null) {
							jteOutput.writeContent("\n                        <span>\u00B7 ");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(section.localTrack().genre().name());
							jteOutput.writeContent("</span>\n                        ");
						}
						jteOutput.writeContent("\n                        ");
						if (!durationText.isBlank()) {
							jteOutput.writeContent("\n                        <span>\u00B7 ");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(durationText);
							jteOutput.writeContent("</span>\n                        ");
						}
						jteOutput.writeContent("\n                        <span>\u00B7\n                            ");
						// The tooltip is built from the quality and the bitrate, which may be null
						// here when the stored bitrate was not positive.
						var signalTooltip = AudioQualityView.tooltip(quality, bitRate);
						jteOutput.writeContent("\n                            ");
						Jte_audio_quality_signalGenerated.render(jteOutput, jteHtmlInterceptor, quality, signalTooltip);
						jteOutput.writeContent("\n                            ");
						// The kbps text appears only for a positive bitrate, and the value is
						// formatted through the message key.
						if (bitRate != null) {
							jteOutput.writeContent("\n                            ");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.bitrate_kbps", bitRate));
							jteOutput.writeContent("\n                            ");
						}
						jteOutput.writeContent("\n                        </span>\n                    </div>\n                </div>\n            </div>\n            <div class=\"low-bitrate-deezer-local-actions\">\n                <button type=\"button\" class=\"tool-btn low-bitrate-deezer-ignore\"\n                       ");
						// The ignore and delete buttons carry the same track id under the same
						// data-track-id attribute. Only their CSS classes and labels tell them
						// apart.
						var ignoreTrackId = section.localTrack().id();
						if (TemplateUtils.isAttributeRendered(ignoreTrackId)) {
							jteOutput.writeContent(" data-track-id=\"");
							jteOutput.setContext("button", "data-track-id");
							jteOutput.writeUserContent(ignoreTrackId);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.ignore"));
						jteOutput.writeContent("</button>\n                <button type=\"button\" class=\"tool-btn tool-btn--danger low-bitrate-deezer-delete\"\n                       ");
						var deleteTrackId = section.localTrack().id();
						if (TemplateUtils.isAttributeRendered(deleteTrackId)) {
							jteOutput.writeContent(" data-track-id=\"");
							jteOutput.setContext("button", "data-track-id");
							jteOutput.writeUserContent(deleteTrackId);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.delete"));
						jteOutput.writeContent("</button>\n            </div>\n            </div>\n        </div>\n        ");
						// The candidate list is rendered inside this section, after the
						// local-track block. It receives the local track, that section's
						// candidates and the page-wide mode string.
						Jte_candidatesGenerated.render(jteOutput, jteHtmlInterceptor, section.localTrack(), section.candidates(), mode, "", true);
						jteOutput.writeContent("\n    </section>\n    ");
					}
					jteOutput.writeContent("\n\n    <div class=\"pagination low-bitrate-deezer-pagination\">\n        ");
					// Each link is written only when its flag is true. The page numbers go into
					// the query string exactly as given, with no check against total.
					if (hasPrev) {
						jteOutput.writeContent("\n        <a class=\"tool-btn\" href=\"/cleanup/low-bitrate/deezer?page=");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(prevPage);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.deezer_prev"));
						jteOutput.writeContent("</a>\n        ");
					}
					jteOutput.writeContent("\n        ");
					if (hasNext) {
						jteOutput.writeContent("\n        <a class=\"tool-btn\" href=\"/cleanup/low-bitrate/deezer?page=");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(nextPage);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.deezer_next"));
						jteOutput.writeContent("</a>\n        ");
					}
					jteOutput.writeContent("\n    </div>\n    ");
				}
				// The messages object is defined inline before the deferred script tag, so it
				// already exists when that script runs.
				jteOutput.writeContent("\n</div>\n<script>\nwindow.DiggoLowBitrateDeezerMessages = {\n    ignoredToast: ");
				jteOutput.setContext("script", null);
				// writeUnsafeContent writes without escaping. The template gives no quotes around
				// this value, so Messages.jsString must return a complete JavaScript literal for
				// each of the four toast messages.
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.jsString(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.ignored_toast")));
				jteOutput.writeContent(",\n    deletedToast: ");
				jteOutput.setContext("script", null);
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.jsString(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.deleted_toast")));
				jteOutput.writeContent(",\n    clearedToast: ");
				jteOutput.setContext("script", null);
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.jsString(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.cleared_ignores_toast")));
				jteOutput.writeContent(",\n    replacedToast: ");
				jteOutput.setContext("script", null);
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.jsString(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.replaced_toast")));
				// The defer attribute makes the page script run after the document has been
				// parsed, by which point the messages object set above is available.
				jteOutput.writeContent("\n};\n</script>\n<script src=\"/static/low-bitrate-deezer.js\" defer></script>\n");
			}
		}
, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Every key must be present and hold the expected type. A missing or null entry for an int or
	 * boolean parameter throws NullPointerException on unboxing, and a value of the wrong type
	 * throws ClassCastException.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// The list's element type is not checked at this point, so a wrong element type fails only
		// later, when render reads a section.
		List<CleanupWebHandler.LowBitrateDeezerSection> sections = (List<CleanupWebHandler.LowBitrateDeezerSection>)params.get("sections");
		int page = (int)params.get("page");
		int total = (int)params.get("total");
		int rangeStart = (int)params.get("rangeStart");
		int rangeEnd = (int)params.get("rangeEnd");
		boolean hasNext = (boolean)params.get("hasNext");
		boolean hasPrev = (boolean)params.get("hasPrev");
		int nextPage = (int)params.get("nextPage");
		int prevPage = (int)params.get("prevPage");
		String mode = (String)params.get("mode");
		// The parameters are passed to render in the same order as its signature.
		render(jteOutput, jteHtmlInterceptor, sections, page, total, rangeStart, rangeEnd, hasNext, hasPrev, nextPage, prevPage, mode);
	}
}
