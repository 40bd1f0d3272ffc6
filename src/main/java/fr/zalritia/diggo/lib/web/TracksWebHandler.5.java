package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.AlternativeDismissalStore;
import fr.zalritia.diggo.core.PlaylistStatsService;
import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.core.SimilarCriteria;
import fr.zalritia.diggo.core.SortKey;
import fr.zalritia.diggo.core.SortParser;
import fr.zalritia.diggo.core.TrackProposalLoadResult;
import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.core.alternatives.AlternativesSearchService;
import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;
import fr.zalritia.diggo.core.readiness.GoFurtherSummary;
import fr.zalritia.diggo.core.readiness.PlaylistReadiness;
import fr.zalritia.diggo.core.readiness.PlaylistReadinessService;
import fr.zalritia.diggo.core.readiness.TrackReadinessProbe;
import fr.zalritia.diggo.core.rekordbox.RekordboxLauncher;
import fr.zalritia.diggo.core.soiree.Soiree;
import fr.zalritia.diggo.core.soiree.SoireeCatalog;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.PhaseTimer;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.proposal.ProposalSource;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import gg.rentaren.TemplateEngine;

import io.javalin.http.Context;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handler for the local track browsing routes ({@code /tracks/**}).
 *
 * <p>The read model is delegated to {@link TracksBrowserService}:
 * <ul>
 *   <li>filtering: {@link QueryFacets} read from the request;</li>
 *   <li>sorting: {@link SortParser} on the {@code sort} / {@code dir} query parameters;</li>
 *   <li>pagination: slices via {@link TracksBrowserService#page}.</li>
 * </ul>
 *
 * <p>HTMX fragment routes render only {@code tracks/_table.jte}.
 */
public final class TracksWebHandler {

    private static final Logger log = LoggerFactory.getLogger(TracksWebHandler.class);

    private final Supplier<TrackLibrary> library;

    private TrackNavResolver navResolver;

    private final TemplateEngine templates;
    private final Supplier<TracksBrowserService> browser;
    /** Library-wide track list. */
    private final Supplier<TrackListCache> trackListCache;
    private final RecentPlaylistsStore recentPlaylistsStore;
    private final CueDataJson cueDataJson;
    /** Alternatives search; may supply {@code null} when unavailable. */
    private final Supplier<AlternativesSearchService> alternativesService;
    /** Rekordbox launcher; {@link RekordboxLauncher#NONE} until bound. */
    private Supplier<RekordboxLauncher> rekordboxLauncher = () -> RekordboxLauncher.NONE;
    /** Whether Bandcamp download is allowed; false until bound. */
    private BooleanSupplier bandcampDownloadAllowed = () -> false;

    /** Median audio quality of a playlist, from its tracks' bit rates. */
    record PlaylistMedian(AudioQuality quality, Integer kbps) {
        static PlaylistMedian of(final List<Track> tracks) {
            // Empty when no track has a usable bit rate; the quality is then UNKNOWN and kbps
            // stays null.
            final OptionalInt medianKbps = AudioQuality.medianBitRate(tracks);
            if (medianKbps.isEmpty()) {
                return new PlaylistMedian(AudioQuality.UNKNOWN, null);
            }
            final int kbps = medianKbps.getAsInt();
            // Quality is graded from the median kbps alone, with no second argument to
            // AudioQuality.of.
            return new PlaylistMedian(AudioQuality.of(kbps, null), kbps);
        }
    }

    public void handleSimilarEditorFragment(final Context ctx) {
        final String id = ctx.pathParam("id");
        final Track source = library.get().trackById(id).orElse(null);
        if (source == null) {
            ctx.status(404).contentType("text/plain")
                    .result(Messages.t("error.track_not_found", id));
            return;
        }
        final long t0 = System.nanoTime();
        try {
            final SimilarCriteria criteria = editorCriteria(flatQueryParams(ctx));
            final List<SimilarEditorView.Chip> chips = SimilarEditorView.chips(source, criteria);
            // With no chips there is nothing to match on, so the search is skipped and the total
            // is zero rather than every track in the library.
            final List<Track> matches = chips.isEmpty() ? List.of() : browser.get()
                    .sort(buildSimilarResults(source, criteria, facetsFrom(ctx), null), SortParser.parse("", ""));
            final List<SimilarEditorView.Scored> shown = SimilarEditorView.top(source, matches, 50);
            final Map<String, Object> params = new HashMap<>();
            params.put("source", source);
            params.put("chips", chips);
            params.put("rows", SimilarEditorView.rows(shown, DisplayFormats.current(), TracksWebHandler::isPlayable));
            params.put("total", matches.size());
            params.put("noCriteria", chips.isEmpty());
            // Results depend on the editor criteria in the query, so the fragment is never cached.
            ctx.header("Cache-Control", "no-store");
            JteRenderer.render(templates, ctx, "tracks/editor/_similar.jte", params);
            log.debug("Similar editor fragment for track {}: {} of {} in {} ms",
                    id, shown.size(), matches.size(), (System.nanoTime() - t0) / 1_000_000);
        } catch (final RuntimeException e) {
            // Any runtime failure while building the fragment is logged with the track id and
            // answered with a generic 500 message instead of propagating.
            log.warn("Similar editor fragment failed for track {}", id, e);
            ctx.status(500).contentType("text/plain")
                    .result(Messages.t("error.generic"));
        }
    }

    public void handleSimilarBrowserFragment(final Context ctx) {
        final String id = ctx.pathParam("id");
        final Track source = library.get().trackById(id).orElse(null);
        if (source == null) {
            ctx.status(404);
            return;
        }
        // Unlike the editor fragment, criteria come straight from the query params with no editor
        // defaults applied, and hidden playlists are honoured.
        final SimilarCriteria criteria = SimilarCriteria.fromParams(flatQueryParams(ctx));
        final QueryFacets facets = facetsFrom(ctx);
        final String remainder = facets.remainder();
        final String sortParam = ctx.queryParam("sort") != null ? ctx.queryParam("sort") : "";
        final String dirParam = ctx.queryParam("dir") != null ? ctx.queryParam("dir") : "";
        final int page = ctx.queryParamAsClass("page", Integer.class).getOrDefault(0);

        final List<SortKey> sortKeys = SortParser.parse(sortParam, dirParam);
        final List<Track> filtered = buildSimilarResults(source, criteria, facets, ctx.queryParam("hideInPlaylists"));
        final List<Track> sorted = browser.get().sort(filtered, sortKeys);
        final List<Track> pageItems = browser.get().page(sorted, page, 50);
        // Page count comes from the filtered size before paging, with the same page size of 50
        // used for the slice.
        final int totalPages = browser.get().pageCount(filtered.size(), 50);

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
        // Empty playlist and highlight ids mark this table as a similar-tracks result, not a
        // playlist view.
        fragParams.put("playlistId", "");
        fragParams.put("highlightId", "");
        // Paging of this table goes through the client-side triggerPage function.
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
        final Optional<PlaylistTreeNode> node = library.get().playlistsIncludingEmpty().findById(id);
        // Folders share the id space with playlists but have no tracks table, so they answer 404
        // like unknown ids.
        if (node.isEmpty() || node.get().isFolder()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        final int page = ctx.queryParamAsClass("page", Integer.class).getOrDefault(0);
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
        // Same rule as the tracks fragment: only a real, non-folder playlist has a readiness page.
        if (node.isEmpty() || node.get().isFolder()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        final List<Track> tracks = browser.get().tracksOf(id);
        final DiggoscoreInclusion inclusion =
                DiggoscoreInclusion.from(
                        SettingsHolder.get().getDiggoscore());
        final PlaylistReadiness readiness =
                new PlaylistReadinessService(readinessProbe(tracks))
                        .evaluate(tracks, inclusion);
        final AlternativesSearchService alts = alternativesService.get();
        final AlternativeDismissalStore dismissals = AlternativeDismissalStore.get();
        final GoFurtherSummary goFurther = GoFurtherSummary.of(tracks,
                trackId -> alts == null ? Optional.empty() : alts.cached(trackId),
                dismissals::isDismissed,
                t -> AudioQuality.of(t).isLow());
        // Soirée context: if this playlist is a soirée step, "Back" leads to the soirée page.
        final PlaylistTree ptree = library.get().playlistsIncludingEmpty();
        // Soirée lookup happens only when soirées are available for this library; the first soirée
        // listing this playlist wins when several do.
        final Optional<Soiree> soiree =
                SoireesWebHandler.available(library.get()) ? SoireeCatalog.soirees(ptree).stream()
                        .filter(s -> s.playlists().stream().anyMatch(p -> p.id().equals(id)))
                        .findFirst() : Optional.<Soiree>empty();
        // Guide target: the soirée, or the playlist with its folder path when it has one.
        final String folderPath = ptree.folderPath(id);
        // A soirée step is named by its folder; otherwise the folder path's " / " separators
        // become " › " before the playlist name, e.g. "Sets / Summer" and "Opening" give "Sets ›
        // Summer › Opening".
        final String guideTarget = soiree.map(s -> SoireesView.guideTarget(s.folderName()))
                .orElse(folderPath == null ? node.get().name()
                        : folderPath.replace(" / ", " › ") + " › " + node.get().name());
        final RekordboxEndView end =
                new RekordboxEndView(
                        soiree.isPresent() ? SoireesView.endSub(readiness)
                                : SoireesView.endSubPlaylist(readiness),
                        guideTarget,
                        soiree.isPresent(),
                        rekordboxLauncher.get().supported());
        final Map<String, Object> params = new HashMap<>();
        params.put("view", PlaylistReadinessView.of(id, node.get().name(), readiness, goFurther));
        final PlaylistMedian median = PlaylistMedian.of(tracks);
        params.put("stats", PlaylistStatsService.of(tracks));
        params.put("playlistMedianQuality", median.quality());
        params.put("playlistMedianKbps", median.kbps());
        params.put("tracksHref", PlaylistsWebHandler.tracksPlaylistLocation(id, null));
        params.put("end", end);
        params.put("backHref", soiree.map(s -> SoireesView.soireeHref(s.id()))
                .orElse(PlaylistsWebHandler.tracksPlaylistLocation(id, null)));
        params.put("backLabel", soiree.map(s -> Messages.t("playlist.ready.back_soiree", s.name().title()))
                .orElse(Messages.t("playlist.ready.back")));
        JteRenderer.render(templates, ctx, "playlists/readiness.jte", params);
    }

    /** Readiness probe from the duplicate snapshot and the missing artworks of the given tracks. */
    TrackReadinessProbe readinessProbe(final List<Track> tracks) {
        // The duplicate snapshot is library-wide, while missing artworks are checked only for the
        // tracks passed in.
        return TrackReadinessProbe.of(duplicateTrackIdsFromSnapshot(), missingArtworkIdsForPage(tracks));
    }

    /** Binds the Rekordbox launcher; {@code null} falls back to {@link RekordboxLauncher#NONE}. */
    void bindRekordboxLauncher(final Supplier<RekordboxLauncher> launcher) {
        // A null supplier restores the default launcher, so later calls to get() never hit a null.
        this.rekordboxLauncher = launcher != null ? launcher : () -> RekordboxLauncher.NONE;
    }

    void bindBandcampDownloadAllowed(final BooleanSupplier allowed) {
        // A null supplier restores the default, which denies Bandcamp download.
        this.bandcampDownloadAllowed = allowed != null ? allowed : () -> false;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private List<Track> buildSimilarResults(final Track source, final SimilarCriteria criteria,
                                            final QueryFacets facets, final String hideParam) {
        final List<Track> similar = SimilarBrowserFilter.apply(trackListCache.get().allTracks(), source, criteria,
                buildHiddenIds(hideParam));
        return browser.get().filter(similar, facets);
    }

    private Map<String, Object> playlistTableModel(final String playlistId, final int page) {
        // A null or blank id yields a fixed empty model with one total page, so the template can
        // render an empty table without reaching the browser service.
        if (playlistId == null || playlistId.isBlank()) {
            final Map<String, Object> empty = new HashMap<>();
            empty.put("playlistTracks", List.of());
            empty.put("playlistTotal", 0);
            empty.put("playlistPage", 0);
            // One page rather than zero, even with no tracks.
            empty.put("playlistTotalPages", 1);
            empty.put("playlistCueGrids", Map.of());
            empty.put("playlistCueDatas", Map.of());
            empty.put("playlistPlayableIds", Set.of());
            empty.put("playlistMissingFileIds", Set.of());
            empty.put("playlistScoreHints", Map.of());
            return empty;
        }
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
        // Copied into a mutable map because the page function is overwritten next.
        final Map<String, Object> params =
                new HashMap<>(toTracksTableParams(browsePlaylist(playlistId, page), playlistId, null));
        // Paging goes through the client-side triggerPlaylistPage function.
        params.put("pageFn", "triggerPlaylistPage");
        return params;
    }

    private TracksBrowseResult browsePlaylist(final String playlistId, final int page) {
        final List<Track> tracks = browser.get().tracksOf(playlistId);
        final List<Track> pageItems = browser.get().page(tracks, page, 50);
        // The page count uses the full playlist size, not the size of the slice.
        final int totalPages = browser.get().pageCount(tracks.size(), 50);
        // The query, sort and highlight fields stay empty: a playlist slice is shown in playlist
        // order, with no filtering or sort keys.
        return new TracksBrowseResult(
                "", "", "",
                "", "",
                "", page, totalPages, tracks.size(),
                pageItems, List.of(),
                cueDataJson.grids(pageItems), cueDataJson.dataMap(pageItems),
                pageItems.stream().filter(TracksWebHandler::isPlayable)
                        .map(Track::id).collect(Collectors.toSet()));
    }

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
            Set<String> playableIds
    ) {}

    /**
     * Resolves the {@code ?hideInPlaylists=id1,id2,...} param into a set of track IDs to exclude.
     */
    private Set<String> buildHiddenIds(final String hideParam) {
        if (hideParam == null || hideParam.isBlank()) {
            // No param, or a blank one, hides nothing.
            return Set.of();
        }
        final Set<String> ids = new HashSet<>();
        // Each comma-separated playlist id is trimmed and blanks are skipped, so "a, ,b" resolves
        // only playlists "a" and "b"; tracks in several playlists are added once.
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
        // Recent ids keep their stored order; ids no longer found in the tree map to null and are
        // dropped.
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
        final Map<String, String> m = new HashMap<>();
        ctx.queryParamMap().forEach((k, v) -> {
            // Keys with an empty value list are left out; for repeated keys only the first value
            // counts.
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
        final String id = ctx.pathParam("id");
        // The timer label holds the path and raw query string, so logged traces tell navigation
        // contexts apart.
        final PhaseTimer timing = new PhaseTimer("GET /tracks/" + id + ctx.queryString());
        Optional<Track> track = timing.supply("trackById", () -> library.get().trackById(id));
        boolean isSoftDeleted = false;
        if (track.isEmpty()) {
            // Deleted tracks are looked up only after a live lookup misses, so a live track always
            // wins over a deleted one with the same id.
            track = timing.supply("deletedTrackById", () -> library.get().deletedTrackById(id));
            if (track.isEmpty()) {
                ctx.status(404).result(Messages.t("error.track_not_found", id));
                return;
            }
            isSoftDeleted = true;
        }
        final List<PlaylistRef> playlists = timing.supply("playlistsOf", () -> library.get().playlistsOf(id));
        final List<Cue> hotCues = timing.supply("cuesOf",
                () -> library.get().cuesOf(id).stream()
                        .filter(Cue::isHotCue)
                        .sorted(Comparator.comparingInt(Cue::hotCueSlot))
                        .toList());
        final String navPlaylist = ctx.queryParam("playlist") != null ? ctx.queryParam("playlist") : "";
        final QueryFacets navFacets = facetsFrom(ctx);
        final String navSort = ctx.queryParam("sort") != null ? ctx.queryParam("sort") : "";
        final String navDir = ctx.queryParam("dir") != null ? ctx.queryParam("dir") : "";

        // Soft-deleted tracks get no library list, no navigation and empty alternatives, so those
        // views never compare a deleted track against live ones.
        final List<Track> libraryTracks = isSoftDeleted
                ? List.of()
                : timing.supply("allTracks", () -> trackListCache.get().allTracks());
        TrackNav trackNav = null;
        // Navigation is built only when the request carries a playlist, filter or sort context;
        // otherwise trackNav stays null.
        if (!isSoftDeleted && TrackNavResolver.hasContext(navPlaylist, navFacets, navSort, navDir)) {
            trackNav = timing.supply("buildNav", () ->
                    navResolver().resolve(id, navPlaylist, navFacets, navSort, navDir, timing).orElse(null));
        }

        final Track resolvedTrack = track.get();
        // Effectively-final copy of the flag for use inside the lambdas below.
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
        // Only known filter values are kept; a missing or unknown "alt" falls back to "all".
        params.put("altFilter", altFilter != null
                && VersionMatrix.FILTERS.contains(altFilter)
                        ? altFilter : "all");
        params.put("trackNav", trackNav);
        params.put("navPlaylist", navPlaylist);
        params.put("navQuery", navFacets.remainder());
        params.put("navFilterQs", navFacets.toUrlQueryString());
        params.put("navSort", navSort);
        params.put("navDir", navDir);
        params.put("fromCleanup", "cleanup".equals(ctx.queryParam("from")));
        timing.run("render", () ->
                JteRenderer.render(templates, ctx, "tracks/details.jte", params));
        // Phase timings are logged once, after rendering, so the render phase is included.
        timing.logTrace(log);
    }

    private static List<ProposalSourceStatView> toSourceStatViews(final TrackProposalLoadResult loadResult) {
        // Sources without an id get one derived from their label; given ids are lower-cased with
        // the root locale, so the result does not depend on the platform locale.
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
}
