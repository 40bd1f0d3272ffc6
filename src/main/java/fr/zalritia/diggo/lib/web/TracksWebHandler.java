/*
 * Javalin handlers for the tracks area of the web UI: the filtered, sorted and paged library
 * table, connected-source playlists, the similar-track browser and assistant, track detail and
 * editor pages, metadata, artwork and file writes, deletions, playlist edits, audio streaming and
 * name suggestions. Reads turn query parameters into QueryFacets, pick a base list (session,
 * playlist, browse folder or whole library), then filter, sort and page it and render a JTE
 * template. Writes run inside WebWriteSupport.run and, on success, update the search index, drop
 * caches, refresh row facts and fire toast, quota and rename hooks. The nav resolver and
 * next-track prefetch are built lazily under a lock and share one ProposalResolutions.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.AlternativeDismissalStore;
import fr.zalritia.diggo.core.CleanupSimilarityIndex;
import fr.zalritia.diggo.core.ColumnFilters;
import fr.zalritia.diggo.core.DuplicateDismissalStore;
import fr.zalritia.diggo.core.EnrichSourceFilterStore;
import fr.zalritia.diggo.core.FacetService;
import fr.zalritia.diggo.core.FreeSyncedFilter;
import fr.zalritia.diggo.core.GenreMappingStore;
import fr.zalritia.diggo.core.GenreNormalizeApplyService;
import fr.zalritia.diggo.core.MergeFieldCatalog;
import fr.zalritia.diggo.core.MetadataSuggestions;
import fr.zalritia.diggo.core.MirGenreChipService;
import fr.zalritia.diggo.core.PlaylistStats;
import fr.zalritia.diggo.core.PlaylistStatsService;
import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.core.ScoreWarnToken;
import fr.zalritia.diggo.core.SimilarCriteria;
import fr.zalritia.diggo.core.SortKey;
import fr.zalritia.diggo.core.SortParser;
import fr.zalritia.diggo.core.TrackEditState;
import fr.zalritia.diggo.core.TrackProposalLoadResult;
import fr.zalritia.diggo.core.TrackProposalService;
import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.core.alternatives.AlternativesSearchService;
import fr.zalritia.diggo.core.cleaning.CleaningActionKind;
import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;
import fr.zalritia.diggo.core.cleaning.LibraryWarmup;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.enrich.CoverPrefill;
import fr.zalritia.diggo.core.enrich.FieldSuggestions;
import fr.zalritia.diggo.core.enrich.SuggestedValue;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.mir.TrackMirAnalyzeService;
import fr.zalritia.diggo.core.onboarding.ShopCatalog;
import fr.zalritia.diggo.core.readiness.GoFurtherSummary;
import fr.zalritia.diggo.core.readiness.PlaylistReadiness;
import fr.zalritia.diggo.core.readiness.PlaylistReadinessService;
import fr.zalritia.diggo.core.readiness.TrackReadinessProbe;
import fr.zalritia.diggo.core.rekordbox.RekordboxLauncher;
import fr.zalritia.diggo.core.soiree.Soiree;
import fr.zalritia.diggo.core.soiree.SoireeCatalog;
import fr.zalritia.diggo.core.tagsync.PendingSync;
import fr.zalritia.diggo.core.tagsync.TagFileIo;
import fr.zalritia.diggo.lib.DemoLibraryException;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.LibraryLockedException;
import fr.zalritia.diggo.lib.LibraryReadOnlyException;
import fr.zalritia.diggo.lib.SchemaDriftException;
import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.catalog.CachingCatalogSource;
import fr.zalritia.diggo.lib.catalog.CatalogException;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistDetail;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistPage;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistRef;
import fr.zalritia.diggo.lib.catalog.CatalogReconnectException;
import fr.zalritia.diggo.lib.catalog.CatalogSessionCache;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.enrich.CatalogSaturatedException;
import fr.zalritia.diggo.lib.enrich.selector.CandidateMatcher;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.genre.GenreMappingEntry;
import fr.zalritia.diggo.lib.genre.GenreMappingResolver;
import fr.zalritia.diggo.lib.genre.GenreResolvers;
import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.genre.StyleGenres;
import fr.zalritia.diggo.lib.library.CollectionSidebarIds;
import fr.zalritia.diggo.lib.library.FilesystemSidebarIds;
import fr.zalritia.diggo.lib.library.PlaylistMutation;
import fr.zalritia.diggo.lib.library.PlaylistMutationResult;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.library.UnsupportedLibraryCapabilityException;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.logging.PhaseTimer;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.metadata.TrackYear;
import fr.zalritia.diggo.lib.mir.AnalysisProgress;
import fr.zalritia.diggo.lib.mir.AudioStyleAnalyzer;
import fr.zalritia.diggo.lib.mir.EssentiaAnalysisException;
import fr.zalritia.diggo.lib.mir.EssentiaAnalyzer;
import fr.zalritia.diggo.lib.mir.MirGenreSuggestion;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.mir.StyleAnalysisCache;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.pending.PendingFileEdits;
import fr.zalritia.diggo.lib.proposal.ProposalSource;
import fr.zalritia.diggo.lib.proposal.ScoringConfig;
import fr.zalritia.diggo.lib.proposal.TrackProposal;
import fr.zalritia.diggo.lib.search.FacetBucket;
import fr.zalritia.diggo.lib.search.FacetResult;
import fr.zalritia.diggo.lib.search.TrackSuggestion;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.stats.CamelotWheel;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.TrackInfixRename;
import fr.zalritia.diggo.lib.write.TrackInfixResult;
import fr.zalritia.diggo.lib.write.TrackPathMismatch;
import fr.zalritia.diggo.wiring.CatalogSourcesFactory;
import fr.zalritia.diggo.wiring.EnrichSourcesFactory;
import gg.jte.TemplateEngine;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;
import io.javalin.http.UploadedFile;
import io.javalin.http.sse.SseClient;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collaborators held as Suppliers are fetched with get() at each use, so a handler works on
 * whatever the supplier yields at that moment. A few hooks (the launcher, the download flag, the
 * MIR genre source and the test overrides) are mutable fields bound after construction.
 */
public final class TracksWebHandler {

    /** Compteurs facette « non renseigné ». */
    private record MissingFacetCounts(int genre, int bpm, int year) { }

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

    private static final Logger log = LoggerFactory.getLogger(TracksWebHandler.class);

    /**
     * Rows per page for every local table built here (library, similar results, pinned and
     * standalone playlists, deleted tracks), and the slice size checked by handlePlaylistReorder.
     * Catalog pages use the display setting instead.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;
    /**
     * Default and upper bound for the limit of the metadata name endpoints. A requested limit is
     * clamped into 1..200, so limit=0 gives 1 and limit=500 gives 200.
     */
    private static final int METADATA_COMBO_DEFAULT_LIMIT = 50;
    private static final int METADATA_COMBO_MAX_LIMIT = 200;
    /**
     * Library access is resolved per call through this supplier, so every handler reads and writes
     * whatever library the supplier currently provides.
     */
    private final Supplier<TrackLibrary> library;
    /** Résolution de navigation, créée à la demande par {@link #navResolver()}. */
    private TrackNavResolver navResolver;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    /**
     * Filtering, sorting, paging and playlist-tree lookups all go through this service, fetched
     * anew with get() on most reads.
     */
    private final Supplier<TracksBrowserService> browser;
    private final Supplier<FacetService> facetService;
    /** Library-wide track list. */
    private final Supplier<TrackListCache> trackListCache;
    /**
     * Ids of recently used playlists. The assistant, seed pick, strip pin and create, and
     * add-to-playlist paths write to it; the strip and the pickers read it back and drop ids the
     * current tree no longer knows.
     */
    private final RecentPlaylistsStore recentPlaylistsStore;
    /**
     * Turns tracks or cue lists into the cue-grid and cue-data maps that every table and view
     * template receives; also exposed through cueDataJson().
     */
    private final CueDataJson cueDataJson;
    /**
     * Post-write refresh hook: afterWrite runs after deletions, renames and playlist deletes,
     * refreshFacts after tag and artwork edits, each scoped by a WriteEffects value.
     */
    private final LibraryWriteRefresh afterWriteRefresh;
    /**
     * Search-index sync: edits upsert the touched ids, removals delete them, and
     * handleTrackSuggest asks it for prefix suggestions.
     */
    private final Supplier<TrackIndexSync> trackIndexSync;
    /** License service: sync quota checks and metering. */
    private final LicenseService licenseService;
    /**
     * Source of the duplicate groups behind the duplicate score hints and the readiness probe; a
     * snapshot that is not ready contributes no duplicates.
     */
    private final CleanupSimilarityIndex similarityIndex;
    /**
     * May yield null, because the constructor substitutes a null-returning supplier when none is
     * given; missing-artwork lookups then return an empty set.
     */
    private final Supplier<LibraryWarmup> libraryWarmup;
    /** Per-session cache of catalog lookups. */
    private final CatalogSessionCache catalogCache;
    /** Alternatives search; may supply {@code null} when unavailable. */
    private final Supplier<AlternativesSearchService> alternativesService;
    /**
     * Replaced through the launcher binding method; until that is called, the NONE launcher is
     * what the readiness page's end view asks about support.
     */
    private Supplier<RekordboxLauncher> rekordboxLauncher = () -> RekordboxLauncher.NONE;
    /** Whether Bandcamp download is allowed; false until bound. */
    private BooleanSupplier bandcampDownloadAllowed = () -> false;
    /**
     * Supplies the current instant to the web alternatives view; the constructor rejects a null
     * clock.
     */
    private final Clock clock;
    /** Auto-rename-after-write hook; resolved per call. */
    private final Supplier<RenameAfterWrite> renameAfterWrite;

    /// Proposal-lookup primitive (see {@link ProposalResolutions}), shared by the read
    /// paths and {@link #sessionNextPrefetch()}. Ahead-of-time searches run on virtual threads.
    private final ProposalResolutions proposalResolutions =
            new ProposalResolutions(TracksWebHandler::searchProposals,
                    task -> Thread.ofVirtual().name("diggo-enrich-ahead").start(task));

    /** Hook de test : substitue la liste de sources catalogue. */
    private volatile Supplier<List<CatalogSource>> catalogSourcesTestOverride;

    /** Test override: forces the Analyze preparation result without needing Essentia on the host. */
    private volatile Function<Track, TrackMirAnalyzeService.Result> mirAnalyzePrepareOverride;
    /**
     * Lazily derived name lists for the suggestion endpoints and field suggestions, computed from
     * all cached tracks on first use and set back to null by invalidateMetadataNameCaches after
     * tag edits that can change names. Volatile so a cleared value is seen by other request
     * threads.
     */
    private volatile List<String> cachedArtistNames;
    private volatile List<String> cachedGenreNames;
    private volatile List<String> cachedAlbumNames;
    private volatile List<String> cachedLabelNames;
    /**
     * Values of the tableProfile template parameter: the local page puts LOCAL, and the catalog
     * page overwrites it with REMOTE.
     */
    static final String TABLE_PROFILE_LOCAL = "LOCAL";
    static final String TABLE_PROFILE_REMOTE = "REMOTE";
    /**
     * Upper bound on the ids returned by handleTrackIds; with more matches only the first 5000 in
     * match order are sent.
     */
    static final int MAX_MATCHING_IDS = 5000;
    /**
     * At most this many descendant playlists of a folder are recorded as recent and probed for a
     * seed in openFolderAssistant.
     */
    private static final int ASSISTANT_FOLDER_STRIP_LIMIT = 10;
    /**
     * Number of scored matches shown in the similar editor fragment; the total sent beside it
     * still counts every match.
     */
    static final int EDITOR_SIMILAR_LIMIT = 50;

    /**
     * Creates the resolver once. Synchronized so concurrent first calls build a single instance,
     * and the navResolver field is read and written only here.
     */
    synchronized TrackNavResolver navResolver() {
        if (navResolver == null) {
            navResolver =
                    new TrackNavResolver(
                            new TrackNavResolver.Source() {
                                @Override
                                public List<Track> allTracks() {
                                    // Each Source method fetches its supplier when called, so the
                                    // resolver built once still follows later cache or service
                                    // instances.
                                    return trackListCache.get().allTracks();
                                }

                                @Override
                                public Optional<List<Track>> sessionTracks(String sessionId) {
                                    // A session id resolves to its stored list against the current
                                    // library; an empty Optional means no such session exists.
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
                                    // Lets navigation honour the free-synced filter with the same
                                    // id set the table uses.
                                    return licenseService.freeSyncedTrackIds();
                                }

                                @Override
                                public Map<String, TrackScoreHints> scoreHints(List<Track> tracks) {
                                    // Reuses the table's score hints so score-warn filters give
                                    // the same neighbours in navigation as in the list.
                                    return scoreHintsFor(tracks);
                                }
                            });
        }
        return navResolver;
    }

    /**
     * Stores the collaborators. Optional ones get fallbacks (warmup and alternatives suppliers
     * that return null, a fresh CatalogSessionCache), the write coordinator is wrapped in
     * WebWriteSupport, and only the clock is checked for null.
     */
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
        this.libraryWarmup = libraryWarmup != null ? libraryWarmup : () -> null;
        // Without a shared session cache the handler keeps its own, so catalog lookups are then
        // cached only within this handler.
        this.catalogCache = catalogCache != null ? catalogCache : new fr.zalritia.diggo.lib.catalog.CatalogSessionCache();
        this.alternativesService = alternativesService != null ? alternativesService : () -> null;
        this.clock = java.util.Objects.requireNonNull(clock, "clock");
    }

    /**
     * Package-level accessor for the shared cue serializer.
     */
    CueDataJson cueDataJson() {
        return cueDataJson;
    }

    /**
     * Builds the web-alternatives block of the detail page from three inputs: the running search
     * job's snapshot for this track, the service's cached result, and the dismissal store.
     */
    private WebAlternativesView webAlternatives(Track track) {
        fr.zalritia.diggo.core.alternatives.AlternativesSearchService service = alternativesService.get();
        AlternativesSearchJob job = AlternativesSearchJob.get();
        fr.zalritia.diggo.core.AlternativeDismissalStore dismissals = fr.zalritia.diggo.core.AlternativeDismissalStore.get();
        // AlternativesRunState reads the job snapshot and the cache through suppliers; a null
        // service means no cached result.
        AlternativesRunState state = AlternativesRunState.read(
                () -> job.snapshot(track.id()),
                () -> service == null ? Optional.empty() : service.cached(track.id()));
        // Seen-also matches are looked up only when a service exists and no search is running for
        // the track; otherwise the none result is used.
        fr.zalritia.diggo.lib.alternatives.SeenAlsoFinder.Result seen = service != null && !state.running()
                ? service.seenAlso(track, state.cached(), dismissals.dismissedFor(track.id()))
                : fr.zalritia.diggo.lib.alternatives.SeenAlsoFinder.Result.none();
        // Result rows resolve their track through the current library, and preview availability is
        // decided by WebAlternativesInfo.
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

    /**
     * Example: "  a b " gives "a b"; null, "" and "   " give null. Used to normalise optional
     * query and form ids before any check.
     */
    private static String blankToNull(String value) {
        return value != null && !value.isBlank() ? value.strip() : null;
    }

    /**
     * The free text comes from q (empty when absent) while the whole query-parameter map is handed
     * over, so facet parameters beside q are parsed as well.
     */
    static QueryFacets facetsFrom(Context ctx) {
        return QueryFacets.fromRequest(
                ctx.queryParamAsClass("q", String.class).getOrDefault(""), ctx.queryParamMap());
    }

    /**
     * Full /tracks page. A catalog collection root is refused with 404, a catalog playlist id
     * switches to the remote catalog page, and any other selection is resolved against the
     * playlist tree; when that resolution fails it has already written a 404 and this method just
     * returns.
     */
    public void handleTracksPage(Context ctx) {
        QueryFacets facets = facetsFrom(ctx);
        String playlistParam = blankToNull(ctx.queryParam("playlist"));
        String folderParam = blankToNull(ctx.queryParam("folder"));
        if (playlistParam != null && CollectionSidebarIds.isCatalogCollectionRoot(playlistParam)) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        // An id naming one source playlist is handled entirely by the remote renderer, which
        // builds its own sidebar, paging and parameters.
        java.util.Optional<fr.zalritia.diggo.lib.catalog.CatalogPlaylistRef> catalogPlaylist =
                parseCatalogPlaylistParam(playlistParam);
        if (catalogPlaylist.isPresent()) {
            renderRemoteCatalogTracksPage(ctx, catalogPlaylist.get());
            return;
        }

        // The tree includes empty playlists so they stay selectable and visible in the sidebar.
        PlaylistTree tree = browser.get().playlistTreeIncludingEmpty();
        TracksBrowseSelection selection = resolveTracksBrowseSelection(ctx, tree, playlistParam, folderParam);
        if (selection == null) {
            return;
        }

        String selectedPlaylistId = selection.selectedPlaylistId();
        String selectedFolderId = selection.selectedFolderId();
        // Ancestors of the selected node (and the node itself when it is a folder with children)
        // are expanded, plus the local collection root.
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
        // This branch covers a playlist param naming a folder node without a folder-browse id. The
        // centre panel then shows only the node's aggregated track count and duration, and the
        // facets are replaced by an empty set so no filter reads as active.
        if (!showSearch) {
            rows = emptyBrowseResult();
            genreFacets = List.of();
            bpmFacets = List.of();
            ratingFacets = List.of();
            keyCounts = java.util.Map.of();
            yearPanelFacets = new FacetService.YearPanelFacets(FacetService.YearPanelMode.DECADES, List.of());
            missingCounts = new MissingFacetCounts(0, 0, 0);
            facets = QueryFacets.empty();
            stats = new PlaylistStats(selectedNode.aggregatedTrackCount(), selectedNode.aggregatedDuration(),
                    null, List.of(), List.of(), List.of());
        } else {
            // Rows keep the score filter, while the facet queries below are built from the facets
            // with the score filter removed.
            rows = browseTracks(ctx, selectedPlaylistId, selectedFolderId, facets);
            // Le filtre de score est retiré de la requête passée aux facettes.
            String facetQuery = ScoreWarnToken.withoutScore(facets).toQuery();
            // Genre and key facets come from one call; the key buckets are then folded into
            // Camelot codes for the wheel.
            FacetResult facetResult = genreAndKeyFacetResult(facetQuery, selectedPlaylistId, selectedFolderId);
            genreFacets = genreFacetsFrom(facetResult);
            keyCounts = camelotCountsFrom(facetResult.buckets("key"));
            // Each remaining facet (BPM, rating, year panel, missing counts) is its own
            // facet-service call over the same scope.
            bpmFacets = bpmFacets(facetQuery, selectedPlaylistId, selectedFolderId);
            ratingFacets = ratingFacets(facetQuery, selectedPlaylistId, selectedFolderId);
            yearPanelFacets = yearPanelFacets(facetQuery, selectedPlaylistId, selectedFolderId);
            missingCounts = missingFacetCounts(facetQuery, selectedPlaylistId, selectedFolderId);
            // Stats stay null for the whole-library view, since resolveTracksBrowseSelection only
            // computes them for a browse folder or a plain playlist.
            stats = selection.stats();
        }

        // All page state goes through toTracksPageParams so the remote catalog page can reuse the
        // same parameter set.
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
        // An unknown or missing col answers 400 before any facet work.
        Optional<ColumnFilters.Column> column =
                ColumnFilters.Column.fromId(ctx.queryParam("col"));
        if (column.isEmpty()) {
            ctx.status(400).result("unknown column");
            return;
        }
        // An absent value becomes the empty string; handleColumnSuggest applies the empty string
        // to strip a column's filter, so the same call here can clear it.
        String value = ctx.queryParamAsClass("value", String.class).getOrDefault("");
        QueryFacets next = ColumnFilters.apply(facetsFrom(ctx), column.get(), value);
        log.debug("Column filter {} = '{}' -> {}", column.get().id(), value, next);
        // Answers {"query": ...} holding the new URL query string; nothing is stored on the
        // server.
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
        // q holds what the user typed so far, possibly several segments.
        String typed = ctx.queryParamAsClass("q", String.class).getOrDefault("");
        // limit defaults to 15 and is clamped to 1..50, so limit=0 gives 1 and limit=80 gives 50.
        int limit = Math.min(
                Math.max(ctx.queryParamAsClass("limit", Integer.class).getOrDefault(15), 1),
                50);
        // Portée : facettes de « fq » sans le filtre de la colonne.
        QueryFacets scope = ColumnFilters.apply(
                QueryFacets.fromRequest(ctx.queryParamAsClass("fq", String.class).getOrDefault(""), ctx.queryParamMap()),
                col,
                "");
        // The candidate base honours the similar, playlist and folder parameters (see
        // resolveSuggestBase) before the scope facets narrow it.
        List<Track> scoped = browser.get().filter(resolveSuggestBase(ctx), scope);
        // Seul le dernier segment (après « | », ou aussi « , » pour le genre) est complété ; le
        // début saisi est conservé.
        int cut = col == ColumnFilters.Column.GENRE
                ? Math.max(typed.lastIndexOf(','), typed.lastIndexOf('|'))
                : typed.lastIndexOf('|');
        // Example for GENRE with typed "House, Tech": the last ',' is at 5 and there is no '|', so
        // cut is 5, head is "House," and needle is "tech"; a match "Techno" comes back as "House,
        // Techno". With no separator cut is -1, head is empty and the whole text is the needle.
        String head = typed.substring(0, cut + 1).stripTrailing();
        String needle = typed.substring(cut + 1).strip().toLowerCase(java.util.Locale.ROOT);
        // Nombre de pistes par valeur distincte de la colonne.
        java.util.Map<String, Integer> counts = new HashMap<>();
        // Counting uses exact strings, so "House" and "house" are separate entries, while matching
        // against the needle below is case-insensitive.
        for (Track track : scoped) {
            String value =
                    switch (col) {
                        case TITLE -> track.title();
                        case ARTIST -> track.artist() == null ? null : track.artist().name();
                        default -> track.genre() == null ? null : track.genre().name();
                    };
            if (value != null && !value.isBlank()) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        // Example: {Techno=4, Acid=4, Trance=9} with an empty needle gives Trance, Acid, Techno:
        // count descending, ties in alphabetical order.
        List<String> names = counts.entrySet().stream()
                .filter(e -> e.getKey().toLowerCase(java.util.Locale.ROOT).contains(needle))
                // Les plus fréquentes d'abord, puis ordre alphabétique.
                .sorted(java.util.Map.Entry.<String, Integer>comparingByValue()
                        .reversed()
                        .thenComparing(java.util.Map.Entry.comparingByKey()))
                .limit(limit)
                .map(e -> head.isEmpty() ? e.getKey() : head + " " + e.getKey())
                .toList();
        // The JSON array is built by hand with string escaping; see toJsonStringArray.
        ctx.contentType("application/json").result(toJsonStringArray(names));
    }

    /**
     * Fragment HTML : la table des pistes suivie des filtres latéraux hors-bande. Mêmes
     * paramètres que {@link #handleTracksPage}.
     */
    public void handleTracksFragment(Context ctx) {
        // The fragment accepts only a real playlist or a browse folder: collection roots, catalog
        // ids, section roots, folder-browse ids and folder nodes passed as playlist all answer
        // 404, unlike the full page, which can show a folder summary.
        QueryFacets facets = facetsFrom(ctx);
        String playlistParam = blankToNull(ctx.queryParam("playlist"));
        String folderParam = blankToNull(ctx.queryParam("folder"));

        PlaylistTree tree = browser.get().playlistTreeIncludingEmpty();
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
            if (!FilesystemSidebarIds.isFolderBrowseId(folderParam)
                    || library.get().resolveBrowseFolder(folderParam).isEmpty()) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return;
            }
        }
        // Sans playlist, parcours de toute la collection (« __all__ »).
        String selectedPlaylistId = playlistParam != null ? playlistParam : "__all__";
        // The folder param only counts when no playlist is given, matching resolveBase's
        // precedence.
        String selectedFolderId = playlistParam == null ? folderParam : null;

        // From here the fragment computes the same rows and facets as the full page's search
        // branch.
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

        // Column facets let the table header show the active per-column filters.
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
        // The body is the table followed by five out-of-band fragments (key, genre, BPM, rating,
        // year), so one response refreshes the table and every side filter.
        ctx.contentType("text/html").result(table + keyFilter + genreFilter + bpmFilter + ratingFilter + yearFilter);
    }

    /**
     * Échantillon (limité à {@code limit}) des pistes de la bibliothèque entière filtrées par
     * la requête.
     */
    public List<Track> searchForHome(String query, int limit) {
        // Filters the whole cached library with a query string, ignoring playlists and folders.
        List<Track> hits =
                browser.get().filter(trackListCache.get().allTracks(), query);
        // Returns a subList view when there are more hits than limit; for limit 10 and 25 hits,
        // the first 10 in filter order.
        return hits.size() > limit ? hits.subList(0, limit) : hits;
    }

    /** Compte de pistes par nom d'artiste. */
    public Map<String, Integer> tracksByArtist() {
        // Counts are keyed by the exact artist name; tracks with no artist or a blank name are
        // skipped.
        Map<String, Integer> counts = new HashMap<>();
        for (Track track : trackListCache.get().allTracks()) {
            if (track.artist() != null && !track.artist().name().isBlank()) {
                counts.merge(track.artist().name(), 1, Integer::sum);
            }
        }
        return counts;
    }

    public void handleTrackSuggest(Context ctx) {
        // prefix is the text being typed; the scope uses an empty free text so only the facet
        // parameters narrow the candidates.
        String prefix = ctx.queryParamAsClass("q", String.class).getOrDefault("");
        QueryFacets scope = QueryFacets.fromRequest("", ctx.queryParamMap());
        List<Track> base = resolveSuggestBase(ctx);
        List<Track> scoped = browser.get().filter(base, scope);
        List<TrackSuggestion> suggestions;
        try {
            // The index lookup can fail with IOException, which is rethrown unchecked so the
            // route's error handling deals with it.
            suggestions = trackIndexSync.get().suggest(prefix, scoped);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to suggest track metadata", e);
        }
        // Suggestions are serialised by toJsonSuggestions as objects with text, field and
        // highlight.
        ctx.contentType("application/json").result(toJsonSuggestions(suggestions));
    }

    /** Périmètre de candidats des suggestions (playlist, dossier ou similaire). */
    private List<Track> resolveSuggestBase(Context ctx) {
        // A similar seed takes priority over playlist and folder: the candidates are then the
        // tracks similar to it under the request's sim criteria, minus the tracks of the playlists
        // listed in hideInPlaylists.
        String similarId = ctx.queryParam("similar");
        if (similarId != null && !similarId.isBlank()) {
            Track source = library.get().trackById(similarId).orElse(null);
            // An unknown seed id gives no candidates rather than an error.
            if (source == null) return List.of();
            SimilarCriteria criteria = SimilarCriteria.fromParams(flatQueryParams(ctx));
            return SimilarBrowserFilter.apply(
                trackListCache.get().allTracks(),
                source,
                criteria,
                buildHiddenIds(ctx.queryParam("hideInPlaylists")));
        }
        // Without a seed a playlist wins over a folder, and neither gives the whole library.
        String playlistId = blankToNull(ctx.queryParam("playlist"));
        String folderId = playlistId == null ? blankToNull(ctx.queryParam("folder")) : null;
        return resolveBase(playlistId, folderId, trackListCache.get().allTracks());
    }

    /**
     * Validates the sidebar selection and derives what the centre panel shows. Returns null after
     * writing a 404 for ids that aren't plain tree nodes (collection roots, catalog ids, section
     * roots, browse ids passed as playlist), for unknown playlist ids, and for folder params that
     * aren't browse ids or don't resolve to a directory.
     */
    private TracksBrowseSelection resolveTracksBrowseSelection(
        Context ctx,
        PlaylistTree tree,
        String playlist,
        String folder) {
        PlaylistTreeNode selectedNode = null;
        String selectedFolderId = null;
        Path selectedFolderPath = null;

        if (playlist != null) {
            if (CollectionSidebarIds.isLocalCollectionRoot(playlist)
                || CollectionSidebarIds.isCatalogCollectionRoot(playlist)
                || parseCatalogPlaylistParam(playlist).isPresent()
                || FilesystemSidebarIds.isSectionRoot(playlist)
                || FilesystemSidebarIds.isFolderBrowseId(playlist)) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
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
            // A browse folder may also appear as a tree node; when it doesn't, selectedNode stays
            // null and only the folder path is used.
            selectedNode = tree.findById(folder).orElse(null);
        }

        // A folder param leaves the playlist id at "__all__"; the folder id scopes the data
        // instead.
        String selectedPlaylistId = (selectedNode != null && playlist != null)
            ? selectedNode.id()
            : "__all__";
        // The sidebar highlights the folder when one is selected, otherwise the playlist or
        // "__all__".
        String sidebarSelectedId = selectedFolderId != null ? selectedFolderId : selectedPlaylistId;
        // Together with the block below, the search is shown when there is no playlist param, no
        // node, a non-folder node, or a folder node whose id is a folder-browse id; a playlist
        // param naming any other folder node gets the summary panel.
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
        // The tree's folder path for the selected node, used for the heading; null without a node.
        String folderPath = selectedNode == null ? null : tree.folderPath(selectedNode.id());
        PlaylistStats stats = null;
        AudioQuality playlistMedianQuality = null;
        Integer playlistMedianKbps = null;
        // Stats cover the browse folder's tracks, or a plain playlist's tracks plus its median bit
        // rate; other selections leave stats and median null.
        if (showSearch && selectedFolderId != null) {
            stats = PlaylistStatsService.of(library.get().tracksUnderBrowseFolder(selectedFolderId));
        } else if (showSearch && selectedNode != null && playlist != null && !selectedNode.isFolder()) {
            List<Track> playlistTracks = browser.get().tracksOf(selectedNode.id());
            stats = PlaylistStatsService.of(playlistTracks);
            PlaylistMedian median = PlaylistMedian.of(playlistTracks);
            playlistMedianKbps = median.kbps();
            playlistMedianQuality = median.quality();
        }

        // Absolute and normalised so "." and ".." segments are gone before display.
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

    /** Median audio quality of a playlist, from its tracks' bit rates. */
    record PlaylistMedian(AudioQuality quality, Integer kbps) {
        /**
         * Example: tracks whose median bit rate is 320 give (AudioQuality.of(320, null), 320);
         * tracks with no median give (UNKNOWN, null).
         */
        static PlaylistMedian of(final List<Track> tracks) {
            final OptionalInt medianKbps = AudioQuality.medianBitRate(tracks);
            if (medianKbps.isEmpty()) {
                return new PlaylistMedian(AudioQuality.UNKNOWN, null);
            }
            final int kbps = medianKbps.getAsInt();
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
        // Starts from the table parameters with playlist "__all__", then overlays page-level
        // values; putPlaylistRemoval runs again just below with the real selection so the removal
        // flags follow it.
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
        // sessionExpired is true when a session param is present but no stored list exists for it;
        // the empty list passed here only probes existence.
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
        // Maps every folder-browse node id in the tree to its absolute directory path.
        params.put("browsePathById", browsePathLabels(tree, library.get()));
        // Label with the whole library's track count and total duration, see collectionCountLabel.
        params.put("allTracksLabel", collectionCountLabel(trackListCache.get().allTracks()));
        // The remote catalog page overwrites these defaults; setting them here keeps every key the
        // template reads present on the local page.
        params.put("tableProfile", "LOCAL");
        // No source row is forced on the local page; sourceAddable then offers the sources not
        // already shown.
        params.put("sourceRows", sourceRows(null));
        params.put("sourceAddable", sourceAddable(sourceRows(null)));
        params.put("hasSpotifyUserOAuth", hasSpotifyUserOAuth());
        params.put("catalogPlaylistsPreload", Map.of());
        params.put("remotePlaylist", null);
        params.put("remoteTracks", List.of());
        params.put("catalogError", null);
        params.put("canCatalogDownload", false);
        // With the free-synced filter active, the banner also gets a missing count computed from
        // the license's free-synced ids and all cached tracks, and a URL that drops only that
        // filter.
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

    /**
     * Rebuilds the /tracks URL without the free-synced filter but with the current playlist or
     * folder. Example: remaining facets R and playlist P give "/tracks?R&playlist=P" with P
     * URL-encoded; nothing left gives "/tracks".
     */
    private static String freeSyncedClearUrl(Context ctx, QueryFacets facets) {
        List<String> parts = new ArrayList<>();
        String rest = FreeSyncedFilter.withoutFilter(facets).toUrlQueryString();
        if (!rest.isEmpty()) {
            parts.add(rest);
        }
        String playlist = blankToNull(ctx.queryParam("playlist"));
        String folder = blankToNull(ctx.queryParam("folder"));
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

    void setCatalogSourcesTestOverride(Supplier<List<CatalogSource>> override) {
        this.catalogSourcesTestOverride = override;
    }

    /**
     * The test override, read once into a local, wins; otherwise sources are built from the
     * current settings on every call, so lookups see setting changes at once.
     */
    private List<CatalogSource> catalogSources() {
        Supplier<List<CatalogSource>> override = catalogSourcesTestOverride;
        if (override != null) {
            return override.get();
        }
        return CatalogSourcesFactory.fromSettings(SettingsHolder.get());
    }

    /** Lignes du panneau de sources de {@code /tracks}. */
    private List<SourcePanelRow> sourceRows(String forcedId) {
        // Combines the default shop catalog, the configured catalog sources, the user's onboarding
        // shops and each plugin's catalog activation; forcedId is the source of the page being
        // shown, null on the local page.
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
        // Rows already shown are excluded by id; the rest come from the same shop catalog,
        // onboarding shops and plugin activation used by sourceRows.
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

    /**
     * Only the spotify source needs a user connection; without OAuth its sidebar renders the
     * connect fragment instead of playlists.
     */
    private static boolean spotifyCatalogNeedsUserConnect(String providerId) {
        return "spotify".equals(providerId) && !hasSpotifyUserOAuth();
    }

    /** Taille de page catalogue : réglage d’affichage, 50 par défaut. */
    private int catalogPageSize() {
        // A non-positive display page size falls back to 50.
        int s = SettingsHolder.get().getDisplay().getPageSize();
        return s > 0 ? s : 50;
    }

    private static int catalogPageCount(int total, int pageSize) {
        // Ceiling division: 101 rows at 50 per page give (101 + 49) / 50 = 3 pages; a zero or
        // negative total gives 0 pages.
        if (total <= 0) return 0;
        return (total + pageSize - 1) / pageSize;
    }

    private Optional<CatalogSource> findCatalogSource(String id) {
        // First source whose id matches exactly; the list is rebuilt by catalogSources on each
        // call.
        return catalogSources().stream().filter(s -> s.id().equals(id)).findFirst();
    }

    /**
     * Tooltip du bouton « rafraîchir » d’une playlist distante : info de fraîcheur
     * du cache ou libellé neutre.
     */
    static String remoteRefreshTooltip(CatalogSource source, CatalogPlaylist playlist) {
        // Neutral label unless the source caches and has a timestamp for this playlist; the age is
        // then bucketed by CatalogCacheAge into seconds, minutes, hours or days and formatted with
        // the matching message key.
        if (playlist == null || !(source instanceof CachingCatalogSource cs)) {
            return Messages.t("tracks.catalog.refresh_playlist");
        }
        Optional<Instant> at = cs.playlistCachedAt(playlist.id());
        if (at.isEmpty()) {
            return Messages.t("tracks.catalog.refresh_playlist");
        }
        // The age is measured against the system clock through Instant.now().
        CatalogCacheAge a = CatalogCacheAge.of(Duration.between(at.get(), Instant.now()));
        String key = switch (a.unit()) {
            case SECONDS -> "cache.age.seconds";
            case MINUTES -> "cache.age.minutes";
            case HOURS -> "cache.age.hours";
            case DAYS -> "cache.age.days";
        };
        return Messages.t("tracks.catalog.refresh_playlist_cached", Messages.t(key, String.valueOf(a.value())));
    }

    /**
     * Renders /tracks for one connected-source playlist. A source that pages remotely is asked for
     * one slice at a time; otherwise the whole playlist is loaded once through the session cache
     * and sliced here. Load failures become a message on the page instead of an error status.
     */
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
        // Negative page numbers become 0; pages past the end are clamped below once the total is
        // known.
        int page = Math.max(0, ctx.queryParamAsClass("page", Integer.class).getOrDefault(0));
        boolean remotePaged = source.pagesRemotely(ref.rawPlaylistId());
        String catalogError = null;
        CatalogPlaylist remotePlaylist = null;
        List<fr.zalritia.diggo.lib.catalog.CatalogTrackRow> pageTracks = List.of();
        List<fr.zalritia.diggo.lib.catalog.CatalogTrackRow> ownedScope = List.of();
        int total = 0;
        try {
            if (remotePaged) {
                // Example: a total of 120 at 50 per page gives 3 pages and lastPage 2, so a
                // request for page 5 moves to page 2 and that slice is fetched again. An empty
                // playlist gives lastPage -1, so no second fetch happens.
                CatalogPlaylistPage slice = remotePage(source, ref, page, pageSize);
                total = slice.total();
                int lastPage = catalogPageCount(total, pageSize) - 1;
                if (page > lastPage && lastPage >= 0) {
                    page = lastPage;
                    slice = remotePage(source, ref, page, pageSize);
                }
                remotePlaylist = slice.playlist();
                pageTracks = slice.tracks();
                // In remote mode only the visible slice is matched against the library, so owned
                // and probable counts cover this page only.
                ownedScope = pageTracks;
            } else {
                // The whole playlist is cached under "playlist:<id>"; handleCatalogPlaylistRefresh
                // invalidates that key.
                CatalogPlaylistDetail detail = catalogCache.getOrLoad(
                        ref.sourceId(),
                        "playlist:" + ref.rawPlaylistId(),
                        () -> source.playlistTracks(ref.rawPlaylistId()));
                List<fr.zalritia.diggo.lib.catalog.CatalogTrackRow> allRemoteTracks = detail.tracks();
                total = allRemoteTracks.size();
                remotePlaylist = detail.playlist();
                int totalPages = catalogPageCount(total, pageSize);
                if (totalPages > 0 && page >= totalPages) {
                    page = totalPages - 1;
                }
                // Example: 120 tracks, page 2 at 50 per page gives rows 100..119; an empty
                // playlist gives from 0 and to 0, so no rows.
                int from = page * pageSize;
                int to = Math.min(from + pageSize, total);
                pageTracks = from < to ? allRemoteTracks.subList(from, to) : List.of();
                // Local slicing matches the whole playlist against the library, so the counts
                // cover all rows.
                ownedScope = allRemoteTracks;
            }
        } catch (CatalogReconnectException e) {
            // A reconnect need is logged at debug level and shown as a reconnect prompt; other
            // catalog failures are warnings with a generic message.
            log.debug("Catalog {}: reconnect needed for playlist {}: {}",
                    ref.sourceId(), ref.rawPlaylistId(), describe(e));
            catalogError = Messages.t("tracks.catalog.reconnect");
        } catch (CatalogException e) {
            log.warn("Catalog {}: could not load playlist {}: {}",
                    ref.sourceId(), ref.rawPlaylistId(), describe(e));
            log.debug("Catalog {} playlist failure detail", ref.sourceId(), e);
            catalogError = Messages.t("tracks.catalog.error");
        }

        // Sidebar playlists load on their own; a failure here is only logged and leaves the
        // sidebar list empty.
        List<CatalogPlaylist> sidebarPlaylists = List.of();
        try {
            sidebarPlaylists = catalogCache.getOrLoad(
                    ref.sourceId(), "playlists", source::listPlaylists);
        } catch (CatalogException e) {
            log.warn("Catalog {}: could not list playlists: {}", ref.sourceId(), describe(e));
            log.debug("Catalog {} sidebar failure detail", ref.sourceId(), e);
        }

        // Reuses the local page parameters with empty browse state, no facets and no selected
        // node, then overwrites the remote-specific keys.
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
        // The refresh URL is built only when the playlist itself loaded.
        params.put("remoteRefreshUrl", remotePlaylist != null && source != null
                ? "/tracks/catalog/" + source.id() + "/playlists/" + remotePlaylist.id() + "/refresh"
                : null);
        // Whether remote rows can be downloaded.
        params.put("canCatalogDownload", source != null && source.canDownload());
        // Row downloads for bandcamp need that source, its download capability, and the bound
        // permission flag, which stays false until bindBandcampDownloadAllowed supplies one.
        params.put(
                "canBandcampTrackDownload",
                source != null
                        && "bandcamp".equals(source.id())
                        && source.canDownload()
                        && bandcampDownloadAllowed.getAsBoolean());
        params.put("remoteTracks", pageTracks);
        // owned maps a row id to a library track id; probable maps a row id to a comparison view
        // for near matches.
        LibraryMatches matches = libraryMatches(ownedScope);
        params.put("remoteInLibrary", matches.owned());
        params.put("remoteProbable", matches.probable());
        params.put("remoteOwnedCount", matches.owned().size());
        params.put("remoteProbableCount", matches.probable().size());
        params.put("page", page);
        // Total pages are recomputed from the total, after any clamping of page.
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
        // A playlist refresh clears these slice entries with the rest of the source's session cache.
        int offset = page * pageSize;
        // Example: page 2 at 50 per page is offset 100 and key "playlist:<id>:100:50"; the same
        // offset with another page size is a separate entry.
        return catalogCache.getOrLoad(
                ref.sourceId(),
                "playlist:" + ref.rawPlaylistId() + ":" + offset + ":" + pageSize,
                () -> source.playlistTrackPage(ref.rawPlaylistId(), offset, pageSize));
    }

    /**
     * The exception's message, followed by its deepest cause when it has one.
     */
    private static String describe(CatalogException e) {
        // Follows getCause to the deepest cause, stopping when a cause refers to itself. Example:
        // message M wrapping an IOException "closed" gives "M (IOException: closed)"; with no
        // cause the result is just M.
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root == e
                ? e.getMessage()
                : e.getMessage() + " (" + root.getClass().getSimpleName() + ": " + root.getMessage() + ")";
    }

    /** Source row id → owned track id, and source row id → probable match, for connected-source playlist rows. */
    private record LibraryMatches(
            Map<String, String> owned, Map<String, DiscoverSearchView.ProbableMatch> probable) {}

    /** Cross-references source rows with the local library. */
    private LibraryMatches libraryMatches(List<fr.zalritia.diggo.lib.catalog.CatalogTrackRow> rows) {
        // Classifies every row against all library tracks: EXACT rows count as owned, and each
        // other classified row becomes a probable match when both its local track and its row are
        // found. Any runtime failure yields two empty maps so the catalog page still renders.
        try {
            List<Track> tracks = library.get().tracks();
            java.util.Map<String, fr.zalritia.diggo.lib.catalog.CatalogLibraryPresence.Presence> presence =
                    fr.zalritia.diggo.lib.catalog.CatalogLibraryPresence.classify(tracks, rows);
            java.util.Map<String, Track> tracksById = new java.util.HashMap<>();
            // putIfAbsent keeps the first track or row when ids repeat; rows without an id are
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
                        // Milliseconds are rounded to whole seconds: 215499 ms gives 215 and
                        // 215500 ms gives 216; an unknown duration stays null.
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
        // Unknown source, missing id or no stream URL answer 404, and a catalog failure answers
        // 502; only a redirect is sent, so the audio does not pass through this server.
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
        // The resolver comes from the preview resolvers built for the current settings; unlike
        // catalog previews, its failures arrive as IOException.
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
        // Invalidation runs at three levels: the source's own playlist cache when it caches, the
        // session entry for the whole playlist, and, for remotely paged playlists, the source's
        // whole session cache, because slice keys contain offsets.
        CatalogSource source = findCatalogSource(sourceId).orElse(null);
        if (source == null || playlistId.isBlank()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        if (source instanceof CachingCatalogSource cached) {
            cached.invalidatePlaylist(playlistId);
        }
        catalogCache.invalidateKey(sourceId, "playlist:" + playlistId);
        // Remotely paged slices are cached per offset, so the source's whole session cache is
        // cleared for them.
        if (source.pagesRemotely(playlistId)) {
            catalogCache.invalidate(sourceId);
        }
        // Redirects with 303 to /tracks with this playlist's URL-encoded sidebar id, so the page
        // loads again from the source.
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
        // Only caching sources can refresh a preview; any other source, or a missing id, answers
        // 404.
        if (!(source instanceof CachingCatalogSource cached) || rowId == null || rowId.isBlank()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        try {
            var fresh = cached.refreshPreview(rowId);
            // The session cache is cleared right after the refresh call, before the result is
            // checked, so it is dropped even when no fresh URL comes back.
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

    /**
     * Shared by the list and refresh routes. Unknown sources answer 404, and a spotify source
     * without OAuth renders the connect fragment before any cache is touched. A refresh clears the
     * session cache and then the source's own playlist cache, so the getOrLoad below calls the
     * source again.
     */
    private void renderCatalogPlaylistsFragment(Context ctx, boolean refresh) {
        String sourceId = ctx.pathParam("sourceId");
        var source = findCatalogSource(sourceId);
        if (source.isEmpty()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        if (spotifyCatalogNeedsUserConnect(sourceId)) {
            JteRenderer.render(templates, ctx, "playlists/_catalog_connect.jte", Map.of());
            return;
        }
        if (refresh) {
            catalogCache.invalidate(sourceId);
            if (source.get() instanceof CachingCatalogSource cached) {
                cached.invalidatePlaylists();
            }
        }
        // selected defaults to "__all__" and marks the highlighted playlist in the fragment.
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
        // catalogError is put only when loading failed, so its absence means success.
        if (catalogError != null) {
            fragmentParams.put("catalogError", catalogError);
        }
        JteRenderer.render(templates, ctx, "playlists/_catalog_children.jte", fragmentParams);
    }

    /**
     * Sums lengths, skipping null and negative ones. Example: three tracks of 3:00, unknown and
     * 4:00 give count 3 with a 7:00 total, formatted by DurationFormat.countAndDuration.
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
    /**
     * Maps each folder-browse node id anywhere in the tree to its absolute normalised directory;
     * ids the library cannot resolve are left out.
     */
    private static Map<String, String> browsePathLabels(PlaylistTree tree, TrackLibrary library) {
        Map<String, String> labels = new HashMap<>();
        collectBrowsePathLabels(tree.roots(), library, labels);
        return labels;
    }

    private static void collectBrowsePathLabels(List<PlaylistTreeNode> nodes, TrackLibrary library,
            Map<String, String> labels) {
        for (PlaylistTreeNode node : nodes) {
            if (FilesystemSidebarIds.isFolderBrowseId(node.id())) {
                library.resolveBrowseFolder(node.id())
                        .map(path -> path.toAbsolutePath().normalize().toString())
                        .ifPresent(path -> labels.put(node.id(), path));
            }
            // Recursion descends into the children of every node, including non-browse folders.
            collectBrowsePathLabels(node.children(), library, labels);
        }
    }

    /**
     * Blank result used when no search is shown and on the remote page: no rows and zero pages.
     */
    private static TracksBrowseResult emptyBrowseResult() {
        return new TracksBrowseResult("", "", "", "", "", "", 0, 0, 0,
                List.of(), List.of(), java.util.Map.of(), java.util.Map.of(), java.util.Set.of());
    }

    /**
     * distinct runs before the case-insensitive sort, so "House" and "house" both stay and end up
     * next to each other.
     */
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
     * Folds key buckets into Camelot codes: buckets whose value yields no code are dropped, and
     * buckets that map to the same code have their counts summed.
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

    /**
     * Genre and key are requested together so one facet pass serves both side panels; the scope
     * comes from facetScope.
     */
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

    /**
     * Three separate missing-value counts over one scope, each passing its own field so the counts
     * match the per-field panels.
     */
    private MissingFacetCounts missingFacetCounts(String query, String selectedPlaylistId, String folderId) {
        var scope = facetScope(selectedPlaylistId, folderId);
        var service = facetService.get();
        return new MissingFacetCounts(
                service.missingCount(query, "genre", scope, java.util.Set.of("genre")),
                service.missingCount(query, "bpm", scope, java.util.Set.of("bpm")),
                service.missingCount(query, "year", scope, java.util.Set.of("year")));
    }

    /**
     * Returns null, meaning the whole library, only for "__all__" without a folder; otherwise the
     * id set of the base list. Example: playlist P with 30 tracks gives those 30 ids, and
     * "__all__" with folder F gives the ids of the tracks under F.
     */
    private java.util.Set<String> facetScope(String selectedPlaylistId, String folderId) {
        List<Track> base = resolveBase(selectedPlaylistId, folderId, trackListCache.get().allTracks());
        // A folder always scopes the facets, even when all tracks are selected.
        if (folderId != null && !folderId.isBlank()) {
            return base.stream().map(Track::id).collect(java.util.stream.Collectors.toSet());
        }
        return "__all__".equals(selectedPlaylistId) ? null
                : base.stream().map(Track::id).collect(java.util.stream.Collectors.toSet());
    }

    private static String selectedPlaylistId(String playlistId) {
        return playlistId != null && !playlistId.isBlank() ? playlistId : "__all__";
    }

    /**
     * Adds "local:root" so the local collection stays open; Set.copyOf returns an unmodifiable
     * set, so insertion order is not kept.
     */
    static Set<String> withLocalCollectionExpanded(Set<String> expanded) {
        LinkedHashSet<String> ids = new LinkedHashSet<>(expanded);
        ids.add("local:root");
        return Set.copyOf(ids);
    }

    /**
     * Adds the catalog root id of the given source to the expanded ids; returns the set
     * unchanged when no source id is given.
     */
    static Set<String> withCatalogRootExpanded(Set<String> expanded, String sourceId) {
        // Example: " spotify " gives "spotify:root"; a null or blank id returns the input set
        // itself.
        if (sourceId == null || sourceId.isBlank()) {
            return expanded;
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>(expanded);
        ids.add(sourceId.strip() + ":root");
        return Set.copyOf(ids);
    }

    /**
     * Ancestor ids of {@code selectedId} in the current tree, plus the selected node itself
     * when it is a folder that still contains children.
     */
    static Set<String> expandedFolderIds(PlaylistTree tree, String selectedId) {
        // Returned sets are unmodifiable copies; for an id missing from the tree only the tree's
        // ancestor ids for it are used.
        Optional<PlaylistTreeNode> selected = tree.findById(selectedId);
        if (selected.isEmpty()) {
            return Set.copyOf(tree.ancestorIds(selectedId));
        }
        PlaylistTreeNode node = selected.get();
        ArrayList<String> ids = new ArrayList<>(tree.ancestorIds(node.id()));
        if (node.isFolder() && !node.children().isEmpty()) {
            ids.add(node.id());
        }
        return Set.copyOf(ids);
    }

    /** Adds the column facets for the table header to the template params. */
    private static Map<String, Object> withColumnFacets(Map<String, Object> params, QueryFacets facets) {
        // Mutates and returns the given map, which must be modifiable.
        params.put("columnFacets", facets);
        return params;
    }

    /** Whether tracks can be removed from the given playlist (plain playlists only). */
    void putPlaylistRemoval(Map<String, Object> params, String playlistId) {
        // The three keys are reset first, so a map that already held removal values from an
        // earlier call ends up matching this playlist.
        params.put("playlistRemovable", false);
        params.put("playlistRemovableId", "");
        params.put("playlistName", "");
        if (playlistId == null || playlistId.isBlank() || "__all__".equals(playlistId)) {
            return;
        }
        Optional<PlaylistTreeNode> node = library.get().playlistsIncludingEmpty().findById(playlistId);
        // Folders and smart playlists can't have tracks removed, so only a plain playlist turns
        // removal on.
        if (node.isPresent() && !node.get().isFolder() && !node.get().isSmartPlaylist()) {
            params.put("playlistRemovable", true);
            params.put("playlistRemovableId", playlistId);
            params.put("playlistName", node.get().name());
        }
    }

    /**
     * Common parameters for every track table. playlistId is added only for a real playlist and
     * folderId only when non-blank; missing-file ids and score hints cover the current page only;
     * pageFn defaults to triggerPage and callers may override it.
     */
    Map<String, Object> toTracksTableParams(TracksBrowseResult result, String playlistId, String folderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("tracks", result.pageItems());
        params.put("query", result.query());
        params.put("queryEncoded", result.queryEncoded());
        params.put("browseQuery", result.browseQuery());
        params.put("page", result.page());
        params.put("totalPages", result.totalPages());
        params.put("total", result.filteredSize());
        params.put("cueGrids", result.cueGrids());
        params.put("cueDatas", result.cueDatas());
        params.put("playableIds", result.playableIds());
        params.put("missingFileIds", TrackFilePresence.missingIds(result.pageItems()));
        params.put("scoreHints", scoreHintsFor(result.pageItems()));
        params.put("sortKeys", result.sortKeys());
        params.put("sortParam", result.sortParam());
        params.put("dirParam", result.dirParam());
        if (playlistId != null && !"__all__".equals(playlistId)) {
            params.put("playlistId", playlistId);
        }
        putPlaylistRemoval(params, playlistId);
        if (folderId != null && !folderId.isBlank()) {
            params.put("folderId", folderId);
        }
        params.put("highlightId", result.highlightId());
        params.put("pageFn", "triggerPage");
        return params;
    }

    /** Score hints of a single track, or none when the track is missing or has none. */
    private TrackScoreHints scoreHintsForTrack(Track track) {
        // A null track gets the none hints instead of an exception.
        if (track == null) {
            return TrackScoreHints.none();
        }
        // Computes hints through the page path with a one-track list and picks this track's entry.
        return scoreHintsFor(List.of(track)).getOrDefault(track.id(), TrackScoreHints.none());
    }

    /** Per-row score warnings for the given tracks, keyed by track id. */
    private Map<String, TrackScoreHints> scoreHintsFor(List<Track> pageItems) {
        // Settings are read on every call: the inclusion decides which families are checked, and
        // the rename template, or the default when blank, drives the path hints.
        DiggoSettings settings = SettingsHolder.get();
        DiggoscoreInclusion inclusion = DiggoscoreInclusion.from(settings.getDiggoscore());
        String tmpl = settings.getRename().getTemplate();
        NamingTemplate naming = tmpl != null && !tmpl.isBlank()
                ? NamingTemplate.of(tmpl)
                : NamingTemplate.defaultTemplate();
        // Duplicates come from the similarity snapshot; none are flagged while it is not ready.
        Set<String> duplicates = inclusion.includes(DiggoscoreFamily.DUPLICATES)
                ? duplicateTrackIdsFromSnapshot()
                : Set.of();
        // Missing-artwork ids are asked of the warmup for this page's tracks only.
        Set<String> missingArtwork = inclusion.includes(DiggoscoreFamily.ARTWORK)
                ? missingArtworkIdsForPage(pageItems)
                : Set.of();
        return TrackScoreHintsResolver.forPage(
                pageItems, inclusion, naming, EffectivePaths.of(settings).musicRoot(), duplicates, missingArtwork);
    }

    private Set<String> missingArtworkIdsForPage(List<Track> pageItems) {
        // Returns an empty set without a warmup or for an empty page; null tracks and ids are
        // skipped.
        LibraryWarmup warmup = libraryWarmup.get();
        if (warmup == null || pageItems == null || pageItems.isEmpty()) {
            return Set.of();
        }
        List<String> ids = pageItems.stream()
                .filter(t -> t != null && t.id() != null)
                .map(Track::id)
                .toList();
        return warmup.missingArtworkAmong(ids);
    }

    /**
     * Ids of the tracks in duplicate groups of at least two members. Returns an empty set
     * while the similarity snapshot is not ready.
     */
    private Set<String> duplicateTrackIdsFromSnapshot() {
        // Null tracks or ids inside a group are ignored, and the returned set is unmodifiable.
        CleanupSimilarityIndex.Snapshot snap = similarityIndex.snapshot();
        if (!snap.ready()) {
            return Set.of();
        }
        Set<String> ids = new HashSet<>();
        for (List<Track> group : snap.duplicateGroups()) {
            if (group != null && group.size() >= 2) {
                for (Track t : group) {
                    if (t != null && t.id() != null) {
                        ids.add(t.id());
                    }
                }
            }
        }
        return Set.copyOf(ids);
    }

    /** Apply the active filter + score-warn facets to the current playlist/folder base. */
    private List<Track> matchingTracks(String playlistIdParam, String folderIdParam, QueryFacets facets) {
        return matchingTracks(playlistIdParam, folderIdParam, facets, null);
    }

    /**
     * As {@link #matchingTracks(String, String, QueryFacets)}, but when the session id names a
     * session track list, that list is the base instead of the playlist/folder.
     */
    private List<Track> matchingTracks(String playlistIdParam, String folderIdParam, QueryFacets facets, String sessionId) {
        // Base precedence: a live session list, else a playlist, else a browse folder, else the
        // whole library; the playlist id "__all__" falls through to the folder.
        List<Track> all = trackListCache.get().allTracks();
        List<Track> base = SessionTrackList.of(sessionId, all)
                .orElseGet(() -> resolveBase(playlistIdParam, folderIdParam, all));
        // Score-warn tokens are applied separately against the score hints, so strip them
        // before filtering.
        List<Track> filtered = browser.get().filter(base, ScoreWarnToken.withoutScore(facets));
        // Score-warn modes then filter by the hints computed for the remaining tracks, and the
        // free-synced filter runs last with the license's id set.
        filtered = ScoreWarnFilter.apply(filtered, ScoreWarnToken.modesOf(facets), this::scoreHintsFor);
        return FreeSyncedFilter.apply(filtered, facets, licenseService.freeSyncedTrackIds());
    }

    /** Track ids matching the active filter (capped) -- for check-all-across-pages. */
    public void handleTrackIds(Context ctx) {
        // Validation mirrors the table: an unknown playlist, a folder node or an unresolvable
        // browse folder answers 404. The ids come in filter order, not the table's sort order, and
        // honour the session list.
        QueryFacets facets = facetsFrom(ctx);
        String playlistParam = blankToNull(ctx.queryParam("playlist"));
        String folderParam = blankToNull(ctx.queryParam("folder"));
        // Reject unknown playlist ids, folders used as playlists and unknown folder ids.
        if (playlistParam != null) {
            Optional<PlaylistTreeNode> node = browser.get().playlistTreeIncludingEmpty().findById(playlistParam);
            if (node.isEmpty() || node.get().isFolder()) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return;
            }
        } else if (folderParam != null) {
            if (!FilesystemSidebarIds.isFolderBrowseId(folderParam)
                    || library.get().resolveBrowseFolder(folderParam).isEmpty()) {
                ctx.status(404).result(Messages.t("playlists.not_found"));
                return;
            }
        }
        List<String> ids = matchingTracks(
                        playlistParam != null ? playlistParam : "__all__",
                        playlistParam == null ? folderParam : null,
                        facets,
                        blankToNull(ctx.queryParam("session")))
                .stream().map(Track::id).limit(MAX_MATCHING_IDS).toList();
        // JSON is built by hand as {"ids":[...]}, escaping backslashes and double quotes in each
        // id.
        StringBuilder json = new StringBuilder("{\"ids\":[");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append('"')
                    .append(ids.get(i).replace("\\", "\\\\").replace("\"", "\\\""))
                    .append('"');
        }
        ctx.contentType("application/json").result(json.append("]}").toString());
    }

    /**
     * Filters, sorts and pages the tracks of the requested playlist, folder or session
     * for the track table.
     */
    private TracksBrowseResult browseTracks(Context ctx, String playlistIdParam, String folderIdParam, QueryFacets facets) {
        // allTracks is true only with no real playlist and no folder; it selects the default sort
        // below.
        boolean allTracks = (playlistIdParam == null || playlistIdParam.isBlank()
                || "__all__".equals(playlistIdParam))
                && (folderIdParam == null || folderIdParam.isBlank());
        // A session id only counts when it names an existing session track list.
        String sessionId = blankToNull(ctx.queryParam("session"));
        // sessionScoped needs the stored list to exist, so a stale session id falls back to the
        // normal default sort.
        boolean sessionScoped = sessionId != null && SessionTrackList.of(sessionId, List.of()).isPresent();
        String sortParam;
        String dirParam;
        // Sort choice, in order: an explicit sort param (dir defaults to empty), the session's own
        // order, whole library with free text in filter order, whole library without text by date
        // added descending, and otherwise the playlist or folder's own order.
        if (ctx.queryParam("sort") != null) {
            sortParam = ctx.queryParam("sort");
            dirParam = ctx.queryParam("dir") != null ? ctx.queryParam("dir") : "";
        } else if (sessionScoped) {
            // Keep the session's own order.
            sortParam = "";
            dirParam = "";
        } else if (allTracks) {
            if (facets.hasFreeText()) {
                // Free-text search: keep the filtered order.
                sortParam = "";
                dirParam = "";
            } else {
                // All tracks without a search: most recently added first.
                sortParam = "date_added";
                dirParam = "desc";
            }
        } else {
            sortParam = "";
            dirParam = "";
        }
        String highlightId = ctx.queryParam("highlight") != null ? ctx.queryParam("highlight") : "";
        // page defaults to 0 and is handed to the browser's page call as given.
        int page = ctx.queryParamAsClass("page", Integer.class).getOrDefault(0);
        List<SortKey> sortKeys = SortParser.parse(sortParam, dirParam);
        List<Track> filtered = matchingTracks(playlistIdParam, folderIdParam, facets, sessionId);
        List<Track> sorted = browser.get().sort(filtered, sortKeys);
        List<Track> pageItems = browser.get().page(sorted, page, DEFAULT_PAGE_SIZE);
        // Total pages and the total count cover all matches, not just this page.
        int totalPages = browser.get().pageCount(filtered.size(), DEFAULT_PAGE_SIZE);
        String remainder = facets.remainder();
        String queryEncoded = URLEncoder.encode(remainder, StandardCharsets.UTF_8);
        return new TracksBrowseResult(
                remainder,
                queryEncoded,
                facets.toUrlQueryString(),
                sortParam,
                dirParam,
                highlightId,
                page,
                totalPages,
                filtered.size(),
                pageItems,
                sortKeys,
                cueDataJson.grids(pageItems),
                cueDataJson.dataMap(pageItems),
                pageItems.stream().filter(TracksWebHandler::isPlayable).map(Track::id).collect(Collectors.toSet()));
    }

    /** Similar-track browser for the seed track given in the path. */
    public void handleSimilarBrowser(Context ctx) {
        // Unknown seed ids answer a bare 404; the playlist param pins that playlist beside the
        // results.
        String id = ctx.pathParam("id");
        Track source = library.get().trackById(id).orElse(null);
        if (source == null) {
            ctx.status(404);
            return;
        }
        renderSimilarBrowser(ctx, source, ctx.queryParam("playlist"));
    }

    /**
     * Entry point of the similar-track assistant. A folder opens it through the folder's
     * playlists, a non-empty playlist seeds it with its last track, and anything else
     * shows the seed picker.
     */
    public void handleAssistantEntry(Context ctx) {
        String playlistId = ctx.queryParam("playlist");
        // Folder nodes open the folder assistant, a non-empty playlist seeds from its last track,
        // and an empty or unknown playlist, or none, shows the seed picker for the given id.
        if (playlistId != null && !playlistId.isBlank()) {
            PlaylistTree tree = browser.get().playlistTreeIncludingEmpty();
            Optional<PlaylistTreeNode> node = tree.findById(playlistId);
            if (node.isPresent() && node.get().isFolder()) {
                openFolderAssistant(ctx, tree, playlistId);
                return;
            }
            List<Track> playlistTracks = browser.get().tracksOf(playlistId);
            if (!playlistTracks.isEmpty()) {
                Track source = playlistTracks.get(playlistTracks.size() - 1);
                renderSimilarBrowser(ctx, source, playlistId);
                return;
            }
        }
        renderAssistantSeedPicker(ctx, playlistId);
    }

    /**
     * Opens the assistant for a folder: takes the folder's first 10 descendant playlists,
     * records them as recent, and seeds from the first track of the first non-empty one.
     * Without any track the seed picker is shown for the first playlist, or for the folder
     * itself when it has no playlists.
     */
    private void openFolderAssistant(Context ctx, PlaylistTree tree, String folderId) {
        // Only the first ten descendants are considered. Unlike a single playlist, which seeds
        // from its last track, a folder seeds from the first track of its first non-empty
        // playlist.
        List<PlaylistTreeNode> leaves = tree.descendantPlaylists(folderId)
                .stream()
                .limit(ASSISTANT_FOLDER_STRIP_LIMIT)
                .toList();
        // Added in reverse so the first playlist is added last.
        for (int i = leaves.size() - 1; i >= 0; i--) {
            recentPlaylistsStore.add(leaves.get(i).id());
        }
        for (PlaylistTreeNode leaf : leaves) {
            List<Track> tracks = browser.get().tracksOf(leaf.id());
            if (!tracks.isEmpty()) {
                renderSimilarBrowser(ctx, tracks.get(0), leaf.id());
                return;
            }
        }
        String seedTarget = leaves.isEmpty() ? folderId : leaves.get(0).id();
        renderAssistantSeedPicker(ctx, seedTarget);
    }

    /** Search results for the assistant's seed picker. */
    public void handleAssistantSeedSearch(Context ctx) {
        // A blank query skips the library search; otherwise at most 20 matches are rendered.
        String q = ctx.queryParamAsClass("q", String.class).getOrDefault("");
        String playlistId = ctx.queryParamAsClass("playlist", String.class).getOrDefault("");
        List<Track> matches = q.isBlank() ? List.of() : library.get().search(q, 20);
        Map<String, Object> params = new HashMap<>();
        params.put("tracks", matches);
        params.put("playlistId", playlistId);
        params.put("q", q);
        JteRenderer.render(templates, ctx, "playlists/_assistant_seed_results.jte", params);
    }

    /**
     * Adds the picked seed track to the given playlist, if any, and redirects to the
     * assistant for that track, keeping the playlist in the {@code playlist} parameter.
     */
    public void handleAssistantSeedPick(Context ctx) {
        // Demo libraries are refused before any validation.
        if (webWrites.refuseIfDemo(ctx)) return;
        String trackId = ctx.formParam("trackId");
        String playlistId = ctx.formParam("playlist");
        if (trackId == null || trackId.isBlank()) {
            ctx.status(400).result(Messages.t("error.track_id_required"));
            return;
        }
        // Check order: track id required (400), track known (404), then, only when a playlist is
        // given, its existence (404) and the add itself.
        if (library.get().trackById(trackId).isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", trackId));
            return;
        }
        String effectivePlaylistId = playlistId == null ? "" : playlistId.strip();
        if (!effectivePlaylistId.isBlank()) {
            if (!library.get().playlistExists(effectivePlaylistId)) {
                ctx.status(404).result(Messages.t("error.playlist_not_found", effectivePlaylistId));
                return;
            }
            // A failed write has already produced its response, so the handler stops; the playlist
            // becomes recent only after a successful add.
            if (!webWrites.run(ctx, WriteResponse.PLAIN, log,
                    () -> library.get().writer().applyPlaylistMutation(
                            new PlaylistMutation.AddTrack(trackId, effectivePlaylistId)))) {
                return;
            }
            recentPlaylistsStore.add(effectivePlaylistId);
        }
        // Example: track T and playlist "a b" redirect to /playlists/assistant/T?playlist=a+b;
        // without a playlist the query is omitted.
        String location = "/playlists/assistant/" + trackId;
        if (!effectivePlaylistId.isBlank()) {
            location = location + "?playlist="
                    + URLEncoder.encode(effectivePlaylistId, StandardCharsets.UTF_8);
        }
        ctx.redirect(location);
    }

    /** Renders the seed picker for the given playlist (empty when there is none). */
    private void renderAssistantSeedPicker(Context ctx, String playlistId) {
        String effectivePlaylistId = playlistId == null ? "" : playlistId;
        String playlistName = playlistDisplayName(effectivePlaylistId);
        Map<String, Object> params = new HashMap<>();
        params.put("playlistId", effectivePlaylistId);
        params.put("playlistName", playlistName);
        JteRenderer.render(templates, ctx, "playlists/_assistant_seed.jte", params);
    }

    /**
     * Renders the similar-track browser for {@code source}: the similar tracks are filtered,
     * sorted server-side via {@link SortParser} and paged. {@code pinnedPlaylistId} (possibly
     * null or blank) is the playlist shown beside the results.
     */
    private void renderSimilarBrowser(Context ctx, Track source, String pinnedPlaylistId) {
        // Pipeline: sim criteria from the query, similar tracks minus hidden playlists, then the
        // free-text and facet filter, the requested sort and the 50-row page.
        SimilarCriteria criteria = SimilarCriteria.fromParams(flatQueryParams(ctx));
        QueryFacets facets = facetsFrom(ctx);
        String remainder = facets.remainder();
        String sortParam = ctx.queryParam("sort") != null ? ctx.queryParam("sort") : "";
        String dirParam = ctx.queryParam("dir") != null ? ctx.queryParam("dir") : "";
        int page = ctx.queryParamAsClass("page", Integer.class).getOrDefault(0);
        List<SortKey> sortKeys = SortParser.parse(sortParam, dirParam);
        List<Track> filtered = buildSimilarResults(source, criteria, facets, ctx.queryParam("hideInPlaylists"));
        List<Track> sorted = browser.get().sort(filtered, sortKeys);
        List<Track> pageItems = browser.get().page(sorted, page, DEFAULT_PAGE_SIZE);
        int totalPages = browser.get().pageCount(filtered.size(), DEFAULT_PAGE_SIZE);
        // A null pinned id becomes empty; a non-blank one is also recorded as recent before the
        // strip below is built.
        String effectivePinnedId = pinnedPlaylistId == null ? "" : pinnedPlaylistId;
        // Keep the pinned playlist in the recently opened playlists.
        if (!effectivePinnedId.isBlank()) {
            recentPlaylistsStore.add(effectivePinnedId);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("source", source);
        params.put("criteria", criteria);
        params.put("tracks", pageItems);
        params.put("displayQuery", criteria.toDisplayQuery(source));
        params.put("q", remainder);
        params.put("browseQuery", facets.toUrlQueryString());
        params.put("page", page);
        params.put("totalPages", totalPages);
        params.put("total", filtered.size());
        params.put("cueGrids", cueDataJson.grids(pageItems));
        params.put("cueDatas", cueDataJson.dataMap(pageItems));
        params.put("playableIds", pageItems.stream().filter(TracksWebHandler::isPlayable).map(Track::id)
                .collect(Collectors.toSet()));
        params.put("missingFileIds", TrackFilePresence.missingIds(pageItems));
        params.put("scoreHints", scoreHintsFor(pageItems));
        params.put("sortKeys", sortKeys);
        params.put("sortParam", sortParam);
        params.put("dirParam", dirParam);
        // The strip is resolved against the current tree after the pinned playlist has been
        // recorded.
        params.put("stripPlaylists", buildStrip());
        // The pinned playlist's name and its first-page table model follow; with no pinned
        // playlist the model holds empty lists and zero totals under the playlist-prefixed keys.
        params.put("pinnedPlaylistId", effectivePinnedId);
        params.put("pinnedPlaylistName", playlistDisplayName(effectivePinnedId));
        // Table model of the pinned playlist, first page.
        params.putAll(playlistTableModel(effectivePinnedId, 0));
        JteRenderer.render(templates, ctx, "tracks/similar.jte", params);
    }

    /**
     * Similar criteria from the {@code sim*} params; fields absent from {@code params} keep
     * their stored value.
     */
    static SimilarCriteria editorCriteria(Map<String, String> params) {
        // Example: params holding only simBpm take that value for bpm and the stored key, genre
        // and year for the rest.
        var stored = SettingsHolder.get().getSimilar();
        return SimilarCriteria.fromChoices(
                params.getOrDefault("simBpm", stored.getBpm()),
                params.getOrDefault("simKey", stored.getKey()),
                params.getOrDefault("simGenre", stored.getGenre()),
                params.getOrDefault("simYear", stored.getYear()));
    }

    /**
     * Persists the similar-track editor's criterion choices to the app settings. Each sent
     * value must be a valid choice for its criterion; only the sent fields are updated, and
     * the previous values are restored when saving fails.
     */
    public void handleSimilarEditorCriteria(Context ctx) {
        // Every sent value is checked before any setting changes, so one invalid value answers 400
        // with nothing saved.
        String[] criteria = {"bpm", "key", "genre", "year"};
        Map<String, String> chosen = new HashMap<>();
        for (String criterion : criteria) {
            String value = ctx.formParam(criterion);
            if (value != null) {
                if (!SimilarEditorView.isValidChoice(criterion, value)) {
                    ctx.status(400).contentType("text/plain").result(Messages.t("error.generic"));
                    return;
                }
                chosen.put(criterion, value);
            }
        }
        DiggoSettings settings = SettingsHolder.get();
        var similar = settings.getSimilar();
        String previousBpm = similar.getBpm();
        String previousKey = similar.getKey();
        String previousGenre = similar.getGenre();
        String previousYear = similar.getYear();
        // The shared settings object is changed in place before saving; on an IOException the four
        // previous values are put back and 500 is answered.
        similar.setBpm(chosen.getOrDefault("bpm", previousBpm));
        similar.setKey(chosen.getOrDefault("key", previousKey));
        similar.setGenre(chosen.getOrDefault("genre", previousGenre));
        similar.setYear(chosen.getOrDefault("year", previousYear));
        try {
            DiggoSettingsWriter.save(settings);
        } catch (IOException e) {
            similar.setBpm(previousBpm);
            similar.setKey(previousKey);
            similar.setGenre(previousGenre);
            similar.setYear(previousYear);
            log.warn("Could not save the similar criteria: {}", e.toString());
            ctx.status(500).contentType("text/plain").result(Messages.t("error.save_settings", e.getMessage()));
            return;
        }
        log.debug("Similar criteria saved: {}", chosen);
        // Success answers 204 with no body.
        ctx.status(204);
    }

    public void handleSimilarEditorFragment(final Context ctx) {
        final String id = ctx.pathParam("id");
        final Track source = library.get().trackById(id).orElse(null);
        if (source == null) {
            ctx.status(404).contentType("text/plain")
                    .result(Messages.t("error.track_not_found", id));
            return;
        }
        // Timing covers criteria parsing through rendering and is logged at debug level.
        final long t0 = System.nanoTime();
        try {
            final SimilarCriteria criteria = editorCriteria(flatQueryParams(ctx));
            final List<SimilarEditorView.Chip> chips = SimilarEditorView.chips(source, criteria);
            // With no criterion chips there is nothing to match, so no similar search runs;
            // otherwise matches are sorted with an empty sort spec and the top 50 are scored for
            // display.
            final List<Track> matches = chips.isEmpty() ? List.of() : browser.get()
                    .sort(buildSimilarResults(source, criteria, facetsFrom(ctx), null), SortParser.parse("", ""));
            final List<SimilarEditorView.Scored> shown = SimilarEditorView.top(source, matches, EDITOR_SIMILAR_LIMIT);
            final Map<String, Object> params = new HashMap<>();
            params.put("source", source);
            params.put("chips", chips);
            params.put("rows", SimilarEditorView.rows(shown, DisplayFormats.current(), TracksWebHandler::isPlayable));
            params.put("total", matches.size());
            params.put("noCriteria", chips.isEmpty());
            // no-store keeps the browser from reusing a fragment computed for older criteria.
            ctx.header("Cache-Control", "no-store");
            JteRenderer.render(templates, ctx, "tracks/editor/_similar.jte", params);
            log.debug("Similar editor fragment for track {}: {} of {} in {} ms",
                    id, shown.size(), matches.size(), (System.nanoTime() - t0) / 1_000_000);
        } catch (final RuntimeException e) {
            // Any runtime failure is logged with its stack and answered with a generic 500 text.
            log.warn("Similar editor fragment failed for track {}", id, e);
            ctx.status(500).contentType("text/plain")
                    .result(Messages.t("error.generic"));
        }
    }

    /**
     * Table-only version of renderSimilarBrowser for paging and sorting: same criteria, hidden
     * playlists, facets, sort and 50-row page, but no strip or pinned playlist model, and an empty
     * playlistId and highlight.
     */
    public void handleSimilarBrowserFragment(final Context ctx) {
        final String id = ctx.pathParam("id");
        final Track source = library.get().trackById(id).orElse(null);
        if (source == null) {
            ctx.status(404);
            return;
        }
        final SimilarCriteria criteria = SimilarCriteria.fromParams(flatQueryParams(ctx));
        final QueryFacets facets = facetsFrom(ctx);
        final String remainder = facets.remainder();
        final String sortParam = ctx.queryParam("sort") != null ? ctx.queryParam("sort") : "";
        final String dirParam = ctx.queryParam("dir") != null ? ctx.queryParam("dir") : "";
        final int page = ctx.queryParamAsClass("page", Integer.class).getOrDefault(0);

        final List<SortKey> sortKeys = SortParser.parse(sortParam, dirParam);
        final List<Track> filtered = buildSimilarResults(source, criteria, facets, ctx.queryParam("hideInPlaylists"));
        final List<Track> sorted = browser.get().sort(filtered, sortKeys);
        final List<Track> pageItems = browser.get().page(sorted, page, DEFAULT_PAGE_SIZE);
        final int totalPages = browser.get().pageCount(filtered.size(), DEFAULT_PAGE_SIZE);

        final Map<String, Object> fragParams = new HashMap<>();
        fragParams.put("tracks", pageItems);
        fragParams.put("query", remainder);
        fragParams.put("queryEncoded", URLEncoder.encode(remainder, StandardCharsets.UTF_8));
        fragParams.put("browseQuery", facets.toUrlQueryString());
        fragParams.put("page", page);
        fragParams.put("totalPages", totalPages);
        fragParams.put("total", filtered.size());
        fragParams.put("cueGrids", cueDataJson.grids(pageItems));
        fragParams.put("cueDatas", cueDataJson.dataMap(pageItems));
        fragParams.put("playableIds", pageItems.stream()
                .filter(TracksWebHandler::isPlayable).map(Track::id).collect(Collectors.toSet()));
        fragParams.put("missingFileIds", TrackFilePresence.missingIds(pageItems));
        fragParams.put("scoreHints", scoreHintsFor(pageItems));
        fragParams.put("sortKeys", sortKeys);
        fragParams.put("sortParam", sortParam);
        fragParams.put("dirParam", dirParam);
        fragParams.put("playlistId", "");
        fragParams.put("highlightId", "");
        fragParams.put("pageFn", "triggerPage");
        JteRenderer.render(templates, ctx, "tracks/_table.jte", fragParams);
    }

    // -------------------------------------------------------------------------
    // HTMX fragment route — tracks table only
    // -------------------------------------------------------------------------

    /**
     * HTMX fragment: tracks table for a single playlist.
     */
    public void handlePlaylistTracksFragment(final Context ctx) {
        final String id = ctx.pathParam("id");
        // Folders and unknown ids answer 404; smart playlists are accepted here.
        final Optional<PlaylistTreeNode> node = library.get().playlistsIncludingEmpty().findById(id);
        if (node.isEmpty() || node.get().isFolder()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        final int page = ctx.queryParamAsClass("page", Integer.class).getOrDefault(0);
        // Playlist order is kept, and paging calls the client's triggerPlaylistPage.
        final Map<String, Object> params = playlistTableParams(id, page);
        JteRenderer.render(templates, ctx, "tracks/_table.jte", params);
    }

    // ── Readiness (modal playlist) ───────────────────────────────────────

    /**
     * Readiness page of a playlist: what still blocks it, and what could go further.
     */
    public void handlePlaylistReadiness(final Context ctx) {
        final String id = ctx.pathParam("id");
        final Optional<PlaylistTreeNode> node = library.get().playlistsIncludingEmpty().findById(id);
        if (node.isEmpty() || node.get().isFolder()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        // Readiness is evaluated on the playlist's tracks with the current score inclusion and a
        // probe built from the duplicate snapshot and missing artwork.
        final List<Track> tracks = browser.get().tracksOf(id);
        final DiggoscoreInclusion inclusion =
                DiggoscoreInclusion.from(
                        SettingsHolder.get().getDiggoscore());
        final PlaylistReadiness readiness =
                new PlaylistReadinessService(readinessProbe(tracks))
                        .evaluate(tracks, inclusion);
        final AlternativesSearchService alts = alternativesService.get();
        final AlternativeDismissalStore dismissals = AlternativeDismissalStore.get();
        // Go-further hints see only cached alternatives results, never a fresh search; dismissed
        // alternatives and low-quality tracks come in as predicates.
        final GoFurtherSummary goFurther = GoFurtherSummary.of(tracks,
                trackId -> alts == null ? Optional.empty() : alts.cached(trackId),
                dismissals::isDismissed,
                t -> AudioQuality.of(t).isLow());
        // Soirée context: if this playlist is a soirée step, "Back" leads to the soirée page.
        final PlaylistTree ptree = library.get().playlistsIncludingEmpty();
        // The playlist counts as a soirée step when soirées are available for the library and a
        // soirée lists this playlist id; the first such soirée wins.
        final Optional<Soiree> soiree =
                SoireesWebHandler.available(library.get()) ? SoireeCatalog.soirees(ptree).stream()
                        .filter(s -> s.playlists().stream().anyMatch(p -> p.id().equals(id)))
                        .findFirst() : Optional.<Soiree>empty();
        // Guide target: the soirée, or the playlist with its folder path when it has one.
        final String folderPath = ptree.folderPath(id);
        // Example: folder path "Gigs / Club" and name "Set" give "Gigs › Club › Set"; without a
        // folder just "Set"; a soirée uses its own guide target instead.
        final String guideTarget = soiree.map(s -> SoireesView.guideTarget(s.folderName()))
                .orElse(folderPath == null ? node.get().name()
                        : folderPath.replace(" / ", " › ") + " › " + node.get().name());
        // The end view picks soirée or playlist wording from the readiness, and reports whether
        // the bound launcher is supported.
        final RekordboxEndView end =
                new RekordboxEndView(
                        soiree.isPresent() ? SoireesView.endSub(readiness)
                                : SoireesView.endSubPlaylist(readiness),
                        guideTarget,
                        soiree.isPresent(),
                        rekordboxLauncher.get().supported());
        final Map<String, Object> params = new HashMap<>();
        params.put("view", PlaylistReadinessView.of(id, node.get().name(), readiness, goFurther));
        // Median quality and stats come from the same track list as the readiness.
        final PlaylistMedian median = PlaylistMedian.of(tracks);
        params.put("stats", PlaylistStatsService.of(tracks));
        params.put("playlistMedianQuality", median.quality());
        params.put("playlistMedianKbps", median.kbps());
        params.put("tracksHref", PlaylistsWebHandler.tracksPlaylistLocation(id, null));
        params.put("end", end);
        // Back goes to the soirée page when one was found, otherwise to the playlist's tracks
        // view.
        params.put("backHref", soiree.map(s -> SoireesView.soireeHref(s.id()))
                .orElse(PlaylistsWebHandler.tracksPlaylistLocation(id, null)));
        params.put("backLabel", soiree.map(s -> Messages.t("playlist.ready.back_soiree", s.name().title()))
                .orElse(Messages.t("playlist.ready.back")));
        JteRenderer.render(templates, ctx, "playlists/readiness.jte", params);
    }

    /** Readiness probe from the duplicate snapshot and the missing artworks of the given tracks. */
    TrackReadinessProbe readinessProbe(final List<Track> tracks) {
        // Reads the duplicate snapshot and asks the warmup for missing artwork among exactly these
        // tracks.
        return TrackReadinessProbe.of(duplicateTrackIdsFromSnapshot(), missingArtworkIdsForPage(tracks));
    }

    /** Binds the Rekordbox launcher; {@code null} falls back to {@link RekordboxLauncher#NONE}. */
    void bindRekordboxLauncher(final Supplier<RekordboxLauncher> launcher) {
        this.rekordboxLauncher = launcher != null ? launcher : () -> RekordboxLauncher.NONE;
    }

    void bindBandcampDownloadAllowed(final BooleanSupplier allowed) {
        // A null supplier restores the default, which denies bandcamp downloads.
        this.bandcampDownloadAllowed = allowed != null ? allowed : () -> false;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private List<Track> buildSimilarResults(final Track source, final SimilarCriteria criteria,
                                            final QueryFacets facets, final String hideParam) {
        // Similar matching runs over the whole cached library, then the facets narrow the result.
        final List<Track> similar = SimilarBrowserFilter.apply(trackListCache.get().allTracks(), source, criteria,
                buildHiddenIds(hideParam));
        return browser.get().filter(similar, facets);
    }

    private Map<String, Object> playlistTableModel(final String playlistId, final int page) {
        // With no pinned playlist the model still carries every key the filled model has, with
        // totalPages 1 rather than 0.
        if (playlistId == null || playlistId.isBlank()) {
            final Map<String, Object> empty = new HashMap<>();
            empty.put("playlistTracks", List.of());
            empty.put("playlistTotal", 0);
            empty.put("playlistPage", 0);
            empty.put("playlistTotalPages", 1);
            empty.put("playlistCueGrids", Map.of());
            empty.put("playlistCueDatas", Map.of());
            empty.put("playlistPlayableIds", Set.of());
            empty.put("playlistMissingFileIds", Set.of());
            empty.put("playlistScoreHints", Map.of());
            return empty;
        }
        // Otherwise the playlist is read unfiltered and unsorted and the given page is taken.
        final TracksBrowseResult result = browsePlaylist(playlistId, page);
        final Map<String, Object> model = new HashMap<>();
        model.put("playlistTracks", result.pageItems());
        model.put("playlistTotal", result.filteredSize());
        model.put("playlistPage", result.page());
        model.put("playlistTotalPages", result.totalPages());
        model.put("playlistCueGrids", result.cueGrids());
        model.put("playlistCueDatas", result.cueDatas());
        model.put("playlistPlayableIds", result.playableIds());
        model.put("playlistMissingFileIds", TrackFilePresence.missingIds(result.pageItems()));
        model.put("playlistScoreHints", scoreHintsFor(result.pageItems()));
        return model;
    }

    /**
     * Tracks table params for a paged playlist slice.
     */
    private Map<String, Object> playlistTableParams(final String playlistId, final int page) {
        // Copies the table params so pageFn can switch to the client's playlist pager.
        final Map<String, Object> params =
                new HashMap<>(toTracksTableParams(browsePlaylist(playlistId, page), playlistId, null));
        // Paging goes through the client-side triggerPlaylistPage function.
        params.put("pageFn", "triggerPlaylistPage");
        return params;
    }

    private TracksBrowseResult browsePlaylist(final String playlistId, final int page) {
        // Playlist order as stored: only paging applies and the sort keys are empty.
        final List<Track> tracks = browser.get().tracksOf(playlistId);
        final List<Track> pageItems = browser.get().page(tracks, page, DEFAULT_PAGE_SIZE);
        final int totalPages = browser.get().pageCount(tracks.size(), DEFAULT_PAGE_SIZE);
        return new TracksBrowseResult(
                "", "", "",
                "", "",
                "", page, totalPages, tracks.size(),
                pageItems, List.of(),
                cueDataJson.grids(pageItems), cueDataJson.dataMap(pageItems),
                pageItems.stream().filter(TracksWebHandler::isPlayable)
                        .map(Track::id).collect(Collectors.toSet()));
    }

    /**
     * Resolves the {@code ?hideInPlaylists=id1,id2,...} param into a set of track IDs to exclude.
     */
    private Set<String> buildHiddenIds(final String hideParam) {
        // Example: "p1, p2,,p3" collects the track ids of p1, p2 and p3; blank segments are
        // skipped, and a null or blank param hides nothing.
        if (hideParam == null || hideParam.isBlank()) {
            return Set.of();
        }
        final Set<String> ids = new HashSet<>();
        for (final String plId : hideParam.split(",")) {
            final String trimmed = plId.strip();
            if (!trimmed.isBlank()) {
                browser.get().tracksOf(trimmed).forEach(t -> ids.add(t.id()));
            }
        }
        return ids;
    }

    /**
     * Builds the recent-playlists strip entries by resolving stored IDs against the current tree.
     *
     * <p>Stale IDs (playlist deleted since) are silently dropped.
     */
    private List<PlaylistStripEntry> buildStrip() {
        final PlaylistTree tree = library.get().playlistsIncludingEmpty();
        return recentPlaylistsStore.recentIds().stream()
                .map(id -> tree.findById(id)
                        .map(n -> new PlaylistStripEntry(id, n.name(), n.trackCount()))
                        .orElse(null))
                .filter(Objects::nonNull)
                .toList();
    }

    /** Returns the name of the playlist with the given ID, or an empty string if not found/blank. */
    private String playlistDisplayName(final String playlistId) {
        if (playlistId == null || playlistId.isBlank()) {
            return "";
        }
        return library.get().playlistsIncludingEmpty().findById(playlistId)
                .map(n -> n.name())
                .orElse("");
    }

    /**
     * Flattens all query-string params: first value of each key.
     */
    private static Map<String, String> flatQueryParams(final Context ctx) {
        // Only the first value of each key is kept, and keys without values are left out; ?a=1&a=2
        // gives a=1.
        final Map<String, String> m = new HashMap<>();
        ctx.queryParamMap().forEach((k, v) -> {
            if (!v.isEmpty()) {
                m.put(k, v.get(0));
            }
        });
        return m;
    }

    // -------------------------------------------------------------------------
    // Route: track details
    // -------------------------------------------------------------------------

    public void handleTrackDetails(final Context ctx) {
        // Each step runs under a PhaseTimer named after the request, and the timings are logged at
        // trace level at the end.
        final String id = ctx.pathParam("id");
        final PhaseTimer timing = new PhaseTimer("GET /tracks/" + id + ctx.queryString());
        Optional<Track> track = timing.supply("trackById", () -> library.get().trackById(id));
        boolean isSoftDeleted = false;
        // An id missing from the live library is looked up among soft-deleted tracks; only when
        // both lookups fail is 404 answered.
        if (track.isEmpty()) {
            track = timing.supply("deletedTrackById", () -> library.get().deletedTrackById(id));
            if (track.isEmpty()) {
                ctx.status(404).result(Messages.t("error.track_not_found", id));
                return;
            }
            isSoftDeleted = true;
        }
        final List<PlaylistRef> playlists = timing.supply("playlistsOf", () -> library.get().playlistsOf(id));
        // Only hot cues are shown, ordered by their slot.
        final List<Cue> hotCues = timing.supply("cuesOf",
                () -> library.get().cuesOf(id).stream()
                        .filter(Cue::isHotCue)
                        .sorted(Comparator.comparingInt(Cue::hotCueSlot))
                        .toList());
        final String navPlaylist = ctx.queryParam("playlist") != null ? ctx.queryParam("playlist") : "";
        final QueryFacets navFacets = facetsFrom(ctx);
        final String navSort = ctx.queryParam("sort") != null ? ctx.queryParam("sort") : "";
        final String navDir = ctx.queryParam("dir") != null ? ctx.queryParam("dir") : "";

        // Soft-deleted tracks skip the library scan, so they get no navigation, empty alternatives
        // and no web alternatives. The list read here is also handed to viewParams so it is
        // fetched once.
        final List<Track> libraryTracks = isSoftDeleted
                ? List.of()
                : timing.supply("allTracks", () -> trackListCache.get().allTracks());
        TrackNav trackNav = null;
        // Previous and next navigation is resolved only when the request carries a playlist, facet
        // or sort context.
        if (!isSoftDeleted && TrackNavResolver.hasContext(navPlaylist, navFacets, navSort, navDir)) {
            trackNav = timing.supply("buildNav", () ->
                    navResolver().resolve(id, navPlaylist, navFacets, navSort, navDir, timing).orElse(null));
        }

        final Track resolvedTrack = track.get();
        final boolean softDeleted = isSoftDeleted;
        final Map<String, Object> params = timing.supply("viewParams",
                () -> new HashMap<>(viewParams(resolvedTrack, false, "", libraryTracks, hotCues, timing)));
        params.put("softDeleted", softDeleted);
        params.put("playlists", playlists);
        params.put("cues", hotCues);
        params.put("alternatives", softDeleted
                ? AlternativesView.empty(resolvedTrack.id())
                : timing.supply("alternatives",
                        () -> AlternativesView.build(resolvedTrack, libraryTracks, AlternativeDismissalStore.get())));
        params.put("webAlternatives", softDeleted
                ? WebAlternativesView.none(resolvedTrack.id())
                : timing.supply("webAlternatives", () -> webAlternatives(resolvedTrack)));
        // Only known filter values are accepted; anything else falls back to "all".
        final String altFilter = ctx.queryParam("alt");
        params.put("altFilter", altFilter != null
                && VersionMatrix.FILTERS.contains(altFilter)
                        ? altFilter : "all");
        params.put("trackNav", trackNav);
        // The nav values overwrite the blank defaults viewParams puts, so links from the detail
        // page keep the list context.
        params.put("navPlaylist", navPlaylist);
        params.put("navQuery", navFacets.remainder());
        params.put("navFilterQs", navFacets.toUrlQueryString());
        params.put("navSort", navSort);
        params.put("navDir", navDir);
        params.put("fromCleanup", "cleanup".equals(ctx.queryParam("from")));
        timing.run("render", () ->
                JteRenderer.render(templates, ctx, "tracks/details.jte", params));
        timing.logTrace(log);
    }

    private static List<ProposalSourceStatView> toSourceStatViews(final TrackProposalLoadResult loadResult) {
        // The id is the lowercased source id, or is derived from the label when the stat has no
        // source id.
        return loadResult.sourceStats().stream()
                .map(s -> new ProposalSourceStatView(
                        s.sourceId() == null
                                ? ProposalSource.deriveId(s.label())
                                : s.sourceId().toLowerCase(Locale.ROOT),
                        s.label(),
                        s.iconClass(),
                        s.resultCount()))
                .toList();
    }

    /// Background warm-up of the next session track's proposal search.
    /// Built lazily because its resolver goes through {@link #navResolver()}.
    private SessionNextPrefetch sessionNextPrefetch;

    /**
     * Renders the proposal block of the editor page as one HTML fragment. Returns 404 when the
     * track doesn't exist, and 500 with the error detail when rendering fails.
     */
    public void handleTrackProposalsFragment(Context ctx) {
        // Loads proposals synchronously, then asks the session prefetch to warm the next track of
        // the same list context before the page is rendered.
        String id = ctx.pathParam("id");
        try {
            Optional<Track> found = library.get().trackById(id);
            if (found.isEmpty()) {
                ctx.status(404).contentType("text/plain").result(Messages.t("error.track_not_found", id));
                return;
            }
            Track track = found.get();

            long started = System.nanoTime();
            // A null custom search means the track's own values are searched.
            TrackProposalLoadResult loadResult = loadProposals(track, null);
            // Prefetch uses this request's playlist, facets, sort, direction and session to find
            // the next track.
            sessionNextPrefetch().afterDisplay(id, ctx.queryParam("playlist"),
                    facetsFrom(ctx), ctx.queryParam("sort"), ctx.queryParam("dir"),
                    ctx.queryParam("session"));
            List<TrackProposalView> proposals = TrackProposalViewMapper.toViews(track, loadResult.proposals());
            // No proposal found: display the library values alone.
            TrackProposalView displayProposal = proposals.isEmpty()
                    ? TrackProposalViewMapper.libraryOnly(track)
                    : proposals.get(0);

            // One genre resolver serves both the prefills and the field suggestions, so raw genres
            // map the same way in both.
            var resolver = GenreMappingStore.get().resolver();
            List<Map<String, String>> prefills = takesFor(track, proposals, resolver);
            // The grid leaves out sources hidden by the enrich source filter.
            ProposalGrid grid = ProposalGridViewMapper.toGrid(track, loadResult.proposals(), prefills,
                    EnrichSourceFilterStore.get().hidden());
            Map<String, Object> params = new HashMap<>();
            params.put("track", track);
            params.put("proposal", displayProposal);
            params.put("grid", grid);
            params.put("sourceStats", toSourceStatViews(loadResult));
            // The script payload combines the views, prefills and grid for merging on the client.
            params.put("proposalsJson", new ProposalMergeScriptPayload(
                    ProposalMergeJson.toScriptJson(proposals, prefills, grid)));
            params.put("fieldSuggestions", fieldSuggestionsFor(loadResult.proposals(), resolver));
            ctx.header("Cache-Control", "no-store");
            JteRenderer.render(templates, ctx, "tracks/editor/_fill.jte", params);
            log.debug("Proposals fragment for track {}: {} row(s) in {}",
                    id, grid.rows().size(), DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L));
        } catch (Exception e) {
            log.warn("Proposals fragment failed for track {}", id, e);
            // A 500 with the error detail is written only if the response isn't committed yet,
            // since rendering may already have started.
            if (!ctx.res().isCommitted()) {
                ctx.status(500).contentType("text/plain").result(HttpErrorDetail.format(e));
            }
        }
    }

    /**
     * Streams the proposal search as Server-Sent Events: one {@code source} event per enrich
     * source, then {@code done}, or {@code error} on failure. The stream is always closed.
     */
    public void handleProposalProgress(SseClient client) {
        // An unknown track sends one error event and closes the stream.
        String id = client.ctx().pathParam("id");
        Optional<Track> track = library.get().trackById(id);
        if (track.isEmpty()) {
            sendProgressEvent(client, "error", Messages.t("error.track_not_found", id));
            closeQuietly(client);
            return;
        }
        // The source stack and scoring come from the current settings, as in loadProposals.
        DiggoSettings settings = SettingsHolder.get();
        List<String> effectiveSources = settings.enabledEnrichSources();
        ScoringConfig scoringCfg = settings.getScoring().toConfig();
        TrackProposalService proposalService = new TrackProposalService(
                EnrichSourcesFactory.fromSettings(settings), new CandidateMatcher(), scoringCfg);
        Track current = track.get();
        try {
            // The search runs through resolveIfNeeded, so per-source events are sent only when
            // that call actually runs the search; done follows either way.
            proposalResolutions.resolveIfNeeded(current,
                    t -> proposalService.loadWithStats(t, effectiveSources, progress -> {
                // Progress after a client disconnect is dropped instead of written to a closed
                // stream.
                if (client.terminated()) {
                    return;
                }
                java.util.Map<String, Object> payload = new java.util.LinkedHashMap<>();
                payload.put("source", progress.sourceName());
                payload.put("index", progress.index());
                payload.put("total", progress.total());
                payload.put("title", current.title() != null ? current.title() : "");
                payload.put("iconClass", progress.iconClass() != null ? progress.iconClass() : "");
                client.sendEvent("source", payload);
            }));
            sendProgressEvent(client, "done", "");
        } catch (CatalogSaturatedException e) {
            // A saturated catalog ends the stream with done rather than error.
            log.warn("Stopping proposal search: {}", e.getMessage());
            sendProgressEvent(client, "done", "");
        } catch (Exception e) {
            log.warn("Proposal progress failed for track {}: {}", id, e.getMessage());
            // The error event carries the exception message, or "search failed" when there is
            // none.
            sendProgressEvent(client, "error",
                    e.getMessage() != null ? e.getMessage() : "search failed");
        } finally {
            closeQuietly(client);
        }
    }

    /** Skips the write once the client has disconnected; empty data falls back to the event name. */
    private static void sendProgressEvent(SseClient client, String event, String data) {
        // Example: event done with empty or null data sends "done" as its data.
        if (client.terminated()) {
            return;
        }
        client.sendEvent(event, data != null && !data.isEmpty() ? data : event);
    }

    private static void closeQuietly(SseClient client) {
        // Closing is skipped when the client is already terminated.
        if (client.terminated()) {
            return;
        }
        client.close();
    }

    /**
     * Removes one track from the library. The {@code mode} parameter picks whether its file is
     * moved to the trash folder or kept on disk. On success, redirects to the tracks list.
     */
    public void handleTrackDelete(Context ctx) {
        // Order: demo refusal, mode parse (400 already written on null), track lookup, then the
        // write; the track is captured before deletion for the log label and cache clearing.
        if (webWrites.refuseIfDemo(ctx)) { return; }
        DeleteMode mode = parseDeleteMode(ctx);
        if (mode == null) { return; }
        String id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).contentType("text/plain").result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = optTrack.get();
        // The trash directory comes from the duplicates settings and is used only in trash mode.
        Path trashDir = SettingsHolder.get().getDuplicates().trashDirPath();
        long t0 = System.nanoTime();
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log,
                () -> removeOneTrack(mode, id, trashDir))) {
            return;
        }
        DiggoLog.info(log, DiggoLog.Kind.LIBRARY, "Removed track {} from the library ({}) in {}",
                track.logLabel(),
                mode == DeleteMode.TRASH ? "file moved to trash" : "file kept",
                DurationFormat.formatElapsed((System.nanoTime() - t0) / 1_000_000L));
        // After success: index removal, a full post-write refresh for this id, enrich cache
        // clearing, then a redirect built from returnTo.
        trackIndexSync.get().delete(List.of(id));
        afterWriteRefresh.afterWrite(WriteEffects.ALL, id);
        clearEnrichCacheForTrack(track);
        Redirects.seeOther(ctx, Redirects.tracksListAfterDelete(deleteReturnTo(ctx)));
    }

    /**
     * Removes several tracks from the library in one request, reusing the single-track removal
     * per id.
     *
     * <p>Failures are isolated so a single failing id doesn't reject the others: the JSON
     * result lists {@code deleted}, {@code failed}, and the number of playlists touched.
     * A blocking failure (locked, read-only, drifted or demo library) skips the remaining ids.</p>
     *
     * <p>Each track is removed independently: if one id fails, the ids before it have already
     * been removed; there is no rollback.</p>
     */
    public void handleTracksDelete(Context ctx) {
        // Same guards as the single delete; ids are parsed with the delete error messages, and
        // null means the error response is written.
        if (webWrites.refuseIfDemo(ctx)) { return; }
        DeleteMode mode = parseDeleteMode(ctx);
        if (mode == null) { return; }
        List<String> ids = parseDeleteIds(ctx, ctx.formParams("ids"));
        if (ids == null) { return; }

        Path trashDir = SettingsHolder.get().getDuplicates().trashDirPath();
        long t0 = System.nanoTime();
        TrackLibrary lib = library.get();
        // Resolve in input order; missing ids are reported as failures.
        Map<String, Track> found = new LinkedHashMap<>();
        List<Map<String, Object>> failed = new ArrayList<>();
        // Example: ids a, b, c with b unknown: b fails as not_found, a is removed, and if c's
        // removal throws a locked-library error it fails as blocked, with any later ids marked
        // blocked without being tried.
        for (String id : ids) {
            Optional<Track> t = lib.trackById(id);
            if (t.isPresent()) { found.put(id, t.get()); }
            else { failed.add(deleteFailure(id, "not_found", null)); }
        }
        // Playlist memberships are read before the delete.
        Map<String, Set<String>> playlistsBefore = lib.playlistIdsOf(found.keySet());
        // Memberships were read before the loop, so the playlists count still includes playlists
        // that lose these tracks.
        List<String> deleted = new ArrayList<>();
        // The whole loop runs inside one guarded write; per-id runtime errors are caught inside,
        // so the guard only sees failures outside removeOneTrack.
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
            boolean blocked = false;
            for (String id : found.keySet()) {
                if (blocked) {
                    failed.add(deleteFailure(id, "blocked", null));
                    continue;
                }
                try {
                    removeOneTrack(mode, id, trashDir);
                    deleted.add(id);
                    log.debug("Removed title {} ({})", id, mode);
                } catch (RuntimeException e) {
                    if (isBlockingFailure(e)) {
                        blocked = true;
                        failed.add(deleteFailure(id, "blocked", messageOf(e)));
                    } else {
                        failed.add(deleteFailure(id, "error", messageOf(e)));
                    }
                }
            }
        })) { return; }
        // Index, refresh and enrich caches are touched only when at least one removal succeeded.
        if (!deleted.isEmpty()) {
            trackIndexSync.get().delete(deleted);
            afterWriteRefresh.afterWrite(WriteEffects.ALL);
            deleted.forEach(id -> clearEnrichCacheForTrack(found.get(id)));
        }
        // Example: a in P1 and P2 and c in P2; deleting both gives 2 playlists.
        Set<String> playlists = new HashSet<>();
        for (String id : deleted) { playlists.addAll(playlistsBefore.getOrDefault(id, Set.of())); }
        boolean keep = mode == DeleteMode.LIBRARY;
        DiggoLog.info(log, DiggoLog.Kind.LIBRARY,
                "Removed {} of {} titles from the library ({}), {} failed, in {}",
                deleted.size(), ids.size(), keep ? "files kept" : "files moved to trash",
                failed.size(), DurationFormat.formatElapsed((System.nanoTime() - t0) / 1_000_000L));
        Map<String, Object> body = new LinkedHashMap<>();
        // The JSON lists the mode, the requested count, removed ids, failure objects (id, reason,
        // optional message), distinct playlists touched and whether files were kept.
        body.put("mode", keep ? "library" : "trash");
        body.put("requested", ids.size());
        body.put("deleted", deleted);
        body.put("failed", failed);
        body.put("playlists", playlists.size());
        body.put("filesKept", keep);
        ctx.json(body);
    }

    /**
     * Describes a selection before deletion: the number of tracks found, the missing ids, the
     * playlists touched, the trash folder, and the file or shared folder concerned.
     */
    public void handleTracksDeleteBox(Context ctx) {
        // Read-only: nothing is removed, and ids come from the query string here.
        List<String> ids = parseDeleteIds(ctx, ctx.queryParams("ids"));
        if (ids == null) { return; }

        TrackLibrary lib = library.get();
        List<Track> found = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String id : ids) {
            Optional<Track> t = lib.trackById(id);
            if (t.isPresent()) { found.add(t.get()); }
            else { missing.add(id); }
        }
        Set<String> playlists = new HashSet<>();
        // Touched playlists are the union of all found tracks' memberships.
        lib.playlistIdsOf(found.stream().map(Track::id).toList()).values().forEach(playlists::addAll);

        List<Path> files = found.stream().map(Track::filePath).filter(Objects::nonNull).toList();
        // One file: its path. Several files in one folder: that folder. Otherwise both stay null.
        String filePath = files.size() == 1 ? files.get(0).toString() : null;
        // Example: /m/a.mp3 and /m/b.mp3 share /m, giving folder "/m/"; files in two folders leave
        // folder null; exactly one file gives its path instead.
        String folder = null;
        if (files.size() >= 2) {
            Path parent = files.get(0).getParent();
            boolean same = parent != null
                    && files.stream().allMatch(f -> parent.equals(f.getParent()));
            if (same) {
                String p = parent.toString();
                folder = p.endsWith("/") ? p : p + "/";
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("count", found.size());
        body.put("missing", missing);
        body.put("playlists", playlists.size());
        body.put("trashDir", SettingsHolder.get().getDuplicates().trashDirPath().toString());
        body.put("fileCount", files.size());
        body.put("filePath", filePath);
        body.put("folder", folder);
        // A single found track also gets a title, with " — artist" appended when the artist name
        // is non-blank.
        if (found.size() == 1) {
            Track only = found.get(0);
            String name = only.artist() == null ? null : only.artist().name();
            body.put("title", name == null || name.isBlank()
                    ? only.title() : only.title() + " — " + name);
        }
        ctx.json(body);
    }

    /**
     * Reveals the selection's files in the system file manager. Answers 404 when none of them
     * exists on disk, 409 when they span several folders, and 500 when revealing fails.
     */
    public void handleTracksReveal(Context ctx) {
        // Ids are parsed with reveal-specific messages; a null result means the error response is
        // written.
        List<String> ids = TrackIdList.parse(ctx, ctx.formParams("ids"),
                "error.reveal_ids_required", "error.reveal_too_many");
        if (ids == null) { return; }

        TrackLibrary lib = library.get();
        List<Path> files = new ArrayList<>();
        int missing = 0;
        // Unknown ids, tracks without a path and paths that aren't regular files all count as
        // missing.
        for (String id : ids) {
            Optional<Track> t = lib.trackById(id);
            Path path = t.map(Track::filePath).orElse(null);
            if (path != null && Files.isRegularFile(path)) { files.add(path); }
            else { missing++; }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        if (files.isEmpty()) {
            body.put("outcome", "not_found");
            body.put("files", 0);
            body.put("missing", missing);
            body.put("message", Messages.t("reveal.not_found"));
            ctx.status(404).json(body);
            return;
        }
        // The outcome is lowercased for the JSON; MULTIPLE_FOLDERS answers 409, and any other
        // non-OK outcome is reported as failed with 500.
        FileRevealer.Result result = FileRevealer.reveal(files);
        body.put("outcome", result.outcome().name().toLowerCase(Locale.ROOT));
        body.put("files", files.size());
        body.put("missing", missing);
        switch (result.outcome()) {
            case OK -> ctx.json(body);
            case MULTIPLE_FOLDERS -> {
                body.put("message", Messages.t("reveal.multiple_folders"));
                ctx.status(409).json(body);
            }
            default -> {
                body.put("outcome", "failed");
                body.put("message", Messages.t("reveal.failed"));
                ctx.status(500).json(body);
            }
        }
    }

    /** Moves the track's file to the trash, or only removes the track from the library. */
    private void removeOneTrack(DeleteMode mode, String id, Path trashDir) {
        // TRASH deletes the track with its file moved to trashDir; the other mode removes the
        // library entry and keeps the file.
        if (mode == DeleteMode.TRASH) {
            library.get().writer().deleteTrack(id, trashDir);
        } else {
            library.get().writer().removeTrackFromLibrary(id);
        }
    }

    /**
     * Reads the {@code mode} form field, falling back to the query string. An unrecognized
     * value is a caller error: 400 and {@code null}, so nothing is deleted.
     */
    private static DeleteMode parseDeleteMode(Context ctx) {
        // The form field wins; the query string is read only when the form value is missing or
        // blank.
        String raw = ctx.formParam("mode");
        if (raw == null || raw.isBlank()) { raw = ctx.queryParam("mode"); }
        try {
            return DeleteMode.parse(raw);
        } catch (IllegalArgumentException e) {
            ctx.status(400).contentType("text/plain").result(Messages.t("error.delete_mode_invalid"));
            return null;
        }
    }

    private static List<String> parseDeleteIds(Context ctx, List<String> raw) {
        return TrackIdList.parse(ctx, raw, "error.delete_ids_required", "error.delete_too_many");
    }

    /**
     * One failure entry for the JSON: id and reason every time, message only when given, in
     * insertion order.
     */
    private static Map<String, Object> deleteFailure(String id, String reason,
            String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("reason", reason);
        if (message != null) { m.put("message", message); }
        return m;
    }

    private static String messageOf(Throwable e) {
        // Falls back to the exception's simple class name when it has no message.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** A failure that shows the library can no longer be written. */
    private static boolean isBlockingFailure(Throwable e) {
        // Walks the cause chain, stopping at a self-cause; any of the four library-state
        // exceptions anywhere in the chain counts.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof LibraryLockedException
                    || t instanceof SchemaDriftException
                    || t instanceof LibraryReadOnlyException
                    || t instanceof DemoLibraryException) {
                return true;
            }
            if (t.getCause() == t) { break; }
        }
        return false;
    }

    /** Deletes the track named by the {@code id} path parameter and answers JSON. */
    public void handleTrackDeleteJson(io.javalin.http.Context ctx) {
        deleteTrackJsonById(ctx, ctx.pathParam("id"));
    }

    /**
     * Moves one track's file to the trash and removes the track from the library. Answers
     * {@code {ok:false}} with 404 when the track is unknown, otherwise
     * {@code {ok,title,artist,label}}.
     */
    public void deleteTrackJsonById(io.javalin.http.Context ctx, String id) {
        // Uses trash mode on every call. The JSON label joins artist and title through
        // CleanupWebHandler.trackDisplayLabel, with missing names as empty strings.
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).json(Map.of("ok", false));
            return;
        }
        Track track = optTrack.get();
        Path trashDir = SettingsHolder.get().getDuplicates().trashDirPath();
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log,
                () -> library.get().writer().deleteTrack(id, trashDir))) {
            return;
        }
        // After-write steps match handleTrackDelete: index removal, refresh and enrich cache
        // clearing.
        trackIndexSync.get().delete(List.of(id));
        afterWriteRefresh.afterWrite(WriteEffects.ALL, id);
        clearEnrichCacheForTrack(track);
        String title = track.title() != null ? track.title() : "";
        String artist = track.artist() != null && track.artist().name() != null
                ? track.artist().name() : "";
        String label = fr.zalritia.diggo.lib.web.CleanupWebHandler.trackDisplayLabel(artist, title);
        ctx.json(Map.of("ok", true, "title", title, "artist", artist, "label", label));
    }

    /** Null-safe artist name. */
    private static String artistName(Track track) {
        return track.artist() != null ? track.artist().name() : null;
    }

    private TrackProposalLoadResult loadProposals(Track track, String customSearch) {
        // Builds a fresh proposal service from the current settings on every call.
        DiggoSettings settings = SettingsHolder.get();
        List<String> effectiveSources = settings.enabledEnrichSources();
        ScoringConfig scoringCfg = settings.getScoring().toConfig();
        TrackProposalService proposalService = new TrackProposalService(
                EnrichSourcesFactory.fromSettings(settings), new CandidateMatcher(), scoringCfg);
        Track searchTrack = track;
        // A non-blank custom search rewrites the track used as the query through
        // ArtworkSearchQuery, while the original track still keys the resolution.
        if (customSearch != null && !customSearch.isBlank()) {
            searchTrack = ArtworkSearchQuery.apply(track, customSearch);
        }
        final Track searched = searchTrack;
        TrackProposalLoadResult loadResult;
        try {
            // The flag passed to exclusive is true only when no custom search changed the query
            // track.
            loadResult = proposalResolutions.exclusive(track, searchTrack == track,
                    () -> proposalService.loadWithStats(searched, effectiveSources));
        } catch (CatalogSaturatedException e) {
            // On saturation the search is retried once outside exclusive; a second saturation
            // gives an empty result with no proposals or stats.
            log.warn("Catalog saturated while loading proposals for {}: {}", track.id(), e.getMessage());
            try {
                loadResult = proposalService.loadWithStats(searchTrack, effectiveSources);
            } catch (CatalogSaturatedException again) {
                loadResult = new TrackProposalLoadResult(List.of(), List.of(), List.of());
            }
        }
        return loadResult;
    }

    /**
     * Reloads the proposals of a track, optionally with a custom search, and answers the genre
     * suggestions plus each proposal's genre take keyed by its index. Writes nothing. A blank
     * or unknown id answers an empty map.
     */
    public Map<String, Object> genreRecompute(String trackId, String session, String sq) {
        // Blank or unknown ids give an empty map.
        if (trackId == null || trackId.isBlank()) { return Map.of(); }
        Optional<Track> found = library.get().trackById(trackId);
        if (found.isEmpty()) { return Map.of(); }
        long started = System.nanoTime();
        Track track = found.get();
        TrackProposalLoadResult loaded = loadProposals(track, sq);
        var resolver = GenreMappingStore.get().resolver();
        List<TrackProposalView> views = TrackProposalViewMapper.toViews(track, loaded.proposals());
        List<Map<String, String>> takes = takesFor(track, views, resolver);
        // Only the genre field's suggestions are returned.
        List<SuggestedValue> genres =
                fieldSuggestionsFor(loaded.proposals(), resolver)
                        .getOrDefault("genre", List.of());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("suggestions", FieldSuggestionsJson.toList(genres));
        Map<String, String> take = new LinkedHashMap<>();
        // Example: takes [{genre=House}, {genre=}] give take {"0": "House"}; blank and missing
        // genres are skipped, but the keys still follow the proposal order.
        for (int i = 0; i < takes.size(); i++) {
            String genre = takes.get(i).get("genre");
            if (genre != null && !genre.isBlank()) {
                take.put(String.valueOf(i), genre);
            }
        }
        out.put("take", take);
        log.debug("Genre suggestions recomputed for track {} in {}",
                track.id(), DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L));
        return out;
    }

    /**
     * One prefill map per proposal, built from the library values and the proposal's values,
     * with raw genres mapped through the resolver for the proposal's source.
     */
    static List<Map<String, String>> takesFor(Track track, List<TrackProposalView> proposals,
            GenreMappingResolver resolver) {
        // Library values form the baseline and each proposal's right-hand values are overlaid by
        // CoverPrefill, with raw genres resolved through the mapping for that proposal's source (a
        // null source id when it has none).
        Map<String, String> libraryValues = coverPrefillLibraryValues(track);
        List<Map<String, String>> prefills = new ArrayList<>();
        for (TrackProposalView p : proposals) {
            Map<String, String> proposed = new HashMap<>();
            for (String field : CoverPrefill.FIELDS) {
                proposed.put(field, p.fieldRightValue(field));
            }
            String sourceId = p.source() == null ? null : p.source().id();
            prefills.add(CoverPrefill.asMap(CoverPrefill.of(libraryValues, proposed,
                    raw -> resolver.find(raw, sourceId).map(GenreMappingEntry::diggoGenre))));
        }
        return prefills;
    }

    /**
     * Suggestion lists per field for the given proposals, with raw genres mapped through the
     * resolver and the library's known artist, genre, album and label names.
     */
    Map<String, List<SuggestedValue>> fieldSuggestionsFor(
            List<TrackProposal> proposals,
            GenreMappingResolver resolver) {
        // Raw genres resolve through the mapping per source; the four name lists come from the
        // lazily cached library names.
        return FieldSuggestions.forFields(proposals,
                (raw, sourceId) -> resolver.find(raw, sourceId)
                        .map(GenreMappingEntry::diggoGenre),
                getValidArtistNames(), getValidGenreNames(),
                getValidAlbumNames(), getValidLabelNames());
    }

    /**
     * Builds default prefill-from-library values for the Cover & info panel: one key per field,
     * resolved from the track's library values (empty string when absent).
     */
    private static Map<String, String> coverPrefillLibraryValues(Track track) {
        // Missing fields become empty strings, and a year of 0 or less counts as absent.
        Map<String, String> m = new HashMap<>();
        m.put("title", track.title() != null ? track.title() : "");
        m.put("artist", track.artist() != null ? nullToEmptyString(track.artist().name()) : "");
        m.put("genre", track.genre() != null ? nullToEmptyString(track.genre().name()) : "");
        m.put("year", track.year() > 0 ? String.valueOf(track.year()) : "");
        m.put("album", track.album() != null ? nullToEmptyString(track.album().name()) : "");
        m.put("label", track.label() != null ? nullToEmptyString(track.label().name()) : "");
        return m;
    }

    private static String nullToEmptyString(String s) {
        return s != null ? s : "";
    }

    /**
     * Resolves the effective music-collections root from the given {@link DiggoSettings}.
     *
     * @param settings settings to read from
     * @return the effective music-collections root path
     */
    static Path effectiveMusicRoot(DiggoSettings settings) {
        return EffectivePaths.of(settings).musicRoot();
    }

    /** Resolves the "base" track list from {@code playlistId}/{@code folderId}. */
    private List<Track> resolveBase(String playlistId, String folderId, List<Track> allTracks) {
        // Precedence: a real playlist id, then a non-blank folder, then the given full list;
        // "__all__" counts as no playlist.
        if (playlistId != null && !playlistId.isBlank() && !"__all__".equals(playlistId)) {
            return browser.get().tracksOf(playlistId);
        }
        if (folderId != null && !folderId.isBlank()) {
            return library.get().tracksUnderBrowseFolder(folderId);
        }
        return allTracks;
    }

    /**
     * Renders the standalone info fragment for a track.
     *
     * @param ctx Javalin request context
     */
    public void handleTrackViewFragment(Context ctx) {
        // Renders without edit mode or error; viewParams reads all tracks from the cache for the
        // similar references.
        var id = ctx.pathParam("id");
        var track = library.get().trackById(id);
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(track.get(), false, ""));
    }

    /** Fires the configured rename-after-write hook (no-op when no hook is set). */
    private void renameAfterWrite(Context ctx, List<String> ids, Set<MetadataField> touched) {
        // The hook supplier is read per call, and a null hook skips renaming.
        RenameAfterWrite hook = renameAfterWrite.get();
        if (hook != null) {
            hook.afterWrite(ctx, ids, touched);
        }
    }

    /** The {@link MetadataField}s a decision set touches. */
    private static Set<MetadataField> fieldsOf(List<MetadataDecision> decisions) {
        // EnumSet gives one entry per field however many decisions touch it.
        Set<MetadataField> fields = EnumSet.noneOf(MetadataField.class);
        for (MetadataDecision decision : decisions) {
            fields.add(decision.field());
        }
        return fields;
    }

    /**
     * Processes the tag edit form submission and writes the changed fields.
     *
     * <p>On HTMX requests returns the updated view fragment; on non-HTMX requests falls back
     * to a 303 redirect. An invalid year is rejected with 400.
     */
    public void handleTrackEditPost(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) {
            return;
        }
        var id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }

        Track track = optTrack.get();
        // The HX-Request header marks HTMX calls, which get the view fragment; other calls get a
        // 303 to the legacy detail route.
        boolean isHtmx = "true".equals(ctx.header("HX-Request"));

        TrackEditState editState = new TrackEditState(track);
        String yearParam = ctx.formParam("year");
        // An invalid year rejects the whole form with 400 before any field is applied; the message
        // carries the allowed year range.
        if (yearParam != null && TrackYear.parse(yearParam).parse() == TrackYear.Parse.INVALID) {
            ctx.status(400).result(Messages.t("tracks.year_invalid",
                    String.valueOf(TrackYear.MIN_YEAR), String.valueOf(TrackYear.maxYear())));
            return;
        }
        // Every mergeable field is read from the form; absent params leave their field untouched.
        for (MergeFieldCatalog.Entry entry : MergeFieldCatalog.mergeable()) {
            applyFormParam(editState, ctx, entry.key(), entry.metadataField());
        }

        // No changes: HTMX re-renders the view fragment, non-HTMX gets a 303 redirect.
        if (!editState.hasPending()) {
            if (isHtmx) {
                JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(track, false, ""));
            } else {
                ctx.status(303).header("Location", "/tracks/" + id + "/legacy");
            }
            return;
        }

        // Capture the write outcome; its purged flag drives the auto-purge notice.
        AtomicReference<MetadataApplyResult> outcome = new AtomicReference<>(MetadataApplyResult.written(null));
        // On failure the wizard response renders the fragment in edit mode with the failure
        // message, and a false return means that response is done.
        if (!webWrites.run(ctx, WriteResponse.wizard((c, msg) -> JteRenderer.render(templates, c,
                                        "tracks/_view_fragment.jte", viewParams(track, true, msg)),
                                WriteResponse::saveFailureMessage), log,
                () -> outcome.set(library.get().writer()
                        .applyMetadataWithOutcome(id, editState.buildDecisions())))) {
            return;
        }

        // After success: index upsert, list and name cache invalidation, a fact refresh, then the
        // purge, file-only and quota triggers.
        trackIndexSync.get().upsert(List.of(id));
        trackListCache.get().invalidate();
        invalidateMetadataNameCaches();
        afterWriteRefresh.refreshFacts(new WriteEffects(false, false, true), id);
        AutoPurgeToastTrigger.trigger(ctx, outcome.get().purged());
        FileOnlyToastTrigger.trigger(ctx, outcome.get());
        QuotaRefresh.trigger(ctx, licenseService);
        // The rename hook runs only for HTMX requests, with the fields that changed.
        if (isHtmx) {
            renameAfterWrite(ctx, List.of(id), fieldsOf(editState.buildDecisions()));
        }

        if (isHtmx) {
            // Re-read track to get updated fields in view-fragment.
            Track updated = library.get().trackById(id).orElse(track);
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(updated, false, ""));
        } else {
            ctx.status(303).header("Location", "/tracks/" + id + "/legacy");
        }
    }

    /**
     * Handles an artwork change for a track: an uploaded {@code artworkFile}, an {@code artworkUrl},
     * or {@code clearArtwork}. Writes or clears the artwork and re-renders the fragment.
     */
    public void handleTrackArtworkPost(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) {
            return;
        }
        var id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = optTrack.get();
        boolean isHtmx = "true".equals(ctx.header("HX-Request"));

        // Artwork precedence: a non-empty upload, then a downloaded artworkUrl, else clearArtwork;
        // an unreadable upload is ignored so the URL can still be used.
        byte[] artworkBytes = null;
        UploadedFile uploaded = ctx.uploadedFile("artworkFile");
        if (uploaded != null) {
            try {
                byte[] bytes = uploaded.content().readAllBytes();
                if (bytes.length > 0) {
                    artworkBytes = bytes;
                }
            } catch (IOException ignored) {
            }
        }
        if (artworkBytes == null) {
            var artworkUrl = blankToNull(ctx.formParam("artworkUrl"));
            if (artworkUrl != null) {
                artworkBytes = ArtworkLoader.fromUrl(artworkUrl);
            }
        }

        boolean clearArtwork = "true".equals(ctx.formParam("clearArtwork"));
        // With neither artwork nor a clear request, the fragment shows no_artwork_provided and
        // nothing is written.
        if (!clearArtwork && (artworkBytes == null || artworkBytes.length == 0)) {
            respondViewFragment(ctx, isHtmx, id, track, Messages.t("error.no_artwork_provided"));
            return;
        }
        // The limit is 2 * 1024 * 1024 = 2097152 bytes.
        if (!clearArtwork && artworkBytes.length > 2 * 1024 * 1024) {
            respondViewFragment(ctx, isHtmx, id, track, Messages.t("error.artwork_too_large"));
            return;
        }
        // The write needs an audio file path, even for clearing.
        Path audioPath = track.filePath();
        if (audioPath == null) {
            respondViewFragment(ctx, isHtmx, id, track, Messages.t("error.no_audio_path"));
            return;
        }
        // Refuse the write when the sync quota does not allow this track.
        if (!licenseService.canSync(id)) {
            respondViewFragment(ctx, isHtmx, id, track, Messages.t("error.sync_quota"));
            return;
        }

        // Copied to an effectively final variable for the write lambda.
        byte[] finalBytes = artworkBytes;
        // Failure messages: schema drift and a locked library get their own texts, anything else
        // the generic one.
        if (!webWrites.run(ctx, WriteResponse.wizard((c, msg) -> respondViewFragment(c, isHtmx, id, track, msg),
                e -> {
                    if (e instanceof SchemaDriftException) {
                        return Messages.t("error.schema_drift");
                    }
                    if (e instanceof LibraryLockedException) {
                        return Messages.t("error.rekordbox_running_save");
                    }
                    return Messages.t("error.generic");
                }), log, () -> {
            if (clearArtwork) {
                library.get().writer().clearArtwork(id);
            } else {
                library.get().writer().assignArtwork(id, finalBytes);
            }
        })) {
            return;
        }

        // After the write: index upsert and list invalidation, then a fact refresh told whether
        // artwork is now present (FALSE after clearing).
        trackIndexSync.get().upsert(List.of(id));
        trackListCache.get().invalidate();
        // Refresh the row facts after the artwork write.
        afterWriteRefresh.refreshFacts(new WriteEffects(true, false, false), id,
                clearArtwork ? Boolean.FALSE : Boolean.TRUE);
        // Meter the sync and refresh the quota indicator.
        licenseService.recordSynced(List.of(id));
        QuotaRefresh.trigger(ctx, licenseService);

        Track updated = library.get().trackById(id).orElse(track);
        if (isHtmx) {
            Map<String, Object> params = new HashMap<>(viewParams(updated, false, ""));
            // A fresh timestamp replaces viewParams' default of 0, so the fragment's artwork
            // version differs from the previous render.
            params.put("artworkVersion", System.currentTimeMillis());
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", params);
        } else {
            ctx.status(303).header("Location", "/tracks/" + id + "/legacy");
        }
    }

    private void respondViewFragment(Context ctx, boolean isHtmx, String id, Track track, String errorMessage) {
        // Used for declines and write failures; non-HTMX requests just redirect to the legacy
        // view.
        if (isHtmx) {
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(track, false, errorMessage));
        } else {
            ctx.status(303).header("Location", "/tracks/" + id + "/legacy");
        }
    }

    void setMirAnalyzePrepareForTests(Function<Track, TrackMirAnalyzeService.Result> override) {
        this.mirAnalyzePrepareOverride = override;
    }

    /** Builds the real Essentia-backed analyze service when the binary is present, else {@code null}. */
    private TrackMirAnalyzeService mirAnalyzeServiceOrNull() {
        // Probes for the Essentia binary on every call; without it the result is null.
        return EssentiaDetector.probe()
                .map(bin -> new TrackMirAnalyzeService(new EssentiaAnalyzer(bin), new MirSidecarStore()))
                .orElse(null);
    }

    /**
     * The effective MIR preparation: the test override, else the real service.
     * Returns {@code null} when Essentia is unavailable and no override is set.
     */
    Function<Track, TrackMirAnalyzeService.Result> mirPrepareOrNull() {
        // The override wins even when Essentia is present.
        if (mirAnalyzePrepareOverride != null) {
            return mirAnalyzePrepareOverride;
        }
        TrackMirAnalyzeService service = mirAnalyzeServiceOrNull();
        return service != null ? service::prepare : null;
    }

    /**
     * Runs EffNet genre styles and Essentia MIR for a single track, reports progress to
     * {@code TrackAnalyzeProgressStore}, and renders the updated view-fragment.
     *
     * <p>Each capability runs independently so a failure in one does not block the other.
     */
    public void handleTrackAnalyzeAll(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) {
            return;
        }
        long started = System.nanoTime();
        var id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = optTrack.get();

        // Both analyses need a regular audio file; Essentia also counts as available when a test
        // override is set.
        boolean hasFile = track.filePath() != null && Files.isRegularFile(track.filePath());
        boolean effnetAvailable = hasFile && StyleAnalyzeSupport.canAnalyzeGenre(track);
        boolean essentiaAvailable = hasFile
                && (mirAnalyzePrepareOverride != null || EssentiaDetector.isAvailable());
        // The plan decides which capabilities run and whether there is anything to show.
        TrackAnalyzePlan plan = TrackAnalyzePlan.of(track, effnetAvailable, essentiaAvailable);

        if (!plan.visible()) {
            // Nothing to analyze: render the fragment unchanged.
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(track, false, ""));
            return;
        }

        // EffNet only reports progress when no cached styles exist for the track.
        boolean effnetRuns = plan.effnet()
                && StyleAnalyzeSupport.analyzer()
                .map(a -> new StyleAnalysisCache(a, StyleAnalyzeSupport.store()).cached(id).isEmpty())
                .orElse(false);
        // begin is told whether EffNet will really run (no cached styles) and whether Essentia
        // runs, so progress covers only the work that happens.
        TrackAnalyzeProgressStore progress = TrackAnalyzeProgressStore.get();
        progress.begin(id, (track.title() != null && !track.title().isBlank()) ? track.title() : id,
                effnetRuns, plan.essentia());

        List<String> warnings = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        Double bpm = null;
        String key = null;
        boolean anyDone = false;
        boolean completed = false;

        // The try/finally makes sure the progress store gets a terminal state: an early return or
        // exception before finishSuccess marks the run failed.
        try {
            // ---- EffNet genre styles ----
            if (plan.effnet()) {
                // EffNet failures become warnings so the MIR part still runs; a DiggoException's
                // message is shown, other errors only generically.
                try {
                    labels.addAll(analyzeStyles(track,
                            (phase, done, total) -> progress.report(id, phase, done, total)));
                    anyDone = true;
                } catch (DiggoException e) {
                    warnings.add(e.getMessage());
                } catch (Exception e) {
                    log.warn("EffNet analyze failed for {}: {}", id, e.toString());
                    warnings.add(Messages.t("error.generic"));
                }
            }

            // ---- MIR (Essentia): BPM and key, written back when there are decisions ----
            if (plan.essentia()) {
                try {
                    // Essentia is probed again because it can disappear between the availability
                    // check and this step.
                    if (mirAnalyzePrepareOverride == null && mirAnalyzeServiceOrNull() == null) {
                        // Essentia became unavailable since the availability check: report it
                        // instead of failing with an NPE.
                        warnings.add(Messages.t("error.essentia_unavailable"));
                    } else {
                        progress.startEssentia(id);
                        TrackMirAnalyzeService.Result result = mirAnalyzePrepareOverride != null
                                ? mirAnalyzePrepareOverride.apply(track)
                                : mirAnalyzeServiceOrNull().prepare(track);
                        // Metadata is written only when the analysis produced decisions; a failed
                        // write returns after the wizard rendered its message, and the finally
                        // marks the run failed.
                        if (!result.decisions().isEmpty()) {
                            AtomicReference<MetadataApplyResult> outcome = new AtomicReference<>(MetadataApplyResult.written(null));
                            if (!webWrites.run(ctx, WriteResponse.wizard((c, msg) -> JteRenderer.render(templates, c,
                                                            "tracks/_view_fragment.jte", viewParams(track, false, msg))), log,
                                    () -> outcome.set(library.get().writer()
                                            .applyMetadataWithOutcome(id, result.decisions())))) {
                                return;
                            }
                            trackIndexSync.get().upsert(List.of(id));
                            trackListCache.get().invalidate();
                            afterWriteRefresh.refreshFacts(
                                    new WriteEffects(false, false, true), id);
                            // Auto-purge, file-only and quota notices.
                            AutoPurgeToastTrigger.trigger(ctx, outcome.get().purged());
                            FileOnlyToastTrigger.trigger(ctx, outcome.get());
                            QuotaRefresh.trigger(ctx, licenseService);
                            renameAfterWrite(ctx, List.of(id), fieldsOf(result.decisions()));
                        }
                        // BPM, key, labels and any warning are kept for the fragment even when
                        // nothing was written.
                        bpm = result.bpm();
                        key = result.camelotKey();
                        if (result.labels() != null && !result.labels().isBlank()) {
                            labels.add(result.labels());
                        }
                        if (result.warning() != null && !result.warning().isBlank()) {
                            warnings.add(result.warning());
                        }
                        anyDone = true;
                    }
                } catch (EssentiaAnalysisException e) {
                    warnings.add(e.getMessage() != null ? e.getMessage()
                            : Messages.t("error.analysis_failed", track.title() != null ? track.title() : id));
                } catch (DiggoException e) {
                    warnings.add(e.getMessage());
                } catch (Exception e) {
                    log.warn("MIR analyze failed for {}: {}", id, e.toString());
                    warnings.add(Messages.t("error.generic"));
                }
            }

            // Reached after both steps whatever warnings were collected, so the run is reported as
            // finished.
            progress.finishSuccess(id);
            completed = true;
        } finally {
            if (!completed) {
                progress.finishFailure(id, null);
            }
        }

        // Re-read and render updated fragment.
        Track updated = library.get().trackById(id).orElse(track);
        // Analysis results appear only when at least one capability completed; warnings are joined
        // with spaces.
        Map<String, Object> params = new HashMap<>(viewParams(updated, false, ""));
        if (anyDone) {
            params.put("mirAnalyzeTitle", track.title() != null ? track.title() : id);
            params.put("mirAnalyzeBpm", bpm);
            params.put("mirAnalyzeKey", key);
            if (!labels.isEmpty()) {
                params.put("mirAnalyzeLabels", String.join(", ", labels));
            }
        }
        if (!warnings.isEmpty()) {
            params.put("mirAnalyzeWarning", String.join(" ", warnings));
        }
        JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", params);

        long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
        DiggoLog.info(log, DiggoLog.Kind.ENRICH,
                "Analyze {} (effnet={}, essentia={}) done in {}, warnings={}",
                id, plan.effnet(), plan.essentia(), DurationFormat.formatElapsed(elapsedMs), warnings.size());
    }

    /**
     * Server-Sent Events stream of the track's current {@link #handleTrackAnalyzeAll analyze run}.
     *
     * <p>Frames: {@code progress} ({@code {phase, percent, title}}) while running, then a terminal
     * {@code done} or {@code error} frame (the latter also carrying {@code error}) that closes the
     * stream. The stream waits up to 15 seconds for a run to appear and ends after 5 minutes.
     *
     * @param client the accepted SSE stream
     */
    public void handleTrackAnalyzeProgress(SseClient client) {
        var id = client.ctx().pathParam("id");
        TrackAnalyzeProgressStore store = TrackAnalyzeProgressStore.get();
        long started = System.currentTimeMillis();
        // Bind to a run newer than an already finished one (if any); give up when none
        // starts within the grace period.
        long seq0 = store.runSeq(id);
        // Example: a last run 3 that already finished makes the stream stale, so it waits for run
        // 4; a running run 3 is bound at once; no run yet (0) waits for any run above 0.
        boolean stale = seq0 == 0L || store.isFinished(id);
        long selected = -1;
        int sent = 0;
        try {
            // Polls every 80 ms while the client is connected, for at most 5 minutes.
            while (!client.terminated() && System.currentTimeMillis() - started < 5 * 60_000) {
                if (selected < 0) {
                    long current = store.runSeq(id);
                    // Gives up after 15 seconds when no fitting run appears.
                    if (current > 0 && (!stale || current > seq0)) {
                        selected = current;
                    } else if (System.currentTimeMillis() - started > 15_000) {
                        return; // nothing fresh this run
                    } else {
                        Thread.sleep(80);
                        continue;
                    }
                }
                // stop once a newer run starts
                if (store.runSeq(id) != selected) {
                    return;
                }
                // sent counts delivered events, so each poll fetches only the newer events of the
                // selected run.
                for (TrackAnalyzeProgressStore.Event event : store.eventsSince(id, selected, sent)) {
                    if (client.terminated()) {
                        return;
                    }
                    // A done phase maps to a done frame, failed to an error frame, any other phase
                    // to progress; either terminal frame ends the stream.
                    boolean terminal = "done".equals(event.phase()) || "failed".equals(event.phase());
                    String name = "done".equals(event.phase()) ? "done"
                            : "failed".equals(event.phase()) ? "error" : "progress";
                    Map<String, Object> payload = new LinkedHashMap<>();
                    payload.put("phase", event.phase());
                    payload.put("percent", event.percent());
                    payload.put("title", event.title());
                    if (event.error() != null) {
                        payload.put("error", event.error());
                    }
                    client.sendEvent(name, payload);
                    sent++;
                    if (terminal) {
                        return;
                    }
                }
                Thread.sleep(80);
            }
        } catch (InterruptedException ie) {
            // The interrupt flag is restored, and the finally closes the stream if it is still
            // open.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // Broken/aborted client transports surface as RuntimeException — the stream just ends.
            log.debug("Analyze progress stream of track {} stopped: {}", id, e.toString());
        } finally {
            if (!client.terminated()) {
                client.close();
            }
        }
    }

    /**
     * Resolves a track's styles through {@code StyleAnalysisCache} (cached or freshly analysed)
     * and returns the user-facing genre labels for display.
     */
    private List<String> analyzeStyles(Track track, AnalysisProgress listener) {
        // Needs the EffNet analyzer and a readable file; each missing one throws a DiggoException
        // with a user message.
        AudioStyleAnalyzer analyzer = StyleAnalyzeSupport.analyzer()
                .orElseThrow(() -> new DiggoException(Messages.t("error.effnet_unavailable")));
        Path file = track.filePath();
        if (file == null || !Files.isRegularFile(file)) {
            throw new DiggoException("Audio file is missing or unreadable for MIR analysis.");
        }
        long started = System.nanoTime();
        // StyleAnalysisCache returns cached styles or analyses the file, reporting progress to the
        // listener.
        StyleAnalysisCache.Outcome outcome = new StyleAnalysisCache(analyzer, StyleAnalyzeSupport.store())
                .stylesOf(track.id(), file, listener);
        List<MirGenreChip> chips = StyleGenres.chips(outcome.styles(), GenreResolvers.current());
        log.debug("EffNet analysed {} in {} ({} chip(s), cache={})",
                track.id(), DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L),
                chips.size(), outcome.fromCache());
        // An empty chip list still returns one "none" label so the caller shows that nothing
        // matched.
        if (chips.isEmpty()) {
            return List.of(Messages.t("tracks.analyze_genre.none"));
        }
        return chips.stream().map(MirGenreChip::label).toList();
    }

    /**
     * Converts a track's key to its Camelot code. A key that is already Camelot, or that has no Camelot
     * mapping, is declined and the detail view re-rendered with a message.
     */
    public void handleTrackNormalizeKey(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = optTrack.get();
        // Conversion applies to a non-Camelot key, whose traditional name is lowercased for the
        // mapping lookup; a null key and an existing Camelot key both reach the already-Camelot
        // message below.
        if (track.key() != null && !CamelotWheel.isCamelot(track.key().name())) {
            String targetCode = CamelotWheel.TRADITIONAL_TO_CAMELOT
                    .get(track.key().name().toLowerCase(Locale.ROOT));
            if (targetCode == null) {
                // A traditional key without a Camelot mapping is declined, not rewritten.
                JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(track,
                        false, Messages.t("error.key_cannot_map", track.key().name())));
                return;
            }
            AtomicReference<MetadataApplyResult> outcome = new AtomicReference<>(MetadataApplyResult.written(null));
            // The key is written as a CUSTOM decision carrying the Camelot code as both values.
            if (!webWrites.run(ctx, WriteResponse.wizard(
                    (c, msg) -> JteRenderer.render(templates, c, "tracks/_view_fragment.jte", viewParams(track, false, msg)),
                    e -> e instanceof SchemaDriftException
                            ? Messages.t("error.schema_drift")
                            : (e instanceof LibraryLockedException
                                    ? Messages.t("error.rekordbox_running_normalize")
                                    : Messages.t("error.generic"))),
                    log, () -> outcome.set(library.get().writer().applyMetadataWithOutcome(id,
                    List.of(new MetadataDecision(MetadataField.KEY, MetadataDecision.Resolution.CUSTOM, targetCode, targetCode)))))) return;
            // After the write: re-index, list invalidation, file-only and quota triggers, and the
            // rename hook for KEY.
            trackIndexSync.get().upsert(List.of(id));
            trackListCache.get().invalidate();
            FileOnlyToastTrigger.trigger(ctx, outcome.get());
            QuotaRefresh.trigger(ctx, licenseService);
            renameAfterWrite(ctx, List.of(id), EnumSet.of(MetadataField.KEY));
            Track updated = library.get().trackById(id).orElse(track);
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(updated, false, ""));
            return;
        }
        JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte",
                viewParams(track, false, Messages.t("error.key_already_camelot")));
    }

    /**
     * Renames a single track's file to match the configured naming template. A track the rename can't
     * apply to is declined with its path unchanged. {@code from=cleanup} answers with a toast trigger
     * (or HTTP 400 on a decline); otherwise the detail view re-renders.
     */
    public void handleTrackFixPath(Context ctx) {
        String id = ctx.pathParam("id");
        // from=cleanup switches the answers to the cleanup list's form: a plain 400 on a decline,
        // a rename trigger and an empty 200 on success.
        boolean fromCleanupList = "cleanup".equals(ctx.queryParam("from"));
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = optTrack.get();
        // Refuse up front when the sync quota doesn't allow this track.
        if (!licenseService.canSync(id)) {
            fixPathError(ctx, track, fromCleanupList, Messages.t("error.sync_quota"));
            return;
        }
        // Same root and template resolution as the score hints: a blank template falls back to the
        // default.
        DiggoSettings settings = SettingsHolder.get();
        Path rootDir = effectiveMusicRoot(settings);
        String tmpl = settings.getRename().getTemplate();
        NamingTemplate namingTemplate = (tmpl != null && !tmpl.isBlank())
                ? NamingTemplate.of(tmpl) : NamingTemplate.defaultTemplate();
        // A rename that cannot apply is declined before any write.
        if (!TrackInfixRename.canApply(track, namingTemplate, rootDir)) {
            fixPathError(ctx, track, fromCleanupList, Messages.t("error.fix_path_not_possible"));
            return;
        }
        String label = CleanupWebHandler.trackDisplayLabel(
                track.artist() != null ? track.artist().name() : null, track.title());
        long started = System.nanoTime();
        // The result is captured through a one-element array since the write runs in a lambda.
        TrackInfixResult[] result = new TrackInfixResult[1];
        if (!webWrites.run(ctx, WriteResponse.wizard(
                (c, msg) -> fixPathError(c, track, fromCleanupList, msg),
                e -> e instanceof DemoLibraryException
                        ? Messages.t("error.demo_writes")
                        : (e instanceof SchemaDriftException
                                ? Messages.t("error.schema_drift")
                                : (e instanceof LibraryLockedException
                                        ? Messages.t("error.rekordbox_running_rename")
                                        : Messages.t("error.generic"))),
                false), log, () -> result[0] = library.get().writer()
                .applyTrackInfixRename(id, namingTemplate, rootDir))) return;
        TrackInfixResult infix = result[0];
        // A successful rename refreshes with its own write effects, re-indexes, and records the
        // track as synced against the quota.
        if (infix != null && infix.applied()) {
            afterWriteRefresh.afterWrite(new WriteEffects(false, true, false), id);
            trackIndexSync.get().upsert(List.of(id));
            licenseService.recordSynced(List.of(id));
            long ms = (System.nanoTime() - started) / 1_000_000L;
            DiggoLog.info(log, DiggoLog.Kind.RENAME, "Renamed track {} in {}",
                    track.logLabel(), DurationFormat.formatElapsed(ms));
            if (fromCleanupList) {
                TrackRenamedTrigger.trigger(ctx, label, licenseService);
                ctx.status(200).result("");
                return;
            }
            QuotaRefresh.trigger(ctx, licenseService);
            Track updated = library.get().trackById(id).orElse(track);
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(updated, false, ""));
            return;
        }
        // A result that was not applied uses its own message when it has one.
        String message = (infix != null && infix.message() != null)
                ? infix.message() : Messages.t("error.fix_path_not_possible");
        fixPathError(ctx, track, fromCleanupList, message);
    }

    /** Reports a decline: HTTP 400 for the cleanup list, otherwise the detail view with the message. */
    private void fixPathError(Context ctx, Track track, boolean fromCleanupList, String message) {
        // Shared decline path for the path, genre and MIR genre handlers.
        if (fromCleanupList) {
            ctx.status(400).result(message);
            return;
        }
        JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(track, false, message));
    }

    /** Normalises a track's genre to its canonical form and re-renders the detail view. */
    public void handleTrackFixGenre(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = optTrack.get();
        // No normalisation target means the genre is already canonical, so nothing is written.
        if (GenreNormalizeApplyService.targetFor(track).isEmpty()) {
            // Nothing to normalise: decline without writing.
            fixPathError(ctx, track, false, Messages.t("error.fix_genre_not_needed"));
            return;
        }
        long started = System.nanoTime();
        GenreNormalizeApplyService.Result[] result = new GenreNormalizeApplyService.Result[1];
        if (!webWrites.run(ctx, WriteResponse.wizard(
                (c, msg) -> fixPathError(c, track, false, msg),
                e -> e instanceof DemoLibraryException
                        ? Messages.t("error.demo_writes")
                        : (e instanceof SchemaDriftException
                                ? Messages.t("error.schema_drift")
                                : (e instanceof LibraryLockedException
                                        ? Messages.t("error.rekordbox_running_save")
                                        : Messages.t("error.generic"))),
                false), log, () -> result[0] = new GenreNormalizeApplyService().applyOne(library.get().writer(), track))) return;
        GenreNormalizeApplyService.Result applied = result[0];
        // On success the indexes, lists, names and facts are refreshed, the from and to values are
        // logged, and the toasts, quota and GENRE rename hook follow.
        if (applied != null && applied.applied()) {
            trackIndexSync.get().upsert(List.of(id));
            trackListCache.get().invalidate();
            invalidateMetadataNameCaches();
            // Only the genre changed, so refreshing the facts is enough.
            afterWriteRefresh.refreshFacts(new WriteEffects(false, false, true), id);
            long ms = (System.nanoTime() - started) / 1_000_000L;
            DiggoLog.info(log, DiggoLog.Kind.ENRICH,
                    "Normalized genre of {} '{}' -> '{}' in {}",
                    track.logLabel(), applied.from(), applied.to(),
                    DurationFormat.formatElapsed(ms));
            AutoPurgeToastTrigger.trigger(ctx, applied.purge());
            FileOnlyToastTrigger.trigger(ctx, applied.outcome());
            QuotaRefresh.trigger(ctx, licenseService);
            // The filename may depend on the genre.
            renameAfterWrite(ctx, List.of(id), EnumSet.of(MetadataField.GENRE));
            Track updated = library.get().trackById(id).orElse(track);
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(updated, false, ""));
            return;
        }
        fixPathError(ctx, track, false, Messages.t("error.fix_genre_not_needed"));
    }

    /** Where the MIR genre suggestions for a track id are read from. */
    private volatile Function<String, List<MirGenreSuggestion>> mirGenreSource =
            id -> StyleAnalyzeSupport.genreSuggestions().apply(id);

    /** Test seam: replaces the MIR genre-suggestion source; null restores the default. */
    void setMirGenreSourceForTests(Function<String, List<MirGenreSuggestion>> source) {
        this.mirGenreSource = source != null ? source : id -> StyleAnalyzeSupport.genreSuggestions().apply(id);
    }

    /**
     * The MIR genre chips offered on a track's detail view. Never throws: a runtime failure yields the
     * empty list, so the detail view still opens.
     */
    private List<MirGenreChip> mirGenreChipsFor(Track track) {
        try {
            return new MirGenreChipService(mirGenreSource).chipsFor(track);
        } catch (RuntimeException e) {
            log.debug("MIR genre chips unavailable for {}: {}", track.logLabel(), e.toString());
            return List.of();
        }
    }

    /** Sets the track's genre to the MIR suggestion named by the {@code genre} form parameter. */
    public void handleTrackSetGenre(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = optTrack.get();
        // The genre label comes from the form as-is; MirGenreChipService.apply decides whether it
        // is one of the offered suggestions.
        String label = ctx.formParam("genre");
        MirGenreChipService chips = new MirGenreChipService(mirGenreSource);
        long started = System.nanoTime();
        MirGenreChipService.Result[] result = new MirGenreChipService.Result[1];
        if (!webWrites.run(ctx, WriteResponse.wizard(
                (c, msg) -> fixPathError(c, track, false, msg),
                e -> e instanceof DemoLibraryException
                        ? Messages.t("error.demo_writes")
                        : (e instanceof SchemaDriftException
                                ? Messages.t("error.schema_drift")
                                : (e instanceof LibraryLockedException
                                        ? Messages.t("error.rekordbox_running_save")
                                        : Messages.t("error.generic"))),
                false), log, () -> result[0] = chips.apply(library.get().writer(), track, label))) return;
        MirGenreChipService.Result applied = result[0];
        // After a successful apply the steps match handleTrackFixGenre: index, caches, facts,
        // toasts and the GENRE rename hook.
        if (applied != null && applied.applied()) {
            trackIndexSync.get().upsert(List.of(id));
            trackListCache.get().invalidate();
            invalidateMetadataNameCaches();
            afterWriteRefresh.refreshFacts(new WriteEffects(false, false, true), id);
            long ms = (System.nanoTime() - started) / 1_000_000L;
            DiggoLog.info(log, DiggoLog.Kind.ENRICH, "Set genre of {} to MIR suggestion '{}' in {}",
                    track.logLabel(), applied.to(), DurationFormat.formatElapsed(ms));
            AutoPurgeToastTrigger.trigger(ctx, applied.purge());
            FileOnlyToastTrigger.trigger(ctx, applied.outcome());
            QuotaRefresh.trigger(ctx, licenseService);
            renameAfterWrite(ctx, List.of(id), EnumSet.of(MetadataField.GENRE));
            Track updated = library.get().trackById(id).orElse(track);
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(updated, false, ""));
            return;
        }
        // Not applied: a decline, no write.
        fixPathError(ctx, track, false, Messages.t("error.set_genre_not_offered"));
    }

    /** Picker with the recent playlists, the full tree and the playlists the track is already in. */
    public void handlePlaylistPicker(Context ctx) {
        String trackId = ctx.pathParam("id");
        if (library.get().trackById(trackId).isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", trackId));
            return;
        }
        // Ids of the playlists already holding the track, so the picker can mark them.
        Set<String> assignedIds = library.get().playlistsOf(trackId).stream()
                .map(PlaylistRef::playlistId)
                .collect(Collectors.toSet());
        PlaylistTree tree = library.get().playlistTree();
        // Recent ids are resolved against the current playlist tree; ids not found there are
        // dropped.
        List<PlaylistRef> recentRefs = recentPlaylistsStore.recentIds().stream()
                .map(tree::findById)
                .filter(Optional::isPresent)
                .map(opt -> new PlaylistRef(opt.get().id(), opt.get().name(), 0, opt.get().trackCount(),
                        tree.folderPath(opt.get().id())))
                .toList();
        // `?bulk=1` flags the picker for the multi-select flow.
        JteRenderer.render(templates, ctx, "tracks/_playlist_picker.jte", Map.of(
                "trackId", trackId,
                "recentRefs", recentRefs,
                "roots", tree.roots(),
                "assignedIds", assignedIds,
                "pinOnly", false,
                "bulk", "1".equals(ctx.queryParam("bulk"))));
    }

    public void handleStripCreatePlaylist(Context ctx) {
        String name = ctx.formParam("name");
        if (name == null || name.isBlank()) {
            ctx.status(400).result(Messages.t("error.name_required_short"));
            return;
        }
        // The created id is read back through an array since the write runs in a lambda.
        String[] out = new String[1];
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
            PlaylistMutationResult result = library.get().writer().applyPlaylistMutation(
                    new PlaylistMutation.CreatePlaylist(name.strip(), ""));
            out[0] = result.createdId();
        })) return;
        String playlistId = out[0];
        // The new playlist becomes recent at once and is answered with a track count of 0.
        recentPlaylistsStore.add(playlistId);
        ctx.json(Map.of("playlistId", playlistId, "name", name.strip(), "trackCount", 0));
    }

    public void handleStripPin(Context ctx) {
        String playlistId = ctx.pathParam("playlistId");
        // Pinning an unknown playlist answers 404; an existing one is added to the recent store.
        if (!library.get().playlistExists(playlistId)) {
            ctx.status(404).result(Messages.t("error.playlist_not_found", playlistId));
            return;
        }
        recentPlaylistsStore.add(playlistId);
        ctx.status(200);
    }

    public void handleStripUnpin(Context ctx) {
        // Unpinning needs no existence check; the id is simply removed.
        recentPlaylistsStore.remove(ctx.pathParam("playlistId"));
        ctx.status(200);
    }

    public void handleStripPicker(Context ctx) {
        // pinOnly accepts "true" in any case; the track id defaults to empty when absent.
        boolean pinOnly = "true".equalsIgnoreCase(ctx.queryParam("pinOnly"));
        String trackId = ctx.queryParam("trackId") != null ? ctx.queryParam("trackId") : "";
        PlaylistTree tree = library.get().playlistTree();
        List<PlaylistRef> recent = recentPlaylistsStore.recentIds().stream()
                .map(id -> tree.findById(id)
                        .map(n -> new PlaylistRef(id, n.name(), 0, n.trackCount(), tree.folderPath(id)))
                        .orElse(null))
                .filter(Objects::nonNull)
                .toList();
        JteRenderer.render(templates, ctx, "tracks/_playlist_picker.jte", Map.of(
                "roots", tree.roots(),
                "recentRefs", recent,
                "trackId", trackId,
                "assignedIds", Set.of(),
                "pinOnly", pinOnly));
    }

    /** Append a track to a playlist and re-render the playlist section fragment. */
    public void handleAddToPlaylist(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String trackId = ctx.pathParam("id");
        String playlistId = ctx.pathParam("playlistId");
        if (library.get().trackById(trackId).isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", trackId));
            return;
        }
        if (!library.get().playlistExists(playlistId)) {
            ctx.status(404).result(Messages.t("error.playlist_not_found", playlistId));
            return;
        }
        // The destination is recorded as recent only if the tree still finds it after the write.
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> library.get().writer().applyPlaylistMutation(
                new PlaylistMutation.AddTrack(trackId, playlistId)))) return;
        // Remember the destination among the recent playlists.
        library.get().playlistTree().findById(playlistId)
                .ifPresent(node -> recentPlaylistsStore.add(playlistId));
        JteRenderer.render(templates, ctx, "tracks/_playlists_fragment.jte", Map.of(
                "trackId", trackId,
                "playlists", library.get().playlistsOf(trackId)));
    }

    /** Create a new playlist, append the track, re-render the fragment. */
    public void handleCreateAndAddToPlaylist(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String trackId = ctx.pathParam("id");
        if (library.get().trackById(trackId).isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", trackId));
            return;
        }
        String name = ctx.formParam("name");
        if (name == null || name.isBlank()) {
            ctx.status(400).result(Messages.t("error.name_required"));
            return;
        }
        String[] out = new String[1];
        // Create and add run in one guarded write, the add using the id just created.
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
            PlaylistMutationResult created = library.get().writer().applyPlaylistMutation(
                    new PlaylistMutation.CreatePlaylist(name.strip(), ""));
            out[0] = created.createdId();
            library.get().writer().applyPlaylistMutation(
                    new PlaylistMutation.AddTrack(trackId, out[0]));
        })) return;
        String playlistId = out[0];
        recentPlaylistsStore.add(playlistId);
        JteRenderer.render(templates, ctx, "tracks/_playlists_fragment.jte", Map.of(
                "trackId", trackId,
                "playlists", library.get().playlistsOf(trackId)));
    }

    /**
     * Remove a playlist entry and re-render the fragment. When that empties the playlist and purging
     * empty playlists is enabled, asks for confirmation.
     */
    public void handleRemoveFromPlaylist(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String trackId = ctx.pathParam("id");
        String playlistId = ctx.pathParam("playlistId");
        if (library.get().trackById(trackId).isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", trackId));
            return;
        }
        final PlaylistMutationResult[] mutation = {PlaylistMutationResult.none()};
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> mutation[0] = library.get().writer().applyPlaylistMutation(
                new PlaylistMutation.RemoveTrack(trackId, playlistId)))) return;
        // The confirm trigger fires only when this removal emptied the playlist and empty-playlist
        // purging is on.
        if (mutation[0].playlistEmptied() && SettingsHolder.get().getPurge().isEmptyPlaylists()) {
            EmptyPlaylistConfirmTrigger.trigger(ctx, mutation[0].emptiedPlaylistId(), mutation[0].emptiedPlaylistName());
        }
        JteRenderer.render(templates, ctx, "tracks/_playlists_fragment.jte", Map.of(
                "trackId", trackId,
                "playlists", library.get().playlistsOf(trackId)));
    }

    /**
     * Bulk endpoint that removes one or more tracks from a user playlist. Accepts
     * {@code ids=<id>,<id>,...} via form body. Files and library entries are kept.
     *
     * <p>Returns a per-id report so the front-end can show "12 removed, 2
     * failed".
     */
    public void handleRemoveTracksFromPlaylist(io.javalin.http.Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String playlistId = ctx.pathParam("id");
        Optional<PlaylistTreeNode> node =
                library.get().playlistsIncludingEmpty().findById(playlistId);
        // Folders and smart playlists can't have entries removed, so they answer 404.
        if (node.isEmpty() || node.get().isFolder() || node.get().isSmartPlaylist()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        List<String> raw = ctx.formParams("ids");
        List<String> ids = parseDeleteIds(ctx, raw);
        if (ids == null) return;

        long t0 = System.nanoTime();
        TrackLibrary lib = library.get();
        List<String> found = new java.util.ArrayList<>();
        List<java.util.Map<String, Object>> failed = new java.util.ArrayList<>();
        // Unknown track ids fail as not_found before the write; removal failures are then
        // collected per id.
        for (String id : ids) {
            if (lib.trackById(id).isEmpty()) {
                failed.add(deleteFailure(id, "not_found", null));
                continue;
            }
            found.add(id);
        }
        List<String> deleted = new java.util.ArrayList<>();
        fr.zalritia.diggo.lib.library.PlaylistMutationResult[] emptied =
                { fr.zalritia.diggo.lib.library.PlaylistMutationResult.none() };
        // Apply under the web write guard.
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
            for (String id : found) {
                try {
                    fr.zalritia.diggo.lib.library.PlaylistMutationResult r =
                            library.get()
                                    .writer()
                                    .applyPlaylistMutation(
                                            new fr.zalritia.diggo.lib.library.PlaylistMutation.RemoveTrack(id, playlistId));
                    deleted.add(id);
                    // Only the last removal that emptied the playlist is kept, which is enough to
                    // offer the purge.
                    if (r.playlistEmptied()) emptied[0] = r;
                } catch (RuntimeException e) {
                    failed.add(deleteFailure(id, "error", messageOf(e)));
                }
            }
        })) return;
        if (emptied[0].playlistEmptied()
                && fr.zalritia.diggo.lib.settings.SettingsHolder.get().getPurge().isEmptyPlaylists()) {
            EmptyPlaylistConfirmTrigger.trigger(
                    ctx, emptied[0].emptiedPlaylistId(), emptied[0].emptiedPlaylistName());
        }
        fr.zalritia.diggo.lib.logging.DiggoLog.info(
                log, fr.zalritia.diggo.lib.logging.DiggoLog.Kind.LIBRARY,
                "Removed {} of {} titles from playlist {} (files and library kept), {} failed, in {}",
                deleted.size(), ids.size(), playlistId, failed.size(),
                fr.zalritia.diggo.lib.util.DurationFormat.formatElapsed(
                        (System.nanoTime() - t0) / 1_000_000L));
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("mode", "playlist");
        body.put("playlist", playlistId);
        body.put("requested", ids.size());
        body.put("deleted", deleted);
        body.put("failed", failed);
        ctx.json(body);
    }

    /**
     * Auto-purge hook: removes a playlist that was found empty after a
     * remove-from-playlist. Gated on the {@code emptyPlaylists} purge flag;
     * answers 204, or 404 when the library offers no maintenance capability.
     */
    public void handlePurgeEmptyPlaylist(io.javalin.http.Context ctx) {
        String playlistId = ctx.pathParam("id");
        // With the purge flag off the call does nothing and still answers 204.
        if (!fr.zalritia.diggo.lib.settings.SettingsHolder.get().getPurge().isEmptyPlaylists()) {
            ctx.status(204);
            return;
        }
        boolean[] purged = {false};
        try {
            // Answers 204 whether or not a playlist was purged; the refresh runs only when one
            // was, and an UnsupportedLibraryCapabilityException reaching this method gives 404.
            if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> purged[0] =
                    library.get().maintenance().orElseThrow()
                            .purgeEmptyPlaylist(playlistId), WebWriteSupport.UnhandledDiggo.RETHROW)) {
                return;
            }
            if (purged[0]) afterWriteRefresh.afterWrite(WriteEffects.NONE);
            ctx.status(204);
        } catch (UnsupportedLibraryCapabilityException ignored) {
            ctx.status(404).result(Messages.t("error.maintenance_unavailable"));
        }
    }

    /**
     * Removes a single playlist by id. Returns 204 on success, 404 when the id
     * does not resolve to a known non-folder playlist.
     */
    public void handleDeletePlaylist(io.javalin.http.Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String playlistId = ctx.pathParam("id");
        Optional<fr.zalritia.diggo.lib.model.PlaylistTreeNode> node =
                library.get().playlistsIncludingEmpty().findById(playlistId);
        // Only folders and unknown ids are refused; after the delete a refresh with no effects
        // runs and 204 is answered.
        if (node.isEmpty() || node.get().isFolder()) {
            ctx.status(404).result(Messages.t("error.playlist_not_found", playlistId));
            return;
        }
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> library.get().writer().applyPlaylistMutation(
                new fr.zalritia.diggo.lib.library.PlaylistMutation.DeletePlaylist(playlistId)))) return;
        afterWriteRefresh.afterWrite(WriteEffects.NONE);
        ctx.status(204);
    }

    /**
     * Reorders one page (50 tracks) of a playlist. Body form params:
     *   - {@code page}: zero-based playlist page being edited
     *   - {@code trackIds}: comma-separated ids of that page in their new order
     *
     * <p>Returns 204 on success, 400 on missing or malformed params, and 409 when
     * the page is out of range or the submitted ids no longer match the page.
     */
    public void handlePlaylistReorder(io.javalin.http.Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String playlistId = ctx.pathParam("id");
        Optional<fr.zalritia.diggo.lib.model.PlaylistTreeNode> node =
                library.get().playlistTree().findById(playlistId);
        if (node.isEmpty() || node.get().isFolder()) {
            ctx.status(404).result(Messages.t("error.playlist_not_found", playlistId));
            return;
        }

        String trackIdsRaw = ctx.formParam("trackIds");
        // Validation order: missing ids (400), non-integer page (400), negative page (400), empty
        // list after splitting (400), then page range and staleness against the current playlist
        // (409).
        if (trackIdsRaw == null || trackIdsRaw.isBlank()) {
            ctx.status(400).result(Messages.t("error.track_ids_required"));
            return;
        }
        int page = 0;
        try {
            String pageRaw = ctx.formParam("page");
            if (pageRaw != null && !pageRaw.isBlank()) page = Integer.parseInt(pageRaw.strip());
        } catch (NumberFormatException e) {
            ctx.status(400).result(Messages.t("error.page_integer"));
            return;
        }
        if (page < 0) {
            ctx.status(400).result(Messages.t("error.page_negative"));
            return;
        }
        List<String> pageOrder = java.util.Arrays.stream(trackIdsRaw.split(","))
                .map(String::strip)
                .filter(s -> !s.isEmpty())
                .toList();
        if (pageOrder.isEmpty()) {
            ctx.status(400).result(Messages.t("error.track_ids_required"));
            return;
        }
        List<String> fullOrder;
        try {
            List<Track> current = library.get().tracksOf(playlistId);
            List<String> currentIds = current.stream().map(Track::id).toList();
            // Example: 120 tracks and page 1 give from 50 and to 100, so the submission must be
            // exactly the 50 ids at positions 50..99, in any order; page 3 starts at 150 and
            // answers 409.
            int from = page * DEFAULT_PAGE_SIZE;
            if (from >= currentIds.size()) {
                ctx.status(409).result(Messages.t("error.playlist_page_range"));
                return;
            }
            int to = Math.min(from + DEFAULT_PAGE_SIZE, currentIds.size());
            List<String> expectedSlice = currentIds.subList(from, to);
            // Size and set equality together: a list with one id twice and another missing has the
            // right size but a different set, so it is rejected as stale.
            if (pageOrder.size() != expectedSlice.size()
                    || !new java.util.HashSet<>(pageOrder).equals(new java.util.HashSet<>(expectedSlice))) {
                ctx.status(409).result(Messages.t("error.playlist_stale"));
                return;
            }
            // The full order is the current list with only the page's slice replaced.
            fullOrder = new java.util.ArrayList<>(currentIds);
            for (int i = 0; i < pageOrder.size(); i++) fullOrder.set(from + i, pageOrder.get(i));
        } catch (Exception e) {
            // A failure while reading the current order goes through the generic write exception
            // handler.
            WebWriteExceptions.generic(ctx, log, e);
            return;
        }
        try {
            List<String> orderToWrite = List.copyOf(fullOrder);
            if (!webWrites.run(
                    ctx,
                    WriteResponse.PLAIN,
                    log,
                    () -> library.get()
                            .writer()
                            .applyPlaylistMutation(
                                    new fr.zalritia.diggo.lib.library.PlaylistMutation.ReorderTracks(
                                            playlistId, orderToWrite)))) return;
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the reorder is answered as a conflict with 409.
            WebWriteExceptions.generic(ctx, log, e, 409);
            return;
        }
        ctx.status(204);
    }

    /** Lazy expansion fragment: renders the children of a playlist tree node. */
    public void handlePlaylistChildren(io.javalin.http.Context ctx) {
        String id = ctx.pathParam("id");
        Optional<fr.zalritia.diggo.lib.model.PlaylistTreeNode> node =
                browser.get().playlistTreeIncludingEmpty().findById(id);
        // An unknown node answers a bare 404.
        if (node.isEmpty()) { ctx.status(404); return; }
        String selected = ctx.queryParamAsClass("selected", String.class).getOrDefault("__all__");
        JteRenderer.render(
                templates, ctx, "tracks/_playlist_children.jte",
                java.util.Map.of("nodes", node.get().children(),
                        "selectedPlaylistId", selected));
    }

    /** GET /artwork/{id} - track artwork served as JPEG, 404 when the track or its artwork is missing. */
    public void handleArtwork(io.javalin.http.Context ctx) {
        String id = ctx.pathParam("id");
        long t0 = System.nanoTime();
        // no-cache is set before the lookup, so it applies to 404 answers too.
        ctx.header("Cache-Control", "no-cache");
        Optional<Track> t = library.get().trackById(id);
        if (t.isEmpty()) {
            ctx.status(404);
            return;
        }
        // The loader reads the track's artwork; empty or missing bytes answer 404.
        byte[] bytes = fr.zalritia.diggo.lib.artwork.ArtworkLoader.load(t.get());
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        if (bytes == null || bytes.length == 0) {
            log.trace(
                    "GET /artwork/{} no artwork (jaudiotagger/disk) in {}",
                    id,
                    fr.zalritia.diggo.lib.util.DurationFormat.formatElapsed(ms));
            ctx.status(404);
            return;
        }
        log.trace(
                "GET /artwork/{} -> {} bytes in {}",
                id,
                bytes.length,
                fr.zalritia.diggo.lib.util.DurationFormat.formatElapsed(ms));
        ctx.contentType("image/jpeg").result(bytes);
    }

    /**
     * Streams the audio file of a track so the browser can play it. Answers 404
     * for unknown tracks, unplayable files and missing files. Honours HTTP Range
     * requests.
     */
    public void handleAudio(io.javalin.http.Context ctx) throws java.io.IOException {
        String id = ctx.pathParam("id");
        java.util.Optional<fr.zalritia.diggo.lib.model.Track> opt = this.library.get().trackById(id);
        // Unknown tracks and unplayable paths answer 404 before the file is checked on disk.
        if (opt.isEmpty() || !isPlayable(opt.get())) {
            ctx.status(404);
            return;
        }
        Path file = opt.get().filePath();
        if (!java.nio.file.Files.exists(file)) {
            ctx.status(404);
            return;
        }
        streamAudioFile(ctx, file);
    }

    /**
     * Streams an audio file given by its local path (query param {@code path}),
     * without a track lookup. Answers 404 when the file is not a playable regular
     * file.
     */
    public void handleAudioFile(io.javalin.http.Context ctx) throws java.io.IOException {
        // A null path means the 400 is already written.
        Path file = resolveAudioFilePath(ctx);
        if (file == null) return;
        // The playback guard is checked before the regular-file test.
        if (!isPlayablePath(file) || !Files.isRegularFile(file)) {
            ctx.status(404);
            return;
        }
        streamAudioFile(ctx, file);
    }

    /**
     * Reports whether the local path in the {@code path} query param is a regular
     * file and whether the browser playback guard accepts it.
     */
    public void handleAudioFileStatus(io.javalin.http.Context ctx) {
        String raw = ctx.queryParam("path");
        if (raw == null || raw.isBlank()) {
            ctx.status(400).result("Missing path");
            return;
        }
        Path file = LocalFilePaths.parse(raw);
        if (file == null) {
            ctx.status(400).result("Invalid path");
            return;
        }
        // playable is true only for an existing regular file the guard accepts.
        boolean exists = Files.isRegularFile(file);
        ctx.json(Map.of("exists", exists, "playable", exists && isPlayablePath(file)));
    }

    /**
     * Reads and parses the {@code path} query param. Leaves a 400 on {@code ctx}
     * and returns null when it is missing or invalid.
     */
    private static Path resolveAudioFilePath(io.javalin.http.Context ctx) {
        String raw = ctx.queryParam("path");
        if (raw == null || raw.isBlank()) {
            ctx.status(400).result("Missing path");
            return null;
        }
        Path file = LocalFilePaths.parse(raw);
        if (file == null) {
            ctx.status(400).result("Invalid path");
            return null;
        }
        return file;
    }

    /**
     * A Range header starting with "bytes=" is served as one range with 206; any other request
     * gets the whole file with its Content-Length.
     */
    private static void streamAudioFile(io.javalin.http.Context ctx, Path file) throws java.io.IOException {
        // BrowserPlaybackAudio picks the file and MIME type actually streamed.
        fr.zalritia.diggo.lib.audio.BrowserPlaybackAudio.Source playback =
                fr.zalritia.diggo.lib.audio.BrowserPlaybackAudio.resolve(file);
        Path toStream = playback.path();
        String mime = playback.mime();
        long fileSize = java.nio.file.Files.size(toStream);
        // Range support lets the player seek within a track.
        ctx.header("Accept-Ranges", "bytes");
        ctx.contentType(mime);
        String rangeHeader = ctx.header("Range");
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            String spec = rangeHeader.substring("bytes=".length());
            long start;
            long end;
            // Suffix form: with a 1000-byte file, "bytes=-200" serves 800..999, and a suffix
            // larger than the file starts at 0.
            if (spec.startsWith("-")) {
                long n = Long.parseLong(spec.substring(1).trim());
                start = Math.max(0, fileSize - n);
                end = fileSize - 1;
            } else {
                // Start-end form: for a 1000-byte file "bytes=100-" serves 100..999 and
                // "bytes=100-5000" is clamped to 100..999.
                String[] parts = spec.split("-", 2);
                start = Long.parseLong(parts[0].trim());
                end = parts.length > 1 && !parts[1].isBlank() ? Long.parseLong(parts[1].trim()) : fileSize - 1;
            }
            end = Math.min(end, fileSize - 1);
            // An unsatisfiable range, such as "bytes=1200-" on a 1000-byte file, answers 416 with
            // the total size in Content-Range.
            if (start < 0 || start > end || start >= fileSize) {
                ctx.status(416).header("Content-Range", "bytes */" + fileSize);
                return;
            }
            long length = end - start + 1;
            ctx.status(206)
                    .header("Content-Range", "bytes " + start + "-" + end + "/" + fileSize)
                    .header("Content-Length", String.valueOf(length));
            // The file stays open while the response streams; the wrapper below closes it when its
            // remaining count reaches zero or on close.
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(toStream.toFile(), "r");
            raf.seek(start);
            ctx.result(new java.io.InputStream() {
                private long rem = length;

                @Override
                public int read() throws java.io.IOException {
                    // Reads stop after exactly length bytes even though the file continues.
                    if (rem <= 0) {
                        close();
                        return -1;
                    }
                    rem--;
                    return raf.read();
                }

                @Override
                public int read(byte[] b, int off, int len) throws java.io.IOException {
                    if (rem <= 0) {
                        close();
                        return -1;
                    }
                    // Each bulk read is capped at the remaining count, so the last read returns
                    // only the bytes left in the range.
                    int n = raf.read(b, off, (int) Math.min(len, rem));
                    if (n > 0) rem -= n;
                    return n;
                }

                @Override
                public void close() throws java.io.IOException {
                    raf.close();
                }
            });
            return;
        }
        ctx.header("Content-Length", String.valueOf(fileSize));
        // Whole-file answers stream from a plain input stream of the chosen file.
        ctx.result(java.nio.file.Files.newInputStream(toStream));
    }

    /** Whether the track's file can be streamed to the browser. */
    private static boolean isPlayable(fr.zalritia.diggo.lib.model.Track t) {
        return isPlayablePath(t.filePath());
    }

    private static boolean isPlayablePath(Path fp) {
        // Playback decisions for tables, detail views and the audio routes all go through
        // BrowserPlaybackAudio.isPlayable.
        return fr.zalritia.diggo.lib.audio.BrowserPlaybackAudio.isPlayable(fp);
    }

    /**
     * Reads a single HTML-form parameter and funnels it through
     * {@link #applyValue}.
     */
    private void applyFormParam(TrackEditState state, io.javalin.http.Context ctx, String paramName, MetadataField field) {
        applyValue(state, field, ctx.formParam(paramName));
    }

    /**
     * Applies a single metadata field's submitted value to a {@link TrackEditState}.
     * {@code null} means the field was not submitted and leaves it untouched. An
     * empty (or blank-after-strip) string clears the field through
     * {@link TrackEditState#applyDelete(MetadataField)}, unless it is already
     * empty or is the title.
     *
     * <p>Skips silently (no state mutation) when the new non-null value
     * matches the current display.
     */
    private void applyValue(TrackEditState state, MetadataField field, String value) {
        if (value == null) return;
        if (field == MetadataField.YEAR) {
            // Year values go through TrackYear parsing; invalid ones are ignored.
            applyYearValue(state, value);
            return;
        }
        // Example: current "Intro" and submitted "  Intro " strip to equal values, so nothing is
        // queued; "" on a filled artist queues a delete.
        String v = value.strip();
        String current = field.displayValue(state.track());
        if (v.isEmpty()) {
            // Clear only when there is something to clear; the title is never cleared.
            if (current != null && !current.isBlank() && field != MetadataField.TITLE) {
                state.applyDelete(field);
            }
        } else if (!v.equals(current)) {
            state.applyEdit(field, v, v);
        }
    }

    private void applyYearValue(TrackEditState state, String raw) {
        fr.zalritia.diggo.lib.metadata.TrackYear.Parsed parsed = fr.zalritia.diggo.lib.metadata.TrackYear.parse(raw);
        String current = MetadataField.YEAR.displayValue(state.track());
        // Example: current 1999 and input parsed as VALID 1999 queue nothing; EMPTY on a filled
        // year queues a delete.
        switch (parsed.parse()) {
            case EMPTY -> {
                if (current != null && !current.isBlank()) {
                    state.applyDelete(MetadataField.YEAR);
                }
            }
            case VALID -> {
                String as = String.valueOf(parsed.year());
                if (!as.equals(current)) {
                    state.applyEdit(MetadataField.YEAR, as, as);
                }
            }
            default -> {
                // Invalid year: nothing to apply.
            }
        }
    }

    /** Sets / clears the rating on a single track. The form param is named
     * {@code rating} (not {@code value}). Empty / blank clears the rating. */
    public void handleRatingUpdate(io.javalin.http.Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        TrackEditState editState = new TrackEditState(optTrack.get());
        applyFormParam(editState, ctx, "rating", MetadataField.RATING);
        // No change answers 204 without writing; a successful write also answers 204, after the
        // index, list, toast, quota and rename steps.
        if (!editState.hasPending()) {
            ctx.status(204);
            return;
        }
        // Keep the apply outcome so a file-only write can be surfaced to the user.
        java.util.concurrent.atomic.AtomicReference<MetadataApplyResult> outcome =
                new java.util.concurrent.atomic.AtomicReference<>(MetadataApplyResult.written(null));
        if (!webWrites.run(
                ctx,
                WriteResponse.PLAIN,
                log,
                () -> outcome.set(library.get()
                        .writer()
                        .applyMetadataWithOutcome(id, editState.buildDecisions())))) return;
        trackIndexSync.get().upsert(java.util.List.of(id));
        trackListCache.get().invalidate();
        FileOnlyToastTrigger.trigger(ctx, outcome.get());
        QuotaRefresh.trigger(ctx, licenseService);
        renameAfterWrite(
                ctx, java.util.List.of(id), java.util.EnumSet.of(MetadataField.RATING));
        ctx.status(204);
    }

    /** Sets a single field (title/artist/genre/key) on a track. The form param is named
     * {@code value}; an empty value clears the field via
     * {@link TrackEditState#applyDelete(MetadataField)}, except for the title, which is
     * required. The response body carries the field's display value after the write, or
     * the submitted value when the write landed in the file only. */
    public void handleFieldUpdate(io.javalin.http.Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        String id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        String fieldName = ctx.formParam("field");
        // Only title, artist, genre and key are editable here; any other field name, or none,
        // answers 400.
        MetadataField meta = MergeFieldCatalog.metadataField(fieldName == null ? "" : fieldName)
                .filter(f -> f == MetadataField.TITLE
                        || f == MetadataField.ARTIST
                        || f == MetadataField.GENRE
                        || f == MetadataField.KEY)
                .orElse(null);
        if (meta == null) {
            ctx.status(400).result(Messages.t("error.unknown_field"));
            return;
        }
        String raw = ctx.formParam("value");
        // Key edits must be a Camelot key; the typed value is normalised to upper case.
        if (meta == MetadataField.KEY && raw != null && !raw.isBlank()) {
            // Example: "8a" becomes "8A" and is accepted only if CamelotWheel.KEYS contains it;
            // the normalised code is what gets written.
            String code = raw.strip().toUpperCase(java.util.Locale.ROOT);
            if (!fr.zalritia.diggo.lib.stats.CamelotWheel.KEYS.contains(code)) {
                ctx.status(400).result(Messages.t("tracks.key_invalid"));
                return;
            }
            raw = code;
        }
        // A blank title is rejected rather than cleared.
        if (meta == MetadataField.TITLE && (raw == null || raw.strip().isEmpty())) {
            ctx.status(400).result(Messages.t("tracks.title_required"));
            return;
        }
        TrackEditState editState = new TrackEditState(optTrack.get());
        applyValue(editState, meta, raw);
        if (!editState.hasPending()) {
            ctx.status(204);
            return;
        }
        // Keep the apply outcome for the toasts and the echoed display value.
        java.util.concurrent.atomic.AtomicReference<MetadataApplyResult> outcome =
                new java.util.concurrent.atomic.AtomicReference<>(MetadataApplyResult.written(null));
        if (!webWrites.run(
                ctx,
                WriteResponse.PLAIN,
                log,
                () -> outcome.set(library.get()
                        .writer()
                        .applyMetadataWithOutcome(id, editState.buildDecisions())))) return;
        trackIndexSync.get().upsert(java.util.List.of(id));
        trackListCache.get().invalidate();
        // Title / artist / genre edits also invalidate the derived name caches;
        // these and key edits refresh the track's facts.
        if (meta == MetadataField.ARTIST || meta == MetadataField.GENRE || meta == MetadataField.TITLE) {
            invalidateMetadataNameCaches();
            afterWriteRefresh.refreshFacts(
                    new WriteEffects(false, false, true), id);
        } else if (meta == MetadataField.KEY) {
            afterWriteRefresh.refreshFacts(
                    new WriteEffects(false, false, true), id);
        }
        AutoPurgeToastTrigger.trigger(ctx, outcome.get().purged());
        FileOnlyToastTrigger.trigger(ctx, outcome.get());
        QuotaRefresh.trigger(ctx, licenseService);
        renameAfterWrite(
                ctx, java.util.List.of(id), java.util.EnumSet.of(meta));
        // Echo the value the cell should show: the re-read display value, or the
        // submitted value when the write landed in the file only.
        Track updated = library.get().trackById(id).orElse(optTrack.get());
        String display = outcome.get().savedInFileOnly().contains(meta)
                ? raw
                : meta.displayValue(updated);
        // A null display value is sent as an empty string, and the field name is echoed back as
        // received.
        ctx.json(Map.of("field", fieldName, "display", display == null ? "" : display));
    }

    /** Drops the cached enrichment proposals for the given track. */
    public void handleTrackProposalsClearCache(io.javalin.http.Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> optTrack = library.get().trackById(id);
        if (optTrack.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = optTrack.get();
        // Answers 204 even when nothing was cached; the count is only logged.
        int cleared = clearEnrichCacheForTrack(track);
        log.debug("Proposals cache cleared for track {}: {} entries", id, cleared);
        ctx.status(204);
    }

    /// Runs the full proposal search for {@code track} on the enrichment source
    /// stack built from the current settings; the result itself is discarded.
    private static void searchProposals(Track track) {
        DiggoSettings settings = SettingsHolder.get();
        new TrackProposalService(EnrichSourcesFactory.fromSettings(settings),
                new CandidateMatcher(), settings.getScoring().toConfig())
                .loadWithStats(track, settings.enabledEnrichSources());
    }

    synchronized SessionNextPrefetch sessionNextPrefetch() {
        // Built once under the lock; its resolver calls the nav resolver with the session id and
        // no timer.
        if (sessionNextPrefetch == null) {
            sessionNextPrefetch = new SessionNextPrefetch(
                    (tid, playlist, facets, sort, dir, session) ->
                            navResolver().resolve(tid, playlist, facets, sort, dir, session, null),
                    proposalResolutions);
        }
        return sessionNextPrefetch;
    }

    ProposalResolutions proposalResolutions() {
        return proposalResolutions;
    }

    /// Clears the cached enrichment candidates for {@code track} on every currently-configured
    /// source, so the next enrichment of this track re-queries the providers. Returns how many
    /// entries were removed across all sources (0 when nothing was cached).
    private int clearEnrichCacheForTrack(Track track) {
        // Re-enrich means a fresh search: drop any remembered proposal resolution too.
        proposalResolutions.forget(track.id());
        DiggoSettings settings = SettingsHolder.get();
        List<EnrichSource> sources = EnrichSourcesFactory.fromSettings(settings);
        int cleared = 0;
        for (EnrichSource source : sources) {
            cleared += source.clearCacheForTrack(track);
        }
        return cleared;
    }

    /// The {@code returnTo} for the delete redirect. Read from the form body first,
    /// then the query string.
    private static String deleteReturnTo(Context ctx) {
        String returnTo = ctx.formParam("returnTo");
        if (returnTo == null || returnTo.isBlank()) {
            returnTo = ctx.queryParam("returnTo");
        }
        return returnTo;
    }

    private Map<String, Object> viewParams(Track track, boolean editMode, String errorMessage) {
        return viewParams(track, editMode, errorMessage, null, null, null);
    }

    private Map<String, Object> viewParams(Track track, boolean editMode, String errorMessage,
                                            List<Track> libraryTracks, List<Cue> hotCues) {
        return viewParams(track, editMode, errorMessage, libraryTracks, hotCues, null);
    }

    private Map<String, Object> viewParams(Track track, boolean editMode, String errorMessage,
                                            List<Track> libraryTracks, List<Cue> hotCues, PhaseTimer timing) {
        // A null list falls back to all cached tracks; handleTrackDetails passes the list it
        // already read.
        List<Track> tracks = libraryTracks != null ? libraryTracks : trackListCache.get().allTracks();
        Map<String, Object> m = new HashMap<>();
        m.put("track", track);
        m.put("editMode", editMode);
        m.put("errorMessage", errorMessage);
        m.put("playable", isPlayable(track));
        // With a timer, each heavy sub-derivation is measured as its own phase.
        if (timing != null) {
            // Cue data prefers the given hot cues; otherwise the shared serializer loads cues for
            // the track id.
            m.put("cueDataJson", timing.supply("view.cueDataJson",
                    () -> hotCues != null ? CueDataJson.fromCues(hotCues) : cueDataJson.forTrack(track.id())));
            // Advisories here skip the artwork decode by passing skipArtworkScan true.
            m.put("advisory", timing.supply("view.advisory", () -> computeAdvisory(track, true)));
            m.put("scoreHints", timing.supply("view.scoreHints", () -> scoreHintsForTrack(track)));
            m.put("similarTracks", timing.supply("view.similar(" + tracks.size() + ")",
                    () -> SimilarTrackRefsResolver.resolve(track, tracks, DuplicateDismissalStore.get())));
        } else {
            m.put("cueDataJson", hotCues != null ? CueDataJson.fromCues(hotCues) : cueDataJson.forTrack(track.id()));
            m.put("advisory", computeAdvisory(track, true));
            m.put("scoreHints", scoreHintsForTrack(track));
            // Soft "sounds similar" cross-refs.
            m.put("similarTracks",
                    SimilarTrackRefsResolver.resolve(track, tracks, DuplicateDismissalStore.get()));
        }
        // MIR genre chips cannot fail the view, since mirGenreChipsFor turns runtime errors into
        // an empty list.
        m.put("mirGenreChips", mirGenreChipsFor(track));
        // "Commit in progress" banner derived from the pending-edits journal.
        // Absent when the track has no pending ops.
        pendingBannerFor(track).ifPresent(banner -> m.put("pendingBanner", banner));
        // The navigation values are blank defaults that handleTrackDetails overwrites;
        // artworkVersion 0 is replaced after an artwork write.
        m.put("navPlaylist", "");
        m.put("navQuery", "");
        m.put("navSort", "");
        m.put("navDir", "");
        m.put("artworkVersion", 0L);
        return m;
    }

    /// The "commit in progress" banner for the detail page. Empty when nothing is
    /// pending for the track. The sync used here is read-only.
    private Optional<PendingSyncView.Row> pendingBannerFor(Track track) {
        // Nothing is classified when the journal has no entry for the track.
        PendingFileEdits journal = PendingFileEdits.current();
        if (journal.of(track.id()).isEmpty()) {
            return Optional.empty();
        }
        // The writer passed to PendingSync throws on use, so classify can only read state.
        return new PendingSync(journal,
                id -> library.get().trackById(id),
                TagFileIo.id3(),
                (id, decisions) -> { throw new UnsupportedOperationException("read only"); })
                .classify(track.id())
                .flatMap(PendingSyncView::banner);
    }

    // --- Tag-name suggestion endpoints --------------------------------------------
    //
    // Each endpoint returns a plain JSON string array of names from the whole library,
    // filtered by `q` and capped by `limit` (default 50, clamped to 1..200). The name
    // caches are built lazily on first request.
    private static List<String> filterNames(List<String> names, String query, int limit) {
        // Example: query " deep " matches names containing "deep" in any case; a null or blank
        // query keeps all names up to limit. Only the query is NFC-normalised, the names are
        // compared as stored.
        if (names == null) return List.of();
        String normalized = query != null ? Normalizer.normalize(query.trim(), Normalizer.Form.NFC) : "";
        Stream<String> stream = names.stream();
        if (!normalized.isEmpty()) {
            String lower = normalized.toLowerCase(Locale.ROOT);
            stream = stream.filter(n -> n.toLowerCase(Locale.ROOT).contains(lower));
        }
        return stream.limit(limit).collect(Collectors.toList());
    }

    private List<String> getValidArtistNames() {
        // Built from all cached tracks on first request and kept until
        // invalidateMetadataNameCaches clears it.
        if (cachedArtistNames == null) cachedArtistNames = MetadataSuggestions.validArtistNames(trackListCache.get().allTracks());
        return cachedArtistNames;
    }

    private List<String> getValidGenreNames() {
        if (cachedGenreNames == null) cachedGenreNames = MetadataSuggestions.validGenreNames(trackListCache.get().allTracks());
        return cachedGenreNames;
    }

    private List<String> getValidAlbumNames() {
        if (cachedAlbumNames == null) cachedAlbumNames = MetadataSuggestions.validAlbumNames(trackListCache.get().allTracks());
        return cachedAlbumNames;
    }

    private List<String> getValidLabelNames() {
        if (cachedLabelNames == null) cachedLabelNames = MetadataSuggestions.validLabelNames(trackListCache.get().allTracks());
        return cachedLabelNames;
    }

    /// Drops the cached name sets so they re-derive from the library on the next request.
    void invalidateMetadataNameCaches() {
        cachedArtistNames = null;
        cachedGenreNames = null;
        cachedAlbumNames = null;
        cachedLabelNames = null;
    }

    public void handleMetadataArtists(Context ctx) {
        String q = ctx.queryParam("q");
        // limit defaults to 50 and is clamped to 1..200; the same handling repeats for genres,
        // albums, labels and the generic search.
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(METADATA_COMBO_DEFAULT_LIMIT);
        limit = Math.min(Math.max(limit, 1), METADATA_COMBO_MAX_LIMIT);
        String json = toJsonStringArray(filterNames(getValidArtistNames(), q, limit));
        ctx.contentType("application/json").result(json);
    }

    public void handleMetadataGenres(Context ctx) {
        String q = ctx.queryParam("q");
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(METADATA_COMBO_DEFAULT_LIMIT);
        limit = Math.min(Math.max(limit, 1), METADATA_COMBO_MAX_LIMIT);
        String json = toJsonStringArray(filterNames(getValidGenreNames(), q, limit));
        ctx.contentType("application/json").result(json);
    }

    public void handleMetadataAlbums(Context ctx) {
        String q = ctx.queryParam("q");
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(METADATA_COMBO_DEFAULT_LIMIT);
        limit = Math.min(Math.max(limit, 1), METADATA_COMBO_MAX_LIMIT);
        String json = toJsonStringArray(filterNames(getValidAlbumNames(), q, limit));
        ctx.contentType("application/json").result(json);
    }

    public void handleMetadataLabels(Context ctx) {
        String q = ctx.queryParam("q");
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(METADATA_COMBO_DEFAULT_LIMIT);
        limit = Math.min(Math.max(limit, 1), METADATA_COMBO_MAX_LIMIT);
        String json = toJsonStringArray(filterNames(getValidLabelNames(), q, limit));
        ctx.contentType("application/json").result(json);
    }

    /// Generic name-search endpoint: delegates the lookup to {@code search} with the
    /// query (empty when absent) and the clamped limit.
    public void handleMetadataNameSearch(Context ctx,
            BiFunction<String, Integer, List<String>> search) {
        String q = ctx.queryParam("q");
        // An absent q reaches the search function as an empty string, and its result is serialised
        // unchanged.
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(METADATA_COMBO_DEFAULT_LIMIT);
        limit = Math.min(Math.max(limit, 1), METADATA_COMBO_MAX_LIMIT);
        String json = toJsonStringArray(search.apply(q != null ? q : "", limit));
        ctx.contentType("application/json").result(json);
    }

    private TrackAdvisory computeAdvisory(Track track) {
        return computeAdvisory(track, false);
    }

    private TrackAdvisory computeAdvisory(Track track, boolean skipArtworkScan) {
        String normalizeTarget = null;
        // A non-Camelot key gets a normalise target when its traditional name maps to a code;
        // otherwise the target stays null.
        if (track.key() != null && !CamelotWheel.isCamelot(track.key().name())) {
            normalizeTarget = CamelotWheel.TRADITIONAL_TO_CAMELOT.get(track.key().name().toLowerCase(Locale.ROOT));
        }

        // File warning precedence: missing file, then outside the music root, then a path that
        // differs from the naming template; any exception while checking leaves no warning.
        boolean fileMissing = TrackFilePresence.isMissing(track);
        String fileWarning = null;
        if (fileMissing) {
            fileWarning = Messages.t("tracks.file_missing");
        } else if (track.filePath() != null) {
            try {
                Path rootDir = effectiveMusicRoot(SettingsHolder.get());
                String tmpl = SettingsHolder.get().getRename().getTemplate();
                NamingTemplate nt = tmpl != null && !tmpl.isBlank()
                        ? NamingTemplate.of(tmpl) : NamingTemplate.defaultTemplate();
                if (TrackPathMismatch.outsideRoot(track, rootDir)) {
                    fileWarning = Messages.t("tracks.file_outside_root", rootDir);
                } else {
                    // A present expectation means the file is not where the template puts it.
                    Optional<Path> expected =
                            TrackPathMismatch.expectedDisplayPath(track, nt, rootDir);
                    if (expected.isPresent()) {
                        fileWarning = Messages.t("tracks.bad_path", expected.get());
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Duplicate refs are not computed here.
        List<TrackAdvisory.TrackRef> dupeRefs = List.of();

        // Artwork checks decode the embedded image, so they can be skipped: a non-square
        // cover is flagged, and with no cover bytes the loader decides whether it is missing.
        boolean missingArtwork = false;
        boolean nonSquareArtwork = false;
        // Decoding runs only when the scan is not skipped; decode errors are ignored and leave
        // both flags false.
        if (!skipArtworkScan) {
            try {
                byte[] artBytes = ArtworkLoader.load(track);
                if (artBytes != null && artBytes.length > 0) {
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(artBytes));
                    if (img != null && img.getWidth() != img.getHeight()) {
                        nonSquareArtwork = true;
                    }
                } else {
                    missingArtwork = ArtworkLoader.isMissingArtwork(track);
                }
            } catch (Exception ignored) {
            }
        }

        // An in-place rename is offered only when the file is reachable, its path is
        // flagged, and the license allows syncing this track.
        boolean fileInfixable = false;
        // Example: an on-disk file flagged as outside the root, with sync quota available, is
        // offered an in-place rename only if TrackInfixRename.canApply agrees.
        if (!fileMissing && fileWarning != null && licenseService.canSync(track.id())) {
            try {
                Path infixRoot = effectiveMusicRoot(SettingsHolder.get());
                String tmpl = SettingsHolder.get().getRename().getTemplate();
                NamingTemplate nt = tmpl != null && !tmpl.isBlank()
                        ? NamingTemplate.of(tmpl)
                        : NamingTemplate.defaultTemplate();
                fileInfixable = TrackInfixRename.canApply(track, nt, infixRoot);
            } catch (Exception ignored) {}
        }

        // The remaining flags mean no artist, no genre, a BPM of 0 or less, and a null or blank
        // title.
        return new TrackAdvisory(
                normalizeTarget,
                fileWarning,
                fileMissing,
                dupeRefs,
                track.artist() == null,
                track.genre() == null,
                track.bpm() <= 0,
                track.title() == null || track.title().isBlank(),
                missingArtwork,
                nonSquareArtwork,
                fileInfixable
        );
    }

    private static String toJsonStringArray(List<String> names) {
        // Escapes backslash, double quote, newline, carriage return and tab, so a name holding a
        // quote gets a backslash before it; a null element becomes "".
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) sb.append(",");
            String name = names.get(i) != null ? names.get(i) : "";
            sb.append('"')
              .append(name
                      .replace("\\", "\\\\")
                      .replace("\"", "\\\"")
                      .replace("\n", "\\n")
                      .replace("\r", "\\r")
                      .replace("\t", "\\t"))
              .append('"');
        }
        sb.append("]");
        return sb.toString();
    }

    private static String toJsonSuggestions(List<TrackSuggestion> suggestions) {
        // Each suggestion becomes an object with text, field and highlight, escaped like
        // escapeJson.
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < suggestions.size(); i++) {
            if (i > 0) sb.append(",");
            TrackSuggestion s = suggestions.get(i);
            sb.append("{\"text\":\"").append(escapeJson(s.text()))
              .append("\",\"field\":\"").append(escapeJson(s.field()))
              .append("\",\"highlight\":\"").append(escapeJson(s.highlight()))
              .append("\"}");
        }
        sb.append("]");
        return sb.toString();
    }

    private static String escapeJson(String value) {
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    public void handleDeletedTracksPage(Context ctx) {
        TracksBrowseResult result = browseDeletedTracks(ctx);
        Map<String, Object> params = toDeletedTracksParams(result);
        // Cleanup tools get the deleted count and whether the license limits syncing.
        params.put("tools", CleaningViewMapper.pageTools(
                CleaningActionKind.DELETED_TRACKS_PAGE,
                result.filteredSize(), null, !licenseService.status().syncUnlimited()));
        JteRenderer.render(templates, ctx, "cleanup/deleted_tracks.jte", params);
    }

    public void handleDeletedTracksFragment(Context ctx) {
        TracksBrowseResult result = browseDeletedTracks(ctx);
        JteRenderer.render(templates, ctx, "tracks/_table.jte", toDeletedTracksParams(result));
    }

    /// Soft-deleted tracks, sorted artist / title by default, 50 per page. Emits the
    /// same browse-result shape as the main library.
    TracksBrowseResult browseDeletedTracks(Context ctx) {
        // Defaults sort by artist then title, both ascending; explicit sort and dir params replace
        // both.
        String sortParam = ctx.queryParam("sort") != null ? ctx.queryParam("sort") : "artist,title";
        String dirParam = ctx.queryParam("dir") != null ? ctx.queryParam("dir") : "asc,asc";
        int page = ctx.queryParamAsClass("page", Integer.class).getOrDefault(0);
        List<SortKey> sortKeys = SortParser.parse(sortParam, dirParam);
        List<Track> all = library.get().deletedTracks();
        List<Track> sorted = browser.get().sort(all, sortKeys);
        List<Track> pageItems = browser.get().page(sorted, page, DEFAULT_PAGE_SIZE);
        // Pages count all soft-deleted tracks, since no filters apply.
        int totalPages = browser.get().pageCount(all.size(), DEFAULT_PAGE_SIZE);
        return new TracksBrowseResult("", "", "", sortParam, dirParam, "",
                page, totalPages, all.size(), pageItems, sortKeys,
                cueDataJson.grids(pageItems), cueDataJson.dataMap(pageItems),
                pageItems.stream()
                        .filter(TracksWebHandler::isPlayable)
                        .map(Track::id)
                        .collect(Collectors.toSet()));
    }

    /// Table params for the deleted-tracks page: the shared table params with cell
    /// editing turned off.
    Map<String, Object> toDeletedTracksParams(TracksBrowseResult result) {
        // An empty playlist id still lands in the params as playlistId "", and putPlaylistRemoval
        // leaves removal off for it; cell editing is then switched off.
        Map<String, Object> params = new HashMap<>(
                toTracksTableParams(result, "", null));
        params.put("cellEdit", false);
        return params;
    }}
