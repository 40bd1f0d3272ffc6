/*
 * Renders the playlist readiness page as HTML from the template named in JTE_NAME, and wraps it in
 * the shared layout template. The page title comes from Messages with the playlist name. The page
 * body is an anonymous HtmlContent that the layout calls back into, and it writes into whichever
 * output the layout hands it. The body has a header with back and track links, and a readiness
 * card that shows either an empty notice or a percentage headline with one band cell per entry. It
 * then writes an end panel, a list of checks, two "further" cards built from track lists, and a
 * summary aside that passes stats to three smaller fiche templates. renderMap lets callers supply
 * the same arguments as a name-keyed map.
 */
package gg.jte.generated.precompiled.playlists;

public final class JtereadinessGenerated {
	/**
	 * Template path identifying which template this class renders; jte uses such names to look
	 * templates up.
	 */
	public static final String JTE_NAME = "playlists/readiness.jte";
	/**
	 * Table that the jte runtime uses to relate positions in this class back to lines of the
	 * template source, for example when reporting errors; the entries are consumed by jte and not
	 * read in this file.
	 */
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,15,15,15,19,19,19,19,19,19,19,19,19,19,19,19,21,21,21,21,21,21,21,21,21,21,21,21,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,23,23,23,26,26,26,29,29,29,29,30,30,31,31,31,32,32,34,34,34,35,35,35,37,37,37,37,37,37,37,37,37,38,38,39,39,39,39,39,39,39,39,39,39,39,39,39,40,40,40,40,40,40,40,40,40,40,40,40,40,40,40,40,40,41,41,43,43,43,44,44,45,45,46,46,46,46,46,46,46,46,46,46,46,46,46,46,46,46,46,46,47,47,48,48,49,49,54,54,54,55,55,55,57,57,57,58,58,59,59,59,59,60,60,60,60,61,61,61,62,62,62,62,62,62,62,64,64,64,66,66,70,70,70,71,71,71,73,73,73,74,74,74,75,75,77,77,78,78,78,78,78,78,78,78,78,78,78,78,79,79,81,81,81,81,81,81,81,81,81,81,81,81,82,82,85,85,85,86,86,86,87,87,89,89,90,90,90,90,90,90,90,90,90,90,90,90,91,91,93,93,93,94,94,100,100,100,102,105,105,107,107,109,109,113,113,113,114,0,0,6,7,8,9,10,11,12,13,0,0,0};
	/**
	 * Every argument is used as given: view must be non-null because name(), cells() and checks()
	 * are called on it without a guard, while playlistMedianQuality and playlistMedianKbps are
	 * simply passed through to the stats fiche.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.PlaylistReadinessView view, fr.zalritia.diggo.lib.web.RekordboxEndView end, String backHref, String backLabel, String tracksHref, fr.zalritia.diggo.core.PlaylistStats stats, fr.zalritia.diggo.lib.model.AudioQuality playlistMedianQuality, Integer playlistMedianKbps) {
		jteOutput.writeContent("\n");
		// The page title is the "playlist.ready.page_title" message formatted with the playlist
		// name; the HtmlContent below is the body that the layout renders in its content slot.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.page_title", view.name()), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"readiness-page\">\n    <div class=\"readiness-main\">\n        <div class=\"readiness-head\">\n            <a class=\"readiness-back\"");
				// jte's isAttributeRendered leaves out the whole href attribute when the value is
				// null, so a missing backHref yields a bare anchor instead of href="".
				var __jte_html_attribute_0 = backHref;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" href=\"");
					// setContext tells the output which tag and attribute the next user value
					// lands in, so the value is escaped for that position; resetting it to null
					// afterwards returns to plain element-body escaping.
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">← ");
				jteOutput.setContext("a", null);
				// The back label is user content, so it is escaped rather than written as raw
				// HTML.
				jteOutput.writeUserContent(backLabel);
				jteOutput.writeContent("</a>\n            <div class=\"readiness-title-row\">\n                <h1><a class=\"readiness-title-link\"");
				// tracksHref feeds two separate anchors, the title link and the open-tracks
				// button, and each one checks it on its own, so a null value strips the href from
				// both.
				var __jte_html_attribute_1 = tracksHref;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" href=\"");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(view.name());
				jteOutput.writeContent("</a></h1>\n                <a class=\"tool-btn readiness-open-tracks\"");
				var __jte_html_attribute_2 = tracksHref;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
					jteOutput.writeContent(" href=\"");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(__jte_html_attribute_2);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				// The button's tooltip text is translated, and like any attribute it is dropped
				// when the message lookup returns null.
				var __jte_html_attribute_3 = fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.open_tracks_title");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("a", "title");
					jteOutput.writeUserContent(__jte_html_attribute_3);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n                    <i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i>");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.open_tracks"));
				jteOutput.writeContent("\n                </a>\n            </div>\n            <p class=\"readiness-sub\">");
				jteOutput.setContext("p", null);
				// The track count shown under the title is the number of band cells, so an empty
				// playlist reads as zero here while the card below shows the empty notice.
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.tracks_n", view.cells().size()));
				jteOutput.writeContent("</p>\n        </div>\n\n        <div class=\"readiness-card ");
				// cardClass is appended after the fixed "readiness-card " class inside a class
				// attribute, so its value is escaped for that attribute and can add more than one
				// class name.
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent(view.cardClass());
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\" id=\"playlist-readiness\">\n            ");
				// An empty view replaces the percentage headline, the band and its caption with a
				// single message; only this choice depends on empty(), and everything after the
				// card is rendered either way.
				if (view.empty()) {
					jteOutput.writeContent("\n            <p class=\"readiness-empty\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.empty"));
					jteOutput.writeContent("</p>\n            ");
				} else {
					jteOutput.writeContent("\n            <div class=\"readiness-headline\">\n                <span class=\"readiness-pct\">");
					jteOutput.setContext("span", null);
					// percentLabel and countsLabel arrive already formatted from the view, and no
					// arithmetic is done in this template.
					jteOutput.writeUserContent(view.percentLabel());
					jteOutput.writeContent("</span>\n                <span class=\"readiness-counts\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(view.countsLabel());
					jteOutput.writeContent("</span>\n            </div>\n            <div class=\"readiness-band\" role=\"list\"");
					// The band is a list for assistive technology; its aria-label is translated
					// and is omitted when that message is null.
					var __jte_html_attribute_4 = fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.band_label");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
						jteOutput.writeContent(" aria-label=\"");
						jteOutput.setContext("div", "aria-label");
						jteOutput.writeUserContent(__jte_html_attribute_4);
						jteOutput.setContext("div", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                ");
					// Each cell becomes one empty anchor whose look comes entirely from its css
					// class; a cell with a null href still renders, just without a link target.
					for (var cell : view.cells()) {
						jteOutput.writeContent("\n                <a class=\"readiness-cell ");
						jteOutput.setContext("a", "class");
						jteOutput.writeUserContent(cell.cssClass());
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\" role=\"listitem\"");
						var __jte_html_attribute_5 = cell.href();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_5);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                  ");
						// The tooltip is read twice, once for title and once for aria-label, so
						// the hover text and the accessible name are the same string, and a null
						// tooltip drops both attributes.
						var __jte_html_attribute_6 = cell.tooltip();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("a", "title");
							jteOutput.writeUserContent(__jte_html_attribute_6);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						var __jte_html_attribute_7 = cell.tooltip();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
							jteOutput.writeContent(" aria-label=\"");
							jteOutput.setContext("a", "aria-label");
							jteOutput.writeUserContent(__jte_html_attribute_7);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("></a>\n                ");
					}
					jteOutput.writeContent("\n            </div>\n            <span class=\"readiness-caption\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.band_caption"));
					jteOutput.writeContent("</span>\n            ");
				}
				jteOutput.writeContent("\n            ");
				// Either way the end panel template is rendered with the same end view; the only
				// difference is whether it gets a primary "fix" button as nested content or null.
				if (view.fixHref() != null) {
					jteOutput.writeContent("\n            ");
					// The nested HtmlContent captures view, so fixHref and fixLabel are read when
					// the end template calls writeTo, not when this branch is entered.
					gg.jte.generated.precompiled.soirees.Jte_rekordbox_endGenerated.render(jteOutput, jteHtmlInterceptor, end, new gg.jte.html.HtmlContent() {
						public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
							jteOutput.writeContent("<a class=\"btn-primary readiness-fix\"");
							var __jte_html_attribute_8 = view.fixHref();
							if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_8)) {
								jteOutput.writeContent(" href=\"");
								jteOutput.setContext("a", "href");
								jteOutput.writeUserContent(__jte_html_attribute_8);
								jteOutput.setContext("a", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">");
							jteOutput.setContext("a", null);
							jteOutput.writeUserContent(view.fixLabel());
							jteOutput.writeContent("</a>");
						}
					});
					jteOutput.writeContent("\n            ");
				} else {
					jteOutput.writeContent("\n            ");
					// Passing null content lets the end template render with no fix button.
					gg.jte.generated.precompiled.soirees.Jte_rekordbox_endGenerated.render(jteOutput, jteHtmlInterceptor, end, null);
					jteOutput.writeContent("\n            ");
				}
				jteOutput.writeContent("\n        </div>\n\n        <div class=\"card readiness-checks\">\n            <div class=\"readiness-checks-head\">\n                <h2>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.checks_title"));
				// The "choose" link points at a fixed anchor in the settings page, regardless of
				// the playlist.
				jteOutput.writeContent("</h2>\n                <a href=\"/settings#settings-diggoscore\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.choose"));
				jteOutput.writeContent("</a>\n            </div>\n            <p class=\"readiness-checks-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.checks_hint"));
				jteOutput.writeContent("</p>\n            ");
				// Each check renders its css class, an icon class appended after "fa-solid ", a
				// label and a count; the list may be empty, in which case only the heading and
				// hint appear.
				for (var check : view.checks()) {
					jteOutput.writeContent("\n            <div class=\"readiness-check ");
					jteOutput.setContext("div", "class");
					jteOutput.writeUserContent(check.cssClass());
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\">\n                <i class=\"fa-solid ");
					jteOutput.setContext("i", "class");
					jteOutput.writeUserContent(check.icon());
					jteOutput.setContext("i", null);
					jteOutput.writeContent("\" aria-hidden=\"true\"></i>\n                <span class=\"readiness-check-label\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(check.label());
					jteOutput.writeContent("\n                    ");
					// detail must be non-null, since isEmpty is called on it directly; an empty
					// string suppresses the detail span, while any other text is escaped and shown
					// after the label.
					if (!check.detail().isEmpty()) {
						jteOutput.writeContent("<span class=\"readiness-check-detail\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(check.detail());
						jteOutput.writeContent("</span>");
					}
					jteOutput.writeContent("\n                </span>\n                <span class=\"readiness-check-count\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(check.count());
					jteOutput.writeContent("</span>\n            </div>\n            ");
				}
				jteOutput.writeContent("\n        </div>\n\n        <section class=\"readiness-extras\">\n            <div class=\"further-heading\"><i class=\"fa-solid fa-compass\" aria-hidden=\"true\"></i>");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.further"));
				jteOutput.writeContent("<span class=\"further-rule\"></span></div>\n            <p class=\"further-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.further_hint"));
				jteOutput.writeContent("</p>\n            <div class=\"card further-card\">\n                <div class=\"further-card-title\"><i class=\"fa-solid fa-arrows-left-right further-icon-info\" aria-hidden=\"true\"></i><strong>");
				jteOutput.setContext("strong", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.long_title"));
				jteOutput.writeContent("</strong></div>\n                <span class=\"further-text\">");
				jteOutput.setContext("span", null);
				// The long-tracks card always shows its text label; the track list and its
				// follow-up link appear only when longTracks has at least one entry.
				jteOutput.writeUserContent(view.longLabel());
				jteOutput.writeContent("</span>\n                ");
				if (!view.longTracks().isEmpty()) {
					jteOutput.writeContent("\n                <ul class=\"further-list\">\n                    ");
					// Every long track becomes a list item whose href, if null, is omitted and
					// whose label is escaped.
					for (var t : view.longTracks()) {
						jteOutput.writeContent("\n                    <li><a");
						var __jte_html_attribute_9 = t.href();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_9)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_9);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(t.label());
						jteOutput.writeContent("</a></li>\n                    ");
					}
					jteOutput.writeContent("\n                </ul>\n                <a class=\"further-link\"");
					// getFirst is reached only inside the non-empty check, so it cannot hit an
					// empty list; the "long_link" action jumps to the first listed track, for
					// example the top entry of a three-track list.
					var __jte_html_attribute_10 = view.longTracks().getFirst().href();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_10)) {
						jteOutput.writeContent(" href=\"");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(__jte_html_attribute_10);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.long_link"));
					jteOutput.writeContent("</a>\n                ");
				}
				jteOutput.writeContent("\n            </div>\n            <div class=\"card further-card\">\n                <div class=\"further-card-title\"><i class=\"fa-solid fa-cart-shopping further-icon-muted\" aria-hidden=\"true\"></i><strong>");
				jteOutput.setContext("strong", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.buy_title"));
				jteOutput.writeContent("</strong></div>\n                <span class=\"further-text\">");
				jteOutput.setContext("span", null);
				// The buy card follows the same pattern as the long-tracks card, except its
				// trailing link goes to a fixed cleanup page instead of to a track.
				jteOutput.writeUserContent(view.buyLabel());
				jteOutput.writeContent("</span>\n                ");
				if (!view.buyTracks().isEmpty()) {
					jteOutput.writeContent("\n                <ul class=\"further-list\">\n                    ");
					// Each buy track is rendered exactly like a long track: an optional href and
					// an escaped label inside a list item.
					for (var t : view.buyTracks()) {
						jteOutput.writeContent("\n                    <li><a");
						var __jte_html_attribute_11 = t.href();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_11)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_11);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(t.label());
						jteOutput.writeContent("</a></li>\n                    ");
					}
					jteOutput.writeContent("\n                </ul>\n                <a class=\"further-link\" href=\"/cleanup/low-bitrate\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.buy_link"));
					jteOutput.writeContent("</a>\n                ");
				}
				jteOutput.writeContent("\n            </div>\n        </section>\n    </div>\n\n    <aside class=\"readiness-further\">\n        <div class=\"further-heading\"><i class=\"fa-solid fa-chart-simple\" aria-hidden=\"true\"></i>");
				jteOutput.setContext("div", null);
				// The summary aside heading is translated; the card below gets a fixed id, and its
				// contents come entirely from the stats object.
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("playlist.ready.summary"));
				jteOutput.writeContent("<span class=\"further-rule\"></span></div>\n        <div class=\"card playlist-fiche playlist-fiche--stacked\" id=\"playlist-readiness-summary\">\n            ");
				jteOutput.writeContent("\n            <div class=\"playlist-fiche-glance\">\n                <div class=\"playlist-fiche-stats\">\n                    ");
				// The stats fiche receives the median quality and bitrate as given, so either may
				// be null when the caller left them out; the false flag is forwarded unchanged.
				gg.jte.generated.precompiled.playlists.Jte_fiche_statsGenerated.render(jteOutput, jteHtmlInterceptor, stats, false, playlistMedianQuality, playlistMedianKbps);
				jteOutput.writeContent("\n                </div>\n                ");
				// Key and breakdown fiches render from the same stats, so all three summary blocks
				// describe one PlaylistStats instance.
				gg.jte.generated.precompiled.playlists.Jte_fiche_keysGenerated.render(jteOutput, jteHtmlInterceptor, stats);
				jteOutput.writeContent("\n            </div>\n            ");
				gg.jte.generated.precompiled.playlists.Jte_fiche_breakdownGenerated.render(jteOutput, jteHtmlInterceptor, stats, false);
				jteOutput.writeContent("\n        </div>\n    </aside>\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Map-based entry point: each value is cast to the parameter's type, so a value of the wrong
	 * type throws ClassCastException before anything is written.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// Only the two median parameters use getOrDefault, but a missing key becomes null with get
		// as well; a missing "view", however, fails as soon as render calls view.name().
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.PlaylistReadinessView)params.get("view"), (fr.zalritia.diggo.lib.web.RekordboxEndView)params.get("end"), (String)params.get("backHref"), (String)params.get("backLabel"), (String)params.get("tracksHref"), (fr.zalritia.diggo.core.PlaylistStats)params.get("stats"), (fr.zalritia.diggo.lib.model.AudioQuality)params.getOrDefault("playlistMedianQuality", null), (Integer)params.getOrDefault("playlistMedianKbps", null));
	}
}
