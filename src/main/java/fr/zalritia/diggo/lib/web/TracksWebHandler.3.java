package fr.zalritia.diggo.lib.web;
import fr.zalritia.diggo.core.FacetService;
import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.core.SortKey;
import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.lib.catalog.CachingCatalogSource;
import fr.zalritia.diggo.lib.catalog.CatalogException;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistDetail;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistPage;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistRef;
import fr.zalritia.diggo.lib.catalog.CatalogReconnectException;
import fr.zalritia.diggo.lib.catalog.CatalogSessionCache;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.library.CollectionSidebarIds;
import fr.zalritia.diggo.lib.library.FilesystemSidebarIds;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.search.FacetBucket;
import fr.zalritia.diggo.lib.search.FacetResult;
import fr.zalritia.diggo.lib.util.DurationFormat;

import gg.rentaren.TemplateEngine;

import io.javalin.http.Context;
import io.javalin.http.HttpStatus;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List tracks (Discover with filtering, sorting, and a pagination).
 */
public final class TracksWebHandler {
    private static final Logger log = LoggerFactory.getLogger(TracksWebHandler.class);

    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final Supplier<TracksBrowserService> browser;
    private final Supplier<FacetService> facetService;
    private final Supplier<TrackListCache> trackListCache;
    /** Per-session cache of catalog lookups. */
    private final CatalogSessionCache catalogCache;
    /** Whether Bandcamp track downloads are offered. */
    private BooleanSupplier bandcampDownloadAllowed = () -> false;

    private record MissingFacetCounts(int genre, int bpm, int year) {}

    record TracksBrowseResult(
            String query,
            String queryEncoded,
            String browseQuery,
            String sortParam,
            String dirParam,
            String highlightId,
            int page,
            int totalPages,
            int filteredSize,
            List<Track> pageItems,
            List<SortKey> sortKeys,
            Map<String, List<String>> cueGrids,
            Map<String, String> cueDatas,
            Set<String> playableIds) {}

    private void renderRemoteCatalogTracksPage(Context ctx, CatalogPlaylistRef ref) {
        CatalogSource source = findCatalogSource(ref.sourceId()).orElse(null);
        if (source == null) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        String sidebarId = CollectionSidebarIds.catalogPlaylistParam(ref.sourceId(), ref.rawPlaylistId());
        PlaylistTree tree = browser.get().playlistTreeIncludingEmpty();
        java.util.Set<String> expandedFolderIds = withCatalogRootExpanded(
                withLocalCollectionExpanded(expandedFolderIds(tree, sidebarId)), ref.sourceId());

        int pageSize = catalogPageSize();
        // Negative page numbers are clamped to 0; a page past the end is clamped further down,
        // once the total is known.
        int page = Math.max(0, ctx.queryParamAsClass("page", Integer.class).getOrDefault(0));
        // Sources that page remotely are asked for one slice at a time, while the others load the
        // whole playlist once and are sliced here.
        boolean remotePaged = source.pagesRemotely(ref.rawPlaylistId());
        String catalogError = null;
        CatalogPlaylist remotePlaylist = null;
        List<fr.zalritia.diggo.lib.catalog.CatalogTrackRow> pageTracks = List.of();
        List<fr.zalritia.diggo.lib.catalog.CatalogTrackRow> ownedScope = List.of();
        int total = 0;
        try {
            if (remotePaged) {
                CatalogPlaylistPage slice = remotePage(source, ref, page, pageSize);
                total = slice.total();
                int lastPage = catalogPageCount(total, pageSize) - 1;
                // A page past the end is moved back to the last page and fetched again, which
                // costs a second remote call. When lastPage is -1 (an empty playlist), page 0 is
                // kept as is.
                if (page > lastPage && lastPage >= 0) {
                    page = lastPage;
                    slice = remotePage(source, ref, page, pageSize);
                }
                remotePlaylist = slice.playlist();
                pageTracks = slice.tracks();
                // With remote paging only the current slice is known, so library matches and owned
                // counts cover this page only.
                ownedScope = pageTracks;
            } else {
                CatalogPlaylistDetail detail = catalogCache.getOrLoad(
                        ref.sourceId(),
                        "playlist:" + ref.rawPlaylistId(),
                        () -> source.playlistTracks(ref.rawPlaylistId()));
                List<fr.zalritia.diggo.lib.catalog.CatalogTrackRow> allRemoteTracks = detail.tracks();
                total = allRemoteTracks.size();
                remotePlaylist = detail.playlist();
                int totalPages = catalogPageCount(total, pageSize);
                // Out-of-range pages are pulled back to the last page. An empty playlist has 0
                // pages, so it keeps page 0 and renders no rows.
                if (totalPages > 0 && page >= totalPages) {
                    page = totalPages - 1;
                }
                // For example, page 2 with a page size of 50 gives rows 100 to 149, with `to`
                // capped at total so the last page can be short.
                int from = page * pageSize;
                int to = Math.min(from + pageSize, total);
                // A view over the cached list, not a copy, so the cached detail is left untouched.
                pageTracks = from < to ? allRemoteTracks.subList(from, to) : List.of();
                // Matching runs over the whole playlist, so the owned and probable counts describe
                // all rows and not just this page.
                ownedScope = allRemoteTracks;
            }
        } catch (CatalogReconnectException e) {
            log.debug("Catalog {}: reconnect needed for playlist {}: {}",
                    ref.sourceId(), ref.rawPlaylistId(), describe(e));
            catalogError = Messages.t("tracks.catalog.reconnect");
        } catch (CatalogException e) {
            log.warn("Catalog {}: could not load playlist {}: {}",
                    ref.sourceId(), ref.rawPlaylistId(), describe(e));
            log.debug("Catalog {} playlist failure detail", ref.sourceId(), e);
            catalogError = Messages.t("tracks.catalog.error");
        }

        // If the sidebar list fails, the page still renders, just without preloaded playlists and
        // without an error banner.
        List<CatalogPlaylist> sidebarPlaylists = List.of();
        try {
            sidebarPlaylists = catalogCache.getOrLoad(
                    ref.sourceId(), "playlists", source::listPlaylists);
        } catch (CatalogException e) {
            log.warn("Catalog {}: could not list playlists: {}", ref.sourceId(), describe(e));
            log.debug("Catalog {} sidebar failure detail", ref.sourceId(), e);
        }

        // A remote playlist has no local browse state, so every local facet and result argument is
        // empty or neutral.
        Map<String, Object> params = toTracksPageParams(
                ctx,
                emptyBrowseResult(),
                tree,
                sidebarId,
                expandedFolderIds,
                QueryFacets.empty(),
                List.of(),
                Map.of(),
                List.of(),
                List.of(),
                new fr.zalritia.diggo.core.FacetService.YearPanelFacets(
                        fr.zalritia.diggo.core.FacetService.YearPanelMode.DECADES, List.of()),
                new MissingFacetCounts(0, 0, 0),
                null,
                null,
                null,
                null,
                null,
                false,
                null,
                null);
        params.put("tableProfile", "REMOTE");
        params.put("remotePlaylist", remotePlaylist);
        params.put("remoteCatalogSource", source);
        params.put("remoteRefreshTooltip", remoteRefreshTooltip(source, remotePlaylist));
        // The refresh URL is built only once the playlist has loaded, because it needs the
        // provider's playlist id.
        params.put("remoteRefreshUrl", remotePlaylist != null && source != null
                ? "/tracks/catalog/" + source.id() + "/playlists/" + remotePlaylist.id() + "/refresh"
                : null);
        // Whether remote rows can be downloaded.
        params.put("canCatalogDownload", source != null && source.canDownload());
        // A Bandcamp download needs all four conditions. bandcampDownloadAllowed is false unless
        // it is replaced.
        params.put(
                "canBandcampTrackDownload",
                source != null
                        && "bandcamp".equals(source.id())
                        && source.canDownload()
                        && bandcampDownloadAllowed.getAsBoolean());
        params.put("remoteTracks", pageTracks);
        // Matching uses ownedScope and not pageTracks, so counts follow the loaded scope, either
        // the whole playlist or the remote slice.
        LibraryMatches matches = libraryMatches(ownedScope);
        params.put("remoteInLibrary", matches.owned());
        params.put("remoteProbable", matches.probable());
        params.put("remoteOwnedCount", matches.owned().size());
        params.put("remoteProbableCount", matches.probable().size());
        params.put("page", page);
        params.put("totalPages", catalogPageCount(total, pageSize));
        params.put("total", total);
        params.put("catalogError", catalogError);
        params.put("hasSpotifyUserOAuth", hasSpotifyUserOAuth());
        // Preload the already-fetched playlists of this source for the sidebar.
        params.put("catalogPlaylistsPreload", Map.of(ref.sourceId(), sidebarPlaylists));
        params.put("sourceRows", sourceRows(ref.sourceId()));
        params.put("sourceAddable", sourceAddable(sourceRows(ref.sourceId())));
        JteRenderer.render(templates, ctx, "tracks/index.jte", params);
    }

    /** One remote page, cached per offset and page size. */
    private CatalogPlaylistPage remotePage(CatalogSource source, CatalogPlaylistRef ref, int page, int pageSize)
            throws CatalogException {
        // The offset and page size are part of the cache key, so each slice is cached on its own.
        // A refresh that clears only "playlist:<id>" leaves these slice entries alone.
        int offset = page * pageSize;
        return catalogCache.getOrLoad(
                ref.sourceId(),
                "playlist:" + ref.rawPlaylistId() + ":" + offset + ":" + pageSize,
                () -> source.playlistTrackPage(ref.rawPlaylistId(), offset, pageSize));
    }

    /**
     * The exception's message, followed by its deepest cause when it has one.
     */
    private static String describe(CatalogException e) {
        Throwable root = e;
        // The self-reference check stops an exception that is its own cause from looping forever.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // The message is followed by "(SimpleName: message)" of the deepest cause, but only when a
        // cause exists.
        return root == e
                ? e.getMessage()
                : e.getMessage() + " (" + root.getClass().getSimpleName() + ": " + root.getMessage() + ")";
    }

    /** Source row id → owned track id, and source row id → probable match, for connected-source playlist rows. */
    private record LibraryMatches(
            Map<String, String> owned, Map<String, DiscoverSearchView.ProbableMatch> probable) {}

    /** Cross-references source rows with the local library. */
    private LibraryMatches libraryMatches(List<fr.zalritia.diggo.lib.catalog.CatalogTrackRow> rows) {
        // Any runtime failure while matching gives empty matches, so the remote table still
        // renders, just without ownership marks.
        try {
            List<Track> tracks = library.get().tracks();
            java.util.Map<String, fr.zalritia.diggo.lib.catalog.CatalogLibraryPresence.Presence> presence =
                    fr.zalritia.diggo.lib.catalog.CatalogLibraryPresence.classify(tracks, rows);
            java.util.Map<String, Track> tracksById = new java.util.HashMap<>();
            // putIfAbsent keeps the first track or row for a duplicate id. Rows with a null id are
            // skipped.
            for (Track t : tracks) tracksById.putIfAbsent(t.id(), t);
            java.util.Map<String, fr.zalritia.diggo.lib.catalog.CatalogTrackRow> rowsById = new java.util.HashMap<>();
            for (fr.zalritia.diggo.lib.catalog.CatalogTrackRow r : rows) if (r.id() != null) rowsById.putIfAbsent(r.id(), r);

            java.util.Map<String, String> owned = new java.util.HashMap<>();
            java.util.Map<String, DiscoverSearchView.ProbableMatch> probable = new java.util.HashMap<>();
            for (var e : presence.entrySet()) {
                var p = e.getValue();
                if (p.kind() == fr.zalritia.diggo.lib.catalog.CatalogLibraryPresence.Kind.EXACT) {
                    owned.put(e.getKey(), p.trackId());
                } else {
                    Track local = tracksById.get(p.trackId());
                    var row = rowsById.get(e.getKey());
                    if (local != null && row != null) {
                        // Milliseconds are rounded to whole seconds, for example 215600 ms becomes
                        // 216 s. A missing duration stays null.
                        Integer remoteSeconds = row.durationMs() == null ? null
                                : (int) Math.round(row.durationMs() / 1000.0);
                        probable.put(e.getKey(),
                                DiscoverSearchView.probableComparison(row.title(), row.artist(), remoteSeconds, local));
                    }
                }
            }
            return new LibraryMatches(owned, probable);
        } catch (RuntimeException e) {
            log.debug("Could not check catalog rows against the library: {}", e.toString());
            return new LibraryMatches(Map.of(), Map.of());
        }
    }

    /** Renders a source's playlists for the sidebar. */
    public void handleCatalogPlaylists(Context ctx) {
        renderCatalogPlaylistsFragment(ctx, false);
    }

    /** Redirects (302) to a source's preview audio URL. */
    public void handleCatalogPreview(Context ctx) {
        String sourceId = ctx.pathParam("sourceId");
        String rowId = ctx.queryParam("id");
        CatalogSource source = findCatalogSource(sourceId).orElse(null);
        if (source == null || rowId == null || rowId.isBlank()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        try {
            var stream = source.previewStreamUrl(rowId);
            if (stream.isEmpty()) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return;
            }
            // The redirect may be cached privately for 10 minutes.
            ctx.header("Cache-Control", "private, max-age=600");
            ctx.redirect(stream.get(), HttpStatus.FOUND);
        } catch (CatalogException e) {
            log.warn("Catalog {}: could not resolve a preview: {}", sourceId, describe(e));
            ctx.status(502).result(Messages.t("tracks.catalog.error"));
        }
    }

    /**
     * Redirects (302) to a provider's preview audio URL. Like {@link #handleCatalogPreview}, nothing
     * is proxied.
     */
    public void handleProviderPreview(io.javalin.http.Context ctx) {
        String providerId = ctx.pathParam("providerId");
        String id = ctx.queryParam("id");
        var resolver = fr.zalritia.diggo.wiring.PreviewResolversFactory.find(fr.zalritia.diggo.lib.settings.SettingsHolder.get(), providerId)
            .orElse(null);
        if (resolver == null || id == null || id.isBlank()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        try {
            var stream = resolver.resolve(id);
            if (stream.isEmpty()) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return;
            }
            // The redirect may be cached privately for 10 minutes.
            ctx.header("Cache-Control", "private, max-age=600");
            ctx.redirect(stream.get(), io.javalin.http.HttpStatus.FOUND);
        } catch (java.io.IOException e) {
            log.warn("Provider {}: could not resolve a preview: {}", providerId, e.toString());
            ctx.status(502).result(Messages.t("tracks.catalog.error"));
        }
    }

    /** Invalidates cached tracks for one source playlist and redirects back to its table. */
    public void handleCatalogPlaylistRefresh(Context ctx) {
        String sourceId = ctx.pathParam("sourceId");
        String playlistId = ctx.pathParam("playlistId");
        CatalogSource source = findCatalogSource(sourceId).orElse(null);
        // playlistId comes from a path parameter, so only blankness is checked and not null.
        if (source == null || playlistId.isBlank()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        // The source's own cache is cleared before the session cache, so the reload after the
        // redirect gets fresh tracks.
        if (source instanceof CachingCatalogSource cached) {
            cached.invalidatePlaylist(playlistId);
        }
        catalogCache.invalidateKey(sourceId, "playlist:" + playlistId);
        // 303 turns the follow-up into a GET on the playlist's table.
        ctx.redirect("/tracks?playlist="
                + java.net.URLEncoder.encode(
                        CollectionSidebarIds.catalogPlaylistParam(sourceId, playlistId),
                        java.nio.charset.StandardCharsets.UTF_8), HttpStatus.SEE_OTHER);
    }

    /**
     * Re-resolves one source preview URL and returns it as JSON for the player's on-demand recovery.
     * Also clears the source's session cache.
     */
    public void handleCatalogPreviewRefresh(Context ctx) {
        String sourceId = ctx.pathParam("sourceId");
        String rowId = ctx.queryParam("id");
        CatalogSource source = findCatalogSource(sourceId).orElse(null);
        // Only caching sources can re-resolve a preview, so any other source gets a 404.
        if (!(source instanceof CachingCatalogSource cached) || rowId == null || rowId.isBlank()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        try {
            var fresh = cached.refreshPreview(rowId);
            // The whole session cache of the source is cleared, even when no fresh URL is found.
            catalogCache.invalidate(sourceId);
            if (fresh.isEmpty()) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return;
            }
            ctx.json(Map.of("previewUrl", fresh.get()));
        } catch (CatalogException e) {
            log.warn("Catalog {}: could not refresh a preview: {}", sourceId, describe(e));
            ctx.status(502).result(Messages.t("tracks.catalog.error"));
        }
    }

    /**
     * Clears the source's caches, then renders the sidebar's playlists fragment again.
     */
    public void handleCatalogRefresh(Context ctx) {
        renderCatalogPlaylistsFragment(ctx, true);
    }

    private void renderCatalogPlaylistsFragment(Context ctx, boolean refresh) {
        String sourceId = ctx.pathParam("sourceId");
        var source = findCatalogSource(sourceId);
        if (source.isEmpty()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        // A Spotify source without a user connection shows the connect prompt instead, and a
        // refresh is skipped too.
        if (spotifyCatalogNeedsUserConnect(sourceId)) {
            JteRenderer.render(templates, ctx, "playlists/_catalog_connect.jte", Map.of());
            return;
        }
        // The session cache is cleared before the source cache, so the following getOrLoad reaches
        // the source again.
        if (refresh) {
            catalogCache.invalidate(sourceId);
            if (source.get() instanceof CachingCatalogSource cached) {
                cached.invalidatePlaylists();
            }
        }
        // "__all__" stands for no selected playlist, the same sentinel as in selectedPlaylistId
        // and facetScope.
        String selected = ctx.queryParamAsClass("selected", String.class).getOrDefault("__all__");
        String catalogError = null;
        List<CatalogPlaylist> playlists = List.of();
        try {
            playlists = catalogCache.getOrLoad(sourceId, "playlists", source.get()::listPlaylists);
        } catch (CatalogException e) {
            log.warn("Catalog {}: could not list playlists: {}", sourceId, describe(e));
            log.debug("Catalog {} playlist list failure detail", sourceId, e);
            catalogError = Messages.t("tracks.catalog.error");
        }
        Map<String, Object> fragmentParams = new java.util.HashMap<>();
        fragmentParams.put("sourceId", sourceId);
        fragmentParams.put("playlists", playlists);
        fragmentParams.put("selectedPlaylistId", selected);
        if (catalogError != null) {
            fragmentParams.put("catalogError", catalogError);
        }
        JteRenderer.render(templates, ctx, "playlists/_catalog_children.jte", fragmentParams);
    }

    /**
     * Missing or negative lengths are left out of the total but still counted as tracks.
     */
    static String collectionCountLabel(List<Track> tracks) {
        Duration total = Duration.ZERO;
        for (Track track : tracks) {
            Duration length = track.length();
            if (length != null && !length.isNegative()) {
                total = total.plus(length);
            }
        }
        return DurationFormat.countAndDuration(tracks.size(), total);
    }
    private static Map<String, String> browsePathLabels(PlaylistTree tree, TrackLibrary library) {
        Map<String, String> labels = new HashMap<>();
        collectBrowsePathLabels(tree.roots(), library, labels);
        return labels;
    }

    private static void collectBrowsePathLabels(List<PlaylistTreeNode> nodes, TrackLibrary library,
            Map<String, String> labels) {
        for (PlaylistTreeNode node : nodes) {
            // Only folder browse ids get a label, the absolute normalized path. Folders that
            // cannot be resolved get none. Children are always visited.
            if (FilesystemSidebarIds.isFolderBrowseId(node.id())) {
                library.resolveBrowseFolder(node.id())
                        .map(path -> path.toAbsolutePath().normalize().toString())
                        .ifPresent(path -> labels.put(node.id(), path));
            }
            collectBrowsePathLabels(node.children(), library, labels);
        }
    }

    private static TracksBrowseResult emptyBrowseResult() {
        return new TracksBrowseResult("", "", "", "", "", "", 0, 0, 0,
                List.of(), List.of(), java.util.Map.of(), java.util.Map.of(), java.util.Set.of());
    }

    static List<String> genreFacetsFrom(List<Track> tracks) {
        return tracks.stream()
                .map(t -> t.genre() != null ? t.genre().name() : null)
                .filter(java.util.Objects::nonNull)
                .filter(n -> !n.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    static List<FacetBucket> genreFacetsFrom(FacetResult result) {
        return result.buckets("genre");
    }

    /**
     * Buckets that map to the same Camelot code are summed. Values with no code are dropped.
     */
    static java.util.Map<String, Integer> camelotCountsFrom(List<FacetBucket> buckets) {
        java.util.Map<String, Integer> counts = new java.util.HashMap<>();
        for (FacetBucket bucket : buckets) {
            String code = fr.zalritia.diggo.lib.stats.CamelotWheel.extractCode(bucket.value());
            if (code != null) {
                counts.merge(code, bucket.count(), Integer::sum);
            }
        }
        return counts;
    }

    private FacetResult genreAndKeyFacetResult(String query, String selectedPlaylistId, String folderId) {
        return facetService.get().facets(query, java.util.Set.of("genre", "key"),
                facetScope(selectedPlaylistId, folderId), java.util.Set.of("genre", "key"));
    }

    private List<FacetBucket> bpmFacets(String query, String selectedPlaylistId, String folderId) {
        return facetService.get().facets(query, java.util.Set.of("bpm"),
                facetScope(selectedPlaylistId, folderId), java.util.Set.of("bpm")).buckets("bpm");
    }

    private List<FacetBucket> ratingFacets(String query, String selectedPlaylistId, String folderId) {
        return facetService.get().facets(query, java.util.Set.of("rating"),
                facetScope(selectedPlaylistId, folderId), java.util.Set.of("rating")).buckets("rating");
    }

    private FacetService.YearPanelFacets yearPanelFacets(String query, String selectedPlaylistId, String folderId) {
        return facetService.get().yearPanelFacets(query, facetScope(selectedPlaylistId, folderId));
    }

    private MissingFacetCounts missingFacetCounts(String query, String selectedPlaylistId, String folderId) {
        var scope = facetScope(selectedPlaylistId, folderId);
        var service = facetService.get();
        return new MissingFacetCounts(
                service.missingCount(query, "genre", scope, java.util.Set.of("genre")),
                service.missingCount(query, "bpm", scope, java.util.Set.of("bpm")),
                service.missingCount(query, "year", scope, java.util.Set.of("year")));
    }

    /**
     * A null result means no scope, that is all tracks. Any other result is the set of ids in the
     * selected playlist or folder.
     */
    private java.util.Set<String> facetScope(String selectedPlaylistId, String folderId) {
        List<Track> base = resolveBase(selectedPlaylistId, folderId, trackListCache.get().allTracks());
        // A folder always scopes the facets, even when all tracks are selected.
        if (folderId != null && !folderId.isBlank()) {
            return base.stream().map(Track::id).collect(java.util.stream.Collectors.toSet());
        }
        // A null result only comes from "__all__" with no folder. An empty playlist gives an empty
        // set, not null.
        return "__all__".equals(selectedPlaylistId) ? null
                : base.stream().map(Track::id).collect(java.util.stream.Collectors.toSet());
    }

    private static String selectedPlaylistId(String playlistId) {
        return playlistId != null && !playlistId.isBlank() ? playlistId : "__all__";
    }

    /**
     * Returns a new immutable set and leaves the argument unchanged. "local:root" is always
     * expanded.
     */
    static Set<String> withLocalCollectionExpanded(Set<String> expanded) {
        LinkedHashSet<String> ids = new LinkedHashSet<>(expanded);
        ids.add("local:root");
        return Set.copyOf(ids);
    }

}
