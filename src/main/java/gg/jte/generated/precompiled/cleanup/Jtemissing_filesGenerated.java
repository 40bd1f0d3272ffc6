/*
 * Renders the missing-files cleanup page as HTML through jte. render hands the shared layout a
 * body callback, and that callback writes, in order: an optional scoped notice, then either an
 * empty-state message or a match count with volume banners, a bulk-action toolbar and a table of
 * matches, and last the list of searched folders. renderMap unpacks a parameter map and delegates
 * to render. Each dynamic value goes through writeUserContent right after setContext names the
 * enclosing tag or attribute, so the output escapes it for that position, while static markup goes
 * through writeContent as is. Every form and POST button carries hx-swap="none", so htmx posts it
 * without swapping the response into the page.
 */
package gg.jte.generated.precompiled.cleanup;

@SuppressWarnings("unchecked,rawtypes,DuplicatedCode")
public final class Jtemissing_filesGenerated {
	/**
	 * Path of the template this class renders, as the jte runtime refers to it.
	 */
	public static final String JTE_NAME = "cleanup/missing_files.jte";
	/**
	 * Read by the jte runtime, position by position, to relate lines of this class to lines of the
	 * template named in JTE_NAME, for example in stack traces; the values are not used by render
	 * itself.
	 */
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,0,0,0,0,0,0,15,15,15,17,17,19,19,21,23,21,22,23,24,24,24,26,26,28,28,29,29,29,30,30,31,31,31,33,33,35,35,35,37,37,40,40,46,46,46,46,46,46,46,46,46,46,46,46,47,47,52,52,52,52,54,54,54,54,54,54,54,54,54,55,55,55,55,55,55,55,55,55,55,55,55,62,62,62,63,63,63,64,64,64,65,65,65,66,66,66,70,70,72,72,72,73,73,73,74,74,74,75,75,75,78,78,79,79,81,81,84,84,84,84,84,84,84,84,84,85,85,85,85,86,86,86,86,86,86,86,86,86,87,87,87,87,87,87,87,87,87,88,88,88,88,88,88,88,88,88,91,91,92,92,92,97,97,97,97,97,97,97,97,97,98,98,98,98,98,98,98,98,98,99,99,99,102,102,102,102,103,103,103,103,106,106,106,106,106,106,106,106,106,107,107,107,107,107,107,107,107,107,108,108,109,109,109,109,109,109,109,109,109,110,110,111,111,111,114,114,115,115,115,115,116,116,116,116,119,119,119,119,119,119,119,119,119,120,120,120,120,120,120,120,120,120,121,121,121,121,121,121,121,121,121,122,122,123,123,123,123,123,123,123,123,123,124,124,125,125,125,128,128,128,128,128,128,128,128,128,131,131,131,131,131,131,131,131,131,132,132,132,133,133,133,135,135,135,138,138,138,138,139,139,139,139,142,142,142,142,142,142,142,142,142,143,143,143,143,143,143,143,143,143,144,144,144,148,148,152,152,155,155,155,156,156,158,158,159,159,159,160,160,162,162,163,163,163,166,166,166,167,0,0,8,9,10,11,12,13,0,0,0};
	/**
	 * Writes the whole page into jteOutput. matches and scanRoots are dereferenced with no null
	 * check, and so is volumes whenever matches is non-empty, so callers must pass lists, empty or
	 * not. uniqueCount only gates and labels the relocate-unique button, and scoped only gates the
	 * warning notice. A non-blank returnTrackId does two things: it selects the singular scoped
	 * message, and it is echoed as a hidden field into every relocate form.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<fr.zalritia.diggo.core.cleaning.MissingFileMatch> matches, java.util.List<fr.zalritia.diggo.core.cleaning.MissingFileMatcher.UnmountedVolume> volumes, int uniqueCount, java.util.List<java.nio.file.Path> scanRoots, boolean scoped, String returnTrackId) {
		jteOutput.writeContent("\n");
		// The layout receives the localized page title and this anonymous HtmlContent as its body.
		// Nothing inside writeTo is emitted unless the layout calls it, so all markup below lands
		// wherever the layout places its content. jteOutput and jteHtmlInterceptor are passed
		// straight through.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.missing_files"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n");
				jteOutput.writeContent("<div class=\"stats-page\">\n    ");
				// The sub-page header is given the same localized title key as the layout.
				gg.jte.generated.precompiled.cleanup.Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.missing_files"));
				jteOutput.writeContent("\n\n    ");
				// The notice appears only when the caller marks the page as scoped; otherwise
				// nothing is written between the header and the results.
				if (scoped) {
					jteOutput.writeContent("\n    ");
					jteOutput.writeContent("<p class=\"notice notice-warning\">\n        ");
					// Naming the tag with a null attribute marks the next value as element text,
					// so it is escaped for HTML body content. The same pairing precedes every text
					// value in this method.
					jteOutput.setContext("p", null);
					// Only a non-blank returnTrackId selects the singular message. Null, "" or
					// whitespace such as "  " all fall back to the plural key, matching the
					// isBlank test used for the hidden returnTrackId fields further down.
					jteOutput.writeUserContent((returnTrackId != null && !returnTrackId.isBlank())
                        ? fr.zalritia.diggo.lib.web.Messages.t("tracks.remediation.missing_scoped")
                        : fr.zalritia.diggo.lib.web.Messages.t("tracks.remediation.missing_scoped_plural"));
					// hx-boost="false" stops htmx from boosting this link, so following it
					// performs a normal full navigation to the unscoped list.
					jteOutput.writeContent("\n        · <a class=\"back-link\" href=\"/cleanup/missing-files\" hx-boost=\"false\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.remediation.missing_see_all"));
					jteOutput.writeContent("</a>\n    ");
					jteOutput.writeContent("</p>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// With no matches, only this message is written. The volume banners, toolbar and
				// table are skipped, but the searched-folders block after this if/else still
				// renders.
				if (matches.isEmpty()) {
					jteOutput.writeContent("\n    ");
					jteOutput.writeContent("<p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.none"));
					jteOutput.writeContent("</p>\n    ");
				} else {
					jteOutput.writeContent("\n    ");
					jteOutput.writeContent("<p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					// The count comes from matches.size(), independently of uniqueCount. For
					// example, 5 matches with uniqueCount 3 give a count message with 5 and,
					// below, a relocate-unique label with 3.
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.count", matches.size()));
					jteOutput.writeContent("</p>\n\n    ");
					// One banner per entry in volumes, showing the ancestor path as a string and
					// its track count. The banners appear only in the non-empty branch, so volumes
					// is never read when there are no matches.
					for (var v : volumes) {
						jteOutput.writeContent("\n    ");
						jteOutput.writeContent("<div class=\"volume-banner\">\n        ");
						jteOutput.setContext("div", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.volume",
                            v.ancestor().toString(), v.trackCount()));
						jteOutput.writeContent("\n    ");
						jteOutput.writeContent("</div>\n    ");
					}
					jteOutput.writeContent("\n\n    ");
					jteOutput.writeContent("<div class=\"missing-toolbar\">\n        ");
					// The relocate-unique button exists only for a positive uniqueCount; 0 or a
					// negative value omits it and leaves remove-all alone in the toolbar.
					if (uniqueCount > 0) {
						jteOutput.writeContent("\n        ");
						jteOutput.writeContent("<button class=\"tool-btn tool-btn--apply\"\n                hx-post=\"/cleanup/missing-files/relocate-unique\"\n                hx-target=\"body\"\n                hx-swap=\"none\"\n                hx-on::response-error=\"DiggoAlert.show(event.detail.xhr.responseText)\"\n               ");
						String busyRelocatingFiles = fr.zalritia.diggo.lib.web.Messages.t("js.busy.relocating_files");
						// The whole attribute, name and quotes included, is written only when
						// isAttributeRendered accepts the localized string; otherwise the button
						// simply lacks data-busy-message. Every optional attribute below follows
						// this same pattern.
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(busyRelocatingFiles)) {
							jteOutput.writeContent(" data-busy-message=\"");
							// Switching the context to the attribute makes the value escaped as an
							// attribute value. The reset to null just after it restores element
							// context before the closing quote and any following markup are
							// written.
							jteOutput.setContext("button", "data-busy-message");
							jteOutput.writeUserContent(busyRelocatingFiles);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.relocate_unique", uniqueCount));
						jteOutput.writeContent("</button>\n        ");
					}
					jteOutput.writeContent("\n        ");
					// On an error response, htmx runs the inline hx-on handler, which passes the
					// response text to a client-side alert. The same handler appears on every
					// action in this page.
					jteOutput.writeContent("<button class=\"tool-btn tool-btn--danger\"\n                hx-post=\"/cleanup/missing-files/remove-all\"\n                hx-target=\"body\"\n                hx-swap=\"none\"\n                hx-vals='{\"confirmedCount\":\"");
					// matches.size() is written inside the single-quoted JSON of hx-vals, so htmx
					// sends it as a confirmedCount parameter. With 12 rows, for example, the
					// attribute reads hx-vals='{"confirmedCount":"12"}', telling the handler how
					// many rows the user saw when the page was rendered.
					jteOutput.setContext("button", "hx-vals");
					jteOutput.writeUserContent(matches.size());
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"}'\n                hx-on::response-error=\"DiggoAlert.show(event.detail.xhr.responseText)\"\n               ");
					// The confirmation text is built with the same row count. When it is rendered
					// as hx-confirm, htmx asks the user before sending the request.
					String removeAllConfirm = fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.remove_all_confirm", matches.size());
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(removeAllConfirm)) {
						jteOutput.writeContent(" hx-confirm=\"");
						jteOutput.setContext("button", "hx-confirm");
						jteOutput.writeUserContent(removeAllConfirm);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n               ");
					String busyRemovingTracks = fr.zalritia.diggo.lib.web.Messages.t("js.busy.removing_tracks");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(busyRemovingTracks)) {
						jteOutput.writeContent(" data-busy-message=\"");
						jteOutput.setContext("button", "data-busy-message");
						jteOutput.writeUserContent(busyRemovingTracks);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.remove_all"));
					jteOutput.writeContent("</button>\n    ");
					jteOutput.writeContent("</div>\n\n    ");
					jteOutput.writeContent("<div class=\"soft-deleted-debug-output\">\n        ");
					jteOutput.writeContent("<table style=\"border-collapse:collapse;font-family:monospace;font-size:0.8rem;width:100%;\">\n            ");
					jteOutput.writeContent("<thead>\n                ");
					jteOutput.writeContent("<tr>\n                    ");
					jteOutput.writeContent("<th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.id"));
					jteOutput.writeContent("</th>\n                    ");
					jteOutput.writeContent("<th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.title"));
					jteOutput.writeContent("</th>\n                    ");
					jteOutput.writeContent("<th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.artist"));
					jteOutput.writeContent("</th>\n                    ");
					jteOutput.writeContent("<th style=\"text-align:left;padding:2px 12px 2px 0;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.col.file_path"));
					jteOutput.writeContent("</th>\n                    ");
					jteOutput.writeContent("<th style=\"text-align:left;padding:2px 0 2px 12px;border-bottom:1px solid #68d39144;color:#68d391;\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.actions"));
					jteOutput.writeContent("</th>\n                ");
					jteOutput.writeContent("</tr>\n            ");
					jteOutput.writeContent("</thead>\n            ");
					jteOutput.writeContent("<tbody>\n                ");
					// One table row per match, with cells in header order: id, title, artist,
					// recorded file path, and the actions cell holding candidate rows, the
					// free-path form and the remove form.
					for (var mf : matches) {
						jteOutput.writeContent("\n                ");
						jteOutput.writeContent("<tr>\n                    ");
						jteOutput.writeContent("<td style=\"padding:6px 12px 6px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(mf.track().id());
						jteOutput.writeContent("</td>\n                    ");
						jteOutput.writeContent("<td style=\"padding:6px 12px 6px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(mf.track().title());
						jteOutput.writeContent("</td>\n                    ");
						jteOutput.writeContent("<td style=\"padding:6px 12px 6px 0;vertical-align:top;color:#e0e0e0;\">");
						jteOutput.setContext("td", null);
						// A track with no artist gets an empty cell instead of a
						// NullPointerException. Title and id are written as returned.
						jteOutput.writeUserContent(mf.track().artist() != null ? mf.track().artist().name() : "");
						jteOutput.writeContent("</td>\n                    ");
						jteOutput.writeContent("<td style=\"padding:6px 12px 6px 0;vertical-align:top;color:#f87171;\">");
						jteOutput.setContext("td", null);
						// The recorded path is shown in red. A null filePath yields an empty cell.
						jteOutput.writeUserContent(mf.track().filePath() != null ? mf.track().filePath().toString() : "");
						jteOutput.writeContent("</td>\n                    ");
						jteOutput.writeContent("<td class=\"missing-actions\">\n                        ");
						jteOutput.writeContent("<div class=\"choose-panel\">\n                            ");
						// One choose-row per candidate path. When candidates is empty, the actions
						// cell holds only the choose-anywhere form and the remove form.
						for (java.nio.file.Path candidate : mf.candidates()) {
							jteOutput.writeContent("\n                            ");
							// Holds the candidate's own absolute, normalized path, not its parent
							// directory. For example, the relative candidate x/../a.flac with
							// working directory /w becomes /w/a.flac. This string is the displayed
							// path, the preview URL parameter and the open-folder path value.
							var folder = candidate.toAbsolutePath().normalize().toString();
							jteOutput.writeContent("\n                            ");
							jteOutput.writeContent("<div class=\"choose-row\">\n                                ");
							// The inline play button is offered only for candidates that
							// isPlayableAudio accepts. The other candidates still get their path,
							// open-folder and relocate controls.
							if (fr.zalritia.diggo.core.cleaning.MissingFileMatcher.isPlayableAudio(candidate)) {
								jteOutput.writeContent("\n                                ");
								jteOutput.writeContent("<button type=\"button\" class=\"tool-btn choose-play\" data-preview-play\n                                        data-preview-source=\"local\"\n                                       ");
								// getParent returns null for a root or a single-name relative path
								// such as a.mp3; the empty string then stands in for the
								// data-cm-folder value.
								String parentFolder = candidate.getParent() != null
                                    ? candidate.getParent().toAbsolutePath().normalize().toString() : "";
								if (gg.jte.runtime.TemplateUtils.isAttributeRendered(parentFolder)) {
									jteOutput.writeContent(" data-cm-folder=\"");
									jteOutput.setContext("button", "data-cm-folder");
									jteOutput.writeUserContent(parentFolder);
									jteOutput.setContext("button", null);
									jteOutput.writeContent("\"");
								}
								jteOutput.writeContent("\n                                        data-preview-url=\"/audio-file?path=");
								jteOutput.setContext("button", "data-preview-url");
								// URL-encoding keeps the whole path inside the single path query
								// parameter. For example, /m/a b&c.mp3 becomes %2Fm%2Fa+b%26c.mp3,
								// and the output then escapes that result again for the attribute.
								jteOutput.writeUserContent(java.net.URLEncoder.encode(folder, java.nio.charset.StandardCharsets.UTF_8));
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"\n                                       ");
								// A null title becomes an empty string before the attribute check,
								// so isAttributeRendered never receives null here. The artist name
								// is handled the same way just below.
								String trackTitle = mf.track().title() != null ? mf.track().title() : "";
								if (gg.jte.runtime.TemplateUtils.isAttributeRendered(trackTitle)) {
									jteOutput.writeContent(" data-preview-title=\"");
									jteOutput.setContext("button", "data-preview-title");
									jteOutput.writeUserContent(trackTitle);
									jteOutput.setContext("button", null);
									jteOutput.writeContent("\"");
								}
								jteOutput.writeContent("\n                                       ");
								String artistName = mf.track().artist() != null ? mf.track().artist().name() : "";
								if (gg.jte.runtime.TemplateUtils.isAttributeRendered(artistName)) {
									jteOutput.writeContent(" data-preview-artist=\"");
									jteOutput.setContext("button", "data-preview-artist");
									jteOutput.writeUserContent(artistName);
									jteOutput.setContext("button", null);
									jteOutput.writeContent("\"");
								}
								jteOutput.writeContent("\n                                       ");
								String playLabel = fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.play");
								if (gg.jte.runtime.TemplateUtils.isAttributeRendered(playLabel)) {
									jteOutput.writeContent(" title=\"");
									jteOutput.setContext("button", "title");
									jteOutput.writeUserContent(playLabel);
									jteOutput.setContext("button", null);
									jteOutput.writeContent("\"");
								}
								jteOutput.writeContent(">\n                                    <i class=\"fa-solid fa-play\"></i>\n                                ");
								jteOutput.writeContent("</button>\n                                ");
							}
							jteOutput.writeContent("\n                                ");
							jteOutput.writeContent("<span class=\"choose-path\">");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(folder);
							jteOutput.writeContent("</span>\n                                ");
							// The open-folder form posts without hx-target, and it sends the
							// candidate file path itself (the normalized folder value), not its
							// parent directory.
							jteOutput.writeContent("<form method=\"post\" action=\"/cleanup/missing-files/open-folder\"\n                                      hx-post=\"/cleanup/missing-files/open-folder\" hx-swap=\"none\"\n                                      hx-on::response-error=\"DiggoAlert.show(event.detail.xhr.responseText)\"\n                                      data-busy=\"false\">\n                                    ");
							jteOutput.writeContent("<input type=\"hidden\" name=\"path\"");
							String pathValue = folder;
							if (gg.jte.runtime.TemplateUtils.isAttributeRendered(pathValue)) {
								jteOutput.writeContent(" value=\"");
								jteOutput.setContext("input", "value");
								jteOutput.writeUserContent(pathValue);
								jteOutput.setContext("input", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                                    ");
							jteOutput.writeContent("<button type=\"submit\" class=\"tool-btn\"");
							String openFolderLabel = fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.open_folder");
							if (gg.jte.runtime.TemplateUtils.isAttributeRendered(openFolderLabel)) {
								jteOutput.writeContent(" title=\"");
								jteOutput.setContext("button", "title");
								jteOutput.writeUserContent(openFolderLabel);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                                        ");
							jteOutput.writeContent("<i class=\"fa-regular fa-folder-open\"></i> ");
							jteOutput.setContext("button", null);
							jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.open_folder"));
							jteOutput.writeContent("\n                                    ");
							jteOutput.writeContent("</button>\n                                ");
							jteOutput.writeContent("</form>\n                                ");
							// The track id is written twice, once into action for plain submission
							// and once into hx-post for htmx, and each time with the context of
							// that attribute. Both URLs end in /relocate.
							jteOutput.writeContent("<form method=\"post\" action=\"/cleanup/missing-files/");
							jteOutput.setContext("form", "action");
							jteOutput.writeUserContent(mf.track().id());
							jteOutput.setContext("form", null);
							jteOutput.writeContent("/relocate\"\n                                      hx-post=\"/cleanup/missing-files/");
							jteOutput.setContext("form", "hx-post");
							jteOutput.writeUserContent(mf.track().id());
							jteOutput.setContext("form", null);
							jteOutput.writeContent("/relocate\"\n                                      hx-target=\"body\" hx-swap=\"none\"\n                                      hx-on::response-error=\"DiggoAlert.show(event.detail.xhr.responseText)\"\n                                     ");
							String busyRelocating = fr.zalritia.diggo.lib.web.Messages.t("js.busy.relocating");
							if (gg.jte.runtime.TemplateUtils.isAttributeRendered(busyRelocating)) {
								jteOutput.writeContent(" data-busy-message=\"");
								jteOutput.setContext("form", "data-busy-message");
								jteOutput.writeUserContent(busyRelocating);
								jteOutput.setContext("form", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                                    ");
							jteOutput.writeContent("<input type=\"hidden\" name=\"target\"");
							// The target posted is candidate.toString(), neither absolutized nor
							// normalized, so it can differ from the path shown. In the x/../a.flac
							// example, the row displays /w/a.flac while the form posts
							// x/../a.flac.
							String targetPath = candidate.toString();
							if (gg.jte.runtime.TemplateUtils.isAttributeRendered(targetPath)) {
								jteOutput.writeContent(" value=\"");
								jteOutput.setContext("input", "value");
								jteOutput.writeUserContent(targetPath);
								jteOutput.setContext("input", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                                    ");
							// The return id is echoed only when non-blank, and it is repeated in
							// every relocate form, so whichever candidate is chosen, the handler
							// receives it.
							if (returnTrackId != null && !returnTrackId.isBlank()) {
								jteOutput.writeContent("\n                                    ");
								jteOutput.writeContent("<input type=\"hidden\" name=\"returnTrackId\"");
								String returnTrack = returnTrackId;
								if (gg.jte.runtime.TemplateUtils.isAttributeRendered(returnTrack)) {
									jteOutput.writeContent(" value=\"");
									jteOutput.setContext("input", "value");
									jteOutput.writeUserContent(returnTrack);
									jteOutput.setContext("input", null);
									jteOutput.writeContent("\"");
								}
								jteOutput.writeContent(">\n                                    ");
							}
							jteOutput.writeContent("\n                                    ");
							jteOutput.writeContent("<button type=\"submit\" class=\"tool-btn tool-btn--apply\">");
							jteOutput.setContext("button", null);
							jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.relocate"));
							jteOutput.writeContent("</button>\n                                ");
							jteOutput.writeContent("</form>\n                            ");
							jteOutput.writeContent("</div>\n                            ");
						}
						jteOutput.writeContent("\n                            ");
						// Rendered once per match whatever the number of candidates, this form
						// lets the user relocate to a typed or browsed path. Its data-preview
						// attributes sit on the form rather than on the play button inside it.
						jteOutput.writeContent("<form class=\"choose-anywhere\" method=\"post\" action=\"/cleanup/missing-files/");
						jteOutput.setContext("form", "action");
						jteOutput.writeUserContent(mf.track().id());
						jteOutput.setContext("form", null);
						jteOutput.writeContent("/relocate\"\n                                  hx-post=\"/cleanup/missing-files/");
						jteOutput.setContext("form", "hx-post");
						jteOutput.writeUserContent(mf.track().id());
						jteOutput.setContext("form", null);
						jteOutput.writeContent("/relocate\"\n                                  hx-target=\"body\" hx-swap=\"none\"\n                                  hx-on::response-error=\"DiggoAlert.show(event.detail.xhr.responseText)\"\n                                 ");
						String busyRelocating = fr.zalritia.diggo.lib.web.Messages.t("js.busy.relocating");
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(busyRelocating)) {
							jteOutput.writeContent(" data-busy-message=\"");
							jteOutput.setContext("form", "data-busy-message");
							jteOutput.writeUserContent(busyRelocating);
							jteOutput.setContext("form", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                                 ");
						// The title and artist are recomputed here with the same null-to-empty
						// rules as in the candidate loop, because the earlier locals are scoped to
						// that loop body.
						String trackTitle = mf.track().title() != null ? mf.track().title() : "";
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(trackTitle)) {
							jteOutput.writeContent(" data-preview-title=\"");
							jteOutput.setContext("form", "data-preview-title");
							jteOutput.writeUserContent(trackTitle);
							jteOutput.setContext("form", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                                 ");
						String artistName = mf.track().artist() != null ? mf.track().artist().name() : "";
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(artistName)) {
							jteOutput.writeContent(" data-preview-artist=\"");
							jteOutput.setContext("form", "data-preview-artist");
							jteOutput.writeUserContent(artistName);
							jteOutput.setContext("form", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                                ");
						// Carries the same optional returnTrackId field as the candidate relocate
						// forms, under the same non-blank rule.
						if (returnTrackId != null && !returnTrackId.isBlank()) {
							jteOutput.writeContent("\n                                ");
							jteOutput.writeContent("<input type=\"hidden\" name=\"returnTrackId\"");
							String returnTrack = returnTrackId;
							if (gg.jte.runtime.TemplateUtils.isAttributeRendered(returnTrack)) {
								jteOutput.writeContent(" value=\"");
								jteOutput.setContext("input", "value");
								jteOutput.writeUserContent(returnTrack);
								jteOutput.setContext("input", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                                ");
						}
						jteOutput.writeContent("\n                                ");
						jteOutput.writeContent("<span class=\"choose-anywhere-label\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.choose_anywhere"));
						jteOutput.writeContent("</span>\n                                ");
						jteOutput.writeContent("<div class=\"choose-anywhere-row\">\n                                    ");
						// The play button is written with the hidden attribute and no preview URL,
						// so it stays invisible until something on the client removes that
						// attribute.
						jteOutput.writeContent("<button type=\"button\" class=\"tool-btn choose-play\" data-choose-play data-preview-play\n                                            hidden");
						String playLabel = fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.play");
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(playLabel)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(playLabel);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                                        <i class=\"fa-solid fa-play\"></i>\n                                    ");
						jteOutput.writeContent("</button>\n                                    ");
						// The free-text field uses the same name, target, as the hidden inputs in
						// the candidate forms, so the relocate handler receives one parameter name
						// from either kind of form.
						jteOutput.writeContent("<input type=\"text\" name=\"target\"");
						String pastePathPlaceholder = fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.paste_path");
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(pastePathPlaceholder)) {
							jteOutput.writeContent(" placeholder=\"");
							jteOutput.setContext("input", "placeholder");
							jteOutput.writeUserContent(pastePathPlaceholder);
							jteOutput.setContext("input", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                                    ");
						// type="button" keeps the browse control from submitting the form; it only
						// carries data-pick="audio" for the client side.
						jteOutput.writeContent("<button type=\"button\" class=\"tool-btn\" data-pick=\"audio\">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.browse"));
						jteOutput.writeContent("</button>\n                                    ");
						jteOutput.writeContent("<button type=\"submit\" class=\"tool-btn tool-btn--apply\">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.relocate"));
						jteOutput.writeContent("</button>\n                                ");
						jteOutput.writeContent("</div>\n                                ");
						// The not-found text is written hidden, ready to be shown without a server
						// round trip.
						jteOutput.writeContent("<span class=\"choose-anywhere-missing\" hidden>");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.file_not_found"));
						jteOutput.writeContent("</span>\n                            ");
						jteOutput.writeContent("</form>\n                        ");
						jteOutput.writeContent("</div>\n                        ");
						// A per-track remove form whose action and hx-post are both built from the
						// track id, ending in /remove. Unlike remove-all, it sends no count.
						jteOutput.writeContent("<form method=\"post\" action=\"/cleanup/missing-files/");
						jteOutput.setContext("form", "action");
						jteOutput.writeUserContent(mf.track().id());
						jteOutput.setContext("form", null);
						jteOutput.writeContent("/remove\" style=\"display:inline;\"\n                              hx-post=\"/cleanup/missing-files/");
						jteOutput.setContext("form", "hx-post");
						jteOutput.writeUserContent(mf.track().id());
						jteOutput.setContext("form", null);
						jteOutput.writeContent("/remove\"\n                              hx-target=\"body\" hx-swap=\"none\"\n                              hx-on::response-error=\"DiggoAlert.show(event.detail.xhr.responseText)\"\n                             ");
						// When the localized confirmation is rendered as hx-confirm, htmx asks the
						// user before each single-track removal.
						String removeConfirm = fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.remove_confirm");
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(removeConfirm)) {
							jteOutput.writeContent(" hx-confirm=\"");
							jteOutput.setContext("form", "hx-confirm");
							jteOutput.writeUserContent(removeConfirm);
							jteOutput.setContext("form", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                             ");
						String busyRemovingTrack = fr.zalritia.diggo.lib.web.Messages.t("js.busy.removing_track");
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(busyRemovingTrack)) {
							jteOutput.writeContent(" data-busy-message=\"");
							jteOutput.setContext("form", "data-busy-message");
							jteOutput.writeUserContent(busyRemovingTrack);
							jteOutput.setContext("form", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                            ");
						jteOutput.writeContent("<button type=\"submit\" class=\"tool-btn tool-btn--danger\">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.remove"));
						jteOutput.writeContent("</button>\n                        ");
						jteOutput.writeContent("</form>\n                    ");
						jteOutput.writeContent("</td>\n                ");
						jteOutput.writeContent("</tr>\n                ");
					}
					jteOutput.writeContent("\n            ");
					jteOutput.writeContent("</tbody>\n        ");
					jteOutput.writeContent("</table>\n    ");
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				jteOutput.writeContent("<div class=\"missing-search-roots\">\n        ");
				jteOutput.writeContent("<p>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.searched_in"));
				jteOutput.writeContent("</p>\n        ");
				// With no scan roots, the block still shows its label and the settings link, but
				// no list.
				if (!scanRoots.isEmpty()) {
					jteOutput.writeContent("\n        ");
					jteOutput.writeContent("<ul>\n            ");
					for (var root : scanRoots) {
						jteOutput.writeContent("\n            ");
						jteOutput.writeContent("<li><code>");
						jteOutput.setContext("code", null);
						// Each root is shown as an absolute, normalized path, so relative roots
						// appear resolved against the working directory.
						jteOutput.writeUserContent(root.toAbsolutePath().normalize().toString());
						jteOutput.writeContent("</code></li>\n            ");
					}
					jteOutput.writeContent("\n        ");
					jteOutput.writeContent("</ul>\n        ");
				}
				jteOutput.writeContent("\n        ");
				// The link points to the music section of the settings page, where the folders
				// listed above can be edited.
				jteOutput.writeContent("<a href=\"/settings#settings-music\" class=\"back-link\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.missing_files.edit_search_folders"));
				jteOutput.writeContent("</a>\n    ");
				jteOutput.writeContent("</div>\n");
				jteOutput.writeContent("</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Map-based entry point that unpacks named parameters and calls render. Its unchecked casts
	 * fail only when the values are used, or immediately for the primitives.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// uniqueCount has no default, so a missing key unboxes null and throws
		// NullPointerException. scoped defaults to false and returnTrackId to "", which render
		// treats as absent because it is blank. getOrDefault substitutes a default only when the
		// key is absent, so a key mapped to null still yields null, and for scoped that null fails
		// when unboxed.
		render(jteOutput, jteHtmlInterceptor, (java.util.List<fr.zalritia.diggo.core.cleaning.MissingFileMatch>)params.get("matches"), (java.util.List<fr.zalritia.diggo.core.cleaning.MissingFileMatcher.UnmountedVolume>)params.get("volumes"), (int)params.get("uniqueCount"), (java.util.List<java.nio.file.Path>)params.get("scanRoots"), (boolean)params.getOrDefault("scoped", false), (String)params.getOrDefault("returnTrackId", ""));
	}
}
