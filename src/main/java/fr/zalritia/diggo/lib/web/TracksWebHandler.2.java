package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.FacetService;
import fr.zalritia.diggo.core.FreeSyncedFilter;
import fr.zalritia.diggo.core.PlaylistStats;
import fr.zalritia.diggo.core.PlaylistStatsService;
import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.core.SimilarCriteria;
import fr.zalritia.diggo.core.SortKey;
import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.onboarding.ShopCatalog;
import fr.zalritia.diggo.lib.catalog.CachingCatalogSource;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistRef;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.library.CollectionSidebarIds;
import fr.zalritia.diggo.lib.library.FilesystemSidebarIds;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.search.FacetBucket;
import fr.zalritia.diggo.lib.search.TrackSuggestion;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.wiring.CatalogSourcesFactory;

import io.javalin.http.Context;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Supplier;

public final class TracksWebHandler {

    private final Supplier<TrackLibrary> library;
    private final Supplier<TracksBrowserService> browser;
    private final Supplier<TrackListCache> trackListCache;
    private final Supplier<TrackIndexSync> trackIndexSync;
    private final LicenseService licenseService;

    /** Résultat du navigateur `/tracks` (liste filtrée, tri, pagination). */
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
        Set<String> playableIds) { }

    public void handleTrackSuggest(Context ctx) {
        String prefix = ctx.queryParamAsClass("q", String.class).getOrDefault("");
        QueryFacets scope = QueryFacets.fromRequest("", ctx.queryParamMap());
        List<Track> base = resolveSuggestBase(ctx);
        // The facets from the request narrow the candidates before prefix matching. With an empty
        // text query, only the facet parameters constrain the scope.
        List<Track> scoped = browser.get().filter(base, scope);
        List<TrackSuggestion> suggestions;
        try {
            suggestions = trackIndexSync.get().suggest(prefix, scoped);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to suggest track metadata", e);
        }
        ctx.contentType("application/json").result(toJsonSuggestions(suggestions));
    }

    /** Périmètre de candidats des suggestions (playlist, dossier ou similaire). */
    private List<Track> resolveSuggestBase(Context ctx) {
        String similarId = ctx.queryParam("similar");
        // A non-blank "similar" parameter overrides the playlist and folder scope. Candidates then
        // come from the whole cached collection, filtered by similarity to the source track.
        if (similarId != null && !similarId.isBlank()) {
            Track source = library.get().trackById(similarId).orElse(null);
            // An unknown source track gives an empty candidate set, so no suggestions are returned
            // instead of an error.
            if (source == null) return List.of();
            SimilarCriteria criteria = SimilarCriteria.fromParams(flatQueryParams(ctx));
            return SimilarBrowserFilter.apply(
                trackListCache.get().allTracks(),
                source,
                criteria,
                buildHiddenIds(ctx.queryParam("hideInPlaylists")));
        }
        String playlistId = blankToNull(ctx.queryParam("playlist"));
        // A playlist takes precedence over a folder. The folder parameter is read only when no
        // non-blank playlist is given, so resolveBase never receives both ids.
        String folderId = playlistId == null ? blankToNull(ctx.queryParam("folder")) : null;
        return resolveBase(playlistId, folderId, trackListCache.get().allTracks());
    }

    /** Compteurs facette « non renseigné ». */
    private record MissingFacetCounts(int genre, int bpm, int year) { }

    /** Résolution playlist / dossier du panneau `/tracks`. */
    private record TracksBrowseSelection(
        String selectedPlaylistId,
        String selectedFolderId,
        String sidebarSelectedId,
        PlaylistTreeNode selectedNode,
        String folderPath,
        String selectedFolderPath,
        boolean showSearch,
        PlaylistStats stats,
        AudioQuality playlistMedianQuality,
        Integer playlistMedianKbps) { }

    private TracksBrowseSelection resolveTracksBrowseSelection(
        Context ctx,
        PlaylistTree tree,
        String playlist,
        String folder) {
        PlaylistTreeNode selectedNode = null;
        String selectedFolderId = null;
        Path selectedFolderPath = null;

        if (playlist != null) {
            // Sidebar ids for collection roots, catalog playlists, filesystem sections and browse
            // folders are not local playlists. They get the same 404 as an unknown id instead of
            // falling through to the tree lookup.
            if (CollectionSidebarIds.isLocalCollectionRoot(playlist)
                || CollectionSidebarIds.isCatalogCollectionRoot(playlist)
                || parseCatalogPlaylistParam(playlist).isPresent()
                || FilesystemSidebarIds.isSectionRoot(playlist)
                || FilesystemSidebarIds.isFolderBrowseId(playlist)) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                // A null return means the 404 response is already written. The caller must stop
                // and render nothing.
                return null;
            }
            selectedNode = tree.findById(playlist).orElse(null);
            if (selectedNode == null) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return null;
            }
        } else if (folder != null) {
            if (!FilesystemSidebarIds.isFolderBrowseId(folder)) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return null;
            }
            selectedFolderPath = library.get().resolveBrowseFolder(folder).orElse(null);
            if (selectedFolderPath == null) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return null;
            }
            selectedFolderId = folder;
            // For a browse folder, the tree node is optional. A folder can resolve on disk without
            // appearing in the playlist tree, so selectedNode may stay null here.
            selectedNode = tree.findById(folder).orElse(null);
        }

        // "__all__" stands for "no specific playlist". It is used for folder browsing too, because
        // the id is only taken from the node when the request named a playlist.
        String selectedPlaylistId = (selectedNode != null && playlist != null)
            ? selectedNode.id()
            : "__all__";
        // The sidebar highlights the browse folder when one is selected, otherwise the playlist id
        // (or "__all__").
        String sidebarSelectedId = selectedFolderId != null ? selectedFolderId : selectedPlaylistId;
        // The search panel is shown for all tracks, for an unknown node and for plain playlists.
        // The next check hides it again for a real playlist folder, but never for a filesystem
        // browse folder or a filesystem section root.
        boolean showSearch = playlist == null
            || selectedNode == null
            || !selectedNode.isFolder()
            || FilesystemSidebarIds.isFolderBrowseId(selectedNode.id());
        if (playlist != null
            && selectedNode != null
            && selectedNode.isFolder()
            && !FilesystemSidebarIds.isFolderBrowseId(selectedNode.id())
            && !FilesystemSidebarIds.isSectionRoot(selectedNode.id())) {
            showSearch = false;
        }
        String folderPath = selectedNode == null ? null : tree.folderPath(selectedNode.id());
        PlaylistStats stats = null;
        AudioQuality playlistMedianQuality = null;
        Integer playlistMedianKbps = null;
        // Folder stats cover every track under the browse folder. The median bitrate is computed
        // only for a single non-folder playlist, and is left null otherwise.
        if (showSearch && selectedFolderId != null) {
            stats = PlaylistStatsService.of(library.get().tracksUnderBrowseFolder(selectedFolderId));
        } else if (showSearch && selectedNode != null && playlist != null && !selectedNode.isFolder()) {
            List<Track> playlistTracks = browser.get().tracksOf(selectedNode.id());
            stats = PlaylistStatsService.of(playlistTracks);
            PlaylistMedian median = PlaylistMedian.of(playlistTracks);
            playlistMedianKbps = median.kbps();
            playlistMedianQuality = median.quality();
        }

        String folderPathString = selectedFolderPath != null
            ? selectedFolderPath.toAbsolutePath().normalize().toString()
            : null;

        return new TracksBrowseSelection(
            selectedPlaylistId,
            selectedFolderId,
            sidebarSelectedId,
            selectedNode,
            folderPath,
            folderPathString,
            showSearch,
            stats,
            playlistMedianQuality,
            playlistMedianKbps);
    }

    record PlaylistMedian(AudioQuality quality, Integer kbps) {
        static PlaylistMedian of(List<Track> tracks) {
            OptionalInt medianKbps = AudioQuality.medianBitRate(tracks);
            // With no usable bitrate in the list, the quality is UNKNOWN and kbps is null. The
            // template therefore has to handle a null kbps.
            if (medianKbps.isEmpty()) {
                return new PlaylistMedian(AudioQuality.UNKNOWN, null);
            }
            int kbps = medianKbps.getAsInt();
            return new PlaylistMedian(AudioQuality.of(kbps, null), kbps);
        }
    }

    /** Assemble les paramètres de la page {@code /tracks}. */
    private Map<String, Object> toTracksPageParams(
        Context ctx,
        TracksBrowseResult result,
        PlaylistTree tree,
        String selectedPlaylistId,
        Set<String> expandedFolderIds,
        QueryFacets facets,
        List<FacetBucket> genreFacets,
        Map<String, Integer> keyCounts,
        List<FacetBucket> bpmFacets,
        List<FacetBucket> ratingFacets,
        FacetService.YearPanelFacets yearFacets,
        MissingFacetCounts missingFacets,
        PlaylistTreeNode selectedNode,
        String folderPath,
        String selectedFolderId,
        String selectedFolderPath,
        PlaylistStats stats,
        boolean showSearch,
        AudioQuality playlistMedianQuality,
        Integer playlistMedianKbps) {
        Map<String, Object> params = new HashMap<>(
            toTracksTableParams(result, "__all__", selectedFolderId));
        putPlaylistRemoval(params, selectedPlaylistId);
        params.put("tree", tree);
        params.put("selectedPlaylistId", selectedPlaylistId);
        params.put("selectedFolderId", selectedFolderId);
        params.put("selectedFolderPath", selectedFolderPath);
        params.put("expandedFolderIds", expandedFolderIds);
        params.put("collectionProviderId", library.get().providerId());
        params.put("deleted", "1".equals(ctx.queryParam("deleted")));
        String session = blankToNull(ctx.queryParam("session"));
        // The session is flagged expired only when a session id was supplied and resolving it
        // gives no tracks.
        params.put("sessionExpired", session != null
            && SessionTrackList.of(session, List.of()).isEmpty());
        params.put("facets", facets);
        params.put("genreFacets", genreFacets);
        params.put("keyCounts", keyCounts);
        params.put("bpmFacets", bpmFacets);
        params.put("ratingFacets", ratingFacets);
        params.put("yearPanelFacets", yearFacets);
        params.put("missingGenreCount", missingFacets.genre());
        params.put("missingBpmCount", missingFacets.bpm());
        params.put("missingYearCount", missingFacets.year());
        // The selected facets are copied into sets so the template can test membership, and
        // duplicates in the query collapse.
        params.put("selectedGenres", Set.copyOf(facets.genres()));
        params.put("selectedKeys", Set.copyOf(facets.keys()));
        params.put("excludedKeys", Set.copyOf(facets.exclusions().keys()));
        params.put("selectedBpmBuckets", Set.copyOf(facets.bpmBuckets()));
        params.put("selectedRatings", Set.copyOf(facets.ratings()));
        params.put("selectedYearDecades", Set.copyOf(facets.yearDecades()));
        params.put("selectedYears", Set.copyOf(facets.years()));
        params.put("selectedNode", selectedNode);
        params.put("folderPath", folderPath);
        params.put("stats", stats);
        params.put("playlistMedianQuality", playlistMedianQuality);
        params.put("playlistMedianKbps", playlistMedianKbps);
        params.put("showSearch", showSearch);
        params.put("fromCleanup", "cleanup".equals(ctx.queryParam("from")));
        params.put("browsePathById", browsePathLabels(tree, library.get()));
        params.put("allTracksLabel", collectionCountLabel(trackListCache.get().allTracks()));
        params.put("tableProfile", "LOCAL");
        // The local track view always shows the unforced source rows. The catalog-specific keys
        // below are set to empty or neutral values so the shared template finds them defined.
        params.put("sourceRows", sourceRows(null));
        // Addable sources exclude the ids of the rows that are already shown.
        params.put("sourceAddable", sourceAddable(sourceRows(null)));
        params.put("hasSpotifyUserOAuth", hasSpotifyUserOAuth());
        params.put("catalogPlaylistsPreload", Map.of());
        params.put("remotePlaylist", null);
        params.put("remoteTracks", List.of());
        params.put("catalogError", null);
        params.put("canCatalogDownload", false);
        // The banner and its extras are added only while the free-synced filter is active. The
        // missing count and clear URL keys are absent otherwise.
        boolean freeSynced = FreeSyncedFilter.isActive(facets);
        params.put("freeSyncedBanner", freeSynced);
        if (freeSynced) {
            params.put("freeSyncedMissing", FreeSyncedFilter.missingCount(
                licenseService.freeSyncedTrackIds(),
                trackListCache.get().allTracks()));
            params.put("freeSyncedClearUrl", freeSyncedClearUrl(ctx, facets));
        }
        return params;
    }

    private static String freeSyncedClearUrl(Context ctx, QueryFacets facets) {
        List<String> parts = new ArrayList<>();
        // The link keeps every other facet and the current playlist or folder, and drops only the
        // free-synced filter. It falls back to plain "/tracks" when nothing remains.
        String rest = FreeSyncedFilter.withoutFilter(facets).toUrlQueryString();
        if (!rest.isEmpty()) {
            parts.add(rest);
        }
        String playlist = blankToNull(ctx.queryParam("playlist"));
        String folder = blankToNull(ctx.queryParam("folder"));
        // The same precedence as the browse view applies: the playlist wins over the folder.
        // Values are URL-encoded as UTF-8.
        if (playlist != null) {
            parts.add("playlist=" + URLEncoder.encode(playlist, StandardCharsets.UTF_8));
        } else if (folder != null) {
            parts.add("folder=" + URLEncoder.encode(folder, StandardCharsets.UTF_8));
        }
        return parts.isEmpty() ? "/tracks" : "/tracks?" + String.join("&", parts);
    }

    /** Identifiant sidebar d’une playlist distante × source de catalogue. */
    public static Optional<CatalogPlaylistRef> parseCatalogPlaylistParam(String playlistParam) {
        return CollectionSidebarIds.parseCatalogPlaylistParam(playlistParam);
    }

    /** Hook de test : substitue la liste de sources catalogue. */
    private volatile Supplier<List<CatalogSource>> catalogSourcesTestOverride;

    void setCatalogSourcesTestOverride(Supplier<List<CatalogSource>> override) {
        this.catalogSourcesTestOverride = override;
    }

    private List<CatalogSource> catalogSources() {
        // The volatile field is read once into a local, so a concurrent reset between the null
        // check and get() cannot cause a null dereference.
        Supplier<List<CatalogSource>> override = catalogSourcesTestOverride;
        if (override != null) {
            return override.get();
        }
        // Without an override, the sources are rebuilt from the current settings on every call, so
        // settings changes take effect immediately.
        return CatalogSourcesFactory.fromSettings(SettingsHolder.get());
    }

    /** Lignes du panneau de sources de {@code /tracks}. */
    private List<SourcePanelRow> sourceRows(String forcedId) {
        DiggoSettings settings = SettingsHolder.get();
        return SourcePanelRows.build(
            ShopCatalog.defaults(),
            catalogSources(),
            settings.getOnboarding().getShops(),
            id -> settings.pluginActive(id, ExternalCapability.CATALOG),
            hasSpotifyUserOAuth(),
            forcedId);
    }

    /** Sources proposées au bouton « + », hors lignes déjà affichées. */
    private static List<SourcePanelRow> sourceAddable(List<SourcePanelRow> shownRows) {
        DiggoSettings settings = SettingsHolder.get();
        Set<String> shown = new HashSet<>();
        shownRows.forEach(row -> shown.add(row.id()));
        return SourcePanelRows.addable(
            ShopCatalog.defaults(),
            settings.getOnboarding().getShops(),
            shown,
            id -> settings.pluginActive(id, ExternalCapability.CATALOG));
    }

    /** {@code true} si l’utilisateur a connecté Spotify OAuth. */
    private static boolean hasSpotifyUserOAuth() {
        return CredentialsSettings.hasSpotifyUserOAuth(SettingsHolder.get().getCredentials());
    }

    private static boolean spotifyCatalogNeedsUserConnect(String providerId) {
        // Only the "spotify" provider needs a user connection, and only while no Spotify OAuth is
        // stored.
        return "spotify".equals(providerId) && !hasSpotifyUserOAuth();
    }

    /** Taille de page catalogue : réglage d’affichage, 50 par défaut. */
    private int catalogPageSize() {
        int s = SettingsHolder.get().getDisplay().getPageSize();
        // A page size of zero or less in the settings falls back to 50.
        return s > 0 ? s : 50;
    }

    private static int catalogPageCount(int total, int pageSize) {
        if (total <= 0) return 0;
        // Ceiling division without floating point: 120 items at 50 per page gives (120 + 49) / 50
        // = 3 pages. A total of zero or less yields zero pages, so the caller never sees a single
        // empty page.
        return (total + pageSize - 1) / pageSize;
    }

    private Optional<CatalogSource> findCatalogSource(String id) {
        return catalogSources().stream().filter(s -> s.id().equals(id)).findFirst();
    }

    /**
     * Tooltip du bouton « rafraîchir » d’une playlist distante : info de fraîcheur
     * du cache ou libellé neutre.
     */
    static String remoteRefreshTooltip(CatalogSource source, CatalogPlaylist playlist) {
        // A neutral label is used when there is no playlist, when the source does not cache, or
        // when this playlist was never cached.
        if (playlist == null || !(source instanceof CachingCatalogSource cs)) {
            return Messages.t("tracks.catalog.refresh_playlist");
        }
        Optional<Instant> at = cs.playlistCachedAt(playlist.id());
        if (at.isEmpty()) {
            return Messages.t("tracks.catalog.refresh_playlist");
        }
        // The age is measured against the current time and rendered with a unit-specific message
        // key. The switch covers every unit, so there is no default branch.
        CatalogCacheAge a = CatalogCacheAge.of(Duration.between(at.get(), Instant.now()));
        String key = switch (a.unit()) {
            case SECONDS -> "cache.age.seconds";
            case MINUTES -> "cache.age.minutes";
            case HOURS -> "cache.age.hours";
            case DAYS -> "cache.age.days";
        };
        return Messages.t("tracks.catalog.refresh_playlist_cached", Messages.t(key, String.valueOf(a.value())));
    }

}
