/*
 * Renders the Deezer versions panel for one local track as HTML. It shows an optional success
 * flash, the local artist and title, then either a localized "none" message or one list item per
 * DeezerCandidate. Each item has a cover (with a preview play button when a preview URL exists), a
 * title link, meta text, and two actions: an import-alongside control and a replace form. The
 * lowBitrateHideAfter flag picks which of two markups those actions use. renderMap unpacks a
 * parameter map and delegates to render, so both entry points produce identical output.
 */
package gg.jte.generated.precompiled.deezer;

import fr.zalritia.diggo.core.deezer.DeezerCandidate;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.web.Messages;

@SuppressWarnings("unchecked")
public final class Jte_candidatesGenerated {
	/**
	 * Template path that this class renders, relative to the template root.
	 */
	public static final String JTE_NAME = "deezer/_candidates.jte";
	/**
	 * One entry per Java line of this class, each pointing to the matching position in the
	 * template named by JTE_NAME, so that runtime errors can be reported against the template
	 * source rather than this class.
	 */
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,0,0,0,0,0,0,15,15,16,16,16,17,17,19,19,19,20,20,20,22,22,23,23,23,24,24,26,26,27,27,28,28,29,29,33,33,37,37,37,37,37,37,37,37,37,38,38,38,38,38,38,38,38,38,39,39,39,39,39,39,39,39,39,40,40,40,40,40,40,40,40,40,41,41,41,41,41,41,41,41,41,42,42,42,42,42,42,42,42,42,43,43,44,44,44,44,44,44,44,44,44,46,46,48,48,51,51,52,52,52,52,52,52,52,52,52,54,54,56,56,60,60,60,60,60,60,60,60,60,63,63,63,65,65,66,66,66,67,67,68,68,69,69,69,70,70,71,71,72,72,72,73,73,78,78,79,79,79,79,79,79,79,79,79,80,80,80,80,80,80,80,82,82,82,82,84,84,84,84,84,84,84,84,84,85,85,85,85,91,91,91,91,91,91,91,91,91,92,92,92,92,92,92,92,92,92,93,93,93,95,95,99,99,99,99,99,99,99,99,99,100,100,100,100,100,100,100,100,100,101,101,101,101,101,101,101,101,101,102,102,102,102,102,102,102,102,102,103,103,103,103,103,103,103,103,103,104,104,104,106,106,106,106,108,108,108,108,114,114,114,114,114,114,114,114,114,115,115,115,115,115,115,115,115,115,116,116,116,118,118,121,121,123,123,125,0,0,8,9,10,11,12,0,0,0};
	/**
	 * Writes markup in document order through jteOutput; static text goes through writeContent and
	 * every dynamic value through writeUserContent after setContext names the enclosing tag and
	 * attribute, so escaping follows the HTML or attribute context. localTrack and candidates are
	 * dereferenced without null checks and must be non-null; mode and successMessage may be null.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Track localTrack, java.util.List<DeezerCandidate> candidates, String mode, String successMessage, boolean lowBitrateHideAfter) {
		jteOutput.writeContent("\n<div class=\"deezer-versions-panel card\">\n    ");
		// A null or whitespace-only message skips the flash div entirely instead of rendering an
		// empty box.
		if (successMessage != null && !successMessage.isBlank()) {
			jteOutput.writeContent("\n    <div class=\"flash-success\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(successMessage);
			jteOutput.writeContent("</div>\n    ");
		}
		jteOutput.writeContent("\n    <h3 class=\"deezer-versions-local-title\">\n        ");
		jteOutput.setContext("h3", null);
		// A missing artist or title renders as an empty string, so the heading can read " — Title"
		// or "Artist — ".
		jteOutput.writeUserContent(localTrack.artist() != null ? localTrack.artist().name() : "");
		jteOutput.writeContent("\n        — ");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(localTrack.title() != null ? localTrack.title() : "");
		jteOutput.writeContent("\n    </h3>\n    ");
		// An empty list shows only the localized deezer.versions.none text and no ul element.
		if (candidates.isEmpty()) {
			jteOutput.writeContent("\n    <p class=\"deezer-versions-empty\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("deezer.versions.none"));
			jteOutput.writeContent("</p>\n    ");
		} else {
			jteOutput.writeContent("\n    <ul class=\"deezer-versions-list\">\n        ");
			for (var candidate : candidates) {
				jteOutput.writeContent("\n        ");
				var catalogUrl = candidate.pageUrl() != null ? candidate.pageUrl() : "https://www.deezer.com/track/" + candidate.deezerTrackId();
				jteOutput.writeContent("\n        ");
				var downloadUrl = "/discover/download?url=" + java.net.URLEncoder.encode(catalogUrl, java.nio.charset.StandardCharsets.UTF_8);
				jteOutput.writeContent("\n        ");
				// Computed once per candidate because it is reused for the meta span and the
				// data-catalog-duration attribute; a null duration yields "" and hides the span.
				var durationText = candidate.duration() != null ? DurationFormat.format(candidate.duration()) : "";
				jteOutput.writeContent("\n        <li class=\"deezer-versions-candidate\">\n            <div class=\"deezer-versions-candidate-main\">\n                <span class=\"download-cover-wrap deezer-versions-cover-wrap\">\n                    ");
				// The cover area has three shapes: a play button wrapping the cover or placeholder
				// when a non-blank preview URL exists, a bare cover image when only a cover
				// exists, or a music-icon placeholder.
				if (candidate.previewUrl() != null && !candidate.previewUrl().isBlank()) {
					jteOutput.writeContent("\n                    <button type=\"button\"\n                            class=\"artwork-play-btn download-artwork-play-btn\"\n                            data-preview-play\n                           ");
					// isAttributeRendered skips an attribute whose value is null; previewUrl is
					// known non-blank here, so data-preview-url is always written in this branch.
					var __jte_html_attribute_0 = candidate.previewUrl();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
						jteOutput.writeContent(" data-preview-url=\"");
						jteOutput.setContext("button", "data-preview-url");
						jteOutput.writeUserContent(__jte_html_attribute_0);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                           ");
					// Null fields are turned into "" first, so these data-preview-* attributes are
					// still emitted, just empty, instead of being dropped.
					var __jte_html_attribute_1 = candidate.title() != null ? candidate.title() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
						jteOutput.writeContent(" data-preview-title=\"");
						jteOutput.setContext("button", "data-preview-title");
						jteOutput.writeUserContent(__jte_html_attribute_1);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                           ");
					var __jte_html_attribute_2 = candidate.artist() != null ? candidate.artist() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
						jteOutput.writeContent(" data-preview-artist=\"");
						jteOutput.setContext("button", "data-preview-artist");
						jteOutput.writeUserContent(__jte_html_attribute_2);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                           ");
					var __jte_html_attribute_3 = candidate.coverUrl() != null ? candidate.coverUrl() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
						jteOutput.writeContent(" data-preview-artwork=\"");
						jteOutput.setContext("button", "data-preview-artwork");
						jteOutput.writeUserContent(__jte_html_attribute_3);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                           ");
					var __jte_html_attribute_4 = candidate.pageUrl() != null ? candidate.pageUrl() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
						jteOutput.writeContent(" data-preview-source-url=\"");
						jteOutput.setContext("button", "data-preview-source-url");
						jteOutput.writeUserContent(__jte_html_attribute_4);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                           ");
					// The tooltip text comes from the localized messages, so it follows the active
					// locale.
					var __jte_html_attribute_5 = Messages.t("action.play");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(__jte_html_attribute_5);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                        ");
					// Inside the play button the cover is shown only for a non-blank URL; a blank
					// one falls to the placeholder so the button never holds a broken image.
					if (candidate.coverUrl() != null && !candidate.coverUrl().isBlank()) {
						jteOutput.writeContent("\n                        <img class=\"download-cover\"");
						var __jte_html_attribute_6 = candidate.coverUrl();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
							jteOutput.writeContent(" src=\"");
							jteOutput.setContext("img", "src");
							jteOutput.writeUserContent(__jte_html_attribute_6);
							jteOutput.setContext("img", null);
							jteOutput.writeContent("\"");
						}
						// The inline onerror handler hides an image whose URL fails to load while
						// keeping its space in the layout.
						jteOutput.writeContent(" alt=\"\"\n                             onerror=\"this.style.visibility='hidden'\">\n                        ");
					} else {
						jteOutput.writeContent("\n                        <span class=\"download-cover download-cover-placeholder\"><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i></span>\n                        ");
					}
					jteOutput.writeContent("\n                        <span class=\"play-overlay\"><i class=\"fa-solid fa-play\"></i></span>\n                    </button>\n                    ");
				} else if (candidate.coverUrl() != null && !candidate.coverUrl().isBlank()) {
					jteOutput.writeContent("\n                    <img class=\"download-cover\"");
					var __jte_html_attribute_7 = candidate.coverUrl();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
						jteOutput.writeContent(" src=\"");
						jteOutput.setContext("img", "src");
						jteOutput.writeUserContent(__jte_html_attribute_7);
						jteOutput.setContext("img", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(" alt=\"\"\n                         onerror=\"this.style.visibility='hidden'\">\n                    ");
				} else {
					jteOutput.writeContent("\n                    <span class=\"download-cover download-cover-placeholder\"><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i></span>\n                    ");
				}
				jteOutput.writeContent("\n                </span>\n                <div class=\"deezer-versions-candidate-body\">\n                    <a class=\"deezer-versions-candidate-title download-title-link\"\n                      ");
				// With no pageUrl the link points at "#", which is non-null, so href is always
				// written.
				var __jte_html_attribute_8 = candidate.pageUrl() != null ? candidate.pageUrl() : "#";
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_8)) {
					jteOutput.writeContent(" href=\"");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(__jte_html_attribute_8);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				// The link opens in a new tab with no opener or referrer, and hx-boost is off so
				// htmx does not turn the click into an in-page request.
				jteOutput.writeContent("\n                       target=\"_blank\"\n                       rel=\"noopener noreferrer\"\n                       hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(candidate.title() != null ? candidate.title() : "");
				jteOutput.writeContent("</a>\n                    <div class=\"deezer-versions-candidate-meta download-col-meta\">\n                        ");
				// Each meta span appears only for a non-blank value. Album and duration carry a
				// leading "· " separator, so a missing artist leaves the line starting with "· ".
				if (candidate.artist() != null && !candidate.artist().isBlank()) {
					jteOutput.writeContent("\n                        <span>");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(candidate.artist());
					jteOutput.writeContent("</span>\n                        ");
				}
				jteOutput.writeContent("\n                        ");
				if (candidate.album() != null && !candidate.album().isBlank()) {
					jteOutput.writeContent("\n                        <span>· ");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(candidate.album());
					jteOutput.writeContent("</span>\n                        ");
				}
				jteOutput.writeContent("\n                        ");
				if (!durationText.isBlank()) {
					jteOutput.writeContent("\n                        <span>· ");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(durationText);
					jteOutput.writeContent("</span>\n                        ");
				}
				jteOutput.writeContent("\n                    </div>\n                </div>\n            </div>\n            <div class=\"deezer-versions-candidate-actions\">\n                ");
				// True selects the low-bitrate markup: a plain download link plus a form tagged
				// with the local track id. False selects a button carrying data-catalog-*
				// attributes for the catalog download UI plus a plainer form.
				if (lowBitrateHideAfter) {
					jteOutput.writeContent("\n                <a class=\"tool-btn low-bitrate-deezer-import\"");
					// Points at the encoded /discover/download URL built above; hx-boost is off so
					// the browser follows it normally.
					var __jte_html_attribute_9 = downloadUrl;
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_9)) {
						jteOutput.writeContent(" href=\"");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(__jte_html_attribute_9);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					// The onclick calls markTreated only when window.DiggoLowBitrateDeezer exists,
					// so the link still works on pages that lack that script.
					jteOutput.writeContent(" hx-boost=\"false\"\n                   onclick=\"window.DiggoLowBitrateDeezer && window.DiggoLowBitrateDeezer.markTreated('");
					// The track id sits inside a quoted JavaScript string in an event attribute,
					// and this context makes writeUserContent escape it for that position.
					jteOutput.setContext("a", "onclick");
					jteOutput.writeUserContent(localTrack.id());
					jteOutput.setContext("a", null);
					jteOutput.writeContent("')\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("deezer.versions.import_alongside"));
					jteOutput.writeContent("</a>\n                <form method=\"post\"\n                      action=\"/deezer/versions/");
					// The track id becomes a path segment, giving "/deezer/versions/{id}/replace"
					// for both the plain POST action and hx-post below.
					jteOutput.setContext("form", "action");
					jteOutput.writeUserContent(localTrack.id());
					jteOutput.setContext("form", null);
					jteOutput.writeContent("/replace\"\n                      class=\"deezer-versions-replace-form low-bitrate-deezer-replace-form\"\n                     ");
					// Exposes the local track id on the form so page scripts can find the
					// low-bitrate form that belongs to a track.
					var __jte_html_attribute_10 = localTrack.id();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_10)) {
						jteOutput.writeContent(" data-low-bitrate-track-id=\"");
						jteOutput.setContext("form", "data-low-bitrate-track-id");
						jteOutput.writeUserContent(__jte_html_attribute_10);
						jteOutput.setContext("form", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                      hx-post=\"/deezer/versions/");
					jteOutput.setContext("form", "hx-post");
					jteOutput.writeUserContent(localTrack.id());
					jteOutput.setContext("form", null);
					// htmx posts the form and replaces the nearest ancestor with class
					// deezer-versions-panel, which is the outer div written at the top, so the
					// whole panel including the list and flash is swapped. hx-select="unset" and
					// hx-disinherit="*" keep settings from surrounding elements from altering this
					// swap.
					jteOutput.writeContent("/replace\"\n                      hx-target=\"closest .deezer-versions-panel\"\n                      hx-swap=\"outerHTML\"\n                      hx-select=\"unset\"\n                      hx-disinherit=\"*\"\n                      hx-boost=\"false\">\n                    <input type=\"hidden\" name=\"mode\"");
					// mode is echoed back in the POST; a null mode omits the value attribute, so
					// the field submits empty.
					var __jte_html_attribute_11 = mode;
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_11)) {
						jteOutput.writeContent(" value=\"");
						jteOutput.setContext("input", "value");
						jteOutput.writeUserContent(__jte_html_attribute_11);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                    <input type=\"hidden\" name=\"deezerTrackId\"");
					// Identifies which candidate replaces the local track; each candidate gets its
					// own form, so only this id is submitted.
					var __jte_html_attribute_12 = candidate.deezerTrackId();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_12)) {
						jteOutput.writeContent(" value=\"");
						jteOutput.setContext("input", "value");
						jteOutput.writeUserContent(__jte_html_attribute_12);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                    <button type=\"submit\" class=\"tool-btn tool-btn--primary\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("deezer.versions.replace"));
					jteOutput.writeContent("</button>\n                </form>\n                ");
				} else {
					// This button submits nothing itself; it carries the catalog URL, title,
					// artist, duration and cover as data attributes with the source fixed to
					// Deezer.
					jteOutput.writeContent("\n                <button type=\"button\" class=\"tool-btn\"\n                        data-catalog-download-open\n                        data-catalog-source=\"deezer\"\n                       ");
					// Uses catalogUrl, so a candidate without pageUrl still carries the id-based
					// Deezer URL.
					var __jte_html_attribute_13 = catalogUrl;
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_13)) {
						jteOutput.writeContent(" data-catalog-url=\"");
						jteOutput.setContext("button", "data-catalog-url");
						jteOutput.writeUserContent(__jte_html_attribute_13);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                       ");
					var __jte_html_attribute_14 = candidate.title() != null ? candidate.title() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_14)) {
						jteOutput.writeContent(" data-catalog-title=\"");
						jteOutput.setContext("button", "data-catalog-title");
						jteOutput.writeUserContent(__jte_html_attribute_14);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                       ");
					var __jte_html_attribute_15 = candidate.artist() != null ? candidate.artist() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_15)) {
						jteOutput.writeContent(" data-catalog-artist=\"");
						jteOutput.setContext("button", "data-catalog-artist");
						jteOutput.writeUserContent(__jte_html_attribute_15);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                       ");
					// Reuses the formatted durationText; when duration is null this is "" and the
					// attribute is still written, empty.
					var __jte_html_attribute_16 = durationText;
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_16)) {
						jteOutput.writeContent(" data-catalog-duration=\"");
						jteOutput.setContext("button", "data-catalog-duration");
						jteOutput.writeUserContent(__jte_html_attribute_16);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                       ");
					var __jte_html_attribute_17 = candidate.coverUrl() != null ? candidate.coverUrl() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_17)) {
						jteOutput.writeContent(" data-catalog-cover=\"");
						jteOutput.setContext("button", "data-catalog-cover");
						jteOutput.writeUserContent(__jte_html_attribute_17);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                        data-catalog-source-name=\"Deezer\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("deezer.versions.import_alongside"));
					// Same replace form as the low-bitrate branch but without the extra class and
					// the data-low-bitrate-track-id attribute, posting to the same path with the
					// same htmx swap settings.
					jteOutput.writeContent("</button>\n                <form method=\"post\"\n                      action=\"/deezer/versions/");
					jteOutput.setContext("form", "action");
					jteOutput.writeUserContent(localTrack.id());
					jteOutput.setContext("form", null);
					jteOutput.writeContent("/replace\"\n                      class=\"deezer-versions-replace-form\"\n                      hx-post=\"/deezer/versions/");
					jteOutput.setContext("form", "hx-post");
					jteOutput.writeUserContent(localTrack.id());
					jteOutput.setContext("form", null);
					jteOutput.writeContent("/replace\"\n                      hx-target=\"closest .deezer-versions-panel\"\n                      hx-swap=\"outerHTML\"\n                      hx-select=\"unset\"\n                      hx-disinherit=\"*\"\n                      hx-boost=\"false\">\n                    <input type=\"hidden\" name=\"mode\"");
					var __jte_html_attribute_18 = mode;
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_18)) {
						jteOutput.writeContent(" value=\"");
						jteOutput.setContext("input", "value");
						jteOutput.writeUserContent(__jte_html_attribute_18);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                    <input type=\"hidden\" name=\"deezerTrackId\"");
					// Each candidate's form carries its own deezerTrackId, so submitting one form
					// only replaces with that candidate.
					var __jte_html_attribute_19 = candidate.deezerTrackId();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_19)) {
						jteOutput.writeContent(" value=\"");
						jteOutput.setContext("input", "value");
						jteOutput.writeUserContent(__jte_html_attribute_19);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                    <button type=\"submit\" class=\"tool-btn tool-btn--primary\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("deezer.versions.replace"));
					jteOutput.writeContent("</button>\n                </form>\n                ");
				}
				jteOutput.writeContent("\n            </div>\n        </li>\n        ");
			}
			// Closes the list opened before the loop; reached only when candidates is non-empty.
			jteOutput.writeContent("\n    </ul>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	/**
	 * Entry point for callers holding parameters by name; it casts each value to its declared type
	 * and calls render, so a value of the wrong type fails with a ClassCastException before any
	 * output is written.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		var localTrack = (Track)params.get("localTrack");
		var candidates = (java.util.List<DeezerCandidate>)params.get("candidates");
		var mode = (String)params.get("mode");
		var successMessage = (String)params.get("successMessage");
		// A missing lowBitrateHideAfter key falls back to false, which selects the catalog-button
		// markup; the other parameters become null when absent.
		var lowBitrateHideAfter = (boolean)params.getOrDefault("lowBitrateHideAfter", false);
		render(jteOutput, jteHtmlInterceptor, localTrack, candidates, mode, successMessage, lowBitrateHideAfter);
	}
}
