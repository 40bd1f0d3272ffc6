/*
 * Renders the genre cleanup page as HTML into a jte output, placing its body inside the shared
 * page layout. The data comes from the arguments of render, and renderMap only unpacks a parameter
 * map into those arguments. The body has up to four parts in a fixed order: a statistics line, a
 * table of similar-genre clusters shown only when there are clusters, and either an empty message
 * or a sortable genre table with a merge panel. An inline script, written on every render, then
 * drives sorting, filtering, renaming, merging, deleting and cluster application through the data
 * attributes and element ids the markup sets. Each writeUserContent call is preceded by a
 * setContext call naming the enclosing tag and attribute, so jte escapes the value for that
 * position.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.core.GenreCluster;
import fr.zalritia.diggo.lib.metadata.GenreRecord;
import fr.zalritia.diggo.lib.metadata.GenreStats;

import java.util.List;

/**
 * Holds the template's name, its line table and two static entry points; it keeps no state between
 * calls.
 */
public final class JtegenresGenerated {
	/**
	 * Template path under the template root; it is the key the jte runtime uses to find this
	 * class.
	 */
	public static final String JTE_NAME = "cleanup/genres.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,0,0,0,0,0,0,13,13,13,15,15,16,16,16,17,17,17,19,19,20,20,20,23,23,23,24,24,24,25,25,25,26,26,26,27,27,27,30,30,31,31,31,31,31,31,31,31,31,35,35,35,35,36,36,36,36,39,39,39,39,42,42,42,42,44,44,44,49,49,50,50,51,51,51,51,51,51,52,52,53,53,53,53,53,53,54,54,55,55,57,57,57,59,59,59,59,60,60,60,64,64,65,65,66,66,68,68,68,69,69,71,71,71,71,74,74,74,78,78,78,78,79,79,79,79,82,82,84,84,86,86,87,87,87,88,88,90,90,90,92,92,92,92,92,92,92,92,92,98,98,98,101,101,101,103,103,103,106,106,107,107,107,107,108,108,108,108,108,108,108,108,108,108,108,108,108,108,108,108,108,108,108,108,108,108,108,108,108,110,110,110,110,110,110,110,110,110,110,110,110,110,111,111,111,111,112,112,112,115,115,116,116,116,117,117,119,119,119,121,121,122,122,123,123,124,124,124,124,124,124,124,125,125,125,125,125,125,125,125,125,125,125,126,126,129,129,132,135,135,135,135,135,135,137,137,137,137,137,137,137,137,137,141,141,141,142,142,142,146,146,363,401,401,401,403,0,0,8,9,10,11,0,0,0};

	/**
	 * Writes the whole page. clusters, genres and stats are dereferenced without null checks, so
	 * each must be non-null, and a null id inside a cluster variant would throw at the equals
	 * comparison further down. creditsLocked only decides whether merge and delete controls are
	 * real buttons or the gated-action component.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<GenreCluster> clusters, List<GenreRecord> genres, GenreStats stats, boolean creditsLocked) {
		jteOutput.writeContent("\n");
		// The body is passed as an anonymous HtmlContent, so it is written only when the layout
		// calls writeTo at the point where it places its content; the layout receives the
		// localized page title first.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.genres"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				// hx-boost is turned off for the page, and hx-disinherit stops descendants from
				// inheriting hx-select; this is why the cluster buttons further down can set
				// hx-select on their own.
				jteOutput.writeContent("\n<div class=\"stats-page\" hx-boost=\"false\" hx-disinherit=\"select\">\n    ");
				gg.jte.generated.precompiled.cleanup.Jte_subpage_headerGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.genres"));
				jteOutput.writeContent("\n    <p class=\"home-links\"><a class=\"home-link\" href=\"/cleanup/genre-normalize\" hx-boost=\"false\">");
				// The attribute argument is null here because the message is written as text
				// inside the element, not as an attribute value.
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("action.normalize_genres"));
				jteOutput.writeContent("</a></p>\n            <p class=\"stat-category-count\">");
				jteOutput.setContext("p", null);
				// Fills the statistics message with three numbers in order: total genres, orphan
				// count and number of clusters. For example 120 genres, 7 orphans and 3 clusters
				// gives the arguments 120, 7 and 3.
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.stats", stats.totalGenres(), stats.orphanCount(), clusters.size()));
				jteOutput.writeContent("</p>\n\n    ");
				// When there are no clusters, the heading, the column header and all cluster rows
				// are left out.
				if (!clusters.isEmpty()) {
					jteOutput.writeContent("\n    <h2 class=\"genre-section-title\">");
					jteOutput.setContext("h2", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.similar_section"));
					jteOutput.writeContent("</h2>\n    <div class=\"artist-cluster-table genre-cluster-table\">\n        <div class=\"artist-cluster-header\">\n            <span>");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.genre"));
					jteOutput.writeContent("</span>\n            <span>");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.col.variants"));
					jteOutput.writeContent("</span>\n            <span class=\"acol-tracks\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.items"));
					jteOutput.writeContent("</span>\n            <span class=\"acol-conf\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.artists.col.confidence"));
					jteOutput.writeContent("</span>\n            <span class=\"acol-actions\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.actions"));
					jteOutput.writeContent("</span>\n        </div>\n\n        ");
					// An index loop is used because i builds the paired element ids. For i = 2,
					// the name button targets #genre-detail-2 and uses #genre-load-2 as its
					// indicator, and the divs written at the end of the row carry exactly those
					// ids, so each index must appear once per page.
					for (int i = 0; i < clusters.size(); i++) {
						jteOutput.writeContent("\n        <div class=\"artist-cluster-row genre-cluster-row\"");
						String clusterId = clusters.get(i).canonicalId();
						// The data-cluster-id attribute, including its name, is written only when
						// jte's attribute check accepts the value, so a null id leaves the row
						// without it.
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(clusterId)) {
							jteOutput.writeContent(" data-cluster-id=\"");
							jteOutput.setContext("div", "data-cluster-id");
							jteOutput.writeUserContent(clusterId);
							jteOutput.setContext("div", null);
							jteOutput.writeContent("\"");
						}
						// The button fetches the cluster detail from a URL built from canonicalId
						// and places it in the row's own detail div.
						jteOutput.writeContent(">\n            <div class=\"artist-cluster-summary\">\n                <div class=\"artist-name-cell\">\n                    <button type=\"button\" class=\"artist-name-link\"\n                            hx-get=\"/cleanup/genres/clusters/");
						jteOutput.setContext("button", "hx-get");
						jteOutput.writeUserContent(clusters.get(i).canonicalId());
						jteOutput.setContext("button", null);
						jteOutput.writeContent("/detail\"\n                            hx-target=\"#genre-detail-");
						jteOutput.setContext("button", "hx-target");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"\n                            hx-swap=\"innerHTML\"\n                            hx-select=\"unset\"\n                            hx-indicator=\"#genre-load-");
						jteOutput.setContext("button", "hx-indicator");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"\n                            data-busy=\"false\"\n                            aria-expanded=\"false\"\n                            aria-controls=\"genre-detail-");
						jteOutput.setContext("button", "aria-controls");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("button", null);
						// A single click both toggles is-expanded on the row and fires the htmx
						// request, so every click fetches the detail again, even when it collapses
						// the row.
						jteOutput.writeContent("\"\n                            onclick=\"this.closest('.genre-cluster-row').classList.toggle('is-expanded')\">\n                        ");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(clusters.get(i).suggestedCanonical().name());
						jteOutput.writeContent("\n                        <span class=\"artist-chevron\">▼</span>\n                    </button>\n                </div>\n                <div class=\"artist-variants\">\n                    ");
						// Marks as canonical the variant whose genre id equals the suggested
						// canonical genre's id; every other variant is shown as a losing chip.
						// Each chip shows the name and count, for example "Rock ×42".
						for (GenreCluster.Variant variant : clusters.get(i).variants()) {
							jteOutput.writeContent("\n                    ");
							if (variant.genre().id().equals(clusters.get(i).suggestedCanonical().id())) {
								jteOutput.writeContent("\n                    <span class=\"chip chip--canonical\">");
								jteOutput.setContext("span", null);
								jteOutput.writeUserContent(variant.genre().name());
								jteOutput.writeContent(" ×");
								jteOutput.setContext("span", null);
								jteOutput.writeUserContent(variant.trackCount());
								jteOutput.writeContent("</span>\n                    ");
							} else {
								jteOutput.writeContent("\n                    <span class=\"chip chip--losing\">");
								jteOutput.setContext("span", null);
								jteOutput.writeUserContent(variant.genre().name());
								jteOutput.writeContent(" ×");
								jteOutput.setContext("span", null);
								jteOutput.writeUserContent(variant.trackCount());
								jteOutput.writeContent("</span>\n                    ");
							}
							jteOutput.writeContent("\n                    ");
						}
						jteOutput.writeContent("\n                </div>\n                <div class=\"acol-tracks acluster-count\">");
						jteOutput.setContext("div", null);
						// The total track count of the cluster, shown in the items column.
						jteOutput.writeUserContent(clusters.get(i).totalTracks());
						jteOutput.writeContent("</div>\n                <div class=\"acol-conf\">\n                    <span class=\"confidence-badge confidence-badge--");
						jteOutput.setContext("span", "class");
						// The lower-cased enum name becomes a CSS modifier, for example HIGH gives
						// confidence-badge--high.
						jteOutput.writeUserContent(clusters.get(i).confidence().name().toLowerCase());
						jteOutput.setContext("span", null);
						jteOutput.writeContent("\">\n                        ");
						jteOutput.setContext("span", null);
						// Only HIGH gets the high label; every other confidence value is shown
						// with the medium label.
						jteOutput.writeUserContent(clusters.get(i).confidence() == fr.zalritia.diggo.core.GenreCluster.Confidence.HIGH ? fr.zalritia.diggo.lib.web.Messages.t("cleanup.artists.high") : fr.zalritia.diggo.lib.web.Messages.t("cleanup.artists.medium"));
						jteOutput.writeContent("\n                    </span>\n                </div>\n                <div class=\"acol-actions\">\n                    ");
						// When locked, the gated-action component replaces the merge button. The
						// unlocked button only clicks the row's name button, which loads the
						// detail panel where the merge is actually applied.
						if (creditsLocked) {
							jteOutput.writeContent("\n                    ");
							gg.jte.generated.precompiled.license.Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.merge_into"), "tool-btn");
							jteOutput.writeContent("\n                    ");
						} else {
							jteOutput.writeContent("\n                    <button type=\"button\" class=\"tool-btn\"\n                            onclick=\"this.closest('.genre-cluster-row').querySelector('.artist-name-link').click()\">");
							jteOutput.setContext("button", null);
							jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.merge_into"));
							jteOutput.writeContent("</button>\n                    ");
						}
						// The skip button is written whether or not credits are locked. Its DELETE
						// response replaces the whole cluster row, because the target is the
						// closest row and the swap is outerHTML.
						jteOutput.writeContent("\n                    <button class=\"tool-btn\"\n                            hx-delete=\"/cleanup/genres/clusters/");
						jteOutput.setContext("button", "hx-delete");
						jteOutput.writeUserContent(clusters.get(i).canonicalId());
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"\n                            hx-target=\"closest .genre-cluster-row\"\n                            hx-swap=\"outerHTML\"\n                            data-busy=\"false\">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("action.skip"));
						// The loading indicator and the detail container are both indexed by i,
						// and they must match the hx-indicator and hx-target values written in the
						// summary above.
						jteOutput.writeContent("</button>\n                </div>\n            </div>\n            <div class=\"artist-cluster-detail\">\n                <div id=\"genre-load-");
						jteOutput.setContext("div", "id");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("div", null);
						jteOutput.writeContent("\" class=\"detail-loading htmx-indicator\"><i class=\"fa-solid fa-hourglass-half fa-spin\"></i></div>\n                <div id=\"genre-detail-");
						jteOutput.setContext("div", "id");
						jteOutput.writeUserContent(i);
						jteOutput.setContext("div", null);
						jteOutput.writeContent("\"></div>\n            </div>\n        </div>\n        ");
					}
					jteOutput.writeContent("\n    </div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// An empty genre list shows only a message, so the search input, the genre table
				// and the merge panel are absent; the script checks for the two inputs before
				// using them.
				if (genres.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"cleanup-empty\"><p>");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.none"));
					jteOutput.writeContent("</p></div>\n    ");
				} else {
					jteOutput.writeContent("\n\n    <h2 class=\"genre-section-title\">");
					jteOutput.setContext("h2", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.all_section"));
					// The search input filters rows as the user types: the script lower-cases both
					// the query and each row's data-genre-name and hides rows that do not contain
					// the query as a substring. Only rows with data-genre-id are filtered.
					jteOutput.writeContent("</h2>\n    <div class=\"genre-toolbar\">\n        <input type=\"text\" id=\"search-input\"");
					String filterPlaceholder = fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.filter");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(filterPlaceholder)) {
						jteOutput.writeContent(" placeholder=\"");
						jteOutput.setContext("input", "placeholder");
						jteOutput.writeUserContent(filterPlaceholder);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					// Each header calls toggleSort with the same key as its sort-indicator span's
					// data-sort. Clicking the same column again flips the direction, and a new
					// column starts ascending; for example, clicking count twice sorts ascending
					// and then descending, and the arrow changes from ↑ to ↓.
					jteOutput.writeContent(" class=\"search-input\">\n    </div>\n\n    <div class=\"genre-table\">\n        <div class=\"genre-row genre-header\">\n            <div class=\"genre-name-col sort-header\" onclick=\"toggleSort('name')\">\n                ");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.genre"));
					jteOutput.writeContent(" <span class=\"sort-indicator\" data-sort=\"name\">↕</span>\n            </div>\n            <div class=\"genre-count-col sort-header\" onclick=\"toggleSort('count')\">\n                ");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.items"));
					jteOutput.writeContent(" <span class=\"sort-indicator\" data-sort=\"count\">↕</span>\n            </div>\n            <div class=\"genre-actions-col\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.actions"));
					jteOutput.writeContent("</div>\n        </div>\n\n        ");
					// Rows are written in list order; any client-side sort later reorders them by
					// appending them back to the table.
					for (GenreRecord genre : genres) {
						jteOutput.writeContent("\n        <div class=\"genre-row");
						jteOutput.setContext("div", "class");
						// The leading space keeps row-orphan separate from genre-row inside one
						// class attribute; non-orphans get an empty suffix.
						jteOutput.writeUserContent(genre.isOrphan() ? " row-orphan" : "");
						jteOutput.setContext("div", null);
						jteOutput.writeContent("\"\n            ");
						// These three data attributes feed the script. The sort reads
						// data-genre-name lower-cased, or data-track-count through parseInt. The
						// filter and the merge candidate list select rows by data-genre-id, and
						// toggleMerge and toggleDelete find the source row by the same attribute.
						String genreId = genre.id();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(genreId)) {
							jteOutput.writeContent(" data-genre-id=\"");
							jteOutput.setContext("div", "data-genre-id");
							jteOutput.writeUserContent(genreId);
							jteOutput.setContext("div", null);
							jteOutput.writeContent("\"");
						}
						String genreName = genre.name();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(genreName)) {
							jteOutput.writeContent(" data-genre-name=\"");
							jteOutput.setContext("div", "data-genre-name");
							jteOutput.writeUserContent(genreName);
							jteOutput.setContext("div", null);
							jteOutput.writeContent("\"");
						}
						int trackCount = genre.trackCount();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(trackCount)) {
							jteOutput.writeContent(" data-track-count=\"");
							jteOutput.setContext("div", "data-track-count");
							jteOutput.writeUserContent(trackCount);
							jteOutput.setContext("div", null);
							jteOutput.writeContent("\"");
						}
						// The search link puts the name between %22 quotes, encoded as UTF-8 form
						// data, and a null name becomes empty. For example, "Hip Hop" gives
						// /tracks?q=genre:%22Hip+Hop%22&from=cleanup once the browser reads the
						// &amp; entity.
						jteOutput.writeContent(">\n            <div class=\"genre-name-col\">\n                <a href=\"/tracks?q=genre:%22");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(java.net.URLEncoder.encode(genre.name() == null ? "" : genre.name(), java.nio.charset.StandardCharsets.UTF_8));
						jteOutput.setContext("a", null);
						jteOutput.writeContent("%22&amp;from=cleanup\" class=\"genre-name-link\"");
						String searchTitle = fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.search_tracks");
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(searchTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("a", "title");
							jteOutput.writeUserContent(searchTitle);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						// A double-click calls startEdit with the genre id written into a
						// JavaScript string. It swaps the span for a text input, and a changed
						// value is POSTed as JSON to the rename endpoint. The page then reloads
						// even when the server reports failure, after an alert in that case. An
						// unchanged or cancelled edit puts back a fresh span with its own
						// double-click handler.
						jteOutput.writeContent(">\n                    <span class=\"genre-name\" ondblclick=\"event.preventDefault(); startEdit(this, '");
						jteOutput.setContext("span", "ondblclick");
						jteOutput.writeUserContent(genre.id());
						jteOutput.setContext("span", null);
						jteOutput.writeContent("')\">\n                        ");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(genre.name());
						jteOutput.writeContent("\n                    </span>\n                </a>\n                ");
						if (genre.isOrphan()) {
							jteOutput.writeContent("\n                <span class=\"badge badge-orphan\">");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.unused"));
							jteOutput.writeContent("</span>\n                ");
						}
						jteOutput.writeContent("\n            </div>\n            <div class=\"genre-count-col\">");
						jteOutput.setContext("div", null);
						jteOutput.writeUserContent(genre.trackCount());
						jteOutput.writeContent("</div>\n            <div class=\"genre-actions-col\">\n                ");
						// Locked credits replace both the merge and delete buttons with a single
						// gated action, so no delete control is rendered in that state.
						if (creditsLocked) {
							jteOutput.writeContent("\n                ");
							gg.jte.generated.precompiled.license.Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.merge_into"), "tool-btn");
							jteOutput.writeContent("\n                ");
						} else {
							// toggleMerge opens the merge panel for this genre. Every other row
							// with data-genre-id becomes a candidate, sorted by name with
							// localeCompare. The previous search text and selected target are
							// cleared, and the source id is stored on merge-source-name for
							// confirmMerge.
							jteOutput.writeContent("\n                <button class=\"tool-btn\" onclick=\"toggleMerge('");
							jteOutput.setContext("button", "onclick");
							jteOutput.writeUserContent(genre.id());
							jteOutput.setContext("button", null);
							jteOutput.writeContent("')\">");
							jteOutput.setContext("button", null);
							jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.merge_into"));
							// The track count is written as a bare number so that toggleDelete can
							// compare it with === 0. A count of 0 asks with the unused message and
							// calls DELETE on the genre URL; any other count, for example 5, asks
							// with the used message including 5 and calls the delete-with-tracks
							// URL. Either way, the page reloads only on success.
							jteOutput.writeContent("</button>\n                <button class=\"tool-btn tool-btn--danger\" onclick=\"toggleDelete('");
							jteOutput.setContext("button", "onclick");
							jteOutput.writeUserContent(genre.id());
							jteOutput.setContext("button", null);
							jteOutput.writeContent("', ");
							jteOutput.setContext("button", "onclick");
							jteOutput.writeUserContent(genre.trackCount());
							jteOutput.setContext("button", null);
							jteOutput.writeContent(")\">");
							jteOutput.setContext("button", null);
							jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("action.delete"));
							jteOutput.writeContent("</button>\n                ");
						}
						jteOutput.writeContent("\n            </div>\n        </div>\n        ");
					}
					jteOutput.writeContent("\n    </div>\n\n    ");
					// The overlay and the panel open together when toggleMerge adds the open
					// class, and both close when the overlay is clicked. merge-source-name
					// receives the quoted source name as text and the source id as a data
					// attribute.
					jteOutput.writeContent("\n    <div id=\"merge-panel-overlay\" class=\"merge-panel-overlay\" onclick=\"closeMergePanel()\"></div>\n    <div id=\"merge-panel\" class=\"merge-panel\">\n        <div class=\"merge-panel-header\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("action.merge"));
					jteOutput.writeContent(" <span id=\"merge-source-name\"></span> ");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.into"));
					// The candidate search hides the divs in merge-candidates whose text does not
					// contain the lower-cased query; each candidate's text comes from the
					// js.genres.items message filled with the name and track count.
					jteOutput.writeContent("</div>\n        <div class=\"merge-panel-body\">\n            <input type=\"text\" id=\"merge-search-input\" class=\"merge-panel-input\"");
					String targetPlaceholder = fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.search_target");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(targetPlaceholder)) {
						jteOutput.writeContent(" placeholder=\"");
						jteOutput.setContext("input", "placeholder");
						jteOutput.writeUserContent(targetPlaceholder);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					// Clicking a candidate stores its id as the selected target and highlights
					// only that div. Confirm without a selection shows an alert and sends nothing;
					// otherwise it POSTs source and target ids to the merge-into URL, closing the
					// panel and reloading on success.
					jteOutput.writeContent(">\n            <div id=\"merge-candidates\" style=\"max-height: 200px; overflow-y: auto; margin-bottom: 1rem;\"></div>\n        </div>\n        <div class=\"merge-panel-buttons\">\n            <button class=\"btn-confirm\" onclick=\"confirmMerge()\">✓ ");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("action.merge"));
					jteOutput.writeContent("</button>\n            <button class=\"btn-cancel\" onclick=\"closeMergePanel()\">✕ ");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("action.cancel"));
					jteOutput.writeContent("</button>\n        </div>\n    </div>\n\n    ");
				}
				// The script is written on every render, even when the genre table is absent.
				// Functions that look up search-input or merge-search-input check for null first,
				// but toggleMerge and toggleDelete assume their rows exist. The t and tf helpers
				// fall back to the raw key when DiggoI18n is missing. tf replaces only the first
				// occurrence of each {n} placeholder. In startEdit, finish runs only once: blur also calls
				// finish(true), and removing the input on Escape fires blur, which must not save the cancel.
				jteOutput.writeContent("\n</div>\n\n<script>\n    function t(key) {\n        return (window.DiggoI18n && window.DiggoI18n[key]) || key;\n    }\n    function tf(key) {\n        var s = t(key);\n        for (var i = 1; i < arguments.length; i++) {\n            s = s.replace('{' + (i - 1) + '}', arguments[i]);\n        }\n        return s;\n    }\n    let currentSort = { column: 'name', direction: 'asc' };\n    let selectedMergeTarget = null;\n\n    function toggleSort(column) {\n        if (currentSort.column === column) {\n            currentSort.direction = currentSort.direction === 'asc' ? 'desc' : 'asc';\n        } else {\n            currentSort.column = column;\n            currentSort.direction = 'asc';\n        }\n        updateSortIndicators();\n        sortAndRenderGenres();\n    }\n\n    function updateSortIndicators() {\n        document.querySelectorAll('.sort-indicator').forEach(el => {\n            if (el.dataset.sort === currentSort.column) {\n                el.setAttribute('data-direction', currentSort.direction);\n                el.textContent = currentSort.direction === 'asc' ? '↑' : '↓';\n            } else {\n                el.removeAttribute('data-direction');\n                el.textContent = '↕';\n            }\n        });\n    }\n\n    function sortAndRenderGenres() {\n        const table = document.querySelector('.genre-table');\n        if (!table) return;\n        const rows = Array.from(table.querySelectorAll('.genre-row:not(.genre-header)'));\n\n        rows.sort((a, b) => {\n            let aVal, bVal;\n            if (currentSort.column === 'name') {\n                aVal = a.dataset.genreName.toLowerCase();\n                bVal = b.dataset.genreName.toLowerCase();\n            } else if (currentSort.column === 'count') {\n                aVal = parseInt(a.dataset.trackCount);\n                bVal = parseInt(b.dataset.trackCount);\n            }\n\n            if (aVal < bVal) return currentSort.direction === 'asc' ? -1 : 1;\n            if (aVal > bVal) return currentSort.direction === 'asc' ? 1 : -1;\n            return 0;\n        });\n\n        rows.forEach(row => table.appendChild(row));\n    }\n\n    var searchInput = document.getElementById('search-input');\n    if (searchInput) {\n        searchInput.addEventListener('input', function(e) {\n            const query = e.target.value.toLowerCase();\n            document.querySelectorAll('.genre-row[data-genre-id]').forEach(row => {\n                const name = row.getAttribute('data-genre-name').toLowerCase();\n                row.style.display = name.includes(query) ? '' : 'none';\n            });\n        });\n    }\n\n    function startEdit(span, genreId) {\n        var input = document.createElement('input');\n        input.className = 'genre-input-edit';\n        input.type = 'text';\n        input.value = span.textContent;\n        span.parentNode.replaceChild(input, span);\n        input.focus();\n        input.select();\n        var done = false;\n\n        function finish(save) {\n            if (done) return;\n            done = true;\n            if (save && input.value !== span.textContent) {\n                fetch('/cleanup/genres/' + genreId + '/rename', {\n                    method: 'POST',\n                    headers: { 'Content-Type': 'application/json' },\n                    body: JSON.stringify({ newName: input.value })\n                })\n                .then(r => r.json())\n                .then(data => {\n                    if (!data.success) {\n                        DiggoAlert.show(tf('js.genres.error', data.error));\n                    }\n                    location.reload();\n                });\n            } else {\n                var newSpan = document.createElement('span');\n                newSpan.className = 'genre-name';\n                newSpan.ondblclick = function() { startEdit(newSpan, genreId); };\n                newSpan.textContent = span.textContent;\n                input.parentNode.replaceChild(newSpan, input);\n            }\n        }\n\n        input.addEventListener('keydown', e => {\n            if (e.key === 'Enter') finish(true);\n            if (e.key === 'Escape') finish(false);\n        });\n        input.addEventListener('blur', () => finish(true));\n    }\n\n    var mergeSearch = document.getElementById('merge-search-input');\n    if (mergeSearch) {\n        mergeSearch.addEventListener('input', function(e) {\n            const query = e.target.value.toLowerCase();\n            document.querySelectorAll('#merge-candidates div').forEach(div => {\n                div.style.display = div.textContent.toLowerCase().includes(query) ? '' : 'none';\n            });\n        });\n    }\n\n    function toggleMerge(genreId) {\n        const row = document.querySelector('[data-genre-id=\"' + genreId + '\"]');\n        const genreName = row.dataset.genreName;\n        const allGenres = Array.from(document.querySelectorAll('.genre-table [data-genre-id]'))\n            .filter(r => r.dataset.genreId !== genreId)\n            .sort((a, b) => a.dataset.genreName.localeCompare(b.dataset.genreName));\n\n        document.getElementById('merge-source-name').textContent = '\"' + genreName + '\"';\n        document.getElementById('merge-search-input').value = '';\n        selectedMergeTarget = null;\n\n        const candidates = document.getElementById('merge-candidates');\n        candidates.innerHTML = '';\n        allGenres.forEach(g => {\n            const div = document.createElement('div');\n            div.style.cssText = 'padding: 0.5rem; cursor: pointer; border-radius: 4px; margin-bottom: 0.3rem; background: rgba(148,163,184,.1);';\n            div.textContent = tf('js.genres.items', g.dataset.genreName, g.dataset.trackCount);\n            div.onclick = () => {\n                selectedMergeTarget = g.dataset.genreId;\n                document.getElementById('merge-candidates').querySelectorAll('div').forEach(el => el.style.background = 'rgba(148,163,184,.1)');\n                div.style.background = 'rgba(59,130,246,.3)';\n            };\n            candidates.appendChild(div);\n        });\n\n        document.getElementById('merge-panel-overlay').classList.add('open');\n        document.getElementById('merge-panel').classList.add('open');\n        document.getElementById('merge-source-name').dataset.sourceId = genreId;\n    }\n\n    function closeMergePanel() {\n        document.getElementById('merge-panel-overlay').classList.remove('open');\n        document.getElementById('merge-panel').classList.remove('open');\n        selectedMergeTarget = null;\n    }\n\n    function confirmMerge() {\n        if (!selectedMergeTarget) {\n            DiggoAlert.show(t('js.genres.select_target'));\n            return;\n        }\n        const sourceId = document.getElementById('merge-source-name').dataset.sourceId;\n        fetch('/cleanup/genres/' + sourceId + '/merge-into/' + selectedMergeTarget, {method: 'POST'})\n            .then(r => r.json())\n            .then(data => {\n                if (data.success) {\n                    closeMergePanel();\n                    location.reload();\n                } else {\n                    DiggoAlert.show(tf('js.genres.error', data.error));\n                }\n            });\n    }\n\n    function toggleDelete(genreId, trackCount) {\n        const row = document.querySelector('[data-genre-id=\"' + genreId + '\"]');\n        const genreName = row.dataset.genreName;\n\n        if (trackCount === 0) {\n            DiggoConfirm.ask({ message: tf('js.genres.delete_unused', genreName), danger: true }).then(function (ok) {\n                if (!ok) return;\n                fetch('/cleanup/genres/' + genreId, {method: 'DELETE'})\n                .then(r => r.json())\n                .then(data => {\n                    if (data.success) location.reload();\n                    else DiggoAlert.show(tf('js.genres.error', data.error));\n                });\n            });\n        } else {\n            DiggoConfirm.ask({ message: tf('js.genres.delete_used', genreName, trackCount), danger: true }).then(function (ok) {\n                if (!ok) return;\n                fetch('/cleanup/genres/' + genreId + '/delete-with-tracks', {method: 'DELETE'})\n                .then(r => r.json())\n                .then(data => {\n                    if (data.success) location.reload();\n                    else DiggoAlert.show(tf('js.genres.error', data.error));\n                });\n            });\n        }\n    }\n\n    function genreDetailSelectionChanged(el) {\n        var root = el.closest('.detail-inner');\n        if (!root) return;\n        var cid = root.dataset.canonicalId;\n        var radio = root.querySelector('input[type=radio]:checked');\n        var other = document.getElementById('genre-target-' + cid);\n        var btn = document.getElementById('genre-apply-btn-' + cid);\n        if (!btn) return;\n        var name = radio ? radio.dataset.name : root.dataset.suggestedName;\n        var total = parseInt(root.dataset.totalTracks, 10) || 0;\n        var moving = total;\n        if (other && other.value.trim()) {\n            name = other.value.trim();\n            ");
				// The apply label counts the tracks that will move. A typed target name moves the
				// whole cluster total; a checked radio moves the total minus the kept variant's
				// count, floored at 0. For example, a total of 50 with a kept variant of 30 gives
				// 20, and exactly 1 uses the singular message. Apply sends targetGenreName when
				// text is typed, otherwise keepId, taken from the checked radio or else
				// canonicalId. On success it removes the cluster row, or reloads when the row is
				// gone.
				jteOutput.writeContent("\n            moving = total;\n        } else if (radio) {\n            var keepCount = parseInt(radio.dataset.trackCount, 10) || 0;\n            moving = Math.max(0, total - keepCount);\n        }\n        var label = moving === 1\n            ? tf('js.genres.apply_merge_one', name)\n            : tf('js.genres.apply_merge', moving, name);\n        btn.childNodes[0].textContent = label;\n    }\n\n    function submitGenreClusterApply(btn, canonicalId) {\n        var root = btn.closest('.detail-inner');\n        var radio = root.querySelector('input[type=radio]:checked');\n        var other = document.getElementById('genre-target-' + canonicalId);\n        var keepId = radio ? radio.value : canonicalId;\n        var body = new URLSearchParams();\n        if (other && other.value.trim()) {\n            body.set('targetGenreName', other.value.trim());\n        } else {\n            body.set('keepId', keepId);\n        }\n        fetch('/cleanup/genres/clusters/' + canonicalId + '/apply', {\n            method: 'POST',\n            headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n            body: body.toString()\n        }).then(function(r) {\n            if (r.ok) {\n                var row = btn.closest('.genre-cluster-row');\n                if (row) row.remove();\n                else location.reload();\n            } else {\n                r.text().then(function(t) { DiggoAlert.show(t || 'Error'); });\n            }\n        });\n    }\n</script>\n");
			}
		}, false);
		jteOutput.writeContent("\n\n");
	}

	/**
	 * Pulls each argument from the map by name and casts it. The list casts are unchecked, so
	 * wrong element types only fail where elements are used. A missing or null creditsLocked
	 * throws on unboxing, and a value of the wrong type throws ClassCastException before anything
	 * is written.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		gg.jte.generated.precompiled.cleanup.JtegenresGenerated.render(jteOutput, jteHtmlInterceptor, (List<GenreCluster>)params.get("clusters"), (List<GenreRecord>)params.get("genres"), (GenreStats)params.get("stats"), (boolean)params.get("creditsLocked"));
	}
}
