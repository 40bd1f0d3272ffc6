package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.CleanupSimilarityIndex;
import fr.zalritia.diggo.core.ColumnFilters;
import fr.zalritia.diggo.core.FacetService;
import fr.zalritia.diggo.core.PlaylistStats;
import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.core.ScoreWarnToken;
import fr.zalritia.diggo.core.SortKey;
import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.core.alternatives.AlternativesSearchService;
import fr.zalritia.diggo.core.cleaning.LibraryWarmup;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.mir.TrackMirAnalyzeService;
import fr.zalritia.diggo.core.rekordbox.RekordboxLauncher;
import fr.zalritia.diggo.lib.catalog.CatalogSessionCache;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.library.CollectionSidebarIds;
import fr.zalritia.diggo.lib.library.FilesystemSidebarIds;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.search.FacetBucket;
import fr.zalritia.diggo.lib.search.FacetResult;

import gg.rentaren.TemplateEngine;

import io.javalin.http.Context;
import java.time.Clock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TracksWebHandler {

    private record MissingFacetCounts(int genre, int bpm, int year) {}

    /** Résultat de la résolution sidebar / panneau central ({@code /tracks}). */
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
            Integer playlistMedianKbps) {}

    /** Page courante d'un parcours de pistes. */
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

    private static final Logger log = LoggerFactory.getLogger(TracksWebHandler.class);

    private static final int DEFAULT_PAGE_SIZE = 50;
    private static final int METADATA_COMBO_DEFAULT_LIMIT = 50;
    private static final int METADATA_COMBO_MAX_LIMIT = 200;
    private final Supplier<TrackLibrary> library;
    /** Résolution de navigation, créée à la demande par {@link #navResolver()}. */
    private TrackNavResolver navResolver;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final Supplier<TracksBrowserService> browser;
    private final Supplier<FacetService> facetService;
    private final Supplier<TrackListCache> trackListCache;
    private final RecentPlaylistsStore recentPlaylistsStore;
    private final CueDataJson cueDataJson;
    private final LibraryWriteRefresh afterWriteRefresh;
    private final Supplier<TrackIndexSync> trackIndexSync;
    private final LicenseService licenseService;
    private final CleanupSimilarityIndex similarityIndex;
    private final Supplier<LibraryWarmup> libraryWarmup;
    private final CatalogSessionCache catalogCache;
    private final Supplier<AlternativesSearchService> alternativesService;
    /**
     * Both default to a no-op: no launcher and no Bandcamp download. They stay that way until
     * something else replaces them.
     */
    private Supplier<RekordboxLauncher> rekordboxLauncher = () -> RekordboxLauncher.NONE;
    private BooleanSupplier bandcampDownloadAllowed = () -> false;
    private final Clock clock;
    private final Supplier<RenameAfterWrite> renameAfterWrite;
    /**
     * Enrichment tasks each run on a new, named virtual thread, so they never block the request
     * thread.
     */
    private final ProposalResolutions proposalResolutions = new ProposalResolutions(
            TracksWebHandler::searchProposals,
            task -> Thread.ofVirtual().name("diggo-enrich-ahead").start(task));
    private volatile Supplier<List<CatalogSource>> catalogSourcesTestOverride;
    private volatile Function<Track, TrackMirAnalyzeService.Result> mirAnalyzePrepareOverride;
    private volatile List<String> cachedArtistNames;
    private volatile List<String> cachedGenreNames;
    private volatile List<String> cachedAlbumNames;
    private volatile List<String> cachedLabelNames;
    static final String TABLE_PROFILE_LOCAL = "LOCAL";
    static final String TABLE_PROFILE_REMOTE = "REMOTE";
    static final int MAX_MATCHING_IDS = 5000;
    private static final int ASSISTANT_FOLDER_STRIP_LIMIT = 10;
    static final int EDITOR_SIMILAR_LIMIT = 50;

    /**
     * The nav resolver is created on first use and never replaced. The method is synchronized so
     * that concurrent requests share one instance instead of each building their own.
     */
    synchronized TrackNavResolver navResolver() {
        if (navResolver == null) {
            navResolver =
                    new TrackNavResolver(
                            new TrackNavResolver.Source() {
                                @Override
                                public List<Track> allTracks() {
                                    // Each call goes through the suppliers, so the resolver always
                                    // reads the current cache and browser. It never keeps
                                    // references captured when it was built.
                                    return trackListCache.get().allTracks();
                                }

                                @Override
                                public Optional<List<Track>> sessionTracks(String sessionId) {
                                    return SessionTrackList.of(sessionId, trackListCache.get().allTracks());
                                }

                                @Override
                                public List<Track> playlistTracks(String playlistId) {
                                    return browser.get().tracksOf(playlistId);
                                }

                                @Override
                                public List<Track> filter(List<Track> tracks, QueryFacets facets) {
                                    return browser.get().filter(tracks, facets);
                                }

                                @Override
                                public List<Track> sort(List<Track> tracks, List<SortKey> keys) {
                                    return browser.get().sort(tracks, keys);
                                }

                                @Override
                                public Set<String> freeSyncedTrackIds() {
                                    return licenseService.freeSyncedTrackIds();
                                }

                                @Override
                                public Map<String, TrackScoreHints> scoreHints(List<Track> tracks) {
                                    return scoreHintsFor(tracks);
                                }
                            });
        }
        return navResolver;
    }

    public TracksWebHandler(
            Supplier<TrackLibrary> library,
            TemplateEngine templates,
            WriteCoordinator writeCoordinator,
            Supplier<TracksBrowserService> browser,
            Supplier<FacetService> facetService,
            Supplier<TrackListCache> trackListCache,
            RecentPlaylistsStore recentPlaylistsStore,
            CueDataJson cueDataJson,
            LibraryWriteRefresh afterWriteRefresh,
            Supplier<TrackIndexSync> trackIndexSync,
            LicenseService licenseService,
            fr.zalritia.diggo.core.CleanupSimilarityIndex similarityIndex,
            Supplier<fr.zalritia.diggo.core.cleaning.LibraryWarmup> libraryWarmup,
            fr.zalritia.diggo.lib.catalog.CatalogSessionCache catalogCache,
            Supplier<fr.zalritia.diggo.core.alternatives.AlternativesSearchService> alternativesService,
            java.time.Clock clock,
            Supplier<RenameAfterWrite> renameAfterWrite) {
        this.renameAfterWrite = renameAfterWrite;
        this.library = library;
        this.templates = templates;
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.browser = browser;
        this.facetService = facetService;
        this.trackListCache = trackListCache;
        this.recentPlaylistsStore = recentPlaylistsStore;
        this.cueDataJson = cueDataJson;
        this.afterWriteRefresh = afterWriteRefresh;
        this.trackIndexSync = trackIndexSync;
        this.licenseService = licenseService;
        this.similarityIndex = similarityIndex;
        // These null inputs are replaced by fallbacks, so the rest of the class can call get()
        // without checking the supplier. The value a supplier returns can still be null, as
        // webAlternatives checks for the service.
        this.libraryWarmup = libraryWarmup != null ? libraryWarmup : () -> null;
        this.catalogCache = catalogCache != null ? catalogCache : new fr.zalritia.diggo.lib.catalog.CatalogSessionCache();
        this.alternativesService = alternativesService != null ? alternativesService : () -> null;
        // Clock is the only optional-looking dependency that is required. Construction fails right
        // away if it is null.
        this.clock = java.util.Objects.requireNonNull(clock, "clock");
    }

    CueDataJson cueDataJson() {
        return cueDataJson;
    }

    private WebAlternativesView webAlternatives(Track track) {
        fr.zalritia.diggo.core.alternatives.AlternativesSearchService service = alternativesService.get();
        AlternativesSearchJob job = AlternativesSearchJob.get();
        fr.zalritia.diggo.core.AlternativeDismissalStore dismissals = fr.zalritia.diggo.core.AlternativeDismissalStore.get();
        AlternativesRunState state = AlternativesRunState.read(
                () -> job.snapshot(track.id()),
                () -> service == null ? Optional.empty() : service.cached(track.id()));
        // "Seen also" is computed only when a service exists and no search is running for this
        // track. Otherwise an empty result is used.
        fr.zalritia.diggo.lib.alternatives.SeenAlsoFinder.Result seen = service != null && !state.running()
                ? service.seenAlso(track, state.cached(), dismissals.dismissedFor(track.id()))
                : fr.zalritia.diggo.lib.alternatives.SeenAlsoFinder.Result.none();
        return WebAlternativesView.build(
                track,
                WebAlternativesInfo.available(),
                state.run(),
                state.cached(),
                dismissals,
                clock.instant(),
                seen,
                id -> library.get().trackById(id),
                WebAlternativesInfo::previewResolvable);
    }

    private static String blankToNull(String value) {
        // Null, empty and whitespace-only values all become null. Any other value is returned
        // without surrounding spaces.
        return value != null && !value.isBlank() ? value.strip() : null;
    }

    static QueryFacets facetsFrom(Context ctx) {
        return QueryFacets.fromRequest(
                ctx.queryParamAsClass("q", String.class).getOrDefault(""), ctx.queryParamMap());
    }

    public void handleTracksPage(Context ctx) {
        QueryFacets facets = facetsFrom(ctx);
        String playlistParam = blankToNull(ctx.queryParam("playlist"));
        String folderParam = blankToNull(ctx.queryParam("folder"));
        // The catalog collection root is rejected before the catalog playlist reference is parsed.
        // Only a specific catalog playlist renders the remote page.
        if (playlistParam != null && CollectionSidebarIds.isCatalogCollectionRoot(playlistParam)) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        java.util.Optional<fr.zalritia.diggo.lib.catalog.CatalogPlaylistRef> catalogPlaylist =
                parseCatalogPlaylistParam(playlistParam);
        if (catalogPlaylist.isPresent()) {
            renderRemoteCatalogTracksPage(ctx, catalogPlaylist.get());
            return;
        }

        PlaylistTree tree = browser.get().playlistTreeIncludingEmpty();
        TracksBrowseSelection selection = resolveTracksBrowseSelection(ctx, tree, playlistParam, folderParam);
        // A null selection means this method renders nothing more and simply returns.
        if (selection == null) {
            return;
        }

        String selectedPlaylistId = selection.selectedPlaylistId();
        String selectedFolderId = selection.selectedFolderId();
        // The local collection is added to the set of expanded sidebar folders, in addition to the
        // ancestors of the selection.
        java.util.Set<String> expandedFolderIds =
                withLocalCollectionExpanded(expandedFolderIds(tree, selection.sidebarSelectedId()));
        boolean showSearch = selection.showSearch();
        PlaylistTreeNode selectedNode = selection.selectedNode();
        String folderPath = selection.folderPath();
        String selectedFolderPath = selection.selectedFolderPath();

        // Sans recherche affichée : résultat et facettes vides, statistiques agrégées du nœud
        // sélectionné.
        TracksBrowseResult rows;
        List<FacetBucket> genreFacets;
        List<FacetBucket> bpmFacets;
        List<FacetBucket> ratingFacets;
        java.util.Map<String, Integer> keyCounts;
        FacetService.YearPanelFacets yearPanelFacets;
        MissingFacetCounts missingCounts;
        PlaylistStats stats;
        if (!showSearch) {
            rows = emptyBrowseResult();
            genreFacets = List.of();
            bpmFacets = List.of();
            ratingFacets = List.of();
            keyCounts = java.util.Map.of();
            yearPanelFacets = new FacetService.YearPanelFacets(FacetService.YearPanelMode.DECADES, List.of());
            missingCounts = new MissingFacetCounts(0, 0, 0);
            // The facets are reset as well as the results. The page then shows no active filter
            // while the search panel is hidden, even if the URL carried filters.
            facets = QueryFacets.empty();
            // Only the count and the duration come from the node's aggregates. The other
            // statistics are left empty.
            stats = new PlaylistStats(selectedNode.aggregatedTrackCount(), selectedNode.aggregatedDuration(),
                    null, List.of(), List.of(), List.of());
        } else {
            rows = browseTracks(ctx, selectedPlaylistId, selectedFolderId, facets);
            // Le filtre de score est retiré de la requête passée aux facettes.
            String facetQuery = ScoreWarnToken.withoutScore(facets).toQuery();
            FacetResult facetResult = genreAndKeyFacetResult(facetQuery, selectedPlaylistId, selectedFolderId);
            genreFacets = genreFacetsFrom(facetResult);
            keyCounts = camelotCountsFrom(facetResult.buckets("key"));
            bpmFacets = bpmFacets(facetQuery, selectedPlaylistId, selectedFolderId);
            ratingFacets = ratingFacets(facetQuery, selectedPlaylistId, selectedFolderId);
            yearPanelFacets = yearPanelFacets(facetQuery, selectedPlaylistId, selectedFolderId);
            missingCounts = missingFacetCounts(facetQuery, selectedPlaylistId, selectedFolderId);
            stats = selection.stats();
        }

        JteRenderer.render(
                templates,
                ctx,
                "tracks/index.jte",
                toTracksPageParams(
                        ctx,
                        rows,
                        tree,
                        selection.sidebarSelectedId(),
                        expandedFolderIds,
                        facets,
                        genreFacets,
                        keyCounts,
                        bpmFacets,
                        ratingFacets,
                        yearPanelFacets,
                        missingCounts,
                        selectedNode,
                        folderPath,
                        selectedFolderId,
                        selectedFolderPath,
                        stats,
                        showSearch,
                        selection.playlistMedianQuality(),
                        selection.playlistMedianKbps()));
    }

    /**
     * Applique une valeur de filtre de colonne aux facettes courantes et renvoie la chaîne de
     * requête résultante ({@link QueryFacets#toUrlQueryString}) en JSON.
     */
    public void handleColumnFilter(Context ctx) {
        Optional<ColumnFilters.Column> column =
                ColumnFilters.Column.fromId(ctx.queryParam("col"));
        if (column.isEmpty()) {
            ctx.status(400).result("unknown column");
            return;
        }
        String value = ctx.queryParamAsClass("value", String.class).getOrDefault("");
        // An empty value is passed through to ColumnFilters.apply, the same way the suggestion
        // scope clears a column.
        QueryFacets next = ColumnFilters.apply(facetsFrom(ctx), column.get(), value);
        log.debug("Column filter {} = '{}' -> {}", column.get().id(), value, next);
        // Only the rebuilt URL query string is returned. The client is expected to navigate with
        // it; nothing is rendered here.
        ctx.json(Map.of("query", next.toUrlQueryString()));
    }

    /**
     * Suggestions pour les filtres de colonne (titre, artiste, genre) : valeurs distinctes de la
     * colonne dans la portée filtrée sans cette colonne, triées par fréquence puis par nom.
     * Réponse : tableau JSON de chaînes.
     */
    public void handleColumnSuggest(Context ctx) {
        Optional<ColumnFilters.Column> column = ColumnFilters.Column.fromId(ctx.queryParam("col"));
        // Seules les colonnes titre, artiste et genre sont supportées.
        if (column.isEmpty()
                || !java.util.Set.of(
                                ColumnFilters.Column.TITLE,
                                ColumnFilters.Column.ARTIST,
                                ColumnFilters.Column.GENRE)
                        .contains(column.get())) {
            ctx.status(400).result("unsupported column");
            return;
        }
        ColumnFilters.Column col = column.get();
        String typed = ctx.queryParamAsClass("q", String.class).getOrDefault("");
        // The limit defaults to 15 and is clamped to the range 1 to 50. A request with limit=0
        // gets 1 suggestion and one with limit=500 gets 50.
        int limit = Math.min(
                Math.max(ctx.queryParamAsClass("limit", Integer.class).getOrDefault(15), 1),
                50);
        // Portée : facettes de « fq » sans le filtre de la colonne.
        QueryFacets scope = ColumnFilters.apply(
                QueryFacets.fromRequest(ctx.queryParamAsClass("fq", String.class).getOrDefault(""), ctx.queryParamMap()),
                col,
                "");
        // Filtering runs in memory over every track of the base list. The cost therefore grows
        // with the size of the scope, not with the limit.
        List<Track> scoped = browser.get().filter(resolveSuggestBase(ctx), scope);
        // Seul le dernier segment (après « | », ou aussi « , » pour le genre) est complété ; le
        // début saisi est conservé.
        int cut = col == ColumnFilters.Column.GENRE
                ? Math.max(typed.lastIndexOf(','), typed.lastIndexOf('|'))
                : typed.lastIndexOf('|');
        // When the typed text has no separator, cut is -1, so head is empty and needle is the
        // whole input. For the genre column, "House, Tec" gives cut = 5, head = "House," and
        // needle = "tec". A match "Techno" is then returned as "House, Techno".
        String head = typed.substring(0, cut + 1).stripTrailing();
        // The needle is lower-cased with Locale.ROOT, as are the candidate values below. Matching
        // therefore ignores case and does not depend on the server locale. An empty needle matches
        // every value.
        String needle = typed.substring(cut + 1).strip().toLowerCase(java.util.Locale.ROOT);
        // Nombre de pistes par valeur distincte de la colonne.
        java.util.Map<String, Integer> counts = new HashMap<>();
        for (Track track : scoped) {
            String value =
                    switch (col) {
                        case TITLE -> track.title();
                        // Tracks without an artist or genre give null and are skipped, so they
                        // never count toward a suggestion.
                        case ARTIST -> track.artist() == null ? null : track.artist().name();
                        default -> track.genre() == null ? null : track.genre().name();
                    };
            // Blank values are ignored, so an empty title or genre name never shows up as a
            // suggestion.
            if (value != null && !value.isBlank()) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        // Ties in count are broken by key, giving a stable order. Sorting happens before the
        // limit, so the most frequent values are the ones kept.
        List<String> names = counts.entrySet().stream()
                .filter(e -> e.getKey().toLowerCase(java.util.Locale.ROOT).contains(needle))
                // Les plus fréquentes d'abord, puis ordre alphabétique.
                .sorted(java.util.Map.Entry.<String, Integer>comparingByValue()
                        .reversed()
                        .thenComparing(java.util.Map.Entry.comparingByKey()))
                .limit(limit)
                .map(e -> head.isEmpty() ? e.getKey() : head + " " + e.getKey())
                .toList();
        ctx.contentType("application/json").result(toJsonStringArray(names));
    }

    /**
     * Fragment HTML : la table des pistes suivie des filtres latéraux hors-bande. Mêmes
     * paramètres que {@link #handleTracksPage}.
     */
    public void handleTracksFragment(Context ctx) {
        QueryFacets facets = facetsFrom(ctx);
        String playlistParam = blankToNull(ctx.queryParam("playlist"));
        String folderParam = blankToNull(ctx.queryParam("folder"));

        PlaylistTree tree = browser.get().playlistTreeIncludingEmpty();
        // The fragment only serves a concrete, non-folder playlist in the local tree. Collection
        // roots, catalog playlists and filesystem ids all get 404, so remote catalog pages never
        // go through this path.
        if (playlistParam != null) {
            if (CollectionSidebarIds.isLocalCollectionRoot(playlistParam)
                    || CollectionSidebarIds.isCatalogCollectionRoot(playlistParam)
                    || parseCatalogPlaylistParam(playlistParam).isPresent()
                    || FilesystemSidebarIds.isSectionRoot(playlistParam)
                    || FilesystemSidebarIds.isFolderBrowseId(playlistParam)) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return;
            }
            java.util.Optional<PlaylistTreeNode> node = tree.findById(playlistParam);
            if (node.isEmpty() || node.get().isFolder()) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return;
            }
        } else if (folderParam != null) {
            // A folder must be a filesystem browse id that the library can resolve. Anything else
            // returns 404 before any browsing happens.
            if (!FilesystemSidebarIds.isFolderBrowseId(folderParam)
                    || library.get().resolveBrowseFolder(folderParam).isEmpty()) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return;
            }
        }
        // Sans playlist, parcours de toute la collection (« __all__ »).
        String selectedPlaylistId = playlistParam != null ? playlistParam : "__all__";
        // When a playlist is given, the folder parameter is ignored.
        String selectedFolderId = playlistParam == null ? folderParam : null;

        TracksBrowseResult rows = browseTracks(ctx, selectedPlaylistId, selectedFolderId, facets);
        // Score retiré de la requête des facettes (cf. handleTracksPage).
        String facetQuery = ScoreWarnToken.withoutScore(facets).toQuery();
        FacetResult facetResult = genreAndKeyFacetResult(facetQuery, selectedPlaylistId, selectedFolderId);
        List<FacetBucket> genreFacets = genreFacetsFrom(facetResult);
        java.util.Map<String, Integer> keyCounts = camelotCountsFrom(facetResult.buckets("key"));
        List<FacetBucket> bpmFacets = bpmFacets(facetQuery, selectedPlaylistId, selectedFolderId);
        List<FacetBucket> ratingFacets = ratingFacets(facetQuery, selectedPlaylistId, selectedFolderId);
        FacetService.YearPanelFacets yearPanelFacets = yearPanelFacets(facetQuery, selectedPlaylistId, selectedFolderId);
        MissingFacetCounts missingCounts = missingFacetCounts(facetQuery, selectedPlaylistId, selectedFolderId);

        // Column facets are added to the table parameters, so the column filter inputs reflect the
        // current query.
        String table = JteRenderer.renderToString(
                templates,
                "tracks/_table.jte",
                withColumnFacets(toTracksTableParams(rows, selectedPlaylistId, selectedFolderId), facets));
        // Filtres latéraux : mêmes états que la page pleine, livrés en swap hors-bande.
        String keyFilter = JteRenderer.renderToString(
                templates,
                "tracks/_camelot_filter_oob.jte",
                java.util.Map.of(
                        "keyCounts",
                        keyCounts,
                        "selectedKeys",
                        Set.copyOf(facets.keys()),
                        "excludedKeys",
                        Set.copyOf(facets.exclusions().keys())));
        String genreFilter = JteRenderer.renderToString(
                templates,
                "tracks/_genre_filter_oob.jte",
                java.util.Map.of(
                        "genreFacets",
                        genreFacets,
                        "selectedGenres",
                        Set.copyOf(facets.genres()),
                        "missingGenreCount",
                        missingCounts.genre(),
                        "missingGenreSelected",
                        facets.missingGenre()));
        String bpmFilter = JteRenderer.renderToString(
                templates,
                "tracks/_bpm_filter_oob.jte",
                java.util.Map.of(
                        "bpmFacets",
                        bpmFacets,
                        "selectedBpmBuckets",
                        Set.copyOf(facets.bpmBuckets()),
                        "missingBpmCount",
                        missingCounts.bpm(),
                        "missingBpmSelected",
                        facets.missingBpm()));
        String ratingFilter = JteRenderer.renderToString(
                templates,
                "tracks/_rating_filter_oob.jte",
                java.util.Map.of("ratingFacets", ratingFacets, "selectedRatings", Set.copyOf(facets.ratings())));
        String yearFilter = JteRenderer.renderToString(
                templates,
                "tracks/_year_filter_oob.jte",
                java.util.Map.of(
                        "yearPanelFacets",
                        yearPanelFacets,
                        "selectedYearDecades",
                        Set.copyOf(facets.yearDecades()),
                        "selectedYears",
                        Set.copyOf(facets.years()),
                        "missingYearCount",
                        missingCounts.year(),
                        "missingYearSelected",
                        facets.missingYear()));
        // The table comes first, followed by the out-of-band filter fragments. Each fragment is
        // rendered in full even when its facets are empty, so the page replaces every panel on
        // each update.
        ctx.contentType("text/html").result(table + keyFilter + genreFilter + bpmFilter + ratingFilter + yearFilter);
    }

    /**
     * Échantillon (limité à {@code limit}) des pistes de la bibliothèque entière filtrées par
     * la requête.
     */
    public List<Track> searchForHome(String query, int limit) {
        List<Track> hits =
                browser.get().filter(trackListCache.get().allTracks(), query);
        // subList returns a view over the filtered list, not a copy. When the list holds limit or
        // fewer hits, it is returned as is.
        return hits.size() > limit ? hits.subList(0, limit) : hits;
    }

    /** Compte de pistes par nom d'artiste. */
    public Map<String, Integer> tracksByArtist() {
        Map<String, Integer> counts = new HashMap<>();
        for (Track track : trackListCache.get().allTracks()) {
            // Tracks without an artist or with a blank artist name are not counted. The artist
            // name itself must be non-null here.
            if (track.artist() != null && !track.artist().name().isBlank()) {
                counts.merge(track.artist().name(), 1, Integer::sum);
            }
        }
        // A new mutable map is built on every call from the current cached track list.
        return counts;
    }
}
