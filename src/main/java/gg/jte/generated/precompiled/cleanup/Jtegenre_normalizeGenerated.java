/*
 * Renders the genre-normalization cleanup page inside the shared layout. The page shows optional
 * result banners for applied and failed counts, help text and links, and then either an empty
 * message or a form listing from/to genre pairs. The pair list has "apply selected" and "apply
 * all" buttons plus a per-row hammer button, and all of them post to
 * /cleanup/genre-normalize/apply through htmx. When `creditsLocked` is true, every action is
 * replaced by a gated or disabled control that sends no request. `renderMap` unpacks the same
 * values from a name-keyed map and calls `render`.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.core.GenreNormalizeApplyService;
import fr.zalritia.diggo.lib.web.GenreNormalizeUi;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.WebHtmlEscape;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.generated.precompiled.license.Jte_gated_actionGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

public final class Jtegenre_normalizeGenerated {
	public static final String JTE_NAME = "cleanup/genre_normalize.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,15,15,15,17,17,19,19,20,20,20,21,21,22,22,23,23,23,24,24,26,26,26,28,28,28,29,29,29,32,32,33,33,33,34,34,35,35,35,36,36,37,37,37,38,38,42,42,43,43,44,44,45,45,52,52,52,52,52,52,52,52,52,53,53,53,53,53,53,53,53,53,54,54,54,62,62,62,62,62,62,62,62,62,63,63,63,63,63,63,63,63,63,64,64,64,66,66,74,74,74,74,74,74,74,74,74,77,77,77,78,78,78,79,79,79,84,84,88,88,88,88,88,88,88,88,88,91,91,91,91,91,91,91,91,91,92,92,92,95,95,95,95,95,95,95,95,95,96,96,96,98,98,98,100,100,102,102,102,102,102,102,102,102,102,103,103,103,103,103,103,103,103,103,106,106,109,109,109,109,109,109,109,109,109,113,113,113,113,113,113,113,113,113,114,114,114,114,114,114,114,114,114,115,115,115,115,115,115,115,115,115,116,116,116,116,116,116,116,116,116,119,119,122,122,126,126,128,128,128,129,0,0,6,7,8,9,10,11,12,13,0,0,0};
	/**
	 * `pairCount` chooses between the empty message and the table. `trackTotal` against `batchCap`
	 * decides the batch warning. `applyAllCount` feeds the apply-all label and confirm text, and
	 * `appliedCount` and `failedCount` drive the two banners.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<GenreNormalizeApplyService.Pair> pairs, int pairCount, int trackTotal, int batchCap, int applyAllCount, boolean creditsLocked, int appliedCount, int failedCount) {
		jteOutput.writeContent("\n");
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.genre_normalize"), new HtmlContent() {
			@Override
			public void writeTo(HtmlTemplateOutput jteOutput) {
				// Per htmx, `hx-boost="false"` stops links and forms inside this div from being
				// boosted. `hx-disinherit="select"` keeps descendants from inheriting any
				// `hx-select` from this element.
				jteOutput.writeContent("\n<div class=\"stats-page stats-page--wide\" hx-boost=\"false\" hx-disinherit=\"select\">\n    ");
				Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.genre_normalize"));
				jteOutput.writeContent("\n\n    ");
				// Each banner appears only for a strictly positive count. Because `renderMap`
				// defaults both counts to 0, a plain page view shows neither banner.
				if (appliedCount > 0) {
					jteOutput.writeContent("\n    <div class=\"cleanup-success-banner\">\u2713 ");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.applied", appliedCount));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				if (failedCount > 0) {
					jteOutput.writeContent("\n    <div class=\"flash-info\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.failed", failedCount));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n\n    <p class=\"stat-category-count\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.help"));
				jteOutput.writeContent("</p>\n    <p class=\"home-links\">\n        <a class=\"home-link\" href=\"/settings/genre-mappings\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.edit_table"));
				jteOutput.writeContent("</a>\n        <a class=\"home-link\" href=\"/cleanup/genres\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.manage_genres"));
				jteOutput.writeContent("</a>\n    </p>\n\n    ");
				// The branch tests `pairCount`, not `pairs.size()`. With `pairCount` 0 the table
				// is skipped even if `pairs` holds entries, and with `pairCount` above 0 an empty
				// `pairs` yields a header-only table.
				if (pairCount == 0) {
					jteOutput.writeContent("\n    <div class=\"cleanup-empty\"><p>");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.none"));
					jteOutput.writeContent("</p></div>\n    ");
				} else {
					jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.count", pairCount, trackTotal));
					jteOutput.writeContent("</p>\n    ");
					// For example, `trackTotal` 1200 with `batchCap` 500 writes the warning with
					// 500 and 700. When `trackTotal` equals `batchCap`, no warning is written.
					if (trackTotal > batchCap) {
						jteOutput.writeContent("\n    <p class=\"notice notice-warning\">");
						jteOutput.setContext("p", null);
						jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.batch_capped", batchCap, trackTotal - batchCap));
						jteOutput.writeContent("</p>\n    ");
					}
					// `onsubmit="return false;"` blocks a native submit, such as pressing Enter.
					// The form is therefore only sent by the htmx buttons, which read its
					// checkboxes.
					jteOutput.writeContent("\n\n    <form id=\"genre-normalize-form\" onsubmit=\"return false;\">\n        <div class=\"artist-bulk-bar\">\n            ");
					// The locked branch renders both bulk actions through the gated-action
					// template with the same labels and classes as the live buttons. The apply-all
					// count still appears in its label.
					if (creditsLocked) {
						jteOutput.writeContent("\n            ");
						Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("cleanup.genre_normalize.apply_selected"), "tool-btn");
						jteOutput.writeContent("\n            ");
						Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("cleanup.genre_normalize.apply_all", applyAllCount), "tool-btn tool-btn--primary");
						jteOutput.writeContent("\n            ");
					} else {
						// `hx-include` sends the checked `pair` inputs of the form. Per htmx,
						// `hx-swap="none"` leaves the page content untouched by the response, and
						// `hx-select="unset"` overrides any inherited selection.
						jteOutput.writeContent("\n            <button type=\"button\" class=\"tool-btn\" id=\"genre-normalize-apply-selected\"\n                    hx-post=\"/cleanup/genre-normalize/apply\"\n                    hx-include=\"#genre-normalize-form\"\n                    hx-target=\"body\"\n                    hx-swap=\"none\"\n                    hx-select=\"unset\"\n                   ");
						String selectedConfirm = Messages.t("cleanup.genre_normalize.apply_selected_confirm");
						if (TemplateUtils.isAttributeRendered(selectedConfirm)) {
							jteOutput.writeContent(" hx-confirm=\"");
							// The attribute context makes the confirm text escape as an attribute
							// value. Resetting the context to null afterwards returns later writes
							// to element-content escaping.
							jteOutput.setContext("button", "hx-confirm");
							jteOutput.writeUserContent(selectedConfirm);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                   ");
						String selectedBusy = Messages.t("cleanup.genre_normalize.busy");
						if (TemplateUtils.isAttributeRendered(selectedBusy)) {
							jteOutput.writeContent(" data-busy-message=\"");
							jteOutput.setContext("button", "data-busy-message");
							jteOutput.writeUserContent(selectedBusy);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                ");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.apply_selected"));
						// Apply-all includes no form fields, only `hx-vals` `{"all":"true"}`. It
						// therefore sends the same request whatever the checkbox state, and the
						// confirm text carries `applyAllCount`.
						jteOutput.writeContent("\n            </button>\n            <button type=\"button\" class=\"tool-btn tool-btn--primary\" id=\"genre-normalize-apply-all\"\n                    hx-post=\"/cleanup/genre-normalize/apply\"\n                    hx-vals='{\"all\":\"true\"}'\n                    hx-target=\"body\"\n                    hx-swap=\"none\"\n                    hx-select=\"unset\"\n                   ");
						String applyAllConfirm = Messages.t("cleanup.genre_normalize.apply_all_confirm", applyAllCount);
						if (TemplateUtils.isAttributeRendered(applyAllConfirm)) {
							jteOutput.writeContent(" hx-confirm=\"");
							jteOutput.setContext("button", "hx-confirm");
							jteOutput.writeUserContent(applyAllConfirm);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                   ");
						String applyAllBusy = Messages.t("cleanup.genre_normalize.busy");
						if (TemplateUtils.isAttributeRendered(applyAllBusy)) {
							jteOutput.writeContent(" data-busy-message=\"");
							jteOutput.setContext("button", "data-busy-message");
							jteOutput.writeUserContent(applyAllBusy);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                ");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.apply_all", applyAllCount));
						jteOutput.writeContent("\n            </button>\n            ");
					}
					// The select-all box starts checked, like every row checkbox, so by default a
					// selected-apply includes every listed pair.
					jteOutput.writeContent("\n        </div>\n\n        <table class=\"genre-normalize-table\">\n            <thead>\n                <tr>\n                    <th class=\"genre-normalize-check-col\">\n                        <input type=\"checkbox\" class=\"diggo-checkbox\" id=\"genre-normalize-select-all\" checked\n                              ");
					String selectAllLabel = Messages.t("cleanup.genre_normalize.select_all");
					if (TemplateUtils.isAttributeRendered(selectAllLabel)) {
						jteOutput.writeContent(" aria-label=\"");
						jteOutput.setContext("input", "aria-label");
						jteOutput.writeUserContent(selectAllLabel);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					// The click handler copies the header's checked state onto every input named
					// `pair`. The second argument to `forEach` makes `this` inside the callback
					// refer to the header checkbox.
					jteOutput.writeContent("\n                               onclick=\"document.querySelectorAll('input[name=pair]').forEach(function (c) { c.checked = this.checked; }, this)\">\n                    </th>\n                    <th>");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.col_from"));
					jteOutput.writeContent("</th>\n                    <th>");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.col_to"));
					jteOutput.writeContent("</th>\n                    <th class=\"genre-normalize-count-col\">");
					jteOutput.setContext("th", null);
					jteOutput.writeUserContent(Messages.t("cleanup.genre_normalize.col_count"));
					jteOutput.writeContent("</th>\n                    <th class=\"genre-normalize-action-col\"></th>\n                </tr>\n            </thead>\n            <tbody>\n                ");
					for (var p : pairs) {
						jteOutput.writeContent("\n                <tr>\n                    <td class=\"genre-normalize-check-col\">\n                        <input type=\"checkbox\" class=\"diggo-checkbox genre-normalize-check\" name=\"pair\"\n                              ");
						// `GenreNormalizeUi.pairValue` folds from and to into one value, submitted
						// under the shared name `pair`. Many checked rows therefore post repeated
						// `pair` fields.
						String pairValue = GenreNormalizeUi.pairValue(p.from(), p.to());
						if (TemplateUtils.isAttributeRendered(pairValue)) {
							jteOutput.writeContent(" value=\"");
							jteOutput.setContext("input", "value");
							jteOutput.writeUserContent(pairValue);
							jteOutput.setContext("input", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(" checked>\n                    </td>\n                    <td>\n                        <a class=\"genre-normalize-genre-link\"");
						// Both genre names link to their track listing. Because `hx-boost` is
						// false on the links, a click is a full page load rather than an htmx
						// swap.
						String fromHref = GenreNormalizeUi.tracksHref(p.from());
						if (TemplateUtils.isAttributeRendered(fromHref)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(fromHref);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                           hx-boost=\"false\">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(p.from());
						jteOutput.writeContent("</a>\n                    </td>\n                    <td class=\"genre-normalize-to\">\n                        <a class=\"genre-normalize-genre-link\"");
						String toHref = GenreNormalizeUi.tracksHref(p.to());
						if (TemplateUtils.isAttributeRendered(toHref)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(toHref);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                           hx-boost=\"false\">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(p.to());
						jteOutput.writeContent("</a>\n                    </td>\n                    <td class=\"genre-normalize-count-col\">");
						jteOutput.setContext("td", null);
						jteOutput.writeUserContent(p.count());
						jteOutput.writeContent("</td>\n                    <td class=\"genre-normalize-action-col\">\n                        ");
						// Locked rows get a disabled button with no `hx-post`. Its title wraps the
						// action name in the `license.gated.title` message, and the button shows
						// only the hammer icon.
						if (creditsLocked) {
							jteOutput.writeContent("\n                        <button type=\"button\" class=\"tool-btn license-gate-disabled\" disabled\n                               ");
							String gatedTitle = Messages.t("license.gated.title", Messages.t("cleanup.genre_normalize.apply_pair"));
							if (TemplateUtils.isAttributeRendered(gatedTitle)) {
								jteOutput.writeContent(" title=\"");
								jteOutput.setContext("button", "title");
								jteOutput.writeUserContent(gatedTitle);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("\n                               ");
							String gatedLabel = Messages.t("cleanup.genre_normalize.apply_pair");
							if (TemplateUtils.isAttributeRendered(gatedLabel)) {
								jteOutput.writeContent(" aria-label=\"");
								jteOutput.setContext("button", "aria-label");
								jteOutput.writeUserContent(gatedLabel);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                            <i class=\"fa-solid fa-hammer\" aria-hidden=\"true\"></i>\n                        </button>\n                        ");
						} else {
							jteOutput.writeContent("\n                        <button type=\"button\" class=\"tool-btn genre-normalize-hammer\"\n                                hx-post=\"/cleanup/genre-normalize/apply\"\n                               ");
							// `hx-vals` is wrapped in single quotes so the double quotes of the
							// JSON from `hammerHxVals` can sit inside it. The value then passes
							// through the normal attribute escaping.
							String hammerVals = GenreNormalizeUi.hammerHxVals(p.from(), p.to());
							if (TemplateUtils.isAttributeRendered(hammerVals)) {
								jteOutput.writeContent(" hx-vals='");
								jteOutput.setContext("button", "hx-vals");
								jteOutput.writeUserContent(hammerVals);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("'");
							}
							jteOutput.writeContent("\n                                hx-target=\"body\"\n                                hx-swap=\"none\"\n                                hx-select=\"unset\"\n                               ");
							// The confirm text includes genre names and the count. It is
							// HTML-escaped once by WebHtmlEscape here and written into the attribute
							// as it is.
							String pairConfirm = WebHtmlEscape.text(Messages.t("cleanup.genre_normalize.apply_pair_confirm",
									p.from(), p.to(), p.count()));
							if (TemplateUtils.isAttributeRendered(pairConfirm)) {
								jteOutput.writeContent(" hx-confirm=\"");
								jteOutput.setContext("button", "hx-confirm");
								// `writeUnsafeContent` skips jte's own escaping because
								// `pairConfirm` is already escaped. Passing it to
								// `writeUserContent` instead would escape it a second time, so for
								// example an `&` in a genre name would show up as `&amp;` in the
								// dialog.
								jteOutput.writeUnsafeContent(pairConfirm);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("\n                               ");
							String pairBusy = Messages.t("cleanup.genre_normalize.busy");
							if (TemplateUtils.isAttributeRendered(pairBusy)) {
								jteOutput.writeContent(" data-busy-message=\"");
								jteOutput.setContext("button", "data-busy-message");
								jteOutput.writeUserContent(pairBusy);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("\n                               ");
							// The title and aria-label use the same message because the button
							// shows only an icon, giving both a hover tooltip and an accessible
							// name.
							String pairTitle = Messages.t("cleanup.genre_normalize.apply_pair");
							if (TemplateUtils.isAttributeRendered(pairTitle)) {
								jteOutput.writeContent(" title=\"");
								jteOutput.setContext("button", "title");
								jteOutput.writeUserContent(pairTitle);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("\n                               ");
							String pairLabel = Messages.t("cleanup.genre_normalize.apply_pair");
							if (TemplateUtils.isAttributeRendered(pairLabel)) {
								jteOutput.writeContent(" aria-label=\"");
								jteOutput.setContext("button", "aria-label");
								jteOutput.writeUserContent(pairLabel);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                            <i class=\"fa-solid fa-hammer\" aria-hidden=\"true\"></i>\n                        </button>\n                        ");
						}
						jteOutput.writeContent("\n                    </td>\n                </tr>\n                ");
					}
					// This write closes the tbody, table and form opened only in the non-empty
					// branch, so it must stay inside that branch.
					jteOutput.writeContent("\n            </tbody>\n        </table>\n    </form>\n    ");
				}
				jteOutput.writeContent("\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * The `int` and `boolean` casts unbox the map values, so a missing required key such as
	 * "pairCount" or "creditsLocked" throws a NullPointerException. Only "appliedCount" and
	 * "failedCount" fall back to 0 through `getOrDefault`.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (List<GenreNormalizeApplyService.Pair>)params.get("pairs"), (int)params.get("pairCount"), (int)params.get("trackTotal"), (int)params.get("batchCap"), (int)params.get("applyAllCount"), (boolean)params.get("creditsLocked"), (int)params.getOrDefault("appliedCount", 0), (int)params.getOrDefault("failedCount", 0));
	}
}
