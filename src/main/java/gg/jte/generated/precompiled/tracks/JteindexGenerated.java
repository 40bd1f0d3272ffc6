/*
 * Renders the full tracks page inside the shared layout template. The body is an anonymous
 * HtmlContent whose writeTo the layout calls: an optional deleted flash, then a layout div holding
 * the sources sidebar (only when the library allows playlists), the main section with breadcrumb,
 * folder or playlist context, the remote catalog pane for the REMOTE profile, and the search bar,
 * banner and table when showSearch is set, then the filter panel. After that come the selection
 * bar, the export, move and create dialogs, and their page scripts. Most of render's parameters
 * are passed straight to nested templates. renderMap unpacks a parameter map into them.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.core.FacetService;
import fr.zalritia.diggo.core.PlaylistStats;
import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.core.SortKey;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.catalog.CatalogTrackRow;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.search.FacetBucket;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.web.DiscoverSearchView;
import fr.zalritia.diggo.lib.web.LibraryViewSupport;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.SourcePanelRow;
import fr.zalritia.diggo.lib.web.TrackScoreHints;
import fr.zalritia.diggo.lib.web.WebLayoutInfo;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.generated.precompiled.playlists.Jte_actionsGenerated;
import gg.jte.generated.precompiled.playlists.Jte_detailGenerated;
import gg.jte.generated.precompiled.playlists.Jte_treeGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JteindexGenerated {
	public static final String JTE_NAME = "tracks/index.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,0,0,0,0,0,0,97,97,98,98,98,99,99,100,100,100,101,101,102,102,102,102,102,102,102,103,103,104,104,111,111,111,115,115,115,115,115,115,115,115,115,116,116,116,116,116,116,116,116,116,118,118,120,120,120,122,122,124,124,125,125,127,127,128,128,128,129,129,130,130,131,131,132,132,133,133,137,137,137,138,138,138,141,141,142,142,142,142,142,142,142,142,142,142,142,142,143,143,144,144,146,146,146,146,146,146,147,147,147,147,147,147,149,149,152,152,155,155,155,155,156,156,156,157,157,157,160,163,166,166,166,166,166,166,166,166,166,169,169,169,169,169,169,169,169,169,173,179,181,181,182,182,184,184,186,186,186,188,188,188,188,189,189,189,192,192,196,196,197,197,197,197,197,197,197,197,197,199,199,201,201,201,202,202,202,202,202,202,202,202,204,204,205,205,205,205,205,205,205,205,205,207,207,207,207,207,207,207,207,207,208,208,208,208,208,208,208,208,208,209,209,209,211,211,212,212,213,213,213,213,213,213,213,213,213,215,215,215,215,215,215,215,215,215,217,217,217,220,220,221,221,222,222,225,225,225,225,225,225,225,225,225,226,226,226,226,226,226,226,226,226,227,227,227,227,227,227,227,227,227,228,228,228,228,228,228,228,228,228,230,230,230,230,230,230,230,230,230,232,232,232,232,232,232,232,232,232,234,234,234,237,237,242,242,242,243,243,243,245,245,247,247,247,248,248,248,250,250,254,265,266,266,266,268,268,270,270,271,271,272,276,277,277,281,281,281,282,282,283,283,283,284,284,285,285,285,285,285,285,285,285,285,286,286,286,286,286,286,286,286,286,286,286,286,286,286,286,286,286,289,289,291,291,293,293,295,295,296,296,297,313,314,314,316,316,318,318,318,318,318,318,318,318,318,319,319,319,319,319,319,319,319,319,322,322,322,325,325,325,327,327,329,333,333,333,333,333,333,333,333,333,334,334,334,334,334,334,334,334,334,336,336,336,339,339,339,339,339,339,339,339,339,344,344,344,349,349,349,349,349,349,349,349,349,350,350,350,350,350,350,350,350,350,351,351,351,351,351,351,351,351,351,352,352,352,352,352,352,352,352,352,353,353,353,353,353,353,353,353,353,354,354,354,354,354,354,354,354,354,356,356,356,359,359,359,359,359,359,359,359,359,364,364,364,369,369,369,371,371,371,382,382,383,383,383,383,383,383,383,383,383,390,390,392,392,392,393,0,0,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,60,61,62,63,64,65,66,67,68,69,70,71,72,73,74,75,76,77,78,79,80,81,82,83,84,85,86,87,88,89,90,91,92,93,94,95,0,0,0};

	/**
	 * Computes one flag up front and hands everything else to the layout body. The parameter list
	 * is passed through to the nested templates unchanged, apart from the playlist id given to the
	 * table, so adding or reordering a parameter also means updating renderMap's call.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, PlaylistTree tree, List<Track> tracks, String query, String queryEncoded, String browseQuery, String selectedPlaylistId, int page, int totalPages, int total, Map<String, List<String>> cueGrids, Map<String, String> cueDatas, Set<String> playableIds, Set<String> missingFileIds, Map<String, TrackScoreHints> scoreHints, Set<String> expandedFolderIds, List<SortKey> sortKeys, String sortParam, String dirParam, String highlightId, boolean deleted, QueryFacets facets, List<FacetBucket> genreFacets, List<FacetBucket> bpmFacets, List<FacetBucket> ratingFacets, FacetService.YearPanelFacets yearPanelFacets, Set<String> selectedGenres, Set<String> selectedKeys, Set<String> excludedKeys, Map<String, Integer> keyCounts, Set<String> selectedBpmBuckets, Set<Integer> selectedRatings, Set<Integer> selectedYearDecades, Set<Integer> selectedYears, int missingGenreCount, int missingBpmCount, int missingYearCount, PlaylistTreeNode selectedNode, String folderPath, String selectedFolderId, boolean playlistRemovable, String playlistRemovableId, String playlistName, String selectedFolderPath, PlaylistStats stats, AudioQuality playlistMedianQuality, Integer playlistMedianKbps, boolean showSearch, boolean fromCleanup, boolean sessionExpired, boolean freeSyncedBanner, int freeSyncedMissing, String freeSyncedClearUrl, Map<String, String> browsePathById, String allTracksLabel, String collectionProviderId, String tableProfile, List<SourcePanelRow> sourceRows, List<SourcePanelRow> sourceAddable, boolean hasSpotifyUserOAuth, Map<String, List<CatalogPlaylist>> catalogPlaylistsPreload, CatalogPlaylist remotePlaylist, List<CatalogTrackRow> remoteTracks, String catalogError, boolean canCatalogDownload, boolean canBandcampTrackDownload, Map<String, String> remoteInLibrary, Map<String, DiscoverSearchView.ProbableMatch> remoteProbable, CatalogSource remoteCatalogSource, String remoteRefreshUrl, String remoteRefreshTooltip, int remoteOwnedCount, int remoteProbableCount) {
		jteOutput.writeContent("\n");
		// Whether playlists can be shown depends on the library capabilities reported by
		// WebLayoutInfo. The flag is read once here and captured by the body below. It gates the
		// sources rail, the sidebar, the breadcrumb, the context panels and the left splitter, and
		// adds the no-playlists class.
		var showPlaylists = LibraryViewSupport.showPlaylists(WebLayoutInfo.libraryCapabilities());
		jteOutput.writeContent("\n");
		// The layout receives the translated page title and the body content. Nothing inside
		// writeTo runs until the layout calls it, so the body is written wherever the layout
		// places it.
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.tracks"), new HtmlContent() {
			@Override
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n");
				if (deleted) {
					jteOutput.writeContent("\n<div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("tracks.deleted_flash"));
					jteOutput.writeContent("</div>\n");
				}
				// The class value is built from two optional suffixes. With showSearch false and
				// showPlaylists false it reads "tracks-layout is-folder no-playlists"; with both
				// true it is just "tracks-layout".
				jteOutput.writeContent("\n<div class=\"tracks-layout");
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent(showSearch ? "" : " is-folder");
				jteOutput.setContext("div", null);
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent(showPlaylists ? "" : " no-playlists");
				jteOutput.setContext("div", null);
				// hx-boost="false" on this wrapper turns off htmx boosting for the links and forms
				// inside it unless a descendant turns it back on.
				jteOutput.writeContent("\" hx-boost=\"false\">\n    ");
				if (showPlaylists) {
					jteOutput.writeContent("\n    ");
					gg.jte.generated.precompiled.tracks.Jte_sources_railGenerated.render(jteOutput, jteHtmlInterceptor, collectionProviderId, sourceRows);
					jteOutput.writeContent("\n    <aside class=\"sidebar\"\n           data-pane=\"left\"\n           data-pane-default=\"240\"\n           data-pane-min=\"160\"\n           data-pane-max=\"480\">\n        <div class=\"pane-header\">\n            <h2>");
					jteOutput.setContext("h2", null);
					jteOutput.writeUserContent(Messages.t("tracks.sources.title"));
					jteOutput.writeContent("</h2>\n            <button type=\"button\"\n                    class=\"filter-panel-close sources-collapse\"\n                    data-pane-collapse=\"left\"\n                   ");
					// The same hide label is fetched twice, once for title and once for
					// aria-label. Each attribute is written only when
					// TemplateUtils.isAttributeRendered accepts the value, so a null value drops
					// the whole attribute instead of writing an empty one.
					String s = Messages.t("tracks.sources.hide");
					if (TemplateUtils.isAttributeRendered(s)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(s);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                   ");
					String s1 = Messages.t("tracks.sources.hide");
					if (TemplateUtils.isAttributeRendered(s1)) {
						jteOutput.writeContent(" aria-label=\"");
						jteOutput.setContext("button", "aria-label");
						jteOutput.writeUserContent(s1);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("><i class=\"fa-solid fa-angles-left\" aria-hidden=\"true\"></i></button>\n        </div>\n        ");
					// The playlist tree receives the selection, the expanded folders, the browse
					// paths and the catalog preload, so it can mark the current node and show
					// remote playlists without another request.
					Jte_treeGenerated.render(jteOutput, jteHtmlInterceptor, tree, selectedPlaylistId, expandedFolderIds, browsePathById, allTracksLabel, collectionProviderId, sourceRows, catalogPlaylistsPreload, hasSpotifyUserOAuth);
					jteOutput.writeContent("\n        <button type=\"button\" class=\"sources-add-link\" id=\"sources-manage\" aria-haspopup=\"dialog\" aria-controls=\"sources-manager\">\n            <i class=\"fa-solid fa-gear\" aria-hidden=\"true\"></i> ");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("tracks.sources.manage"));
					jteOutput.writeContent("\n        </button>\n        ");
					// The sources manager content is rendered in the same sidebar, after the
					// manage button that refers to it through aria-controls.
					gg.jte.generated.precompiled.tracks.Jte_sources_managerGenerated.render(jteOutput, jteHtmlInterceptor, sourceRows, sourceAddable);
					jteOutput.writeContent("\n    </aside>\n    ");
					// The left splitter takes the lower-case playlists label. Its last argument is
					// false here and true for the right splitter further down.
					gg.jte.generated.precompiled.tracks.Jte_pane_splitterGenerated.render(jteOutput, jteHtmlInterceptor, "left", Messages.t("tracks.pane.playlists_lc"), false);
					jteOutput.writeContent("\n    ");
				}
				jteOutput.writeContent("\n    <section class=\"track-main\">\n        ");
				// The back link to /cleanup is written only when the page was opened from cleanup,
				// and it sits above the breadcrumb.
				if (fromCleanup) {
					jteOutput.writeContent("\n        <a class=\"cleanup-back\" href=\"/cleanup\" hx-boost=\"false\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("cleanup.back"));
					jteOutput.writeContent("</a>\n        ");
				}
				jteOutput.writeContent("\n        ");
				if (showPlaylists) {
					jteOutput.writeContent("\n        ");
					gg.jte.generated.precompiled.tracks.Jte_breadcrumbGenerated.render(jteOutput, jteHtmlInterceptor, tree, selectedNode, selectedPlaylistId, collectionProviderId, tableProfile, remotePlaylist, remoteCatalogSource);
					jteOutput.writeContent("\n        ");
				}
				jteOutput.writeContent("\n        ");
				// The folder branch is tested first because it needs both selectedFolderId and
				// selectedNode, while the playlist branch below needs only selectedNode. Reversing
				// the order would show filesystem folders with the playlist context. With no
				// selected node neither panel is written.
				if (showPlaylists && selectedFolderId != null && selectedNode != null) {
					jteOutput.writeContent("\n        <details class=\"playlist-context filesystem-folder-context\">\n            <summary>\n                <i class=\"fa-solid fa-folder\" aria-hidden=\"true\"></i>\n                <span class=\"playlist-context-name\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(selectedNode.name());
					jteOutput.writeContent("</span>\n                <span class=\"track-count\">(");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(selectedNode.countLabel());
					jteOutput.writeContent(")</span>\n            </summary>\n            <div class=\"playlist-detail\">\n                ");
					// The path is written both as the paragraph's title attribute and as its text.
					// A null path leaves out the whole paragraph.
					if (selectedFolderPath != null) {
						jteOutput.writeContent("\n                <p class=\"folder-path\"");
						String s = selectedFolderPath;
						if (TemplateUtils.isAttributeRendered(s)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("p", "title");
							jteOutput.writeUserContent(s);
							jteOutput.setContext("p", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("p", null);
						jteOutput.writeUserContent(selectedFolderPath);
						jteOutput.writeContent("</p>\n                ");
					}
					jteOutput.writeContent("\n                ");
					// The inline stats are written only when stats is non-null. The total duration
					// is written through DurationFormat.formatCompact.
					if (stats != null) {
						jteOutput.writeContent("\n                <div class=\"playlist-fiche-stats playlist-fiche-stats--inline\">\n                    <div class=\"fiche-stat\"><span class=\"fiche-stat-label\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(Messages.t("playlists.stats.count"));
						jteOutput.writeContent("</span><span class=\"fiche-stat-value\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(stats.trackCount());
						jteOutput.writeContent("</span></div>\n                    <div class=\"fiche-stat\"><span class=\"fiche-stat-label\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(Messages.t("playlists.stats.duration"));
						jteOutput.writeContent("</span><span class=\"fiche-stat-value\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(DurationFormat.formatCompact(stats.totalDuration()));
						jteOutput.writeContent("</span></div>\n                </div>\n                ");
					}
					jteOutput.writeContent("\n            </div>\n        </details>\n        ");
				} else if (showPlaylists && selectedNode != null) {
					jteOutput.writeContent("\n        <details class=\"playlist-context\">\n            <summary>\n                <i class=\"fa-solid ");
					jteOutput.setContext("i", "class");
					// A folder node gets the folder icon and anything else gets the music icon,
					// written into the class attribute after the fixed fa-solid prefix.
					jteOutput.writeUserContent(selectedNode.isFolder() ? "fa-folder" : "fa-music");
					jteOutput.setContext("i", null);
					jteOutput.writeContent("\" aria-hidden=\"true\"></i>\n                <span class=\"playlist-context-name\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(selectedNode.name());
					jteOutput.writeContent("</span>\n                <span class=\"track-count\">(");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(selectedNode.countLabel());
					// The quick actions sit inside the summary. Their onclick stops the click
					// event from propagating further up the page.
					jteOutput.writeContent(")</span>\n                <span class=\"playlist-context-toolbar\">\n                    <span class=\"playlist-context-quick-actions\" onclick=\"event.stopPropagation()\">\n                        ");
					Jte_actionsGenerated.render(jteOutput, jteHtmlInterceptor, selectedNode, selectedPlaylistId, true);
					// Two toggle icons are written, one marked closed and one marked open, each
					// with its own title message.
					jteOutput.writeContent("\n                    </span>\n                    <i class=\"fa-solid fa-square-caret-down playlist-context-toggle playlist-context-toggle--closed\"\n                      ");
					String s = Messages.t("playlists.fiche.toggle");
					if (TemplateUtils.isAttributeRendered(s)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("i", "title");
						jteOutput.writeUserContent(s);
						jteOutput.setContext("i", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                       aria-hidden=\"true\"></i>\n                    <i class=\"fa-solid fa-square-caret-up playlist-context-toggle playlist-context-toggle--open\"\n                      ");
					String s1 = Messages.t("playlists.fiche.collapse");
					if (TemplateUtils.isAttributeRendered(s1)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("i", "title");
						jteOutput.writeUserContent(s1);
						jteOutput.setContext("i", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                       aria-hidden=\"true\"></i>\n                </span>\n            </summary>\n            ");
					// The playlist detail template receives the node, the selection, the folder
					// path, the stats and the median quality and bitrate. The median values may be
					// null when the map does not supply them.
					Jte_detailGenerated.render(jteOutput, jteHtmlInterceptor, selectedNode, selectedPlaylistId, folderPath, stats, playlistMedianQuality, playlistMedianKbps);
					jteOutput.writeContent("\n        </details>\n        ");
				}
				jteOutput.writeContent("\n        ");
				// This pane is written only for the REMOTE table profile. A catalog error takes
				// precedence over the playlist. If there is no error and either remotePlaylist or
				// remoteCatalogSource is null, the pane is written empty.
				if ("REMOTE".equals(tableProfile)) {
					jteOutput.writeContent("\n        <div class=\"remote-catalog-pane\" data-table-profile=\"REMOTE\">\n            ");
					if (catalogError != null) {
						jteOutput.writeContent("\n            <div class=\"flash-error catalog-error-banner\">\n                <p>");
						jteOutput.setContext("p", null);
						jteOutput.writeUserContent(catalogError);
						jteOutput.writeContent("</p>\n                <p class=\"catalog-error-hint\">\n                    <a href=\"/settings/plugins/");
						jteOutput.setContext("a", "href");
						// The settings link goes to the current source's plugin page. When no
						// source is known it falls back to a fixed plugin id.
						jteOutput.writeUserContent(remoteCatalogSource != null ? remoteCatalogSource.id() : "deezer");
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"\n                       hx-boost=\"false\">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(Messages.t("tracks.catalog.error_settings"));
						jteOutput.writeContent("</a>\n                </p>\n            </div>\n            ");
					} else if (remotePlaylist != null && remoteCatalogSource != null) {
						jteOutput.writeContent("\n            <div id=\"remote-playlist-panel\">\n            <div class=\"card playlist-fiche remote-playlist-fiche\">\n                <div class=\"playlist-fiche-top\">\n                    ");
						// The cover is written only for a non-blank artwork URL. If it fails to
						// load, an inline onerror hides it, and the heading keeps its place
						// because visibility rather than display is changed.
						if (remotePlaylist.artworkUrl() != null && !remotePlaylist.artworkUrl().isBlank()) {
							jteOutput.writeContent("\n                    <img");
							String s = remotePlaylist.artworkUrl();
							if (TemplateUtils.isAttributeRendered(s)) {
								jteOutput.writeContent(" src=\"");
								jteOutput.setContext("img", "src");
								jteOutput.writeUserContent(s);
								jteOutput.setContext("img", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(" class=\"remote-playlist-cover\" alt=\"\"\n                         loading=\"lazy\" onerror=\"this.style.visibility=\'hidden\'\">\n                    ");
						}
						jteOutput.writeContent("\n                    <div class=\"playlist-fiche-heading\">\n                        <h2>");
						jteOutput.setContext("h2", null);
						jteOutput.writeUserContent(remotePlaylist.name());
						jteOutput.writeContent("</h2>\n                        <p class=\"remote-playlist-sub\">");
						jteOutput.setContext("p", null);
						// The subtitle is one message filled with the source display name, the
						// total track count and the owned count. When probableCount is above zero,
						// a second message is appended after a middle dot: for example 3 probable
						// matches adds " · " and the "maybe" message filled with 3.
						jteOutput.writeUserContent(Messages.t("tracks.remote.sub", remoteCatalogSource.displayName(), total, remoteOwnedCount));
						if (remoteProbableCount > 0) {
							jteOutput.writeContent(" · ");
							jteOutput.setContext("p", null);
							jteOutput.writeUserContent(Messages.t("tracks.remote.maybe", remoteProbableCount));
						}
						jteOutput.writeContent("</p>\n                        <div class=\"playlist-fiche-actions remote-playlist-actions\">\n                            ");
						// The external playlist link is written only for a non-blank page URL. The
						// same translated label is used for its title and its visible text.
						if (remotePlaylist.pageUrl() != null && !remotePlaylist.pageUrl().isBlank()) {
							jteOutput.writeContent("\n                            <a");
							String s = remotePlaylist.pageUrl();
							if (TemplateUtils.isAttributeRendered(s)) {
								jteOutput.writeContent(" href=\"");
								jteOutput.setContext("a", "href");
								jteOutput.writeUserContent(s);
								jteOutput.setContext("a", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(" class=\"tool-btn\" target=\"_blank\" rel=\"noopener noreferrer\"\n                               hx-boost=\"false\"\n                              ");
							String s1 = Messages.t("tracks.catalog.open_playlist", remoteCatalogSource.displayName());
							if (TemplateUtils.isAttributeRendered(s1)) {
								jteOutput.writeContent(" title=\"");
								jteOutput.setContext("a", "title");
								jteOutput.writeUserContent(s1);
								jteOutput.setContext("a", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                                <i");
							String s2 = remoteCatalogSource.iconClass();
							if (TemplateUtils.isAttributeRendered(s2)) {
								jteOutput.writeContent(" class=\"");
								jteOutput.setContext("i", "class");
								jteOutput.writeUserContent(s2);
								jteOutput.setContext("i", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(" aria-hidden=\"true\"></i>\n                                <span>");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(Messages.t("tracks.catalog.open_playlist", remoteCatalogSource.displayName()));
							jteOutput.writeContent("</span>\n                            </a>\n                            ");
						}
						jteOutput.writeContent("\n                            ");
						// The refresh form is written only when a refresh URL is supplied. It is a
						// plain, non-boosted POST to that URL, with the supplied tooltip, so the
						// response reloads the page.
						if (remoteRefreshUrl != null) {
							jteOutput.writeContent("\n                            <form method=\"post\"");
							String s = remoteRefreshUrl;
							if (TemplateUtils.isAttributeRendered(s)) {
								jteOutput.writeContent(" action=\"");
								jteOutput.setContext("form", "action");
								jteOutput.writeUserContent(s);
								jteOutput.setContext("form", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(" class=\"catalog-refresh-form\"\n                                  hx-boost=\"false\">\n                                <button type=\"submit\" class=\"tool-btn\"");
							String s1 = remoteRefreshTooltip;
							if (TemplateUtils.isAttributeRendered(s1)) {
								jteOutput.writeContent(" title=\"");
								jteOutput.setContext("button", "title");
								jteOutput.writeUserContent(s1);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                                    <i class=\"fa-solid fa-rotate\" aria-hidden=\"true\"></i>\n                                    <span>");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(Messages.t("tracks.catalog.refresh_playlist"));
							jteOutput.writeContent("</span>\n                                </button>\n                            </form>\n                            ");
						}
						jteOutput.writeContent("\n                            ");
						// artworkAttr turns a null artwork URL into "", which is the value the
						// download form writes into data-batch-cover.
						var artworkAttr = remotePlaylist.artworkUrl() == null ? "" : remotePlaylist.artworkUrl();
						jteOutput.writeContent("\n                            ");
						// The batch download form posts the playlist's download URL, built by the
						// source from the kind "playlist" and the playlist id, to
						// /discover/download/resolve. It also carries the title, cover, source
						// name and busy message as data attributes for the page script.
						if (canCatalogDownload) {
							jteOutput.writeContent("\n                            <form method=\"post\" action=\"/discover/download/resolve\" class=\"catalog-download-form\"\n                                  hx-boost=\"false\" data-batch-download\n                                 ");
							String s1 = remotePlaylist.name();
							if (TemplateUtils.isAttributeRendered(s1)) {
								jteOutput.writeContent(" data-batch-title=\"");
								jteOutput.setContext("form", "data-batch-title");
								jteOutput.writeUserContent(s1);
								jteOutput.setContext("form", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("\n                                 ");
							String s2 = artworkAttr;
							if (TemplateUtils.isAttributeRendered(s2)) {
								jteOutput.writeContent(" data-batch-cover=\"");
								jteOutput.setContext("form", "data-batch-cover");
								jteOutput.writeUserContent(s2);
								jteOutput.setContext("form", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("\n                                 ");
							String s3 = remoteCatalogSource.displayName();
							if (TemplateUtils.isAttributeRendered(s3)) {
								jteOutput.writeContent(" data-batch-source-name=\"");
								jteOutput.setContext("form", "data-batch-source-name");
								jteOutput.writeUserContent(s3);
								jteOutput.setContext("form", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("\n                                 ");
							String s4 = Messages.t("js.busy.resolving");
							if (TemplateUtils.isAttributeRendered(s4)) {
								jteOutput.writeContent(" data-busy-message=\"");
								jteOutput.setContext("form", "data-busy-message");
								jteOutput.writeUserContent(s4);
								jteOutput.setContext("form", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                                <input type=\"hidden\" name=\"url\"\n                                      ");
							String s5 = remoteCatalogSource.toDownloadUrl("playlist", remotePlaylist.id());
							if (TemplateUtils.isAttributeRendered(s5)) {
								jteOutput.writeContent(" value=\"");
								jteOutput.setContext("input", "value");
								jteOutput.writeUserContent(s5);
								jteOutput.setContext("input", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                                <button type=\"submit\" class=\"tool-btn\"\n                                       ");
							String s6 = Messages.t("tracks.catalog.download_playlist");
							if (TemplateUtils.isAttributeRendered(s6)) {
								jteOutput.writeContent(" title=\"");
								jteOutput.setContext("button", "title");
								jteOutput.writeUserContent(s6);
								jteOutput.setContext("button", null);
								jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                                    <i class=\"fa-solid fa-cloud-arrow-down\" aria-hidden=\"true\"></i>\n                                    <span>");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(Messages.t("tracks.catalog.download_playlist"));
							jteOutput.writeContent("</span>\n                                </button>\n                            </form>\n                            ");
						}
						jteOutput.writeContent("\n                        </div>\n                    </div>\n                    <div class=\"playlist-fiche-stats playlist-fiche-stats--inline\">\n                        <div class=\"fiche-stat\">\n                            <span class=\"fiche-stat-label\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(Messages.t("playlists.stats.count"));
						jteOutput.writeContent("</span>\n                            <span class=\"fiche-stat-value\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(remotePlaylist.trackCount());
						jteOutput.writeContent("</span>\n                        </div>\n                        ");
						// The duration stat is written only when durationMs is non-null and
						// positive. 3,600,000 ms becomes Duration.ofMillis of one hour and is
						// formatted compactly.
						if (remotePlaylist.durationMs() != null && remotePlaylist.durationMs() > 0) {
							jteOutput.writeContent("\n                        <div class=\"fiche-stat\">\n                            <span class=\"fiche-stat-label\">");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(Messages.t("playlists.stats.duration"));
							jteOutput.writeContent("</span>\n                            <span class=\"fiche-stat-value\">");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(DurationFormat.formatCompact(Duration.ofMillis(remotePlaylist.durationMs())));
							jteOutput.writeContent("</span>\n                        </div>\n                        ");
						}
						jteOutput.writeContent("\n                    </div>\n                </div>\n            </div>\n            ");
						// The remote track table receives the paging values and the ownership maps
						// (in library and probable), along with the flags that allow playlist and
						// per-track downloads.
						gg.jte.generated.precompiled.tracks.Jte_remote_tableGenerated.render(jteOutput, jteHtmlInterceptor, remoteTracks, remotePlaylist, remoteCatalogSource, selectedPlaylistId, page, totalPages, total, canCatalogDownload, canBandcampTrackDownload, remoteInLibrary, remoteProbable);
						jteOutput.writeContent("\n            <p class=\"remote-read-only-note\">");
						jteOutput.setContext("p", null);
						jteOutput.writeUserContent(Messages.t("tracks.remote.read_only_note", remoteCatalogSource.displayName()));
						jteOutput.writeContent("</p>\n            </div>\n            ");
					}
					jteOutput.writeContent("\n        </div>\n        ");
				}
				jteOutput.writeContent("\n        ");
				// The search bar, the free-synced banner and the local tracks table appear only
				// when showSearch is set. The bar targets /tracks/fragment with the current query.
				if (showSearch) {
					jteOutput.writeContent("\n        ");
					gg.jte.generated.precompiled.tracks.Jte_search_barGenerated.render(jteOutput, jteHtmlInterceptor, query, Messages.t("filter.search_placeholder"), "/tracks/fragment", true);
					jteOutput.writeContent("\n        ");
					if (freeSyncedBanner) {
						jteOutput.writeContent("\n        <div class=\"pending-banner\" data-free-synced-banner>\n            <div class=\"pending-banner-head\">\n                <i class=\"fa-solid fa-gift\" aria-hidden=\"true\"></i>\n                <strong>");
						jteOutput.setContext("strong", null);
						jteOutput.writeUserContent(Messages.t("tracks.free_synced.title"));
						jteOutput.writeContent("</strong>\n                ");
						if (freeSyncedMissing > 0) {
							jteOutput.writeContent("\n                <span>");
							jteOutput.setContext("span", null);
							// The count picks between two message keys: 1 uses missing_one, and
							// any other positive count, such as 4, uses missing_many. Both receive
							// the number. A count of zero or below leaves out the span.
							jteOutput.writeUserContent(Messages.t(freeSyncedMissing == 1 ? "tracks.free_synced.missing_one" : "tracks.free_synced.missing_many", freeSyncedMissing));
							jteOutput.writeContent("</span>\n                ");
						}
						jteOutput.writeContent("\n                <a class=\"pending-banner-close\"");
						// The close link goes to freeSyncedClearUrl, which renderMap defaults to
						// /tracks. It is not boosted, so following it is a full page load.
						String s = freeSyncedClearUrl;
						if (TemplateUtils.isAttributeRendered(s)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(s);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(" hx-boost=\"false\"\n                  ");
						String s1 = Messages.t("tracks.free_synced.clear");
						if (TemplateUtils.isAttributeRendered(s1)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("a", "title");
							jteOutput.writeUserContent(s1);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						String s2 = Messages.t("tracks.free_synced.clear");
						if (TemplateUtils.isAttributeRendered(s2)) {
							jteOutput.writeContent(" aria-label=\"");
							jteOutput.setContext("a", "aria-label");
							jteOutput.writeUserContent(s2);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">×</a>\n            </div>\n        </div>\n        ");
					}
					jteOutput.writeContent("\n        <div id=\"tracks-table\">\n            ");
					// When a folder is selected the table receives "" as the playlist id, and the
					// folder id as a separate argument. Otherwise it receives the selected
					// playlist id. The table is wrapped in #tracks-table.
					gg.jte.generated.precompiled.tracks.Jte_tableGenerated.render(jteOutput, jteHtmlInterceptor, tracks, query, queryEncoded, browseQuery, page, totalPages, total, cueGrids, cueDatas, playableIds, missingFileIds, scoreHints, sortKeys, sortParam, dirParam, selectedFolderId != null ? "" : selectedPlaylistId, playlistRemovable, playlistName, playlistRemovableId, selectedFolderId, highlightId, "triggerPage", true, facets);
					jteOutput.writeContent("\n        </div>\n        ");
				}
				jteOutput.writeContent("\n    </section>\n    ");
				if (showSearch) {
					jteOutput.writeContent("\n    ");
					// The filters label is lower-cased with the default locale before it is given
					// to the right splitter.
					gg.jte.generated.precompiled.tracks.Jte_pane_splitterGenerated.render(jteOutput, jteHtmlInterceptor, "right", Messages.t("common.filters").toLowerCase(), true);
					jteOutput.writeContent("\n    ");
					// The filter panel receives the facet lists, every selected and excluded set,
					// and the three missing-value counts.
					gg.jte.generated.precompiled.tracks.Jte_filter_panelGenerated.render(jteOutput, jteHtmlInterceptor, facets, genreFacets, bpmFacets, ratingFacets, yearPanelFacets, selectedGenres, selectedKeys, excludedKeys, keyCounts, selectedBpmBuckets, selectedRatings, selectedYearDecades, selectedYears, missingGenreCount, missingBpmCount, missingYearCount);
					jteOutput.writeContent("\n    ");
				}
				jteOutput.writeContent("\n</div>\n");
				// The selection bar is written only for the local profile with search shown.
				// tableProfile.equals is evaluated only after showSearch is true, and then
				// tableProfile must be non-null.
				if (showSearch && tableProfile.equals("LOCAL")) {
					jteOutput.writeContent("\n<div class=\"selection-bar\" id=\"track-selection-bar\" hidden\n    ");
					// The singular and plural labels go into data attributes on the hidden bar.
					// The count element and the actions span are left empty in the markup.
					String s = Messages.t("tracks.selection.one");
					if (TemplateUtils.isAttributeRendered(s)) {
						jteOutput.writeContent(" data-label-one=\"");
						jteOutput.setContext("div", "data-label-one");
						jteOutput.writeUserContent(s);
						jteOutput.setContext("div", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n    ");
					String s1 = Messages.t("tracks.selection.many");
					if (TemplateUtils.isAttributeRendered(s1)) {
						jteOutput.writeContent(" data-label-many=\"");
						jteOutput.setContext("div", "data-label-many");
						jteOutput.writeUserContent(s1);
						jteOutput.setContext("div", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n    <div class=\"selection-bar-row\">\n        <strong class=\"selection-bar-count\" data-selection-count></strong>\n        <a href=\"#\" class=\"selection-bar-clear\" data-selection-clear>");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("tracks.selection.clear"));
					jteOutput.writeContent("</a>\n        <span class=\"selection-bar-actions\" data-selection-actions></span>\n    </div>\n    <div class=\"selection-bar-hint\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("tracks.selection.hint"));
					jteOutput.writeContent("</div>\n</div>\n");
				}
				// The export dialog body is written empty. The script at the end of this body
				// opens the dialog after htmx settles content into #export-dialog-body.
				jteOutput.writeContent("\n<dialog id=\"export-dialog\" class=\"export-dialog\">\n    <div id=\"export-dialog-body\">");
				jteOutput.writeContent("</div>\n</dialog>\n<dialog id=\"playlist-move-dialog\"\n        class=\"playlist-move-dialog\"\n       ");
				// The move dialog carries its title template and root label as data attributes.
				// Its two cancel forms use method="dialog", so submitting them closes the dialog
				// without a request.
				String s = Messages.t("playlists.move.title");
				if (TemplateUtils.isAttributeRendered(s)) {
					jteOutput.writeContent(" data-title-template=\"");
					jteOutput.setContext("dialog", "data-title-template");
					jteOutput.writeUserContent(s);
					jteOutput.setContext("dialog", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n       ");
				String s1 = Messages.t("playlists.move.root");
				if (TemplateUtils.isAttributeRendered(s1)) {
					jteOutput.writeContent(" data-root-label=\"");
					jteOutput.setContext("dialog", "data-root-label");
					jteOutput.writeUserContent(s1);
					jteOutput.setContext("dialog", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n    <div class=\"playlist-move-dialog-heading\">\n        <h2>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("playlists.move_to"));
				jteOutput.writeContent("</h2>\n        <form method=\"dialog\">\n            <button type=\"submit\" class=\"playlist-move-dialog-close\"\n                   ");
				String s2 = Messages.t("playlists.move.cancel");
				if (TemplateUtils.isAttributeRendered(s2)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("button", "aria-label");
					jteOutput.writeUserContent(s2);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">×</button>\n        </form>\n    </div>\n    <div class=\"playlist-move-targets\" data-move-targets></div>\n    <form method=\"dialog\" class=\"playlist-move-dialog-footer\">\n        <button type=\"submit\" class=\"btn-cancel\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("playlists.move.cancel"));
				jteOutput.writeContent("</button>\n    </form>\n</dialog>\n<dialog id=\"playlist-create-dialog\"\n        class=\"playlist-move-dialog playlist-create-dialog\"\n       ");
				// The create dialog carries four intent texts and two titles as data attributes.
				// Its heading and name label start with the folder variants.
				String s3 = Messages.t("playlists.create.intent_folder");
				if (TemplateUtils.isAttributeRendered(s3)) {
					jteOutput.writeContent(" data-create-intent-folder=\"");
					jteOutput.setContext("dialog", "data-create-intent-folder");
					jteOutput.writeUserContent(s3);
					jteOutput.setContext("dialog", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n       ");
				String s4 = Messages.t("playlists.create.intent_playlist");
				if (TemplateUtils.isAttributeRendered(s4)) {
					jteOutput.writeContent(" data-create-intent-playlist=\"");
					jteOutput.setContext("dialog", "data-create-intent-playlist");
					jteOutput.writeUserContent(s4);
					jteOutput.setContext("dialog", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n       ");
				String s5 = Messages.t("playlists.create.intent_root_folder");
				if (TemplateUtils.isAttributeRendered(s5)) {
					jteOutput.writeContent(" data-create-intent-root-folder=\"");
					jteOutput.setContext("dialog", "data-create-intent-root-folder");
					jteOutput.writeUserContent(s5);
					jteOutput.setContext("dialog", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n       ");
				String s6 = Messages.t("playlists.create.intent_root_playlist");
				if (TemplateUtils.isAttributeRendered(s6)) {
					jteOutput.writeContent(" data-create-intent-root-playlist=\"");
					jteOutput.setContext("dialog", "data-create-intent-root-playlist");
					jteOutput.writeUserContent(s6);
					jteOutput.setContext("dialog", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n       ");
				String s7 = Messages.t("playlists.create.dialog_title_folder");
				if (TemplateUtils.isAttributeRendered(s7)) {
					jteOutput.writeContent(" data-title-folder=\"");
					jteOutput.setContext("dialog", "data-title-folder");
					jteOutput.writeUserContent(s7);
					jteOutput.setContext("dialog", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n       ");
				String s8 = Messages.t("playlists.create.dialog_title_playlist");
				if (TemplateUtils.isAttributeRendered(s8)) {
					jteOutput.writeContent(" data-title-playlist=\"");
					jteOutput.setContext("dialog", "data-title-playlist");
					jteOutput.writeUserContent(s8);
					jteOutput.setContext("dialog", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n    <div class=\"playlist-move-dialog-heading\">\n        <h2 data-create-title>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("playlists.create.dialog_title_folder"));
				jteOutput.writeContent("</h2>\n        <form method=\"dialog\">\n            <button type=\"submit\" class=\"playlist-move-dialog-close\"\n                   ");
				String s9 = Messages.t("playlists.create.cancel");
				if (TemplateUtils.isAttributeRendered(s9)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("button", "aria-label");
					jteOutput.writeUserContent(s9);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">×</button>\n        </form>\n    </div>\n    <p class=\"playlist-create-intent\" data-create-intent></p>\n    <label class=\"playlist-create-label\">\n        <span data-create-name-label>");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("playlists.create.folder_prompt"));
				jteOutput.writeContent("</span>\n        <input type=\"text\" name=\"create-name\" data-create-name autocomplete=\"off\" autofocus>\n    </label>\n    <div class=\"playlist-move-dialog-footer playlist-create-actions\">\n        <form method=\"dialog\">\n            <button type=\"submit\" class=\"btn-cancel\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("playlists.create.cancel"));
				// The confirm button is type="button" and sits outside the dialog forms, so
				// clicking it submits nothing by itself.
				jteOutput.writeContent("</button>\n        </form>\n        <button type=\"button\" class=\"btn-primary\" data-create-confirm>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("playlists.create.confirm"));
				// The listener is attached to document.body and reacts only when the htmx swap
				// target is #export-dialog-body. It calls showModal only when the dialog is not
				// already open, so a second load into an open dialog does not reopen it.
				jteOutput.writeContent("</button>\n    </div>\n</dialog>\n<script>\ndocument.body.addEventListener('htmx:afterSettle', function(e) {\n    if (e.detail.target && e.detail.target.id === 'export-dialog-body') {\n        var d = document.getElementById('export-dialog');\n        if (d && !d.open) d.showModal();\n    }\n});\n</script>\n");
				// When the session has expired, the message is put in a hidden element's data
				// attribute. On DOMContentLoaded a script shows it as an info toast if
				// window.DiggoToast exists, and otherwise does nothing.
				if (sessionExpired) {
					jteOutput.writeContent("\n<div hidden aria-hidden=\"true\" id=\"session-expired-data\"");
					String s10 = Messages.t("tracks.session_expired");
					if (TemplateUtils.isAttributeRendered(s10)) {
						jteOutput.writeContent(" data-message=\"");
						jteOutput.setContext("div", "data-message");
						jteOutput.writeUserContent(s10);
						jteOutput.setContext("div", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("></div>\n<script>\ndocument.addEventListener('DOMContentLoaded', function () {\n    var el = document.getElementById('session-expired-data');\n    if (el && window.DiggoToast) DiggoToast.show(el.getAttribute('data-message') || '', { tone: 'info', durationMs: 4500 });\n});\n</script>\n");
				}
				// The playlist tree script is loaded last in the body, after all the markup it
				// works on.
				jteOutput.writeContent("\n<script src=\"/static/playlist-tree.js?v=15\"></script>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}

	/**
	 * Unpacks the parameters by name and calls render. Values read with get and cast to Integer or
	 * Boolean (page, totalPages, total, deleted, showSearch and the three missing counts) must be
	 * present, because unboxing a null throws a NullPointerException. Keys read with getOrDefault
	 * fall back only when absent, not when they are mapped to null.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		PlaylistTree tree = (PlaylistTree)params.get("tree");
		List<Track> tracks = (List<Track>)params.get("tracks");
		String query = (String)params.get("query");
		String queryEncoded = (String)params.get("queryEncoded");
		String browseQuery = (String)params.get("browseQuery");
		String selectedPlaylistId = (String)params.get("selectedPlaylistId");
		int page = (Integer)params.get("page");
		int totalPages = (Integer)params.get("totalPages");
		int total = (Integer)params.get("total");
		Map<String, List<String>> cueGrids = (Map<String, List<String>>)params.get("cueGrids");
		Map<String, String> cueDatas = (Map<String, String>)params.get("cueDatas");
		Set<String> playableIds = (Set<String>)params.get("playableIds");
		Set<String> missingFileIds = (Set<String>)params.get("missingFileIds");
		// scoreHints defaults to an empty map, so the table always receives a map even when the
		// caller supplies no hints.
		Map<String, TrackScoreHints> scoreHints = (Map<String, TrackScoreHints>)params.getOrDefault("scoreHints", Map.of());
		Set<String> expandedFolderIds = (Set<String>)params.get("expandedFolderIds");
		List<SortKey> sortKeys = (List<SortKey>)params.get("sortKeys");
		String sortParam = (String)params.get("sortParam");
		String dirParam = (String)params.get("dirParam");
		String highlightId = (String)params.get("highlightId");
		boolean deleted = (Boolean)params.get("deleted");
		QueryFacets facets = (QueryFacets)params.get("facets");
		List<FacetBucket> genreFacets = (List<FacetBucket>)params.get("genreFacets");
		List<FacetBucket> bpmFacets = (List<FacetBucket>)params.get("bpmFacets");
		List<FacetBucket> ratingFacets = (List<FacetBucket>)params.get("ratingFacets");
		FacetService.YearPanelFacets yearPanelFacets = (FacetService.YearPanelFacets)params.get("yearPanelFacets");
		Set<String> selectedGenres = (Set<String>)params.get("selectedGenres");
		Set<String> selectedKeys = (Set<String>)params.get("selectedKeys");
		Set<String> excludedKeys = (Set<String>)params.get("excludedKeys");
		Map<String, Integer> keyCounts = (Map<String, Integer>)params.get("keyCounts");
		Set<String> selectedBpmBuckets = (Set<String>)params.get("selectedBpmBuckets");
		Set<Integer> selectedRatings = (Set<Integer>)params.get("selectedRatings");
		Set<Integer> selectedYearDecades = (Set<Integer>)params.get("selectedYearDecades");
		Set<Integer> selectedYears = (Set<Integer>)params.get("selectedYears");
		int missingGenreCount = (Integer)params.get("missingGenreCount");
		int missingBpmCount = (Integer)params.get("missingBpmCount");
		int missingYearCount = (Integer)params.get("missingYearCount");
		PlaylistTreeNode selectedNode = (PlaylistTreeNode)params.get("selectedNode");
		String folderPath = (String)params.get("folderPath");
		// selectedFolderId defaults to null. That choice decides between the folder panel and the
		// playlist panel, and which playlist id the table receives.
		String selectedFolderId = (String)params.getOrDefault("selectedFolderId", null);
		boolean playlistRemovable = (Boolean)params.getOrDefault("playlistRemovable", false);
		String playlistRemovableId = (String)params.getOrDefault("playlistRemovableId", "");
		String playlistName = (String)params.getOrDefault("playlistName", "");
		String selectedFolderPath = (String)params.getOrDefault("selectedFolderPath", null);
		PlaylistStats stats = (PlaylistStats)params.get("stats");
		AudioQuality playlistMedianQuality = (AudioQuality)params.getOrDefault("playlistMedianQuality", null);
		Integer playlistMedianKbps = (Integer)params.getOrDefault("playlistMedianKbps", null);
		boolean showSearch = (Boolean)params.get("showSearch");
		boolean fromCleanup = (Boolean)params.getOrDefault("fromCleanup", false);
		boolean sessionExpired = (Boolean)params.getOrDefault("sessionExpired", false);
		boolean freeSyncedBanner = (Boolean)params.getOrDefault("freeSyncedBanner", false);
		int freeSyncedMissing = (Integer)params.getOrDefault("freeSyncedMissing", 0);
		// The free-synced close link falls back to /tracks when the map supplies no clear URL.
		String freeSyncedClearUrl = (String)params.getOrDefault("freeSyncedClearUrl", "/tracks");
		Map<String, String> browsePathById = (Map<String, String>)params.getOrDefault("browsePathById", Collections.emptyMap());
		String allTracksLabel = (String)params.get("allTracksLabel");
		// collectionProviderId falls back to a fixed provider id. The sources rail, tree and
		// breadcrumb all receive this value.
		String collectionProviderId = (String)params.getOrDefault("collectionProviderId", "rekordbox");
		// tableProfile defaults to LOCAL. That default shows the selection bar and hides the
		// remote catalog pane.
		String tableProfile = (String)params.getOrDefault("tableProfile", "LOCAL");
		List<SourcePanelRow> sourceRows = (List<SourcePanelRow>)params.getOrDefault("sourceRows", List.of());
		List<SourcePanelRow> sourceAddable = (List<SourcePanelRow>)params.getOrDefault("sourceAddable", List.of());
		boolean hasSpotifyUserOAuth = (Boolean)params.getOrDefault("hasSpotifyUserOAuth", false);
		Map<String, List<CatalogPlaylist>> catalogPlaylistsPreload = (Map<String, List<CatalogPlaylist>>)params.getOrDefault("catalogPlaylistsPreload", Map.of());
		// remotePlaylist and remoteCatalogSource both default to null. The remote pane needs both
		// of them, or a catalog error, to write anything.
		CatalogPlaylist remotePlaylist = (CatalogPlaylist)params.getOrDefault("remotePlaylist", null);
		List<CatalogTrackRow> remoteTracks = (List<CatalogTrackRow>)params.getOrDefault("remoteTracks", List.of());
		String catalogError = (String)params.getOrDefault("catalogError", null);
		boolean canCatalogDownload = (Boolean)params.getOrDefault("canCatalogDownload", false);
		boolean canBandcampTrackDownload = (Boolean)params.getOrDefault("canBandcampTrackDownload", false);
		Map<String, String> remoteInLibrary = (Map<String, String>)params.getOrDefault("remoteInLibrary", Map.of());
		Map<String, DiscoverSearchView.ProbableMatch> remoteProbable = (Map<String, DiscoverSearchView.ProbableMatch>)params.getOrDefault("remoteProbable", Map.of());
		CatalogSource remoteCatalogSource = (CatalogSource)params.getOrDefault("remoteCatalogSource", null);
		String remoteRefreshUrl = (String)params.getOrDefault("remoteRefreshUrl", null);
		String remoteRefreshTooltip = (String)params.getOrDefault("remoteRefreshTooltip", null);
		// The owned and probable counts default to zero, so the subtitle shows zero owned and
		// leaves out the probable suffix.
		int remoteOwnedCount = (Integer)params.getOrDefault("remoteOwnedCount", 0);
		int remoteProbableCount = (Integer)params.getOrDefault("remoteProbableCount", 0);
		render(jteOutput, jteHtmlInterceptor, tree, tracks, query, queryEncoded, browseQuery, selectedPlaylistId, page, totalPages, total, cueGrids, cueDatas, playableIds, missingFileIds, scoreHints, expandedFolderIds, sortKeys, sortParam, dirParam, highlightId, deleted, facets, genreFacets, bpmFacets, ratingFacets, yearPanelFacets, selectedGenres, selectedKeys, excludedKeys, keyCounts, selectedBpmBuckets, selectedRatings, selectedYearDecades, selectedYears, missingGenreCount, missingBpmCount, missingYearCount, selectedNode, folderPath, selectedFolderId, playlistRemovable, playlistRemovableId, playlistName, selectedFolderPath, stats, playlistMedianQuality, playlistMedianKbps, showSearch, fromCleanup, sessionExpired, freeSyncedBanner, freeSyncedMissing, freeSyncedClearUrl, browsePathById, allTracksLabel, collectionProviderId, tableProfile, sourceRows, sourceAddable, hasSpotifyUserOAuth, catalogPlaylistsPreload, remotePlaylist, remoteTracks, catalogError, canCatalogDownload, canBandcampTrackDownload, remoteInLibrary, remoteProbable, remoteCatalogSource, remoteRefreshUrl, remoteRefreshTooltip, remoteOwnedCount, remoteProbableCount);
	}
}
