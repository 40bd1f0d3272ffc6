/*
 * Builds the page listing groups of artist entries that look like duplicates, inside the shared
 * layout with a subpage header and a count line. When there are groups, it can show a bulk bar for
 * high-confidence groups, then a table with one row per group: the suggested canonical name, one
 * chip per variant with its track count, the total tracks, a confidence badge and apply and skip
 * buttons. Each row's name button, loading indicator and empty detail region are linked by ids
 * built from the row index, so htmx can load a group's detail into its own row. The two lock flags
 * swap the real apply buttons for the gated action markup.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.core.ArtistCluster;
import fr.zalritia.diggo.lib.web.Messages;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jteartists_indexGenerated {
	public static final String JTE_NAME = "cleanup/artists_index.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,10,10,10,12,12,13,13,13,15,15,16,16,16,17,17,19,19,21,21,21,22,22,23,23,24,24,29,29,29,31,31,33,33,37,37,37,38,38,38,39,39,39,40,40,40,41,41,41,44,44,45,45,45,45,45,45,45,45,45,49,49,49,49,50,50,50,50,53,53,53,53,56,56,56,56,57,57,57,62,62,63,63,64,64,64,64,64,64,64,64,64,65,65,65,65,65,65,67,67,68,68,68,68,68,68,68,68,68,69,69,69,69,69,69,71,71,72,72,74,74,74,76,76,76,76,77,78,77,78,82,82,83,83,84,84,86,86,86,86,87,87,87,87,90,90,90,91,91,93,93,93,93,96,96,96,99,99,99,99,100,100,100,102,102,102,102,104,104,106,106,108,108,108,109,0,0,4,5,6,7,8,0,0,0};
	/**
	 * Writes the whole page into jteOutput. The body is an anonymous HtmlContent handed to the
	 * layout, so the page markup is produced when the layout calls writeTo, inside the layout's
	 * own markup.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<ArtistCluster> clusters, int highConfidenceCount, int totalAffectedTracks, boolean artistApplyLocked, boolean artistBulkLocked) {
		jteOutput.writeContent("\n");
		// The localized page title goes to the layout; the same key is reused for the subpage
		// header below.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.artists"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page stats-page--wide\" hx-boost=\"false\" hx-disinherit=\"select\">\n    ");
				gg.jte.generated.precompiled.cleanup.Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.artists"));
				jteOutput.writeContent("\n    <p class=\"stat-category-count\">");
				// jte escapes user content by the current HTML context, so each dynamic value is
				// preceded by setContext naming the enclosing tag and, inside an attribute, the
				// attribute; the attribute name is set back to null once the value is written.
				jteOutput.setContext("p", null);
				// Both numbers are passed to the message, so a list of 3 groups touching 40 tracks
				// formats the key with 3 and 40.
				jteOutput.writeUserContent(Messages.t("cleanup.artists.groups_affected", clusters.size(), totalAffectedTracks));
				jteOutput.writeContent("</p>\n\n    ");
				// With no groups only the "none" message is written; no bulk bar and no table are
				// rendered, whatever the other parameters are.
				if (clusters.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"cleanup-empty\"><p>");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("cleanup.artists.none"));
					jteOutput.writeContent("</p></div>\n    ");
				} else {
					jteOutput.writeContent("\n\n    ");
					// The bulk bar appears only for a positive highConfidenceCount; zero or a
					// negative value hides it.
					if (highConfidenceCount > 0) {
						jteOutput.writeContent("\n    <div class=\"artist-bulk-bar\">\n        <span class=\"artist-bulk-info\">");
						jteOutput.setContext("span", null);
						// The second argument is a plural suffix: a count of 1 gives an empty
						// string, a count of 3 gives "s".
						jteOutput.writeUserContent(Messages.t("cleanup.artists.high_groups", highConfidenceCount, highConfidenceCount > 1 ? "s" : ""));
						jteOutput.writeContent("</span>\n        ");
						// When bulk apply is locked, the gated action markup with the same label
						// and button classes is rendered instead of a button that posts.
						if (artistBulkLocked) {
							jteOutput.writeContent("\n        ");
							gg.jte.generated.precompiled.license.Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("cleanup.artists.apply_high"), "tool-btn tool-btn--primary");
							jteOutput.writeContent("\n        ");
						} else {
							jteOutput.writeContent("\n        <button class=\"tool-btn tool-btn--primary\"\n                hx-post=\"/cleanup/artists/apply-high-confidence\"\n                hx-target=\"body\"\n                hx-swap=\"none\">\n            ");
							jteOutput.setContext("button", null);
							jteOutput.writeUserContent(Messages.t("cleanup.artists.apply_high"));
							jteOutput.writeContent("\n        </button>\n        ");
						}
						jteOutput.writeContent("\n    </div>\n    ");
					}
					jteOutput.writeContent("\n\n    <div class=\"artist-cluster-table\">\n        <div class=\"artist-cluster-header\">\n            <span>");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("cleanup.artists.col.name"));
					jteOutput.writeContent("</span>\n            <span>");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("cleanup.artists.col.variants"));
					jteOutput.writeContent("</span>\n            <span class=\"acol-tracks\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("cleanup.artists.col.tracks"));
					jteOutput.writeContent("</span>\n            <span class=\"acol-conf\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("cleanup.artists.col.confidence"));
					jteOutput.writeContent("</span>\n            <span class=\"acol-actions\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("common.actions"));
					jteOutput.writeContent("</span>\n        </div>\n\n        ");
					// The loop keeps the index i because it builds the ids artist-detail-i and
					// artist-load-i. These are unique only within this page, and the name button's
					// hx-target, hx-indicator and aria-controls must name the same ids.
					for (var i = 0; i < clusters.size(); i++) {
						jteOutput.writeContent("\n        <div class=\"artist-cluster-row\"");
						var __jte_html_attribute_0 = clusters.get(i).suggestedCanonical().id();
						// The data-cluster-id attribute is written only when
						// TemplateUtils.isAttributeRendered accepts the value; a value it rejects,
						// such as null, drops the whole attribute.
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
							jteOutput.writeContent(" data-cluster-id=\"");
							jteOutput.setContext("div", "data-cluster-id");
							jteOutput.writeUserContent(__jte_html_attribute_0);
							jteOutput.setContext("div", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n            <div class=\"artist-cluster-summary\">\n                <div class=\"artist-name-cell\">\n                    <button type=\"button\" class=\"artist-name-link\"\n                            hx-get=\"/cleanup/artists/");
						// The detail request URL is built from the canonical id,
						// /cleanup/artists/{id}/detail, and its response replaces the inner HTML
						// of the matching artist-detail-i region.
						jteOutput.setContext("button", "hx-get");
						jteOutput.writeUserContent(clusters.get(i).suggestedCanonical().id());
						jteOutput.setContext("button", null);
						jteOutput.writeContent("/detail\"\n                            hx-target=\"#artist-detail-");
						jteOutput.setContext("button", "hx-target");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"\n                            hx-swap=\"innerHTML\"\n                            hx-select=\"unset\"\n                            hx-indicator=\"#artist-load-");
						jteOutput.setContext("button", "hx-indicator");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"\n                            data-busy=\"false\"\n                            aria-expanded=\"false\"\n                            aria-controls=\"artist-detail-");
						jteOutput.setContext("button", "aria-controls");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\">\n                        ");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(clusters.get(i).suggestedCanonical().name());
						jteOutput.writeContent("\n                        <span class=\"artist-chevron\">▼</span>\n                    </button>\n                </div>\n                <div class=\"artist-variants\">\n                    ");
						for (var variant : clusters.get(i).variants()) {
							jteOutput.writeContent("\n                    ");
							// A variant counts as the canonical one when its artist id equals the
							// cluster's suggested canonical id. That chip gets the canonical
							// class; every other variant gets the losing class. Both branches
							// write the same content.
							if (variant.artist().id().equals(clusters.get(i).suggestedCanonical().id())) {
								jteOutput.writeContent("\n                    <span class=\"chip chip--canonical\"");
								var __jte_html_attribute_1 = variant.artist().id();
								if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
									jteOutput.writeContent(" data-variant-id=\"");
									jteOutput.setContext("span", "data-variant-id");
									jteOutput.writeUserContent(__jte_html_attribute_1);
									jteOutput.setContext("span", null);
									jteOutput.writeContent("\"");
								}
								jteOutput.writeContent(">\n                        ");
								jteOutput.setContext("span", null);
								jteOutput.writeUserContent(variant.artist().name());
								// Each chip reads as the name followed by its track count, for
								// example "Name ×12".
								jteOutput.writeContent(" ×");
								jteOutput.setContext("span", null);
								jteOutput.writeUserContent(variant.trackCount());
								jteOutput.writeContent("\n                    </span>\n                    ");
							} else {
								jteOutput.writeContent("\n                    <span class=\"chip chip--losing\"");
								var __jte_html_attribute_2 = variant.artist().id();
								if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
									jteOutput.writeContent(" data-variant-id=\"");
									jteOutput.setContext("span", "data-variant-id");
									jteOutput.writeUserContent(__jte_html_attribute_2);
									jteOutput.setContext("span", null);
									jteOutput.writeContent("\"");
								}
								jteOutput.writeContent(">\n                        ");
								jteOutput.setContext("span", null);
								jteOutput.writeUserContent(variant.artist().name());
								jteOutput.writeContent(" ×");
								jteOutput.setContext("span", null);
								jteOutput.writeUserContent(variant.trackCount());
								jteOutput.writeContent("\n                    </span>\n                    ");
							}
							jteOutput.writeContent("\n                    ");
						}
						jteOutput.writeContent("\n                </div>\n                <div class=\"acol-tracks acluster-count\">");
						jteOutput.setContext("div", null);
						jteOutput.writeUserContent(clusters.get(i).totalTracks());
						jteOutput.writeContent("</div>\n                <div class=\"acol-conf\">\n                    <span class=\"confidence-badge confidence-badge--");
						jteOutput.setContext("span", "class");
						// The badge modifier class is the lower-cased enum constant name, so HIGH
						// gives confidence-badge--high.
						jteOutput.writeUserContent(clusters.get(i).confidence().name().toLowerCase());
						jteOutput.setContext("span", null);
						jteOutput.writeContent("\">\n                        ");
						jteOutput.setContext("span", null);
						// Only HIGH and MEDIUM have their own labels; any other confidence value
						// falls through to the low label.
						jteOutput.writeUserContent(clusters.get(i).confidence() == ArtistCluster.Confidence.HIGH ? Messages.t("cleanup.artists.high") : clusters.get(i).confidence() == ArtistCluster.Confidence.MEDIUM ? Messages.t("cleanup.artists.medium") : Messages.t("cleanup.artists.low"));
						jteOutput.writeContent("\n                    </span>\n                </div>\n                <div class=\"acol-actions\">\n                    ");
						// When per-row apply is locked, the gated action with the apply label
						// replaces the apply button; the skip button below is rendered in both
						// cases.
						if (artistApplyLocked) {
							jteOutput.writeContent("\n                    ");
							gg.jte.generated.precompiled.license.Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("action.apply"), "tool-btn tool-btn--apply");
							jteOutput.writeContent("\n                    ");
						} else {
							jteOutput.writeContent("\n                    <button class=\"tool-btn tool-btn--apply\"\n                            hx-post=\"/cleanup/artists/");
							jteOutput.setContext("button", "hx-post");
							jteOutput.writeUserContent(clusters.get(i).suggestedCanonical().id());
							jteOutput.setContext("button", null);
							jteOutput.writeContent("/apply\"\n                            hx-vals='{\"keepId\":\"");
							// hx-vals carries the canonical id as keepId in a single-quoted JSON
							// object, so the POST to /cleanup/artists/{id}/apply sends the id both
							// in the path and as a form value.
							jteOutput.setContext("button", "hx-vals");
							jteOutput.writeUserContent(clusters.get(i).suggestedCanonical().id());
							jteOutput.setContext("button", null);
							// The response replaces the whole enclosing row, because hx-target is
							// the closest .artist-cluster-row and the swap is outerHTML.
							jteOutput.writeContent("\"}'\n                            hx-target=\"closest .artist-cluster-row\"\n                            hx-swap=\"outerHTML\"\n                            data-busy=\"false\">");
							jteOutput.setContext("button", null);
							jteOutput.writeUserContent(Messages.t("cleanup.artists.apply_check"));
							jteOutput.writeContent("</button>\n                    ");
						}
						// Skip sends a DELETE to the group's canonical id URL and swaps its
						// response over the whole row, like apply does.
						jteOutput.writeContent("\n                    <button class=\"tool-btn\"\n                            hx-delete=\"/cleanup/artists/");
						jteOutput.setContext("button", "hx-delete");
						jteOutput.writeUserContent(clusters.get(i).suggestedCanonical().id());
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"\n                            hx-target=\"closest .artist-cluster-row\"\n                            hx-swap=\"outerHTML\"\n                            data-busy=\"false\">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(Messages.t("action.skip"));
						jteOutput.writeContent("</button>\n                </div>\n            </div>\n            <div class=\"detail-loading htmx-indicator\" id=\"artist-load-");
						// This id must match the name button's hx-indicator for the same i, so
						// htmx shows this loading line while that row's detail request is running.
						jteOutput.setContext("div", "id");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("div", null);
						jteOutput.writeContent("\">\n                <i class=\"fa-solid fa-hourglass-half\"></i> ");
						jteOutput.setContext("div", null);
						jteOutput.writeUserContent(Messages.t("cleanup.artists.loading_detail"));
						jteOutput.writeContent("\n            </div>\n            <div class=\"artist-cluster-detail\" id=\"artist-detail-");
						// The empty region is filled by the name button's detail request through
						// the matching artist-detail-i id.
						jteOutput.setContext("div", "id");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("div", null);
						jteOutput.writeContent("\" role=\"region\"></div>\n        </div>\n        ");
					}
					jteOutput.writeContent("\n    </div>\n    ");
				}
				jteOutput.writeContent("\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Unpacks the named parameters and casts them. highConfidenceCount, totalAffectedTracks and
	 * both lock flags are unboxed to primitives, so each of those keys must be present with a
	 * non-null value or the call throws a NullPointerException.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (List<ArtistCluster>)params.get("clusters"), (Integer)params.get("highConfidenceCount"), (Integer)params.get("totalAffectedTracks"), (Boolean)params.get("artistApplyLocked"), (Boolean)params.get("artistBulkLocked"));
	}
}
