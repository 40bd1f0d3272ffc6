/*
 * Renders a remote catalog's track list as an HTML table into a jte HtmlTemplateOutput, one row
 * per CatalogTrackRow, followed by previous and next links when there is more than one page. For
 * each row it picks a play control. The first choice is the row's preview URL; failing that, it
 * builds a Spotify URI or a Deezer embed URL from the row id. It also looks the row id up in
 * inLibrary and probable to show an owned, probable-match or missing status, and picks one action
 * from the two permission flags and catalogSource.id(). renderMap unpacks a name-to-value map,
 * fills defaults for the optional flags and maps, and delegates to render. Every dynamic value is
 * written as setContext followed by writeUserContent, so jte escapes it for the element text or
 * attribute it lands in.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.catalog.CatalogTrackRow;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.web.CatalogRowDownload;
import fr.zalritia.diggo.lib.web.DiscoverSearchView;
import fr.zalritia.diggo.lib.web.Messages;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Has only static members and keeps no mutable state, so each render call works purely from its
 * arguments and calls never affect one another.
 */
public final class Jte_remote_tableGenerated {
	/**
	 * Path of the jte template this class renders, under the tracks folder.
	 */
	public static final String JTE_NAME = "tracks/_remote_table.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,8,0,0,0,0,0,0,23,23,23,24,24,25,25,25,26,26,31,31,31,32,32,32,33,33,33,34,34,34,35,35,35,36,36,36,40,40,41,41,42,43,44,44,45,45,46,47,48,48,49,50,51,51,52,52,53,53,54,55,57,57,57,57,57,57,57,57,57,58,58,58,58,58,58,58,58,58,60,60,62,62,62,62,62,62,62,62,62,63,63,63,63,63,63,63,63,63,64,64,64,64,64,64,64,64,64,65,65,65,65,65,65,65,65,65,66,66,66,66,66,66,66,66,66,67,67,67,67,67,67,67,67,67,68,68,68,68,68,68,68,68,68,69,69,69,69,69,69,69,69,69,70,70,71,71,71,71,71,71,71,71,71,72,72,72,72,72,72,72,72,72,74,74,76,76,79,79,81,81,81,81,81,81,81,81,81,82,82,82,82,82,82,82,82,82,83,83,83,83,83,83,83,83,83,84,84,84,84,84,84,84,84,84,85,85,85,85,85,85,85,85,85,86,86,86,86,86,86,86,86,86,87,87,88,88,88,88,88,88,88,88,88,89,89,89,89,89,89,89,89,89,91,91,93,93,96,96,98,98,98,98,98,98,98,98,98,99,99,99,99,99,99,99,99,99,100,100,100,100,100,100,100,100,100,101,101,101,101,101,101,101,101,101,102,102,102,102,102,102,102,102,102,103,103,103,103,103,103,103,103,103,104,104,105,105,105,105,105,105,105,105,105,106,106,106,106,106,106,106,106,106,108,108,110,110,113,113,114,114,114,114,114,114,114,114,114,115,115,115,115,115,115,115,115,115,117,117,119,119,121,121,121,122,122,122,123,123,123,124,124,124,126,126,127,127,127,128,128,129,129,130,130,131,131,131,132,132,136,136,137,137,137,137,137,137,137,137,137,137,137,137,137,139,139,139,139,139,139,139,139,139,140,140,140,140,140,140,140,140,140,142,142,143,143,144,144,144,144,145,145,145,145,145,145,145,145,145,145,145,145,145,145,145,145,145,148,148,149,149,150,150,150,150,151,151,151,151,151,151,151,151,151,151,151,151,151,151,151,151,151,154,154,157,157,157,157,157,157,157,157,157,158,158,158,158,158,158,158,158,158,159,159,159,159,159,159,159,159,159,160,160,160,160,160,160,160,160,160,161,161,161,161,161,161,161,161,161,162,162,162,162,162,162,162,162,162,163,163,163,163,163,163,163,163,163,164,164,164,164,164,164,164,164,164,166,166,166,168,168,169,169,169,169,171,171,171,171,171,171,171,171,171,173,173,173,175,175,178,178,178,178,178,178,178,178,178,179,179,179,179,179,179,179,179,179,180,180,180,180,180,180,180,180,180,181,181,181,181,181,181,181,181,181,182,182,182,182,182,182,182,182,182,183,183,183,183,183,183,183,183,183,184,184,184,184,184,184,184,184,184,185,185,185,185,185,185,185,185,185,188,188,191,191,191,191,191,191,191,191,191,192,192,192,192,192,192,192,192,192,193,193,193,193,193,193,193,193,193,194,194,194,194,194,194,194,194,194,195,195,195,195,195,195,195,195,195,196,196,196,196,196,196,196,196,196,197,197,197,197,197,197,197,197,197,198,198,198,198,198,198,198,198,198,201,201,204,204,204,204,204,204,204,204,204,205,205,205,205,205,205,205,205,205,207,207,207,207,207,207,207,207,207,211,211,215,215,218,218,220,220,221,221,221,221,221,221,221,221,222,222,222,223,223,224,224,224,225,225,226,226,226,226,226,226,226,226,227,227,227,228,228,230,230,231,231,233,0,0,10,11,12,13,14,15,16,17,18,19,20,0,0,0};
	/**
	 * page is zero-based, totalPages is the page count and total is the track count shown in the
	 * summary. inLibrary maps a catalog row id to a local library track id, and probable maps a
	 * row id to a probable match. tracks is dereferenced on every call. catalogSource, inLibrary
	 * and probable are dereferenced only inside the row loop, so they may be null only when tracks
	 * is empty. jteHtmlInterceptor is only passed on to the nested match card.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<CatalogTrackRow> tracks, CatalogPlaylist remotePlaylist, CatalogSource catalogSource, String playlistParam, int page, int totalPages, int total, boolean canCatalogDownload, boolean canBandcampTrackDownload, Map<String, String> inLibrary, Map<String, DiscoverSearchView.ProbableMatch> probable) {
		jteOutput.writeContent("\n");
		// Opens the wrapper div that the final write of render closes. The summary is written
		// before the empty check, so the track count appears even when no table follows.
		jteOutput.writeContent("<div class=\"track-table-wrap remote-catalog-table-wrap\" data-table-profile=\"REMOTE\">\n    <div class=\"track-summary\">");
		// jte escapes user content according to the current context. A tag with a null attribute
		// means element text, and a tag with an attribute name means that attribute's value. Each
		// writeUserContent below is therefore preceded by the matching setContext, and attribute
		// writes reset to the null attribute afterwards.
		jteOutput.setContext("div", null);
		// The count comes from total, not tracks.size(). It can therefore differ from the number
		// of rows listed, for example 250 tracks reported while one page of rows is shown.
		jteOutput.writeUserContent(Messages.t("tracks.n_tracks", total));
		jteOutput.writeContent("</div>\n    ");
		// An empty list yields only the no-match paragraph. No table header and no pagination are
		// written, even if totalPages is greater than one.
		if (tracks.isEmpty()) {
			jteOutput.writeContent("\n        <p class=\"no-results\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("tracks.no_match"));
			jteOutput.writeContent("</p>\n    ");
		} else {
			// Seven header cells in a fixed order: artwork, title, artist, album, duration,
			// status, actions. The loop below writes exactly seven td cells per row in the same
			// order, so adding or moving a column means changing both places.
			jteOutput.writeContent("\n        <table class=\"track-table track-table-autofit track-table-remote\">\n            <thead>\n                <tr>\n                    <th class=\"col-artwork\"></th>\n                    <th class=\"col-title\">");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(Messages.t("common.title"));
			jteOutput.writeContent("</th>\n                    <th class=\"col-artist\">");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(Messages.t("common.artist"));
			jteOutput.writeContent("</th>\n                    <th class=\"col-album\">");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(Messages.t("common.album"));
			jteOutput.writeContent("</th>\n                    <th class=\"col-duration\">");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(Messages.t("common.duration"));
			jteOutput.writeContent("</th>\n                    <th class=\"col-remote-status\">");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(Messages.t("tracks.remote.status"));
			jteOutput.writeContent("</th>\n                    <th class=\"col-remote-actions\">");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(Messages.t("common.actions"));
			jteOutput.writeContent("</th>\n                </tr>\n            </thead>\n            <tbody>\n                ");
			// Rows are written in list order, each as one tr. Every per-row value below is
			// computed fresh for each row, and nothing carries over between iterations.
			for (var row : tracks) {
				jteOutput.writeContent("\n                ");
				// Spotify and Deezer rows without a preview fall back to the embedded player
				var spotifyPlayable = "spotify".equals(catalogSource.id()) && row.id() != null && !row.id().isBlank()
						&& (row.previewUrl() == null || row.previewUrl().isBlank());
				jteOutput.writeContent("\n                ");
				// For example, a spotify row with id abc and no preview gets spotify:track:abc.
				// The value is null in every other case, and the later artwork and playable tests
				// check that null rather than repeating the source test.
				var spotifyTrackUri = spotifyPlayable ? "spotify:track:" + row.id() : null;
				jteOutput.writeContent("\n                ");
				var deezerPlayable = "deezer".equals(catalogSource.id()) && row.id() != null && !row.id().isBlank()
						&& (row.previewUrl() == null || row.previewUrl().isBlank());
				jteOutput.writeContent("\n                ");
				// The embed URL is a fixed widget path with the raw row id appended, followed by
				// an autoplay query. Like the Spotify URI, it is null whenever the row has a
				// preview or the source is not deezer.
				var deezerEmbedUrl = deezerPlayable
						? "https://widget.deezer.com/widget/dark/track/" + row.id() + "?autoplay=1"
						: null;
				jteOutput.writeContent("\n                ");
				// Null both when the row has no id and when the id is not a key in inLibrary. A
				// non-null value is the local track id used for the owned status and for the
				// /tracks/ link in the actions cell, and it outranks any probable match.
				var libraryTrackId = row.id() != null ? inLibrary.get(row.id()) : null;
				jteOutput.writeContent("\n                ");
				// Looked up for owned rows too, but only consulted where libraryTrackId is null.
				// Both the status cell and the match link test the library result first.
				var match = row.id() != null ? probable.get(row.id()) : null;
				jteOutput.writeContent("\n                ");
				// True when any of the three play controls will be rendered. Because && binds
				// tighter than ||, the first clause is the complete preview check. Example: a
				// deezer row with id 42 and no preview gets a non-null deezerEmbedUrl, so it
				// counts as playable.
				var playable = row.previewUrl() != null && !row.previewUrl().isBlank()
						|| spotifyTrackUri != null
						|| deezerEmbedUrl != null;
				jteOutput.writeContent("\n                <tr class=\"remote-track-row\"\n                   ");
				// Null for rows that cannot play. jte omits an attribute whose value is null
				// rather than writing draggable="false". The same rule governs every
				// isAttributeRendered check in this method.
				var draggableValue = playable ? "true" : null;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(draggableValue)) {
					jteOutput.writeContent(" draggable=\"");
					jteOutput.setContext("tr", "draggable");
					jteOutput.writeUserContent(draggableValue);
					jteOutput.setContext("tr", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                   ");
				// The handler tests window.diggoRemoteTrackDragStart before calling it, so a page
				// without that function does nothing on drag instead of throwing. It is attached
				// to exactly the rows that get draggable, since both use playable.
				var dragStartValue = playable ? "window.diggoRemoteTrackDragStart && diggoRemoteTrackDragStart(event)" : null;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(dragStartValue)) {
					jteOutput.writeContent(" ondragstart=\"");
					jteOutput.setContext("tr", "ondragstart");
					jteOutput.writeUserContent(dragStartValue);
					jteOutput.setContext("tr", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n                    <td class=\"col-artwork\">\n                        ");
				// The artwork cell takes the first case that applies: direct preview, Spotify URI,
				// Deezer embed, plain artwork, then placeholder. The Spotify and Deezer values are
				// always null when a non-blank preview exists, so a preview wins over both embeds.
				if (row.previewUrl() != null && !row.previewUrl().isBlank()) {
					jteOutput.writeContent("\n                        <button type=\"button\" class=\"artwork-play-btn\" data-preview-play\n                               ");
					// The branch test guarantees a non-null, non-blank preview here, so the
					// attribute is always present on this button.
					var previewUrl = row.previewUrl();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(previewUrl)) {
						jteOutput.writeContent(" data-preview-url=\"");
						jteOutput.setContext("button", "data-preview-url");
						jteOutput.writeUserContent(previewUrl);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					// Preview URLs beginning with the app-relative /tracks/catalog/ path are
					// tagged catalog-preview. External preview URLs get a null value here, so they
					// carry no data-preview-source attribute at all.
					var previewSource = row.previewUrl().startsWith("/tracks/catalog/") ? "catalog-preview" : null;
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(previewSource)) {
						jteOutput.writeContent(" data-preview-source=\"");
						jteOutput.setContext("button", "data-preview-source");
						jteOutput.writeUserContent(previewSource);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					// Refresh is offered only for external previews of rows with an id. For
					// example, source deezer and id 123 give
					// /tracks/catalog/deezer/preview/refresh?id=123. A /tracks/catalog/ preview or
					// a null id yields null, which omits the attribute.
					var previewRefreshUrl = row.previewUrl().startsWith("/tracks/catalog/")
								|| row.id() == null
								? null
								: "/tracks/catalog/" + catalogSource.id() + "/preview/refresh?id=" + row.id();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(previewRefreshUrl)) {
						jteOutput.writeContent(" data-preview-refresh=\"");
						jteOutput.setContext("button", "data-preview-refresh");
						jteOutput.writeUserContent(previewRefreshUrl);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					// A null title becomes an empty string rather than null, so the attribute is
					// not skipped by the null-omit rule. Artist, artwork and source page URL below
					// follow the same rule.
					var previewTitle = row.title() != null ? row.title() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(previewTitle)) {
						jteOutput.writeContent(" data-preview-title=\"");
						jteOutput.setContext("button", "data-preview-title");
						jteOutput.writeUserContent(previewTitle);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					var previewArtist = row.artist() != null ? row.artist() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(previewArtist)) {
						jteOutput.writeContent(" data-preview-artist=\"");
						jteOutput.setContext("button", "data-preview-artist");
						jteOutput.writeUserContent(previewArtist);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					var previewArtwork = row.artworkUrl() != null ? row.artworkUrl() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(previewArtwork)) {
						jteOutput.writeContent(" data-preview-artwork=\"");
						jteOutput.setContext("button", "data-preview-artwork");
						jteOutput.writeUserContent(previewArtwork);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					// The row's page URL travels as data-preview-source-url, separate from
					// data-preview-source, which only marks catalog previews.
					var previewSourceUrl = row.pageUrl() != null ? row.pageUrl() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(previewSourceUrl)) {
						jteOutput.writeContent(" data-preview-source-url=\"");
						jteOutput.setContext("button", "data-preview-source-url");
						jteOutput.writeUserContent(previewSourceUrl);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					// The tooltip uses the stream message for /tracks/catalog/ previews and the
					// preview message otherwise. Both are given the catalog's display name, the
					// same prefix test that drives data-preview-source.
					var previewLabel = row.previewUrl().startsWith("/tracks/catalog/")
								? Messages.t("merge.play_stream_named", catalogSource.displayName())
								: Messages.t("merge.play_preview_named", catalogSource.displayName());
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(previewLabel)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(previewLabel);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                            ");
					// Inside the button, an image is shown only for non-blank artwork, and blank
					// values fall to the placeholder icon. The data-preview-artwork attribute
					// above still carries the raw value, possibly an empty string.
					if (row.artworkUrl() != null && !row.artworkUrl().isBlank()) {
						jteOutput.writeContent("\n                            <img");
						var previewImageSrc = row.artworkUrl();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(previewImageSrc)) {
							jteOutput.writeContent(" src=\"");
							jteOutput.setContext("img", "src");
							jteOutput.writeUserContent(previewImageSrc);
							jteOutput.setContext("img", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(" class=\"track-artwork\" alt=\"\" loading=\"lazy\"\n                                ");
						// A constant "false", so the attribute is always written. It stops the
						// browser's native image drag on the artwork, leaving dragging to the
						// row's own handler.
						var previewImgDraggable = "false";
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(previewImgDraggable)) {
							jteOutput.writeContent(" draggable=\"");
							jteOutput.setContext("img", "draggable");
							jteOutput.writeUserContent(previewImgDraggable);
							jteOutput.setContext("img", null);
							jteOutput.writeContent("\"");
						}
						// If the artwork fails to load, the browser calls artworkFallbackSmall
						// with the image element, so broken artwork URLs are handled client-side
						// rather than checked here.
						jteOutput.writeContent("\n                                 onerror=\"artworkFallbackSmall(this)\">\n                            ");
					} else {
						jteOutput.writeContent("\n                            <span class=\"track-artwork artwork-placeholder-sm\" aria-hidden=\"true\"><i class=\"fa-solid fa-compact-disc\"></i></span>\n                            ");
					}
					jteOutput.writeContent("\n                            <span class=\"play-overlay\"><i class=\"fa-solid fa-play\"></i></span>\n                        </button>\n                        ");
				} else if (spotifyTrackUri != null) {
					// Reached only for spotify rows with a non-blank id and no preview. The button
					// carries the spotify:track URI and display data in data-spotify-* attributes
					// instead of a preview URL.
					jteOutput.writeContent("\n                        <button type=\"button\" class=\"artwork-play-btn\" data-spotify-play\n                               ");
					var spotifyUri = spotifyTrackUri;
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(spotifyUri)) {
						jteOutput.writeContent(" data-spotify-uri=\"");
						jteOutput.setContext("button", "data-spotify-uri");
						jteOutput.writeUserContent(spotifyUri);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					var spotifyTitle = row.title() != null ? row.title() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(spotifyTitle)) {
						jteOutput.writeContent(" data-spotify-title=\"");
						jteOutput.setContext("button", "data-spotify-title");
						jteOutput.writeUserContent(spotifyTitle);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					var spotifyArtist = row.artist() != null ? row.artist() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(spotifyArtist)) {
						jteOutput.writeContent(" data-spotify-artist=\"");
						jteOutput.setContext("button", "data-spotify-artist");
						jteOutput.writeUserContent(spotifyArtist);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					var spotifyArtwork = row.artworkUrl() != null ? row.artworkUrl() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(spotifyArtwork)) {
						jteOutput.writeContent(" data-spotify-artwork=\"");
						jteOutput.setContext("button", "data-spotify-artwork");
						jteOutput.writeUserContent(spotifyArtwork);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					var spotifyExternalUrl = row.pageUrl() != null ? row.pageUrl() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(spotifyExternalUrl)) {
						jteOutput.writeContent(" data-spotify-external-url=\"");
						jteOutput.setContext("button", "data-spotify-external-url");
						jteOutput.writeUserContent(spotifyExternalUrl);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					// The Spotify tooltip is a fixed message, unlike the preview tooltip, which
					// includes the catalog's display name.
					var spotifyLabel = Messages.t("tracks.catalog.play_spotify");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(spotifyLabel)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(spotifyLabel);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                            ");
					// The same artwork-or-placeholder choice as the preview button, so all three
					// play buttons look alike and differ only in their data attributes.
					if (row.artworkUrl() != null && !row.artworkUrl().isBlank()) {
						jteOutput.writeContent("\n                            <img");
						var spotifyImageSrc = row.artworkUrl();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(spotifyImageSrc)) {
							jteOutput.writeContent(" src=\"");
							jteOutput.setContext("img", "src");
							jteOutput.writeUserContent(spotifyImageSrc);
							jteOutput.setContext("img", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(" class=\"track-artwork\" alt=\"\" loading=\"lazy\"\n                                ");
						var spotifyImgDraggable = "false";
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(spotifyImgDraggable)) {
							jteOutput.writeContent(" draggable=\"");
							jteOutput.setContext("img", "draggable");
							jteOutput.writeUserContent(spotifyImgDraggable);
							jteOutput.setContext("img", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                                 onerror=\"artworkFallbackSmall(this)\">\n                            ");
					} else {
						jteOutput.writeContent("\n                            <span class=\"track-artwork artwork-placeholder-sm\" aria-hidden=\"true\"><i class=\"fa-solid fa-compact-disc\"></i></span>\n                            ");
					}
					jteOutput.writeContent("\n                            <span class=\"play-overlay\"><i class=\"fa-solid fa-play\"></i></span>\n                        </button>\n                        ");
				} else if (deezerEmbedUrl != null) {
					// Reached only for deezer rows with a non-blank id and no preview. The button
					// holds the widget URL in data-embed-url, and its title, artist, artwork and
					// page URL fall back to empty strings like the other buttons.
					jteOutput.writeContent("\n                        <button type=\"button\" class=\"artwork-play-btn\" data-deezer-embed-play\n                               ");
					var embedUrl = deezerEmbedUrl;
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(embedUrl)) {
						jteOutput.writeContent(" data-embed-url=\"");
						jteOutput.setContext("button", "data-embed-url");
						jteOutput.writeUserContent(embedUrl);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					var embedTitle = row.title() != null ? row.title() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(embedTitle)) {
						jteOutput.writeContent(" data-embed-title=\"");
						jteOutput.setContext("button", "data-embed-title");
						jteOutput.writeUserContent(embedTitle);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					var embedArtist = row.artist() != null ? row.artist() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(embedArtist)) {
						jteOutput.writeContent(" data-embed-artist=\"");
						jteOutput.setContext("button", "data-embed-artist");
						jteOutput.writeUserContent(embedArtist);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					var embedArtwork = row.artworkUrl() != null ? row.artworkUrl() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(embedArtwork)) {
						jteOutput.writeContent(" data-embed-artwork=\"");
						jteOutput.setContext("button", "data-embed-artwork");
						jteOutput.writeUserContent(embedArtwork);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					var embedExternalUrl = row.pageUrl() != null ? row.pageUrl() : "";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(embedExternalUrl)) {
						jteOutput.writeContent(" data-embed-external-url=\"");
						jteOutput.setContext("button", "data-embed-external-url");
						jteOutput.writeUserContent(embedExternalUrl);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					// A fixed message, as for Spotify, with no catalog name passed in.
					var embedLabel = Messages.t("tracks.catalog.play_deezer");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(embedLabel)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(embedLabel);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                            ");
					if (row.artworkUrl() != null && !row.artworkUrl().isBlank()) {
						jteOutput.writeContent("\n                            <img");
						var embedImageSrc = row.artworkUrl();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(embedImageSrc)) {
							jteOutput.writeContent(" src=\"");
							jteOutput.setContext("img", "src");
							jteOutput.writeUserContent(embedImageSrc);
							jteOutput.setContext("img", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(" class=\"track-artwork\" alt=\"\" loading=\"lazy\"\n                                ");
						var embedImgDraggable = "false";
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(embedImgDraggable)) {
							jteOutput.writeContent(" draggable=\"");
							jteOutput.setContext("img", "draggable");
							jteOutput.writeUserContent(embedImgDraggable);
							jteOutput.setContext("img", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                                 onerror=\"artworkFallbackSmall(this)\">\n                            ");
					} else {
						jteOutput.writeContent("\n                            <span class=\"track-artwork artwork-placeholder-sm\" aria-hidden=\"true\"><i class=\"fa-solid fa-compact-disc\"></i></span>\n                            ");
					}
					jteOutput.writeContent("\n                            <span class=\"play-overlay\"><i class=\"fa-solid fa-play\"></i></span>\n                        </button>\n                        ");
				} else if (row.artworkUrl() != null && !row.artworkUrl().isBlank()) {
					// Rows with no playable source still show their artwork, but as a bare image
					// with no play button. Since playable is false for them, such rows are also
					// not draggable.
					jteOutput.writeContent("\n                        <img");
					var artworkImageSrc = row.artworkUrl();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(artworkImageSrc)) {
						jteOutput.writeContent(" src=\"");
						jteOutput.setContext("img", "src");
						jteOutput.writeUserContent(artworkImageSrc);
						jteOutput.setContext("img", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(" class=\"track-artwork\" alt=\"\" loading=\"lazy\"\n                            ");
					var artworkImgDraggable = "false";
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(artworkImgDraggable)) {
						jteOutput.writeContent(" draggable=\"");
						jteOutput.setContext("img", "draggable");
						jteOutput.writeUserContent(artworkImgDraggable);
						jteOutput.setContext("img", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                             onerror=\"artworkFallbackSmall(this)\">\n                        ");
				} else {
					// Last resort for rows with no play source and no usable artwork: a decorative
					// disc icon hidden from assistive technology.
					jteOutput.writeContent("\n                        <span class=\"track-artwork artwork-placeholder-sm\" aria-hidden=\"true\"><i class=\"fa-solid fa-compact-disc\"></i></span>\n                        ");
				}
				jteOutput.writeContent("\n                    </td>\n                    <td class=\"col-title\">");
				jteOutput.setContext("td", null);
				// Missing text shows as an em dash in the visible cells. The data attributes above
				// use empty strings instead, and the catalog buttons further down pass the raw
				// null, which drops the attribute.
				jteOutput.writeUserContent(row.title() != null ? row.title() : "—");
				jteOutput.writeContent("</td>\n                    <td class=\"col-artist\">");
				jteOutput.setContext("td", null);
				jteOutput.writeUserContent(row.artist() != null ? row.artist() : "—");
				jteOutput.writeContent("</td>\n                    <td class=\"col-album\">");
				jteOutput.setContext("td", null);
				jteOutput.writeUserContent(row.album() != null ? row.album() : "—");
				jteOutput.writeContent("</td>\n                    <td class=\"col-duration\">");
				jteOutput.setContext("td", null);
				// The raw durationMs value is handed to DurationFormat.formatMs. How zero or
				// missing durations look is decided there, not here.
				jteOutput.writeUserContent(DurationFormat.formatMs(row.durationMs()));
				jteOutput.writeContent("</td>\n                    <td class=\"col-remote-status\">\n                        ");
				// Status precedence: a library hit shows owned, otherwise a probable match shows
				// the match card, otherwise missing. A row found in both maps is therefore
				// reported only as owned.
				if (libraryTrackId != null) {
					jteOutput.writeContent("\n                        <span class=\"remote-status remote-status--owned\"><i class=\"fa-solid fa-circle-check\" aria-hidden=\"true\"></i> ");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("tracks.remote.owned"));
					jteOutput.writeContent("</span>\n                        ");
				} else if (match != null) {
					jteOutput.writeContent("\n                        ");
					// Nests the discover match card for this row. Its element id is built from the
					// row object's identity hash code rather than from the row's data, and the
					// remaining arguments are a false flag and two fixed messages used as label
					// and hint.
					gg.jte.generated.precompiled.discover.Jte_match_cardGenerated.render(jteOutput, jteHtmlInterceptor, match, "catalog-match-" + System.identityHashCode(row), false, Messages.t("discover.search.match.rekordbox"), Messages.t("discover.search.match.hint"));
					jteOutput.writeContent("\n                        ");
				} else {
					// Shown when the row id is null or appears in neither map, since both lookups
					// then returned null.
					jteOutput.writeContent("\n                        <span class=\"remote-status remote-status--missing\"><i class=\"fa-regular fa-circle\" aria-hidden=\"true\"></i> ");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("tracks.remote.missing"));
					jteOutput.writeContent("</span>\n                        ");
				}
				jteOutput.writeContent("\n                    </td>\n                    <td class=\"col-remote-actions\">\n                        <div class=\"remote-track-actions\">\n                            ");
				// The external open link is independent of the action chain below. Any row with a
				// non-blank page URL gets it, in addition to whichever action is chosen.
				if (row.pageUrl() != null && !row.pageUrl().isBlank()) {
					jteOutput.writeContent("\n                            <a");
					var openUrl = row.pageUrl();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(openUrl)) {
						jteOutput.writeContent(" href=\"");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(openUrl);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(" class=\"tool-btn tool-btn--icon remote-open remote-open--");
					jteOutput.setContext("a", "class");
					// The catalog id is appended to a class name and written in class-attribute
					// context. A spotify source, for instance, yields remote-open--spotify.
					jteOutput.writeUserContent(catalogSource.id());
					jteOutput.setContext("a", null);
					// target _blank with noopener noreferrer opens the catalog page in a new tab
					// without giving it a handle to this page. hx-boost="false" keeps htmx from
					// turning the click into an in-page request.
					jteOutput.writeContent("\" target=\"_blank\" rel=\"noopener noreferrer\"\n                               hx-boost=\"false\"\n                              ");
					var openTitle = Messages.t("tracks.catalog.open_track", catalogSource.displayName());
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(openTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("a", "title");
						jteOutput.writeUserContent(openTitle);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                                <i");
					// The icon class comes from the catalog source. If it is null, the class
					// attribute is omitted and the icon element is written without one.
					var iconClass = catalogSource.iconClass();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(iconClass)) {
						jteOutput.writeContent(" class=\"");
						jteOutput.setContext("i", "class");
						jteOutput.writeUserContent(iconClass);
						jteOutput.setContext("i", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(" aria-hidden=\"true\"></i>\n                            </a>\n                            ");
				}
				jteOutput.writeContent("\n                            ");
				// This match link is a separate if, not part of the chain that follows. A matched
				// row not in the library can therefore show both this link and a find-version or
				// download action chosen below.
				if (libraryTrackId == null && match != null) {
					// The matched track id is appended to /tracks/ in href context, so jte escapes
					// it as part of the URL attribute.
					jteOutput.writeContent("\n                            <a href=\"/tracks/");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(match.trackId());
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\" class=\"tool-btn tool-btn--icon remote-in-library\"\n                              ");
					var rekordboxTitle = Messages.t("tracks.remote.see_in_rekordbox");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(rekordboxTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("a", "title");
						jteOutput.writeUserContent(rekordboxTitle);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					// The same message fills both title and aria-label, because the link shows
					// only an icon and has no visible text.
					var rekordboxLabel = Messages.t("tracks.remote.see_in_rekordbox");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(rekordboxLabel)) {
						jteOutput.writeContent(" aria-label=\"");
						jteOutput.setContext("a", "aria-label");
						jteOutput.writeUserContent(rekordboxLabel);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                                <i class=\"fa-solid fa-square-up-right\" aria-hidden=\"true\"></i>\n                            </a>\n                            ");
				}
				jteOutput.writeContent("\n                            ");
				// Owned rows link to their library track and skip every download and find-version
				// option. The branches after this one are tried only when libraryTrackId is null,
				// and the first one that matches wins.
				if (libraryTrackId != null) {
					jteOutput.writeContent("\n                            <a href=\"/tracks/");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(libraryTrackId);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\" class=\"tool-btn tool-btn--icon remote-in-library\"\n                              ");
					var rekordboxTitle = Messages.t("tracks.remote.see_in_rekordbox");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(rekordboxTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("a", "title");
						jteOutput.writeUserContent(rekordboxTitle);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					var rekordboxLabel = Messages.t("tracks.remote.see_in_rekordbox");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(rekordboxLabel)) {
						jteOutput.writeContent(" aria-label=\"");
						jteOutput.setContext("a", "aria-label");
						jteOutput.writeUserContent(rekordboxLabel);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                                <i class=\"fa-solid fa-square-up-right\" aria-hidden=\"true\"></i>\n                            </a>\n                            ");
				} else if (!canCatalogDownload
									&& row.pageUrl() != null && !row.pageUrl().isBlank()
									&& ("spotify".equals(catalogSource.id())
											|| "deezer".equals(catalogSource.id()))) {
					jteOutput.writeContent("\n                            <button type=\"button\" class=\"tool-btn remote-find-version\"\n                                    data-catalog-download-open\n                                   ");
					var catalogSourceId = catalogSource.id();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogSourceId)) {
						jteOutput.writeContent(" data-catalog-source=\"");
						jteOutput.setContext("button", "data-catalog-source");
						jteOutput.writeUserContent(catalogSourceId);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var catalogPageUrl = row.pageUrl();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogPageUrl)) {
						jteOutput.writeContent(" data-catalog-url=\"");
						jteOutput.setContext("button", "data-catalog-url");
						jteOutput.writeUserContent(catalogPageUrl);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					// Title, artist and cover are passed as they are, so a null value drops that
					// data attribute entirely instead of writing an empty one.
					var catalogTitle = row.title();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogTitle)) {
						jteOutput.writeContent(" data-catalog-title=\"");
						jteOutput.setContext("button", "data-catalog-title");
						jteOutput.writeUserContent(catalogTitle);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var catalogArtist = row.artist();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogArtist)) {
						jteOutput.writeContent(" data-catalog-artist=\"");
						jteOutput.setContext("button", "data-catalog-artist");
						jteOutput.writeUserContent(catalogArtist);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					// The duration is formatted once per branch with the same
					// DurationFormat.formatMs call used for the visible duration cell.
					var catalogDuration = DurationFormat.formatMs(row.durationMs());
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogDuration)) {
						jteOutput.writeContent(" data-catalog-duration=\"");
						jteOutput.setContext("button", "data-catalog-duration");
						jteOutput.writeUserContent(catalogDuration);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var catalogCover = row.artworkUrl();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogCover)) {
						jteOutput.writeContent(" data-catalog-cover=\"");
						jteOutput.setContext("button", "data-catalog-cover");
						jteOutput.writeUserContent(catalogCover);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var catalogSourceName = catalogSource.displayName();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogSourceName)) {
						jteOutput.writeContent(" data-catalog-source-name=\"");
						jteOutput.setContext("button", "data-catalog-source-name");
						jteOutput.writeUserContent(catalogSourceName);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					// The hint appears only as the button's tooltip. The visible label comes from
					// a separate find_version message.
					var findVersionHint = Messages.t("tracks.remote.find_version_hint");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(findVersionHint)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(findVersionHint);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                                <i class=\"fa-solid fa-magnifying-glass\" aria-hidden=\"true\"></i>\n                                <span>");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("tracks.remote.find_version"));
					jteOutput.writeContent("</span>\n                            </button>\n                            ");
				} else if (!canCatalogDownload && row.pageUrl() != null && !row.pageUrl().isBlank()) {
					// Taken when catalog download is off and the page URL is non-blank, for any
					// source other than spotify or deezer. It is a plain link to the discover
					// download page, which receives the page URL as its url parameter.
					jteOutput.writeContent("\n                            <a href=\"/discover/download?url=");
					jteOutput.setContext("a", "href");
					// URLEncoder percent-encodes the page URL for use as a query value, and jte
					// then escapes the result for the href. For example, a b&c becomes a+b%26c, so
					// the ampersand does not split the query.
					jteOutput.writeUserContent(URLEncoder.encode(row.pageUrl(), StandardCharsets.UTF_8));
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"\n                               class=\"tool-btn remote-find-version\"\n                              ");
					var findVersionTitle = Messages.t("tracks.remote.find_version_hint");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(findVersionTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("a", "title");
						jteOutput.writeUserContent(findVersionTitle);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                                <i class=\"fa-solid fa-magnifying-glass\" aria-hidden=\"true\"></i>\n                                <span>");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("tracks.remote.find_version"));
					jteOutput.writeContent("</span>\n                            </a>\n                            ");
				} else if (canCatalogDownload
									&& ("spotify".equals(catalogSource.id())
											|| "deezer".equals(catalogSource.id()))) {
					jteOutput.writeContent("\n                            <button type=\"button\" class=\"tool-btn tool-btn--icon catalog-download-button\"\n                                    data-catalog-download-open\n                                   ");
					var catalogSourceId = catalogSource.id();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogSourceId)) {
						jteOutput.writeContent(" data-catalog-source=\"");
						jteOutput.setContext("button", "data-catalog-source");
						jteOutput.writeUserContent(catalogSourceId);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					// Asks the catalog source for a download URL of kind track from the row id.
					// The row's page URL is not used in this branch.
					var downloadUrl = catalogSource.toDownloadUrl("track", row.id());
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(downloadUrl)) {
						jteOutput.writeContent(" data-catalog-url=\"");
						jteOutput.setContext("button", "data-catalog-url");
						jteOutput.writeUserContent(downloadUrl);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var downloadTitle = row.title();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(downloadTitle)) {
						jteOutput.writeContent(" data-catalog-title=\"");
						jteOutput.setContext("button", "data-catalog-title");
						jteOutput.writeUserContent(downloadTitle);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var downloadArtist = row.artist();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(downloadArtist)) {
						jteOutput.writeContent(" data-catalog-artist=\"");
						jteOutput.setContext("button", "data-catalog-artist");
						jteOutput.writeUserContent(downloadArtist);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var downloadDuration = DurationFormat.formatMs(row.durationMs());
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(downloadDuration)) {
						jteOutput.writeContent(" data-catalog-duration=\"");
						jteOutput.setContext("button", "data-catalog-duration");
						jteOutput.writeUserContent(downloadDuration);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var downloadCover = row.artworkUrl();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(downloadCover)) {
						jteOutput.writeContent(" data-catalog-cover=\"");
						jteOutput.setContext("button", "data-catalog-cover");
						jteOutput.writeUserContent(downloadCover);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var downloadSourceName = catalogSource.displayName();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(downloadSourceName)) {
						jteOutput.writeContent(" data-catalog-source-name=\"");
						jteOutput.setContext("button", "data-catalog-source-name");
						jteOutput.writeUserContent(downloadSourceName);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var downloadLabel = Messages.t("tracks.catalog.download_track");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(downloadLabel)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(downloadLabel);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                                <i class=\"fa-solid fa-cloud-arrow-down\" aria-hidden=\"true\"></i>\n                            </button>\n                            ");
				} else if (canBandcampTrackDownload
									&& "bandcamp".equals(catalogSource.id())
									&& CatalogRowDownload.isBandcampTrackPage(row.pageUrl())) {
					// The two earlier disabled-download branches take every row with a non-blank
					// page URL. A Bandcamp row therefore reaches this test with canCatalogDownload
					// false only when its page URL is null or blank. The branch also needs
					// CatalogRowDownload.isBandcampTrackPage to accept the page URL.
					jteOutput.writeContent("\n                            <button type=\"button\" class=\"tool-btn tool-btn--icon catalog-download-button\"\n                                    data-catalog-download-open\n                                   ");
					var catalogSourceId = catalogSource.id();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogSourceId)) {
						jteOutput.writeContent(" data-catalog-source=\"");
						jteOutput.setContext("button", "data-catalog-source");
						jteOutput.writeUserContent(catalogSourceId);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var catalogPageUrl = row.pageUrl();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogPageUrl)) {
						jteOutput.writeContent(" data-catalog-url=\"");
						jteOutput.setContext("button", "data-catalog-url");
						jteOutput.writeUserContent(catalogPageUrl);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var catalogTitle = row.title();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogTitle)) {
						jteOutput.writeContent(" data-catalog-title=\"");
						jteOutput.setContext("button", "data-catalog-title");
						jteOutput.writeUserContent(catalogTitle);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var catalogArtist = row.artist();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogArtist)) {
						jteOutput.writeContent(" data-catalog-artist=\"");
						jteOutput.setContext("button", "data-catalog-artist");
						jteOutput.writeUserContent(catalogArtist);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var catalogDuration = DurationFormat.formatMs(row.durationMs());
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogDuration)) {
						jteOutput.writeContent(" data-catalog-duration=\"");
						jteOutput.setContext("button", "data-catalog-duration");
						jteOutput.writeUserContent(catalogDuration);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var catalogCover = row.artworkUrl();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogCover)) {
						jteOutput.writeContent(" data-catalog-cover=\"");
						jteOutput.setContext("button", "data-catalog-cover");
						jteOutput.writeUserContent(catalogCover);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var catalogSourceName = catalogSource.displayName();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(catalogSourceName)) {
						jteOutput.writeContent(" data-catalog-source-name=\"");
						jteOutput.setContext("button", "data-catalog-source-name");
						jteOutput.writeUserContent(catalogSourceName);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                                   ");
					var downloadLabel = Messages.t("tracks.catalog.download_track");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(downloadLabel)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(downloadLabel);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                                <i class=\"fa-solid fa-cloud-arrow-down\" aria-hidden=\"true\"></i>\n                            </button>\n                            ");
				} else if (canCatalogDownload) {
					// Last option when catalog download is on: a source other than spotify or
					// deezer, and a row the Bandcamp button did not take. It posts the download
					// URL to /discover/download/resolve as an ordinary form submit, since hx-boost
					// is off. With catalog download off, no action is written.
					jteOutput.writeContent("\n                            <form method=\"post\" action=\"/discover/download/resolve\" class=\"catalog-download-form\"\n                                  hx-boost=\"false\"\n                                 ");
					// The busy message travels as a data attribute on the form, for page script to
					// display while the post resolves.
					var busyMessage = Messages.t("js.busy.resolving");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(busyMessage)) {
						jteOutput.writeContent(" data-busy-message=\"");
						jteOutput.setContext("form", "data-busy-message");
						jteOutput.writeUserContent(busyMessage);
						jteOutput.setContext("form", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                                <input type=\"hidden\" name=\"url\"");
					var formUrl = catalogSource.toDownloadUrl("track", row.id());
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(formUrl)) {
						jteOutput.writeContent(" value=\"");
						jteOutput.setContext("input", "value");
						jteOutput.writeUserContent(formUrl);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                                <button type=\"submit\" class=\"tool-btn tool-btn--icon\"\n                                       ");
					var formDownloadLabel = Messages.t("tracks.catalog.download_track");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(formDownloadLabel)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(formDownloadLabel);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                                    <i class=\"fa-solid fa-cloud-arrow-down\" aria-hidden=\"true\"></i>\n                                </button>\n                            </form>\n                            ");
				}
				// Closes the actions div, its cell and the row for every track. A row that matched
				// no action branch still gets an empty actions div.
				jteOutput.writeContent("\n                        </div>\n                    </td>\n                </tr>\n                ");
			}
			jteOutput.writeContent("\n            </tbody>\n        </table>\n        ");
			// Pagination appears only with more than one page. With exactly one page, neither
			// links nor indicator are written.
			if (totalPages > 1) {
				jteOutput.writeContent("\n        <div class=\"pagination\">\n            ");
				// page is zero-based, so the previous link exists on every page after the first.
				if (page > 0) {
					// The link keeps the current playlist and changes only the page number. The
					// playlist value is URL-encoded before it is written into the href.
					jteOutput.writeContent("\n            <a class=\"page-btn\" href=\"?playlist=");
					jteOutput.setContext("a", "href");
					// URLEncoder.encode throws on null, so a null playlistParam is passed to the
					// output as null instead of being encoded.
					jteOutput.writeUserContent(playlistParam != null ? URLEncoder.encode(playlistParam, StandardCharsets.UTF_8) : null);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("&amp;page=");
					jteOutput.setContext("a", "href");
					// Written in href context after the literal page key. For example, on page 3
					// the link points to page=2.
					jteOutput.writeUserContent(page - 1);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"\n               hx-boost=\"false\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("common.prev"));
					jteOutput.writeContent("</a>\n            ");
				}
				jteOutput.writeContent("\n            <span class=\"page-indicator\">");
				jteOutput.setContext("span", null);
				// The indicator is one-based: page 0 of 3 shows as 1 and 3, and the last page, 2,
				// shows as 3 and 3.
				jteOutput.writeUserContent(Messages.t("tracks.page", page + 1, totalPages));
				jteOutput.writeContent("</span>\n            ");
				// Next exists while page is below the last index. With totalPages 3 it appears on
				// pages 0 and 1 but not on page 2.
				if (page < totalPages - 1) {
					jteOutput.writeContent("\n            <a class=\"page-btn\" href=\"?playlist=");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(playlistParam != null ? URLEncoder.encode(playlistParam, StandardCharsets.UTF_8) : null);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("&amp;page=");
					jteOutput.setContext("a", "href");
					// For example, page 0 links to page=1. The playlist part is encoded exactly as
					// in the previous link.
					jteOutput.writeUserContent(page + 1);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"\n               hx-boost=\"false\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("common.next_page"));
					jteOutput.writeContent("</a>\n            ");
				}
				jteOutput.writeContent("\n        </div>\n        ");
			}
			// Closes the non-empty branch. The outer wrapper div is closed after both branches.
			jteOutput.writeContent("\n    ");
		}
		// Closes the wrapper opened at the start, whether or not the table was written.
		jteOutput.writeContent("\n</div>\n");
	}
	/**
	 * Entry point taking parameters by name; it casts each value and calls render with them in
	 * declaration order.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// tracks, remotePlaylist, catalogSource, playlistParam, page, totalPages and total are
		// read with get. A missing page, totalPages or total throws when unboxed, and any value of
		// the wrong type fails its cast. The two flags default to false and both maps default to
		// an empty Map.of(), so a missing inLibrary or probable makes every row show as missing.
		render(jteOutput, jteHtmlInterceptor, (List<CatalogTrackRow>)params.get("tracks"), (CatalogPlaylist)params.get("remotePlaylist"), (CatalogSource)params.get("catalogSource"), (String)params.get("playlistParam"), (int)params.get("page"), (int)params.get("totalPages"), (int)params.get("total"), (boolean)params.getOrDefault("canCatalogDownload", false), (boolean)params.getOrDefault("canBandcampTrackDownload", false), (Map<String, String>)params.getOrDefault("inLibrary", Map.of()), (Map<String, DiscoverSearchView.ProbableMatch>)params.getOrDefault("probable", Map.of()));
	}
}
