/*
 * Renders the low-bitrate cleanup page as HTML: a layout wrapper around a header, a count line, a
 * tools bar and a table of tracks, then an inline script and a deferred script include. render
 * does all the work, and renderMap only unpacks a parameter map and hands the values to it. Each
 * row shows artist, title, a quality signal with an optional kbps figure, and the file path. When
 * the licence check passes, each row also gets three action cells: a versions lookup, a delete
 * button and an ignore or stop-ignoring toggle, each keyed by the track id.
 */
package gg.jte.generated.precompiled.cleanup;

@SuppressWarnings("unchecked")
public final class Jtelow_bitrateGenerated {
	public static final String JTE_NAME = "cleanup/low_bitrate.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,0,0,0,0,0,0,14,14,14,16,16,18,18,19,19,19,20,20,21,21,21,22,22,27,27,27,28,28,28,29,29,29,30,30,30,31,31,35,35,39,39,40,40,41,41,43,43,43,44,44,44,46,46,47,47,48,48,49,49,49,50,50,52,52,52,53,53,56,56,56,56,56,56,56,56,56,57,57,57,57,57,57,57,57,57,58,58,58,58,59,59,59,59,63,63,63,65,65,65,65,69,69,69,69,69,69,69,69,69,69,69,69,72,72,74,74,74,74,74,74,74,74,74,74,74,74,75,75,77,77,77,77,77,77,77,77,77,78,78,78,78,78,78,78,78,78,78,78,78,79,79,81,81,83,83,87,87,91,91,91,92,92,92,93,93,93,94,94,94,101,101,101,102,0,0,9,10,11,12,0,0,0};
	/**
	 * tracks must be non-null because isEmpty is called on it first. total is only displayed and
	 * is never compared with tracks.size(), so the count line can differ from the number of rows.
	 * dismissedIds is read only inside licensed rows, and tools only when tracks is non-empty.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<fr.zalritia.diggo.lib.model.Track> tracks, int total, java.util.Set<String> dismissedIds, java.util.List<fr.zalritia.diggo.lib.web.ToolAction> tools) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.low_bitrate"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page\">\n    ");
				gg.jte.generated.precompiled.cleanup.Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.low_bitrate"));
				jteOutput.writeContent("\n\n    ");
				// An empty list shows the "none" message and skips the count, the tools bar and
				// the whole table, but the script block after this branch is still written.
				if (tracks.isEmpty()) {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					// setContext tells the output which element, and which attribute when the
					// second argument is not null, the next writeUserContent lands in, so its
					// escaping matches that spot; each attribute write is followed by a reset to
					// null.
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.none"));
					jteOutput.writeContent("</p>\n    ");
				} else {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					// The count message is formatted with total rather than the list size.
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.count", total));
					jteOutput.writeContent("</p>\n    ");
					gg.jte.generated.precompiled.cleanup.Jte_page_toolsGenerated.render(jteOutput, jteHtmlInterceptor, tools);
					jteOutput.writeContent("\n    <div class=\"soft-deleted-debug-output\">\n        <table style=\"border-collapse:collapse;font-family:monospace;font-size:0.8rem;\">\n            <thead>\n                <tr>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.artist"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.title"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.bitrate"));
					jteOutput.writeContent("</th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.col.file_path"));
					jteOutput.writeContent("</th>\n                    ");
					// The three blank header cells must line up with the three action cells
					// written per row below. canDeezerDownload is called separately here and for
					// every row, so it has to give the same answer throughout one render or the
					// columns shift.
					if (fr.zalritia.diggo.lib.web.WebLicenseInfo.canDeezerDownload()) {
						jteOutput.writeContent("\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\"></th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\"></th>\n                    <th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\"></th>\n                    ");
					}
					jteOutput.writeContent("\n                </tr>\n            </thead>\n            <tbody>\n                ");
					for (var track : tracks) {
						jteOutput.writeContent("\n                ");
						// quality is computed once per row and shared by the tooltip and the
						// signal partial, so both describe the same value.
						var quality = fr.zalritia.diggo.lib.model.AudioQuality.of(track);
						jteOutput.writeContent("\n                ");
						// A positive rate is boxed, and zero or a negative value becomes null
						// meaning unknown; for example 128 yields 128 and a later "kbps" span,
						// while 0 yields null and no span.
						var bitrate = track.bitRate() > 0 ? (Integer) track.bitRate() : null;
						jteOutput.writeContent("\n                <tr>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						// A track without an artist gets an empty cell instead of a
						// NullPointerException.
						jteOutput.writeUserContent(track.artist() != null ? track.artist().name() : "");
						jteOutput.writeContent("</td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(track.title());
						jteOutput.writeContent("</td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#e0e0e0;\">\n                        ");
						// The tooltip is built from the quality and the possibly null bitrate, so
						// it has to handle the unknown case.
						var tooltip = fr.zalritia.diggo.lib.web.AudioQualityView.tooltip(quality, bitrate);
						jteOutput.writeContent("\n                        ");
						gg.jte.generated.precompiled.tracks.Jte_audio_quality_signalGenerated.render(jteOutput, jteHtmlInterceptor, quality, tooltip);
						jteOutput.writeContent("\n                        ");
						// The kbps text only appears for a known positive bitrate; the quality
						// signal above is rendered either way.
						if (bitrate != null) {
							jteOutput.writeContent("\n                        <span>");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.bitrate_kbps", bitrate));
							jteOutput.writeContent("</span>\n                        ");
						}
						jteOutput.writeContent("\n                    </td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;color:#f87171;\">");
						jteOutput.setContext("td", null);
						// A missing file path leaves the cell empty.
						jteOutput.writeUserContent(track.filePath() != null ? track.filePath().toString() : "");
						jteOutput.writeContent("</td>\n                    ");
						if (fr.zalritia.diggo.lib.web.WebLicenseInfo.canDeezerDownload()) {
							jteOutput.writeContent("\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;\">\n                        <button type=\"button\" class=\"tool-btn\"\n                               ");
							var __jte_html_attribute_0 = fr.zalritia.diggo.lib.web.Messages.t("deezer.versions.find");
							// When isAttributeRendered rejects the value, the whole title
							// attribute is left out, not written empty; the same check guards
							// every optional attribute below.
							if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
								jteOutput.writeContent(" title=\"");
								jteOutput.setContext("button", "title");
								jteOutput.writeUserContent(__jte_html_attribute_0);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("\n                               ");
							// A null title is replaced with an empty string before the attribute
							// check.
							var __jte_html_attribute_1 = track.title() != null ? track.title() : "";
							if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
								jteOutput.writeContent(" data-busy-track=\"");
								jteOutput.setContext("button", "data-busy-track");
								jteOutput.writeUserContent(__jte_html_attribute_1);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							// htmx requests /deezer/versions/<id>?mode=quality when clicked; the
							// id is escaped for the attribute context.
							jteOutput.writeContent("\n                                hx-get=\"/deezer/versions/");
							jteOutput.setContext("button", "hx-get");
							jteOutput.writeUserContent(track.id());
							jteOutput.setContext("button", null);
							// The target selector "#deezer-low-<id>" must match the id of the slot
							// div written after this button, so the response lands in this row
							// only. That requires track ids to be unique within the table.
							jteOutput.writeContent("?mode=quality\"\n                                hx-target=\"#deezer-low-");
							jteOutput.setContext("button", "hx-target");
							jteOutput.writeUserContent(track.id());
							jteOutput.setContext("button", null);
							// innerHTML swap fills the slot without replacing it, and
							// hx-disinherit="*" keeps htmx settings on ancestor elements from
							// applying to this button.
							jteOutput.writeContent("\"\n                                hx-swap=\"innerHTML\"\n                                hx-select=\"unset\"\n                                hx-disinherit=\"*\">\n                            <i class=\"fa-brands fa-deezer\"></i> ");
							jteOutput.setContext("button", null);
							jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("deezer.versions.find"));
							jteOutput.writeContent("\n                        </button>\n                        <div id=\"deezer-low-");
							// This is the slot the button above targets; it starts empty.
							jteOutput.setContext("div", "id");
							jteOutput.writeUserContent(track.id());
							jteOutput.setContext("div", null);
							// The delete button has no htmx attributes, so clicking it does
							// nothing by itself; its class and data-track-id are the only hooks
							// page script can use.
							jteOutput.writeContent("\" class=\"deezer-versions-slot\"></div>\n                    </td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;\">\n                        <button type=\"button\" class=\"tool-btn tool-btn--danger low-bitrate-deezer-delete\"\n                               ");
							var __jte_html_attribute_2 = track.id();
							if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
								jteOutput.writeContent(" data-track-id=\"");
								jteOutput.setContext("button", "data-track-id");
								jteOutput.writeUserContent(__jte_html_attribute_2);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">");
							jteOutput.setContext("button", null);
							jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.delete"));
							jteOutput.writeContent("</button>\n                    </td>\n                    <td style=\"padding:2px 12px 2px 0;vertical-align:top;\">\n                        ");
							// A dismissed track gets a stop-ignoring button and any other track
							// gets an ignore button. Each row shows exactly one of the two, and
							// both carry the track id.
							if (dismissedIds.contains(track.id())) {
								jteOutput.writeContent("\n                        <button type=\"button\" class=\"tool-btn low-bitrate-deezer-undismiss\"\n                               ");
								var __jte_html_attribute_3 = track.id();
								if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
									jteOutput.writeContent(" data-track-id=\"");
									jteOutput.setContext("button", "data-track-id");
									jteOutput.writeUserContent(__jte_html_attribute_3);
									jteOutput.setContext("button", null);
									jteOutput.writeContent("\"");
								}
								jteOutput.writeContent(">");
								jteOutput.setContext("button", null);
								jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.stop_ignoring"));
								jteOutput.writeContent("</button>\n                        ");
							} else {
								jteOutput.writeContent("\n                        <button type=\"button\" class=\"tool-btn low-bitrate-deezer-ignore\"\n                               ");
								var __jte_html_attribute_4 = track.id();
								if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
									jteOutput.writeContent(" data-track-id=\"");
									jteOutput.setContext("button", "data-track-id");
									jteOutput.writeUserContent(__jte_html_attribute_4);
									jteOutput.setContext("button", null);
									jteOutput.writeContent("\"");
								}
								jteOutput.writeContent("\n                               ");
								// The ignore button also carries the stop-ignoring label as data,
								// so the opposite state's text is already in the page.
								var __jte_html_attribute_5 = fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.stop_ignoring");
								if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
									jteOutput.writeContent(" data-stop-ignoring-label=\"");
									jteOutput.setContext("button", "data-stop-ignoring-label");
									jteOutput.writeUserContent(__jte_html_attribute_5);
									jteOutput.setContext("button", null);
									jteOutput.writeContent("\"");
								}
								jteOutput.writeContent(">");
								jteOutput.setContext("button", null);
								jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.ignore"));
								jteOutput.writeContent("</button>\n                        ");
							}
							jteOutput.writeContent("\n                    </td>\n                    ");
						}
						jteOutput.writeContent("\n                </tr>\n                ");
					}
					jteOutput.writeContent("\n            </tbody>\n        </table>\n    </div>\n    ");
				}
				// The script block is written whether or not any tracks were listed.
				jteOutput.writeContent("\n</div>\n<script>\nwindow.DiggoLowBitrateDeezerMessages = {\n    ignoredToast: ");
				jteOutput.setContext("script", null);
				// writeUnsafeContent writes the value without escaping into an object literal, so
				// the jsString result must be a complete JavaScript expression such as a quoted
				// string, or the script breaks.
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.jsString(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.ignored_toast")));
				jteOutput.writeContent(",\n    clearedToast: ");
				jteOutput.setContext("script", null);
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.jsString(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.cleared_ignores_toast")));
				jteOutput.writeContent(",\n    deletedToast: ");
				jteOutput.setContext("script", null);
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.jsString(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.deleted_toast")));
				jteOutput.writeContent(",\n    replacedToast: ");
				jteOutput.setContext("script", null);
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.jsString(fr.zalritia.diggo.lib.web.Messages.t("cleanup.low_bitrate.replaced_toast")));
				// The second global reads clearedToast from the first, so it must come after it.
				// The deferred script runs only after parsing, by which time both inline globals
				// exist.
				jteOutput.writeContent("\n};\nwindow.DiggoLowBitrateRawList = {\n    clearedToast: window.DiggoLowBitrateDeezerMessages.clearedToast\n};\n</script>\n<script src=\"/static/low-bitrate-deezer.js\" defer></script>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// The casts are unchecked, so a wrong element type in the map only fails later where an
		// element is used. A missing "tracks" entry becomes null and fails at isEmpty in render.
		java.util.List<fr.zalritia.diggo.lib.model.Track> tracks = (java.util.List<fr.zalritia.diggo.lib.model.Track>)params.get("tracks");
		// Unboxing the total entry throws NullPointerException if the key is absent, and
		// ClassCastException if the value is not an Integer.
		int total = (int)params.get("total");
		java.util.Set<String> dismissedIds = (java.util.Set<String>)params.get("dismissedIds");
		java.util.List<fr.zalritia.diggo.lib.web.ToolAction> tools = (java.util.List<fr.zalritia.diggo.lib.web.ToolAction>)params.get("tools");
		render(jteOutput, jteHtmlInterceptor, tracks, total, dismissedIds, tools);
	}
}
