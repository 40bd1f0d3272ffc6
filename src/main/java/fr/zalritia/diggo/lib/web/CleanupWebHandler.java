/*
 * Serves the cleanup area of the web UI: the cleaning dashboard and its score fragment, plus one
 * page and one write endpoint per issue kind (keys, genres, artists, empty folders, orphan files,
 * orphan artists, empty playlists, missing files, low bitrate, soft-deleted rows), and starters
 * for background analysis jobs. Read paths build a LibrarySnapshot from catalog stats, filesystem
 * probes cached in the warmup service, and the shared similarity snapshot. Write paths check the
 * maintenance backend and the license gate first, then run the change through WebWriteSupport. On
 * success they rebuild or reopen what the change made stale, then answer with an HX-Redirect or an
 * empty HTMX fragment. Three volatile fields cache orphan scans and the artist grouping between
 * requests; writes and rescans reset them to null.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.ArtistCleanupSnapshot;
import fr.zalritia.diggo.core.ArtistCluster;
import fr.zalritia.diggo.core.ArtistDismissalStore;
import fr.zalritia.diggo.core.CleanupSimilarityIndex;
import fr.zalritia.diggo.core.FacetService;
import fr.zalritia.diggo.core.GenreCluster;
import fr.zalritia.diggo.core.GenreDismissalStore;
import fr.zalritia.diggo.core.GenreNormalizeApplyService;
import fr.zalritia.diggo.core.LowBitrateDeezerDismissalStore;
import fr.zalritia.diggo.core.SimilarArtistGrouper;
import fr.zalritia.diggo.core.cleaning.CleaningActionKind;
import fr.zalritia.diggo.core.cleaning.CleaningDashboard;
import fr.zalritia.diggo.core.cleaning.CleaningDashboardService;
import fr.zalritia.diggo.core.cleaning.CleanupAdvice;
import fr.zalritia.diggo.core.cleaning.CleanupParallelGatherer;
import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;
import fr.zalritia.diggo.core.cleaning.EmptyFolders;
import fr.zalritia.diggo.core.cleaning.LibraryQualityScore;
import fr.zalritia.diggo.core.cleaning.LibraryWarmup;
import fr.zalritia.diggo.core.cleaning.MissingFileMatch;
import fr.zalritia.diggo.core.cleaning.MissingFileMatcher;
import fr.zalritia.diggo.core.cleaning.OrphanFileFinder;
import fr.zalritia.diggo.core.cleaning.RenameCleanupAnalyzer;
import fr.zalritia.diggo.core.deezer.DeezerCandidate;
import fr.zalritia.diggo.core.deezer.DeezerVersionFinder;
import fr.zalritia.diggo.core.deezer.FindMode;
import fr.zalritia.diggo.core.license.Feature;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.license.LicenseStatus;
import fr.zalritia.diggo.core.mir.MirBatchCandidates;
import fr.zalritia.diggo.core.timesaved.TimeSavedAction;
import fr.zalritia.diggo.lib.LibraryFileHealth;
import fr.zalritia.diggo.lib.LibraryLockedException;
import fr.zalritia.diggo.lib.SchemaDriftException;
import fr.zalritia.diggo.lib.artwork.ArtworkIndex;
import fr.zalritia.diggo.lib.enrich.local.FilenamePattern;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.genre.GenreDeleteReport;
import fr.zalritia.diggo.lib.genre.GenreMergeReport;
import fr.zalritia.diggo.lib.internal.safety.BackupManager;
import fr.zalritia.diggo.lib.keys.KeyNormalizer;
import fr.zalritia.diggo.lib.keys.NormalizationPreview;
import fr.zalritia.diggo.lib.keys.NormalizationReport;
import fr.zalritia.diggo.lib.library.PlaylistPort;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.metadata.GenreRecord;
import fr.zalritia.diggo.lib.metadata.GenreStats;
import fr.zalritia.diggo.lib.metadata.GenreStatsComputer;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.playlist.EmptyPlaylist;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.PurgeSettings;
import fr.zalritia.diggo.lib.settings.PurgeSettingsPolicies;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.stats.LibraryStats;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.PurgeReport;
import fr.zalritia.diggo.lib.write.TrackInfixRename;

import gg.jte.TemplateEngine;

import io.javalin.http.sse.SseClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * HTTP handlers for cleanup, genre and database-hygiene pages.
 */
public final class CleanupWebHandler {

    /**
     * Used for timing and failure logs; cleanup outcomes that users may care about go through
     * DiggoLog with the CLEANUP kind instead.
     */
    private static final Logger log = LoggerFactory.getLogger(CleanupWebHandler.class);

    /** Page size of the Deezer low-bitrate sources list. */
    static final int LOW_BITRATE_DEEZER_BATCH = 5;

    /** URL key + table name for soft-deleted row pages (allowlist for safe table names). */
    private static final List<String[]> SOFT_DELETE_TABLES = List.of(
            new String[] {"artists", "djmdArtist"},
            new String[] {"genres", "djmdGenre"},
            new String[] {"albums", "djmdAlbum"},
            new String[] {"labels", "djmdLabel"},
            new String[] {"keys", "djmdKey"},
            new String[] {"playlists", "djmdPlaylist"},
            new String[] {"mytags", "djmdMyTag"});

    /**
     * Resolved on every use rather than held, so each handler sees whichever library instance the
     * supplier returns at that moment, including after reopenLibrary has run.
     */
    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    /**
     * Handed as-is to the background jobs (auto-reconcile, low-bitrate recalculation, analysis),
     * which run their own writes outside the HTTP request.
     */
    private final WriteCoordinator writeCoordinator;
    /**
     * Wraps writeCoordinator for request-bound writes; every caller returns at once when run(...)
     * yields false, leaving the response written by the chosen WriteResponse error callback.
     */
    private final WebWriteSupport webWrites;
    private final Supplier<Path> dbPath;
    private final Supplier<BackupManager> backupManager;
    private final CleaningDashboardService cleaningService;
    /**
     * Run after writes that delete rows, relocate or purge tracks, or apply artist clusters, so
     * later reads go to a freshly opened library; genre and key rewrites rebuild the track index
     * instead.
     */
    private final Runnable reopenLibrary;
    /**
     * Run after nearly every successful write and handed to the background jobs, so views derived
     * from the library are recomputed on the next request.
     */
    private final Runnable invalidateCaches;
    /**
     * Source of the deleted-tracks pages, the MIR prepare function and the JSON track delete that
     * this handler delegates to.
     */
    private final Supplier<TracksWebHandler> tracks;
    /**
     * rebuild() follows genre and key rewrites that touch tracks; upsert(ids) is the per-track
     * callback given to the MIR jobs.
     */
    private final Supplier<TrackIndexSync> trackIndexSync;
    private final LicenseService licenseService;
    private final Supplier<FacetService> facetService;
    /**
     * Cached genre stats and similar-artist clusters; {@code /cleanup/artists*} and the genre pages read
     * {@link CleanupSimilarityIndex#snapshot()} instead of regrouping when it is ready.
     */
    private final CleanupSimilarityIndex similarityIndex;
    /** Re-run similarity after genre/artist merges so dashboard and cleanup hubs stay aligned. */
    private final Runnable refreshSimilarity;
    /**
     * Track list used by the snapshot, genre, artist and artwork paths; the missing-files, rename
     * and low-bitrate paths read library.get().tracks() instead.
     */
    private final Supplier<List<Track>> allTracks;
    /** Async warmup service: missing-artwork count + filesystem probes. */
    private final Supplier<LibraryWarmup> warmup;
    /**
     * Read once per Deezer sources render; the shorter constructor fills it with
     * DeezerVersionsWebHandler::defaultFinder.
     */
    private final Supplier<DeezerVersionFinder> deezerVersionFinder;

    /** Cached orphan file paths — populated by the orphan files page, cleared on rescan. */
    private volatile List<Path> cachedOrphanFiles = null;

    /** Cached relocate-search orphan paths — populated from SSE scan on /cleanup/missing-files. */
    private volatile List<Path> cachedRelocateOrphans = null;

    /** Cached full-library artist clusters (with samples + tracks). */
    private volatile ArtistCleanupSnapshot cachedArtistCleanup = null;

    /** Max track rewrites per genre-normalize request. */
    static final int GENRE_NORMALIZE_BATCH_CAP = 500;

    /** Separates variant from canonical in composite pair submit values (ASCII unit separator). */
    static final char GENRE_NORMALIZE_PAIR_SEP = '\u001F';

    /**
     * Rejects the request with 404 when the library offers no maintenance backend.
     */
    private boolean requireMaintenance(io.javalin.http.Context ctx) {
        // An empty maintenance() Optional means the library cannot run cleanup writes, so pages
        // and writes that need it answer 404 instead of failing later on orElseThrow().
        if (library.get().maintenance().isPresent()) {
            return true;
        }
        ctx.status(404).result(Messages.t("error.maintenance_unavailable"));
        return false;
    }

    /**
     * Same wiring as the full constructor, with the default Deezer version finder.
     */
    public CleanupWebHandler(
            Supplier<TrackLibrary> library,
            TemplateEngine templates,
            WriteCoordinator writeCoordinator,
            Supplier<Path> dbPath,
            Supplier<BackupManager> backupManager,
            CleaningDashboardService cleaningService,
            Runnable reopenLibrary,
            Runnable invalidateCaches,
            Supplier<TracksWebHandler> tracks,
            Supplier<TrackIndexSync> trackIndexSync,
            LicenseService licenseService,
            Supplier<FacetService> facetService,
            CleanupSimilarityIndex similarityIndex,
            Runnable refreshSimilarity,
            Supplier<List<Track>> allTracks,
            Supplier<LibraryWarmup> warmup) {
        this(library, templates, writeCoordinator, dbPath, backupManager, cleaningService,
                reopenLibrary, invalidateCaches, tracks, trackIndexSync, licenseService,
                facetService, similarityIndex, refreshSimilarity, allTracks, warmup,
                DeezerVersionsWebHandler::defaultFinder);
    }

    public CleanupWebHandler(
            Supplier<TrackLibrary> library,
            TemplateEngine templates,
            WriteCoordinator writeCoordinator,
            Supplier<Path> dbPath,
            Supplier<BackupManager> backupManager,
            CleaningDashboardService cleaningService,
            Runnable reopenLibrary,
            Runnable invalidateCaches,
            Supplier<TracksWebHandler> tracks,
            Supplier<TrackIndexSync> trackIndexSync,
            LicenseService licenseService,
            Supplier<FacetService> facetService,
            CleanupSimilarityIndex similarityIndex,
            Runnable refreshSimilarity,
            Supplier<List<Track>> allTracks,
            Supplier<LibraryWarmup> warmup,
            Supplier<DeezerVersionFinder> deezerVersionFinder) {
        this.library = library;
        this.templates = templates;
        this.writeCoordinator = writeCoordinator;
        // Built from the same coordinator as the writeCoordinator field, so request writes and
        // background jobs go through one coordinator.
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.dbPath = dbPath;
        this.backupManager = backupManager;
        this.cleaningService = cleaningService;
        this.reopenLibrary = reopenLibrary;
        this.invalidateCaches = invalidateCaches;
        this.tracks = tracks;
        this.trackIndexSync = trackIndexSync;
        this.licenseService = licenseService;
        this.facetService = facetService;
        this.similarityIndex = similarityIndex;
        this.refreshSimilarity = refreshSimilarity;
        this.allTracks = allTracks;
        this.warmup = warmup;
        this.deezerVersionFinder = deezerVersionFinder;
    }

    /**
     * A null licenseService also refuses; the 404 hides the Deezer sources routes in the same way
     * as an unknown URL.
     */
    private boolean requireDeezerDownload(io.javalin.http.Context ctx) {
        if (licenseService != null && licenseService.can(Feature.DEEZER_DOWNLOAD)) {
            return true;
        }
        ctx.status(404).result(Messages.t("error.not_found"));
        return false;
    }

    /**
     * Maps the URL key to a table name by linear search over the fixed allowlist; unknown keys
     * give null, so a raw path parameter never becomes a table name. Example: "genres" returns the
     * second pair's table, "tracks" returns null.
     */
    private static String softDeleteTableName(String key) {
        for (String[] pair : SOFT_DELETE_TABLES) {
            if (pair[0].equals(key)) {
                return pair[1];
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Snapshot DTO + compute
    // ------------------------------------------------------------------

    public record LibrarySnapshot(LibraryStats stats, CleaningDashboard dashboard, List<Track> tracks) {}

    /**
     * Loads catalog stats and cleaning facts from filesystem probes (parallel, cached).
     */
    public LibrarySnapshot librarySnapshot() {
        // Steps run in order: tracks, then stats (which need the artwork count), then probes, then
        // the dashboard, which consumes all three plus the similarity snapshot.
        TrackLibrary lib = library.get();
        List<Track> tracks = allTracks.get();
        // The artwork count is empty while the warmup scan is pending; the stats carry that as
        // not-yet-known instead of zero.
        LibraryStats stats = luceneStats(lib, artworkMissing());

        Path rootDir = EffectivePaths.of(SettingsHolder.get()).musicRoot();
        NamingTemplate namingTemplate = namingTemplate();
        // Uses the warmup cache when it holds facts for this root and template; otherwise it
        // gathers them inline, which walks the filesystem on the request thread.
        CleanupParallelGatherer.Facts facts = probeFacts(tracks, rootDir, namingTemplate);

        // The orphan list is passed both on its own and inside facts; similarityIndex.snapshot()
        // may not be ready, and compute receives it either way.
        CleaningDashboard dashboard = cleaningService.compute(
                tracks, stats, rootDir, namingTemplate, lib, facts.orphanFiles(),
                similarityIndex.snapshot(), facts);
        return new LibrarySnapshot(stats, dashboard, tracks);
    }

    // ------------------------------------------------------------------
    // HTMX fragments / page
    // ------------------------------------------------------------------

    public void handleDiggoscoreFragment(io.javalin.http.Context ctx) {
        renderDiggoscore(ctx, false);
    }

    public void handleCleanupDiggoscoreFragment(io.javalin.http.Context ctx) {
        renderDiggoscore(ctx, true);
    }

    private void renderDiggoscore(io.javalin.http.Context ctx, boolean compact) {
        // The compact variant on the cleanup page renders nothing when the score settings exclude
        // every family; the home fragment always renders.
        if (compact && !SettingsHolder.get().getDiggoscore().anyFamilyIncluded()) {
            ctx.result("");
            return;
        }
        // Builds a full snapshot per request, so the score fragment costs the same probes as the
        // dashboard unless the warmup cache already holds them.
        LibrarySnapshot snapshot = librarySnapshot();
        JteRenderer.render(templates, ctx, "home/_quality_score.jte", Map.of(
                "quality", LibraryQualityScore.of(
                        snapshot.dashboard(), snapshot.stats().totalTracks(),
                        DiggoscoreInclusion.from(SettingsHolder.get().getDiggoscore())),
                "compact", compact));
    }

    /**
     * Invalidates orphan/probe caches and rebuilds the artwork snapshot so a re-render reflects
     * artwork added after the warmup.
     */
    private void rescanLibrary() {
        // All three request-side caches are cleared before the probe cache, so nothing rendered
        // after this returns can come from a scan made before the refresh.
        cachedOrphanFiles = null;
        cachedRelocateOrphans = null;
        cachedArtistCleanup = null;
        invalidateFilesystemProbes();
        List<Track> tracks = allTracks.get();
        LibraryWarmup running = warmup.get();
        // Without a warmup service there is no artwork snapshot to rebuild; the next render then
        // reports the artwork count as unknown.
        if (running != null) {
            running.requestArtworkRescan(tracks);
            // Blocks until the rescan finishes, so the page rendered right after shows the new
            // missing-artwork count rather than the old one.
            running.awaitArtwork();
        }
        // Rebuild the similarity snapshot as well.
        refreshSimilarity.run();
    }

    public void handleCleanup(io.javalin.http.Context ctx) {
        renderCleanupPage(ctx, false);
    }

    public void handleCleanupRefresh(io.javalin.http.Context ctx) {
        // Refresh is a rescan followed by a fragment render, so the dashboard fragment it returns
        // reflects the cleared caches.
        rescanLibrary();
        renderCleanupPage(ctx, true);
    }

    private void renderCleanupPage(io.javalin.http.Context ctx, boolean fragment) {
        // t0, t2 and t3 split the debug timing into snapshot build and dashboard mapping; they
        // have no effect on the response.
        long t0 = System.currentTimeMillis();
        LibrarySnapshot snapshot = librarySnapshot();
        List<Track> tracks = snapshot.tracks();
        long t2 = System.currentTimeMillis();
        log.debug("Compute stats + cleaning facts: {}", DurationFormat.formatElapsed(t2 - t0));

        CleaningDashboard dashboard = snapshot.dashboard();
        // Purge rows are locked only when the license has neither unlimited sync nor any free sync
        // left (see hygieneAllowed), which is looser than the library-cleanup gate.
        boolean cleanupPurgeLocked = !hygieneAllowed();
        List<CleaningSection> cleaningSections = CleaningViewMapper.toSections(dashboard, cleanupPurgeLocked);
        LibraryQualityScore quality = LibraryQualityScore.of(
                dashboard, tracks.size(), DiggoscoreInclusion.from(SettingsHolder.get().getDiggoscore()));
        // Advice is derived from the same dashboard and score shown on the page, so the two cannot
        // disagree within one render.
        CleanupAdviceView advice = CleanupAdviceView.of(CleanupAdvice.of(dashboard, quality));
        long t3 = System.currentTimeMillis();
        log.debug("Compute cleaning: {}", DurationFormat.formatElapsed(t3 - t2));
        log.debug("TOTAL /cleanup: {}", DurationFormat.formatElapsed(t3 - t0));

        int renamedCount = 0;
        int orphansTrashedCount = 0;
        String orphansTrashedToast = "";
        // The fragment refresh ignores the renamed and orphansTrashed query params, so a toast
        // appears only on the full page load that follows a redirect.
        if (!fragment) {
            String renamedParam = ctx.queryParam("renamed");
            if (renamedParam != null && !renamedParam.isBlank()) {
                // A non-numeric value such as renamed=abc is swallowed and leaves the count at 0.
                try { renamedCount = Integer.parseInt(renamedParam); } catch (NumberFormatException ignored) {}
            }
            orphansTrashedCount = parseOrphansTrashedCount(ctx);
            orphansTrashedToast = orphansTrashedToastMessage(orphansTrashedCount);
        }

        // Both templates get the same model; the fragment replaces only the dashboard part of an
        // already loaded page.
        JteRenderer.render(templates, ctx, fragment ? "cleanup/_dashboard.jte" : "cleanup/index.jte",
                Map.of(
                        "cleaningSections", cleaningSections,
                        "totalTracks", tracks.size(),
                        "renamedCount", renamedCount,
                        "orphansTrashedCount", orphansTrashedCount,
                        "orphansTrashedToast", orphansTrashedToast,
                        "advice", advice));
    }

    /** Catalog stats from the facet service, or computed from the track list when it is unavailable. */
    private LibraryStats luceneStats(TrackLibrary lib, OptionalInt tracksNoArtwork) {
        // Playlist and tag counts always come from the library itself; only the track-level stats
        // switch source.
        int playlists = lib.playlistTree().allPlaylists().size();
        int tags = lib.myTags().size();
        FacetService service = facetService.get();
        // Without a facet service, stats are computed from lib.tracks(), and only whether the
        // artwork count is known is passed on, not its value.
        if (service == null) {
            return LibraryStats.compute(lib.tracks(), playlists, tags, tracksNoArtwork.isPresent());
        }
        return service.libraryStats(playlists, tags, tracksNoArtwork);
    }

    /** Missing-artwork count from warmup, or empty while the scan is pending. */
    private OptionalInt artworkMissing() {
        // Returns the warmup's current value without waiting, so callers get an empty result while
        // that scan runs.
        LibraryWarmup running = warmup.get();
        return running != null ? running.artworkMissing() : OptionalInt.empty();
    }

    /**
     * Filesystem probes for the cleaning dashboard: warmup cache when ready, otherwise inline gather
     * (parallel — see {@link CleanupParallelGatherer}). Result is stored back into the warmup cache.
     */
    private CleanupParallelGatherer.Facts probeFacts(
            List<Track> tracks, Path rootDir, NamingTemplate namingTemplate) {
        // The key depends on root and naming template, so changing either setting makes the cached
        // facts miss and forces a new gather.
        String key = CleanupParallelGatherer.cacheKey(rootDir, namingTemplate);
        LibraryWarmup running = warmup.get();
        if (running != null) {
            java.util.Optional<CleanupParallelGatherer.Facts> cached = running.probes().getIfKey(key);
            // Exact key hit: reuse the warmup probes with no filesystem work.
            if (cached.isPresent()) {
                return cached.get();
            }
            // If warmup is still probing, wait for it instead of starting a second set of walkers;
            // its result counts only if it was stored under this same key.
            if (!running.probes().isReady()) {
                // Warmup probes still running — reuse instead of duplicating the walkers.
                CleanupParallelGatherer.Facts warmed = running.probes().await();
                if (running.probes().getIfKey(key).isPresent()) {
                    // When warmup finished under another key (settings changed meanwhile), control
                    // falls through to the inline gather below.
                    return warmed;
                }
            }
        }
        // Page opened before warmup (or no warmup supplier): gather inline and cache for later renders.
        // Reuse any in-memory orphan scan so we do not re-walk the tree a second time in the same request.
        CleanupParallelGatherer.Facts gathered = CleanupParallelGatherer.gather(
                tracks, rootDir, namingTemplate, cachedOrphanFiles,
                SettingsHolder.get().getDuplicates().trashDirPath(),
                CleanupParallelGatherer.Facts.empty()::db);
        // Storing the inline result under the key means the next dashboard render hits the cache
        // instead of walking the tree again.
        if (running != null) {
            running.probes().store(key, gathered);
        }
        return gathered;
    }

    /**
     * Blocking artwork scan for the artwork issue row (HTMX "Scan" button). Renders the updated row
     * with values computed on the HTTP request thread.
     *
     * <p>While the warmup artwork scan is still running it waits for it; otherwise it rescans.</p>
     */
    public void handleCleanupScanArtworkRow(io.javalin.http.Context ctx) {
        try {
            TrackLibrary lib = library.get();
            List<Track> tracks = allTracks.get();
            OptionalInt missingArtwork = artworkMissing();
            LibraryWarmup running = warmup.get();
            // With warmup: wait for a scan that is still running, or start a new one once the last
            // has finished; either way the count is read afterwards.
            if (running != null) {
                if (!running.artworkReady()) {
                    running.awaitArtwork();
                } else {
                    running.scanArtwork(tracks);
                }
                missingArtwork = running.artworkMissing();
            } else {
                // Without warmup the count is computed directly: for example 1200 tracks with 1150
                // having artwork gives OptionalInt.of(50).
                missingArtwork = OptionalInt.of(tracks.size() - ArtworkIndex.build(tracks).countWithArtwork());
            }
            LibraryStats stats = luceneStats(lib, missingArtwork);
            renderCleaningRow(ctx, CleaningViewMapper.toItem(cleaningService.artworkIssue(tracks, stats)));
        } catch (Exception e) {
            log.warn("Artwork scan failed: {}", e.getMessage());
            ctx.status(500).contentType("text/html")
                    .result("<p class=\"stat-missing-pending\">"
                            + Messages.t("error.scan_failed") + "</p>");
        }
    }

    private void renderCleaningRow(io.javalin.http.Context ctx, CleaningItem item) {
        JteRenderer.render(templates, ctx, "cleanup/_table_row.jte", Map.of("item", item));
    }

    // ------------------------------------------------------------------
    // Key normalization
    // ------------------------------------------------------------------

    public void handleNormalizeKeysPreview(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        // The preview only reads tracks, so it needs the maintenance backend but no license check;
        // the license state only sets the creditsLocked flag.
        var normalizer = new KeyNormalizer();
        NormalizationPreview preview = normalizer.preview(library.get().tracks());
        JteRenderer.render(templates, ctx, "cleanup/normalize_keys_preview.jte", Map.of(
                "changes", preview.changes(),
                "totalTracks", preview.totalTracks(),
                "creditsLocked", !libraryCleanupAllowed()));
    }

    public void handleNormalizeKeysApply(io.javalin.http.Context ctx) {
        // Demo refusal comes first, then the backend check, then the license, so each refusal
        // writes its own response and stops.
        if (webWrites.refuseIfDemo(ctx)) return;
        if (!requireMaintenance(ctx)) return;
        if (!libraryCleanupAllowed()) {
            JteRenderer.render(templates, ctx, "cleanup/normalize_keys_result.jte", Map.of(
                    "normalized", 0,
                    "backupPath", "",
                    "error", Messages.t("error.cleanup_club_only")));
            return;
        }
        var normalizer = new KeyNormalizer();
        // The preview is recomputed here rather than taken from the page, so the apply acts on the
        // current keys.
        NormalizationPreview preview = normalizer.preview(library.get().tracks());
        // Nothing to normalize renders a zero result with no error, without entering the write
        // path.
        if (preview.isEmpty()) {
            JteRenderer.render(templates, ctx, "cleanup/normalize_keys_result.jte", Map.of(
                    "normalized", 0,
                    "backupPath", "",
                    "error", ""));
            return;
        }
        // Write through the maintenance port; failures render the result template with a message.
        int[] normalizedRef = {0};
        // Failures re-render the result template: schema drift and a locked library get their own
        // messages, and anything else gets the generic one.
        if (!webWrites.run(ctx, WriteResponse.wizard((c, msg) ->
                        JteRenderer.render(templates, c, "cleanup/normalize_keys_result.jte", Map.of(
                                "normalized", 0, "backupPath", "", "error", msg)),
                        e -> {
                            if (e instanceof SchemaDriftException) {
                                return Messages.t("error.schema_drift");
                            }
                            if (e instanceof LibraryLockedException) {
                                return Messages.t("error.rekordbox_running_normalize");
                            }
                            return Messages.t("error.generic");
                        }), log, () -> {
            // The one-element array carries the report count out of the lambda, which can only
            // capture effectively final locals.
            NormalizationReport report = library.get().maintenance().orElseThrow().normalizeKeys(preview);
            normalizedRef[0] = report.normalized();
        })) return;
        int normalized = normalizedRef[0];
        // Only a real change triggers the index rebuild, cache reset and similarity refresh; zero
        // rewrites fall back to the result template.
        if (normalized > 0) {
            trackIndexSync.get().rebuild();
            invalidateCaches.run();
            refreshSimilarity.run();
            // HX-Redirect makes HTMX do a full page load of /cleanup so the cleaning dashboard
            // is freshly computed after the rebuild.
            ctx.header("HX-Redirect", "/cleanup");
        } else {
            JteRenderer.render(templates, ctx, "cleanup/normalize_keys_result.jte", Map.of(
                    "normalized", 0,
                    "backupPath", "",
                    "error", ""));
        }
    }

    // ------------------------------------------------------------------
    // Genre cleanup
    // ------------------------------------------------------------------

    public void handleGenresPage(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        try {
            // A ready snapshot is the one the dashboard reads, so the page lists the same clusters
            // that produced the dashboard count.
            CleanupSimilarityIndex.Snapshot snap = similarityIndex.snapshot();
            GenreStats stats;
            if (snap.ready()) {
                // Same snapshot the dashboard reads.
                stats = snap.genreStats();
            } else {
                // Async warmup still running: compute from the live library.
                TrackLibrary lib = library.get();
                // Fallback while the index is warming: genres with counts come from the live
                // library, with dismissed groups applied through the dismissal store.
                stats = new GenreStatsComputer()
                        .compute(lib.genresWithTrackCounts(allTracks.get()), GenreDismissalStore.get());
            }
            List<GenreCluster> clusters = GenreCluster.from(stats);
            // Case-insensitive name order; genres without a name go last instead of failing the
            // comparator.
            List<GenreRecord> sorted = stats.genres().stream()
                    .sorted(java.util.Comparator.comparing(
                            GenreRecord::name, java.util.Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                    .toList();
            JteRenderer.render(templates, ctx, "cleanup/genres.jte", Map.of(
                    "clusters", clusters,
                    "genres", sorted,
                    "stats", stats,
                    "creditsLocked", !libraryCleanupAllowed()));
        } catch (Exception e) {
            WebWriteExceptions.generic(ctx, log, e);
        }
    }

    /**
     * Max track rewrites per HTTP request. One track can carry several merge pairs, so this is a
     * track budget — not the pair-list size.
     */
    static int genreNormalizeTrackLimit() {
        // Per-request track budget for the genre wizard; handleGenreNormalizeApply uses it as
        // maxTracks.
        return GENRE_NORMALIZE_BATCH_CAP;
    }

    /**
     * How many ranked pairs the "Apply to all" button may process this turn without exceeding the
     * per-request track budget or the caller's remaining credit headroom.
     */
    static int genreNormalizeApplyAllPairCount(
            List<GenreNormalizeApplyService.Pair> pairs,
            int creditRemaining) {
        // The result is the smaller of what fits under the track cap and the credit left, never
        // negative. Example: 7 pairs fit, creditRemaining -3 gives min(7, 0) = 0; creditRemaining
        // 4 gives 4.
        int fitting = GenreNormalizeApplyService.pairsFittingCap(pairs, GENRE_NORMALIZE_BATCH_CAP);
        return Math.min(fitting, Math.max(0, creditRemaining));
    }

    /**
     * Post-apply redirect target. Folds back to {@code /cleanup} once the library is normalized,
     * otherwise re-renders the wizard with outcome params so progress survives a reload.
     */
    static String genreNormalizeRedirectAfterApply(
            boolean done,
            int applied,
            int failed,
            int pairsApplied) {
        // Example: done=false, applied=120, failed=2, pairsApplied=5 yields
        // /cleanup/genre-normalize?applied=120&failed=2&pairs=5.
        if (done) {
            return "/cleanup";
        }
        return "/cleanup/genre-normalize?applied=" + applied
                + "&failed=" + failed + "&pairs=" + pairsApplied;
    }

    /** Redirect-driven wizard for genre merges — lists ranked pairs from a fresh library scan. */
    public void handleGenreNormalizePage(io.javalin.http.Context ctx) {
        // Pairs come from a fresh scan of allTracks on every render, so pairs applied earlier drop
        // out without any cache.
        List<GenreNormalizeApplyService.Pair> pairs =
                new GenreNormalizeApplyService().listPairs(allTracks.get());
        int trackTotal = pairs.stream().mapToInt(GenreNormalizeApplyService.Pair::count).sum();
        boolean locked = !libraryCleanupAllowed();
        // Outcome params come from the previous apply's redirect; missing, negative or malformed
        // values read as 0.
        int appliedCount = parseNonNegative(ctx.queryParam("applied"));
        // Integer.MAX_VALUE as credit means only the per-request track cap limits the apply-all
        // count on this page.
        int applyAllPairs = genreNormalizeApplyAllPairCount(pairs, Integer.MAX_VALUE);
        Map<String, Object> model = new HashMap<>();
        model.put("pairs", pairs);
        model.put("pairCount", pairs.size());
        model.put("trackTotal", trackTotal);
        model.put("batchCap", GENRE_NORMALIZE_BATCH_CAP);
        model.put("applyAllCount", applyAllPairs);
        model.put("creditsLocked", locked);
        model.put("appliedCount", appliedCount);
        model.put("failedCount", parseNonNegative(ctx.queryParam("failed")));
        JteRenderer.render(templates, ctx, "cleanup/genre_normalize.jte", model);
    }

    /**
     * Trims before parsing and clamps to zero. Example: " 7 " gives 7, "-4" gives 0, "x" gives 0.
     */
    private static int parseNonNegative(String raw) {
        if (raw == null) return 0;
        try {
            return Math.max(0, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Applies the selected pairs (or all pairs when {@code all=true}) up to the per-request track
     * limit, then redirects back to the wizard, or to {@code /cleanup} once no pairs remain.
     */
    public void handleGenreNormalizeApply(io.javalin.http.Context ctx) {
        if (!requireLibraryCleanup(ctx)) return;
        // all=true skips pair parsing and passes null as the wanted set; otherwise at least one
        // valid pair is required, or the answer is 400.
        boolean all = "true".equalsIgnoreCase(ctx.formParam("all"));
        Collection<GenreNormalizeApplyService.PairKey> selected = all ? null : parseGenreNormalizePairs(ctx);
        if (!all && (selected == null || selected.isEmpty())) {
            ctx.status(400).contentType("text/plain")
                    .result(Messages.t("cleanup.genre_normalize.none_selected"));
            return;
        }
        // The pair budget is unbounded, so within a request only the track limit of
        // GENRE_NORMALIZE_BATCH_CAP stops the batch.
        int maxPairs = Integer.MAX_VALUE;
        List<Track> tracks = allTracks.get();
        int maxTracks = genreNormalizeTrackLimit();
        int pairBudget = maxPairs;
        Collection<GenreNormalizeApplyService.PairKey> wanted = selected;
        GenreNormalizeApplyService.BatchResult[] resultRef = new GenreNormalizeApplyService.BatchResult[1];
        long started = System.nanoTime();
        // The service rewrites tracks through the library writer inside the coordinated write; the
        // result leaves the lambda through resultRef.
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () ->
                resultRef[0] = new GenreNormalizeApplyService().applyPairs(
                        library.get().writer(), tracks, wanted, maxTracks, pairBudget))) {
            return;
        }
        GenreNormalizeApplyService.BatchResult result = resultRef[0];
        // A write that reports success but leaves no result answers 500 instead of redirecting
        // with made-up counts.
        if (result == null) {
            ctx.status(500).result(Messages.t("error.generic"));
            return;
        }
        // Index rebuild, cache reset and similarity refresh happen only when at least one track
        // changed.
        if (result.applied() > 0) {
            trackIndexSync.get().rebuild();
            invalidateCaches.run();
            refreshSimilarity.run();
        }
        long ms = (System.nanoTime() - started) / 1_000_000;
        DiggoLog.info(
                log, DiggoLog.Kind.CLEANUP,
                "Normalized genres on {} track(s) / {} pair(s) ({} failed) in {}",
                result.applied(), result.pairsApplied(), result.failed(),
                DurationFormat.formatElapsed(ms));
        GenreNormalizeToastTrigger.trigger(ctx, result.pairResults());
        // "Done" is judged by listing pairs again after the write, so the wizard leaves to
        // /cleanup only when nothing remains to merge.
        boolean done = new GenreNormalizeApplyService().listPairs(allTracks.get()).isEmpty();
        ctx.header("HX-Redirect", genreNormalizeRedirectAfterApply(
                done, result.applied(), result.failed(), result.pairsApplied()));
        ctx.status(200);
    }

    /**
     * Parses {@code from} + {@code to} (single row) and/or repeated {@code pair} values shaped
     * {@code variantName + SEPARATOR + canonicalName} (dedup by {@link GenreNormalizeApplyService.PairKey}).
     */
    static java.util.Collection<GenreNormalizeApplyService.PairKey> parseGenreNormalizePairs(
            io.javalin.http.Context ctx) {
        // A LinkedHashSet keeps the submitted order and drops a pair sent both as from/to and as a
        // pair value.
        java.util.LinkedHashSet<GenreNormalizeApplyService.PairKey> keys = new java.util.LinkedHashSet<>();
        String singleFrom = ctx.formParam("from");
        String singleTo = ctx.formParam("to");
        // The single-row form needs both fields non-blank; both are trimmed, whereas pair values
        // are used untrimmed.
        if (singleFrom != null && !singleFrom.isBlank() && singleTo != null && !singleTo.isBlank()) {
            keys.add(GenreNormalizeApplyService.PairKey.of(singleFrom.trim(), singleTo.trim()));
        }
        for (String raw : ctx.formParams("pair")) {
            if (raw == null || raw.isBlank()) continue;
            int sep = raw.indexOf(GENRE_NORMALIZE_PAIR_SEP);
            // The separator must have at least one character on each side: a value that starts or
            // ends with it is skipped, as is one without it (indexOf gives -1).
            if (sep <= 0 || sep >= raw.length() - 1) {
                continue;
            }
            keys.add(GenreNormalizeApplyService.PairKey.of(raw.substring(0, sep), raw.substring(sep + 1)));
        }
        return keys;
    }

    public void handleGenreClusterDetail(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        String canonicalId = ctx.pathParam("canonicalId");
        // Lookup accepts the cluster's canonical id or any variant id; see findGenreCluster.
        GenreCluster cluster = findGenreCluster(canonicalId);
        if (cluster == null) {
            ctx.status(404).result(Messages.t("error.cluster_not_found"));
            return;
        }
        JteRenderer.render(templates, ctx, "cleanup/genres_cluster_detail.jte", Map.of(
                "cluster", cluster,
                "creditsLocked", !libraryCleanupAllowed()));
    }

    public void handleGenreClusterApply(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        if (!requireLibraryCleanup(ctx)) return;
        String canonicalId = ctx.pathParam("canonicalId");
        GenreCluster cluster = findGenreCluster(canonicalId);
        if (cluster == null) {
            ctx.status(404).result(Messages.t("error.cluster_not_found"));
            return;
        }
        String keepIdParam = ctx.formParam("keepId");
        String targetGenreName = ctx.formParam("targetGenreName");

        // Resolve the merge target: explicit targetGenreName > explicit keepId > cluster suggestion.
        String keepId;
        try {
            // A typed target name wins, resolved case-insensitively to an existing genre id; an
            // unknown name throws and becomes a 400 carrying the message.
            if (targetGenreName != null && !targetGenreName.isBlank()) {
                keepId = resolveGenreIdByName(targetGenreName.trim())
                        .orElseThrow(() -> new IllegalArgumentException(
                                Messages.t("cleanup.genres.target_not_found", targetGenreName.trim())));
            } else if (keepIdParam != null && !keepIdParam.isBlank()) {
                // An explicit keepId is used as given and is not checked against the cluster's
                // variants.
                keepId = keepIdParam;
            } else {
                keepId = cluster.suggestedCanonical().id();
            }
        } catch (IllegalArgumentException e) {
            ctx.status(400).result(e.getMessage());
            return;
        }
        // Every variant except the kept one becomes a merge source; if keepId is not a variant of
        // the cluster, all variants are sources.
        List<String> sourceIds = cluster.variants().stream()
                .map(v -> v.genre().id())
                .filter(id -> !id.equals(keepId))
                .toList();
        // A cluster whose only variant is the kept genre has nothing to merge and answers 400
        // rather than issuing an empty write.
        if (sourceIds.isEmpty()) {
            ctx.status(400).result(Messages.t("cleanup.genres.nothing_to_merge"));
            return;
        }
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log,
                () -> library.get().maintenance().orElseThrow().mergeGenreCluster(keepId, sourceIds))) return;
        // Merging moves tracks between genres, so the track index is rebuilt before caches and the
        // similarity snapshot are refreshed.
        trackIndexSync.get().rebuild();
        invalidateCaches.run();
        refreshSimilarity.run();
        // Return empty fragment — HTMX removes the cluster block from the page
        ctx.contentType("text/html").result("");
    }

    public void handleGenreClusterSkip(io.javalin.http.Context ctx) {
        String canonicalId = ctx.pathParam("canonicalId");
        GenreCluster cluster = findGenreCluster(canonicalId);
        // An unknown id is ignored and still answers with an empty fragment, so a double click on
        // Skip does not fail.
        if (cluster != null) {
            List<String> ids = cluster.variants().stream()
                    .map(v -> v.genre().id()).toList();
            // All variant ids are dismissed as one group; the refresh that follows removes the
            // cluster from the cached snapshot.
            GenreDismissalStore.get().dismissGroup(ids);
            refreshSimilarity.run();
        }
        ctx.contentType("text/html").result("");
    }

    /**
     * Same source choice as the genres page, so a cluster id taken from that page resolves against
     * the same grouping.
     */
    private GenreCluster findGenreCluster(String canonicalId) {
        CleanupSimilarityIndex.Snapshot snap = similarityIndex.snapshot();
        GenreStats stats;
        if (snap.ready()) {
            stats = snap.genreStats();
        } else {
            // Async warmup still running: compute from the live library.
            stats = new GenreStatsComputer()
                    .compute(library.get().genresWithTrackCounts(allTracks.get()), GenreDismissalStore.get());
        }
        // The first cluster whose canonical id or any variant id equals the given id wins; null
        // when none match.
        return GenreCluster.from(stats).stream()
                .filter(c -> c.canonicalId().equals(canonicalId)
                        || c.variants().stream().anyMatch(v -> v.genre().id().equals(canonicalId)))
                .findFirst().orElse(null);
    }

    private Optional<String> resolveGenreIdByName(String name) {
        // Genres without a name are skipped; the first case-insensitive match wins when names
        // differ only by case.
        return library.get().genres().stream()
                .filter(g -> g.name() != null && g.name().equalsIgnoreCase(name))
                .map(g -> g.id())
                .findFirst();
    }

    // ------------------------------------------------------------------
    // Per-value editor: rename / merge / delete
    // ------------------------------------------------------------------

    public void handleGenreRename(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        if (!requireLibraryCleanup(ctx)) return;
        String genreId = ctx.pathParam("id");
        String newName;
        try {
            // JSON parse errors and a non-string newName (ClassCastException) both end as a 400
            // JSON error before any write.
            String bodyStr = ctx.body();
            Map<String, Object> body = parseJsonBody(bodyStr);
            newName = (String) body.get("newName");
        } catch (Exception e) {
            ctx.status(400).json(Map.of("success", false, "error", e.getMessage()));
            return;
        }
        // Write failures answer 400 JSON with the exception message, the same shape as the parse
        // failure above.
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) ->
                c.status(400).json(Map.of("success", false, "error", e.getMessage()))), log,
                () -> library.get().maintenance().orElseThrow().renameGenre(genreId, newName))) return;
        trackIndexSync.get().rebuild();
        invalidateCaches.run();
        refreshSimilarity.run();
        ctx.json(Map.of("success", true, "newName", newName));
    }

    public void handleGenreMerge(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        if (!requireLibraryCleanup(ctx)) return;
        String sourceId = ctx.pathParam("id");
        String targetId = ctx.pathParam("targetId");
        GenreMergeReport[] reportRef = new GenreMergeReport[1];
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) ->
                c.status(400).json(Map.of("success", false, "error", e.getMessage()))), log,
                () -> reportRef[0] = library.get().maintenance().orElseThrow().mergeGenres(sourceId, targetId))) return;
        // Only a merge that moved tracks rebuilds the index; caches and similarity are refreshed
        // even when none moved.
        if (reportRef[0].tracksMerged() > 0) {
            trackIndexSync.get().rebuild();
        }
        invalidateCaches.run();
        refreshSimilarity.run();
        ctx.json(Map.of("success", true, "tracksMerged", reportRef[0].tracksMerged()));
    }

    public void handleGenreDelete(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        if (!requireLibraryCleanup(ctx)) return;
        String genreId = ctx.pathParam("id");
        GenreDeleteReport[] reportRef = new GenreDeleteReport[1];
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) ->
                c.status(400).json(Map.of("success", false, "error", e.getMessage()))), log,
                () -> reportRef[0] = library.get().maintenance().orElseThrow().deleteGenre(genreId))) return;
        // Deleting the genre alone does not rebuild the track index; only the with-tracks variant
        // below does that when tracks were affected.
        invalidateCaches.run();
        refreshSimilarity.run();
        ctx.json(Map.of("success", true, "deletedId", reportRef[0].genreId()));
    }

    public void handleGenreDeleteWithTracks(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        if (!requireLibraryCleanup(ctx)) return;
        String genreId = ctx.pathParam("id");
        GenreDeleteReport[] reportRef = new GenreDeleteReport[1];
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) ->
                c.status(400).json(Map.of("success", false, "error", e.getMessage()))), log,
                () -> reportRef[0] = library.get().maintenance().orElseThrow().deleteGenreWithTracks(genreId))) return;
        // tracksAffected counts the tracks whose genre was cleared; zero skips the index rebuild.
        if (reportRef[0].tracksAffected() > 0) {
            trackIndexSync.get().rebuild();
        }
        invalidateCaches.run();
        refreshSimilarity.run();
        ctx.json(Map.of("success", true, "deletedId", reportRef[0].genreId(),
                "tracksCleared", reportRef[0].tracksAffected()));
    }

    // ------------------------------------------------------------------
    // Empty folders
    // ------------------------------------------------------------------

    /**
     * Lists empty subdirectories under the configured music root; the delete action removes them.
     */
    public void handleEmptyFoldersPage(io.javalin.http.Context ctx) {
        Path rootDir = EffectivePaths.of(SettingsHolder.get()).musicRoot();
        // A missing or non-directory root renders the page with rootConfigured=false and no paths
        // instead of an error.
        boolean rootConfigured = Files.isDirectory(rootDir);
        List<String> paths = List.of();
        if (rootConfigured) {
            try {
                // Paths come from listEmptySortedForDeletion and are shown absolute and normalized
                // in that order.
                paths = EmptyFolders.listEmptySortedForDeletion(rootDir).stream()
                        .map(p -> p.toAbsolutePath().normalize().toString())
                        .toList();
            } catch (java.io.IOException e) {
                WebWriteExceptions.generic(ctx, log, e);
                return;
            }
        }
        JteRenderer.render(templates, ctx, "cleanup/empty_folders.jte", Map.of(
                "paths", paths,
                "rootConfigured", rootConfigured,
                "tools", pageTools(CleaningActionKind.DELETE_EMPTY_FOLDERS, paths.size())));
    }

    public void handleDeleteEmptyFolders(io.javalin.http.Context ctx) {
        Path rootDir = EffectivePaths.of(SettingsHolder.get()).musicRoot();
        // Re-checked on the write path because the root may have changed since the page was
        // rendered.
        if (!Files.isDirectory(rootDir)) {
            ctx.status(400).result(Messages.t("error.root_dir_inaccessible"));
            return;
        }
        // Deletion runs inside a coordinated write, so it is serialized with other writes and
        // failures use the plain error response.
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log,
                () -> EmptyFolders.deleteEmpty(rootDir))) return;
        // Invalidate the cached probe so empty folders disappear from the cleaning dashboard
        // on the redirect.
        invalidateFilesystemProbes();
        ctx.header("HX-Redirect", "/cleanup");
        ctx.status(200);
    }

    // ------------------------------------------------------------------
    // Orphan files
    // ------------------------------------------------------------------

    public void handleOrphanFilesPage(io.javalin.http.Context ctx) {
        Path rootDir = EffectivePaths.of(SettingsHolder.get()).musicRoot();
        Path trashDir = SettingsHolder.get().getDuplicates().trashDirPath();
        // Without a usable root nothing is scanned, and neither cache is touched.
        boolean rootConfigured = Files.isDirectory(rootDir);
        List<Path> orphans = List.of();
        if (rootConfigured) {
            try {
                // A failed scan is logged and treated as no orphans; that empty list is still
                // cached below and shown.
                orphans = OrphanFileFinder.find(rootDir, library.get().tracks(), trashDir);
            } catch (Exception e) {
                log.warn("Orphan files scan failed: {}", e.getMessage());
                orphans = List.of();
            }
            // The result is stored both here and in the warmup probe cache, so the dashboard count
            // matches the page on the next /cleanup.
            cachedOrphanFiles = orphans;
            rememberOrphanFilesInProbeCache(orphans);
        }
        // Each entry keeps the path relative to the root for display, the absolute path, and a
        // size string; an unreadable size shows "?".
        List<OrphanEntry> entries = orphans.stream()
                .map(p -> new OrphanEntry(
                        rootDir.relativize(p).toString(),
                        p.toAbsolutePath().normalize().toString(),
                        formatFileSize(p)))
                .toList();
        int orphansTrashedCount = parseOrphansTrashedCount(ctx);
        JteRenderer.render(templates, ctx, "cleanup/orphan_files.jte", Map.of(
                "entries", entries,
                "scanned", rootConfigured,
                "tools", pageTools(CleaningActionKind.ORPHAN_FILES_PAGE, entries.size()),
                "creditsLocked", false,
                "orphansTrashedCount", orphansTrashedCount,
                "orphansTrashedToast", orphansTrashedToastMessage(orphansTrashedCount)));
    }

    public void handleOrphanFilesTrash(io.javalin.http.Context ctx) {
        // Refuses in demo mode before any filesystem access.
        if (webWrites.refuseIfDemo(ctx)) return;
        Path rootDir = EffectivePaths.of(SettingsHolder.get()).musicRoot();
        if (!Files.isDirectory(rootDir)) {
            ctx.status(400).result(Messages.t("error.root_dir_missing"));
            return;
        }
        Path trashDir = SettingsHolder.get().getDuplicates().trashDirPath();
        if (trashDir == null) {
            ctx.status(400).result(Messages.t("error.trash_dir_missing"));
            return;
        }
        // The query string wins over the form field; with neither present the request trashes
        // every orphan.
        String relativePath = firstNonBlank(
                ctx.queryParam("path"),
                ctx.formParam("path"));
        List<Path> orphans;
        try {
            // Orphans are found again rather than taken from the cache, so a path is trashed only
            // if it is still an orphan now.
            orphans = OrphanFileFinder.find(rootDir, library.get().tracks(), trashDir);
        } catch (Exception e) {
            log.error("Failed to move orphan files to trash", e);
            WebWriteExceptions.generic(ctx, log, e);
            return;
        }
        if (relativePath != null) {
            // When the path is not an orphan, the cause is worked out again: a path that escapes
            // the root answers 400, and a path inside the root that is not a current orphan
            // answers 404.
            Path toTrash = resolveOrphanUnderRoot(rootDir, relativePath, orphans);
            if (toTrash == null) {
                Path rootAbs = rootDir.toAbsolutePath().normalize();
                Path attempted = rootAbs.resolve(relativePath).normalize();
                if (!attempted.startsWith(rootAbs)) {
                    ctx.status(400).result(Messages.t("error.orphan_path_invalid"));
                } else {
                    ctx.status(404).result(Messages.t("error.orphan_not_found"));
                }
                return;
            }
            long t0 = System.nanoTime();
            // The trash directory is created on demand; the target name avoids clashing with files
            // already in the trash.
            if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
                java.nio.file.Files.createDirectories(trashDir);
                Path target = resolveOrphanTrashTarget(trashDir, toTrash.getFileName().toString());
                // ATOMIC_MOVE throws when the move cannot be atomic, for example across file
                // stores, and that failure goes to the plain error response.
                Files.move(toTrash, target, StandardCopyOption.ATOMIC_MOVE);
            })) return;
            long elapsedMs = (System.nanoTime() - t0) / 1_000_000;
            DiggoLog.info(log, DiggoLog.Kind.CLEANUP, "Moved 1 orphan file to trash in {}",
                    DurationFormat.formatElapsed(elapsedMs));
            invalidateFilesystemProbes();
            // A single-file trash returns to the orphan page with a count of 1 for the toast; the
            // bulk path below returns to /cleanup.
            ctx.header("HX-Redirect", "/cleanup/orphan-files?orphansTrashed=1");
            return;
        }
        long t0 = System.nanoTime();
        int[] movedCount = {0};
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
            java.nio.file.Files.createDirectories(trashDir);
            // Per-file failures, including non-atomic moves, are logged and skipped, so one bad
            // file does not stop the rest; only movedCount reflects what moved.
            for (Path orphan : orphans) {
                try {
                    Path target = resolveOrphanTrashTarget(trashDir, orphan.getFileName().toString());
                    Files.move(orphan, target, StandardCopyOption.ATOMIC_MOVE);
                    movedCount[0]++;
                } catch (java.io.IOException e) {
                    log.warn("Failed to move orphan file to trash: {}", orphan, e);
                }
            }
        })) return;
        long elapsedMs = (System.nanoTime() - t0) / 1_000_000;
        if (movedCount[0] > 0) {
            DiggoLog.info(log, DiggoLog.Kind.CLEANUP,
                    "Moved {} orphan file(s) to trash in {}",
                    movedCount[0], DurationFormat.formatElapsed(elapsedMs));
        }
        // The probes are invalidated even when nothing moved; the redirect carries the count only
        // when it is positive.
        invalidateFilesystemProbes();
        if (movedCount[0] > 0) {
            ctx.header("HX-Redirect", "/cleanup?orphansTrashed=" + movedCount[0]);
        } else {
            ctx.header("HX-Redirect", "/cleanup");
        }
    }

    // ------------------------------------------------------------------
    // Orphan artists
    // ------------------------------------------------------------------

    public void handleOrphanArtistsPage(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        try {
            // The listing needs no license; only the delete below checks hygieneAllowed.
            List<Artist> artists = library.get().listOrphanArtists();
            JteRenderer.render(templates, ctx, "cleanup/orphan_artists.jte", Map.of(
                    "artists", artists,
                    "tools", pageTools(CleaningActionKind.DELETE_ORPHAN_ARTISTS, artists.size())));
        } catch (Exception e) {
            log.error("Failed to list orphan artists", e);
            WebWriteExceptions.generic(ctx, log, e);
        }
    }

    public void handleOrphanArtistsDelete(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        // Hygiene writes need only some sync allowance, not unlimited sync.
        if (!requireHygiene(ctx)) return;
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) -> {
            if (e instanceof LibraryLockedException) {
                c.status(409).result(Messages.t("error.rekordbox_running"));
            } else {
                WebWriteExceptions.generic(c, log, e);
            }
        }), log, () -> library.get().maintenance().orElseThrow().deleteOrphanArtists())) return;
        // After deleting rows the library is reopened, then caches are dropped, before HTMX loads
        // /cleanup.
        reopenLibrary.run();
        invalidateCaches.run();
        ctx.header("HX-Redirect", "/cleanup");
        ctx.status(200);
    }

    // ------------------------------------------------------------------
    // Empty playlists
    // ------------------------------------------------------------------

    public void handleEmptyPlaylistsPage(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        try {
            TrackLibrary lib = library.get();
            // A library without a playlist port yields an empty list; the tree used for folder
            // paths includes empty playlists so each one can be placed.
            List<EmptyPlaylist> playlists = lib.playlists().map(PlaylistPort::emptyPlaylists).orElse(List.of());
            PlaylistTree tree = lib.playlistsIncludingEmpty();
            Map<String, String> folderPaths = new java.util.LinkedHashMap<>();
            for (EmptyPlaylist pl : playlists) {
                String path = tree.folderPath(pl.id());
                // A playlist with no folder path maps to "" so the template always finds a value.
                folderPaths.put(pl.id(), path != null ? path : "");
            }
            JteRenderer.render(templates, ctx, "cleanup/empty_playlists.jte", Map.of(
                    "playlists", playlists,
                    "folderPaths", folderPaths,
                    "tools", pageTools(CleaningActionKind.DELETE_EMPTY_PLAYLISTS, playlists.size())));
        } catch (Exception e) {
            log.error("Failed to list empty playlists", e);
            WebWriteExceptions.generic(ctx, log, e);
        }
    }

    public void handleEmptyPlaylistsDelete(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        if (!requireHygiene(ctx)) return;
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) -> {
            if (e instanceof LibraryLockedException) {
                c.status(409).result(Messages.t("error.rekordbox_running"));
            } else {
                WebWriteExceptions.generic(c, log, e);
            }
        }), log, () -> library.get().maintenance().orElseThrow().deleteAllEmptyPlaylists())) return;
        reopenLibrary.run();
        invalidateCaches.run();
        ctx.header("HX-Redirect", "/cleanup");
        ctx.status(200);
    }

    // ------------------------------------------------------------------
    // Database hygiene (playlists + entity soft-deleted rows)
    // ------------------------------------------------------------------

    public void handleHygieneClean(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        if (!requireHygiene(ctx)) return;
        // The purge policy and the empty-playlists flag both come from current settings, read once
        // before the write.
        PurgeSettings p = SettingsHolder.get().getPurge();
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) -> {
            if (e instanceof LibraryLockedException) {
                c.status(409).result(Messages.t("error.rekordbox_running"));
            } else {
                WebWriteExceptions.generic(c, log, e);
            }
        }), log, () -> library.get().maintenance().orElseThrow().cleanDatabaseHygiene(
                PurgeSettingsPolicies.toPolicy(p),
                p.isEmptyPlaylists()))) return;
        reopenLibrary.run();
        invalidateCaches.run();
        ctx.header("HX-Redirect", "/cleanup");
        ctx.status(200);
    }

    // ------------------------------------------------------------------
    // Deleted tracks (delegated)
    // ------------------------------------------------------------------

    public void handleDeletedTracksPage(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        // Only the page checks the maintenance backend; the fragment below delegates directly.
        tracks.get().handleDeletedTracksPage(ctx);
    }

    public void handleDeletedTracksFragment(io.javalin.http.Context ctx) {
        tracks.get().handleDeletedTracksFragment(ctx);
    }

    public void handleDeletedTracksPurgeAll(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        if (!requireHygiene(ctx)) return;
        // Purged files go to the trash directory from the duplicates settings.
        Path trashDir = SettingsHolder.get().getDuplicates().trashDirPath();
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) -> {
            if (e instanceof LibraryLockedException) {
                c.status(409).result(Messages.t("error.rekordbox_running_purge"));
            } else {
                WebWriteExceptions.generic(c, log, e);
            }
        }), log, () -> library.get().maintenance().orElseThrow().purgeDeletedTracks(trashDir))) return;
        reopenLibrary.run();
        invalidateCaches.run();
        ctx.header("HX-Redirect", "/cleanup");
        ctx.status(200);
    }

    // ------------------------------------------------------------------
    // Artist cleanup (full-library, on-demand)
    // ------------------------------------------------------------------

    /**
     * Renders the artist cluster list at {@code /cleanup/artists} from the cached snapshot, computing
     * it first when absent. A plain page load drops the cached snapshot and groups again; only the
     * page opened after the SSE grouping or an apply (from=scan) reuses it.
     */
    public void handleArtistCleanupIndex(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        // Any load without from=scan drops the cached grouping, so a plain visit always regroups.
        if (!"scan".equals(ctx.queryParam("from"))) {
            cachedArtistCleanup = null;
        }
        ArtistCleanupSnapshot snap = artistSnapshot();
        List<ArtistCluster> clusters = snap.clusters();
        // HIGH-confidence clusters are the ones the bulk button applies; the count tells the user
        // how many it would merge.
        int highConfidenceCount = (int) clusters.stream()
                .filter(c -> c.confidence() == ArtistCluster.Confidence.HIGH).count();
        boolean artistApplyLocked = !libraryCleanupAllowed();
        // All applies are scoped to distinct clusters → the bulk button shares the single-action gate.
        boolean artistBulkLocked = artistApplyLocked;
        JteRenderer.render(templates, ctx, "cleanup/artists_index.jte", Map.of(
                "clusters", clusters,
                "highConfidenceCount", highConfidenceCount,
                "totalAffectedTracks", clusters.stream().mapToInt(ArtistCluster::totalTracks).sum(),
                "artistApplyLocked", artistApplyLocked,
                "artistBulkLocked", artistBulkLocked));
    }

    /**
     * Runs the artist grouping and streams one SSE {@code phase} event per matcher phase, then a
     * {@code done} event (or {@code error} on failure). The result is cached so
     * {@link #artistSnapshot()} returns it without regrouping.
     */
    public void handleArtistCleanupProgress(SseClient client) {
        try {
            // The listener turns each phase into one SSE event and stops sending once the client
            // disconnects; the grouping itself runs to the end and is cached anyway.
            cachedArtistCleanup = analyzeArtists((phase, i, total) -> {
                if (client.terminated()) return;
                Map<String, Object> data = new java.util.LinkedHashMap<>();
                data.put("phase", phase);
                data.put("index", i);
                data.put("total", total);
                client.sendEvent("phase", data);
            });
            // done is sent only to a live client; a disconnected one just leaves the cached result
            // for the next page load.
            if (!client.terminated()) {
                // An event without a data line is never dispatched by an EventSource, so the end
                // carries an empty JSON object.
                client.sendEvent("done", "{}");
            }
        } catch (Exception e) {
            // A null exception message is replaced by a fixed text so the error event still
            // carries a data line.
            log.warn("Artist grouping progress failed: {}", e.getMessage());
            if (!client.terminated()) {
                client.sendEvent("error", e.getMessage() != null ? e.getMessage() : "scan failed");
            }
        } finally {
            // Closing in finally ends the stream on success and on failure; a client that already
            // disconnected is left alone.
            if (!client.terminated()) {
                client.close();
            }
        }
    }

    public void handleArtistClusterDetail(io.javalin.http.Context ctx) {
        String canonicalId = ctx.pathParam("canonicalId");
        ArtistCleanupSnapshot snap = artistSnapshot();
        // Reads the cached grouping or computes it, so opening a detail row does not force a
        // regroup when the list was just shown.
        ArtistCluster cluster = snap.findCluster(canonicalId).orElse(null);
        if (cluster == null) {
            ctx.status(404).result(Messages.t("error.cluster_not_found"));
            return;
        }
        JteRenderer.render(templates, ctx, "cleanup/artists_cluster_detail.jte", Map.of(
                "cluster", cluster,
                "samplesByVariantId", snap.samplesByVariantId(),
                "artistApplyLocked", !libraryCleanupAllowed()));
    }

    public void handleArtistClusterApply(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        if (!requireLibraryCleanup(ctx)) return;
        String canonicalId = ctx.pathParam("canonicalId");
        String keepIdParam = ctx.formParam("keepId");
        // A missing or blank keepId means the cluster's own canonical id is kept.
        String keepId = (keepIdParam == null || keepIdParam.isBlank()) ? canonicalId : keepIdParam;
        String customName = ctx.formParam("customCanonicalName");

        ArtistCleanupSnapshot snap = artistSnapshot();
        // The cluster is looked up by the path id first, then by keepId, so a request whose path
        // id is a variant still resolves.
        ArtistCluster cluster = snap.findCluster(canonicalId)
                .or(() -> snap.findCluster(keepId))
                .orElse(null);
        if (cluster == null) {
            ctx.status(404).result(Messages.t("error.cluster_not_found"));
            return;
        }
        // Every variant except keepId is discarded; a keepId outside the cluster discards all its
        // variants.
        List<String> discardIds = cluster.variants().stream()
                .map(v -> v.artist().id())
                .filter(id -> !id.equals(keepId))
                .toList();
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) -> {
            if (e instanceof LibraryLockedException) {
                c.status(409).result(Messages.t("error.rekordbox_running"));
            } else {
                WebWriteExceptions.generic(c, log, e);
            }
        }), log, () -> library.get().maintenance().orElseThrow().applyArtistCluster(keepId, discardIds, customName))) return;
        // Reopen and cache reset precede dropping the cluster, so the next render reuses the
        // snapshot minus this cluster instead of regrouping.
        reopenLibrary.run();
        invalidateCaches.run();
        // Drop the stale cluster from the in-memory snapshot — no full regroup on redraw.
        dropCachedCluster(canonicalId);
        ctx.contentType("text/html").result("");
    }

    /**
     * Applies every HIGH-confidence cluster in the current grouping through the maintenance port —
     * the same write as the per-row {@code /apply} endpoint, iterated in one write. LOW and MEDIUM
     * clusters stay for manual review. Redirects back to {@code /cleanup/artists?from=scan}.
     */
    public void handleArtistApplyHighConfidence(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        ArtistCleanupSnapshot snap = artistSnapshot();
        List<ArtistCluster> highConf = snap.clusters().stream()
                .filter(c -> c.confidence() == ArtistCluster.Confidence.HIGH)
                .toList();
        // With no HIGH clusters the redirect happens before the license check, so unlicensed users
        // are not refused for an action that would do nothing.
        if (highConf.isEmpty()) {
            ctx.header("HX-Redirect", "/cleanup/artists?from=scan");
            ctx.status(200);
            return;
        }
        if (!requireLibraryCleanup(ctx)) return;
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) -> {
            if (e instanceof LibraryLockedException) {
                c.status(409).result(Messages.t("error.rekordbox_running"));
            } else {
                WebWriteExceptions.generic(c, log, e);
            }
        }), log, () -> {
            // Each HIGH cluster keeps its suggested canonical artist and discards the rest, with
            // no custom name, all inside one coordinated write.
            var maintenance = library.get().maintenance().orElseThrow();
            for (ArtistCluster c : highConf) {
                String keepId = c.suggestedCanonical().id();
                List<String> discardIds = c.variants().stream()
                        .map(v -> v.artist().id())
                        .filter(id -> !id.equals(keepId))
                        .toList();
                maintenance.applyArtistCluster(keepId, discardIds, null);
            }
        })) return;
        reopenLibrary.run();
        invalidateCaches.run();
        // Drop every just-applied cluster from the in-memory snapshot — no full regroup on
        // the redraw.
        ArtistCleanupSnapshot remaining = cachedArtistCleanup;
        // A local copy of the volatile field is narrowed step by step and stored once at the end;
        // each cluster is removed by its suggested canonical id.
        for (ArtistCluster c : highConf) {
            if (remaining == null) break;
            remaining = remaining.withoutCluster(c.suggestedCanonical().id());
        }
        cachedArtistCleanup = remaining;
        ctx.header("HX-Redirect", "/cleanup/artists?from=scan");
        ctx.status(200);
    }

    public void handleArtistClusterSkip(io.javalin.http.Context ctx) {
        String canonicalId = ctx.pathParam("canonicalId");
        // An unknown id does nothing and still answers with an empty fragment.
        artistSnapshot().findCluster(canonicalId).ifPresent(cluster -> {
            List<String> ids = cluster.variants().stream().map(v -> v.artist().id()).toList();
            ArtistDismissalStore.get().dismissGroup(ids);
            dropCachedCluster(canonicalId);
            // Dashboard/similarity snapshot still lists the dismissed group until the next rebuild.
            refreshSimilarity.run();
        });
        ctx.contentType("text/html").result("");
    }

    /**
     * Returns the in-memory artist cluster snapshot, running the grouper synchronously when
     * nothing is cached yet.
     */
    private ArtistCleanupSnapshot artistSnapshot() {
        // Reads the volatile field once so a concurrent reset between the check and the return
        // cannot make this return null.
        ArtistCleanupSnapshot cached = cachedArtistCleanup;
        if (cached != null) return cached;
        ArtistCleanupSnapshot snap = analyzeArtists(SimilarArtistGrouper.ProgressListener.NONE);
        cachedArtistCleanup = snap;
        return snap;
    }

    private ArtistCleanupSnapshot analyzeArtists(SimilarArtistGrouper.ProgressListener listener) {
        // A null listener is treated as NONE so the calls below need no null checks.
        SimilarArtistGrouper.ProgressListener progress = listener != null
                ? listener : SimilarArtistGrouper.ProgressListener.NONE;
        // Prefer clusters from the similarity snapshot; replay the three phases so progress listeners
        // still see every phase complete.
        CleanupSimilarityIndex.Snapshot ready = similarityIndex.snapshot();
        // When the similarity snapshot is ready its clusters are reused, and three phase events
        // are sent as 1 of 1 so SSE progress still reaches its end.
        if (ready.ready()) {
            progress.onProgress("key", 1, 1);
            progress.onProgress("fuzzy", 1, 1);
            progress.onProgress("article", 1, 1);
            return ArtistCleanupSnapshot.fromClusters(ready.artistClusters(), allTracks.get());
        }
        // Fallback: group on demand.
        TrackLibrary lib = library.get();
        // Fallback runs the full grouper on artists and their track counts, reporting real phase
        // progress.
        return ArtistCleanupSnapshot.analyze(lib.artists(), lib.artistsWithTrackCount(), allTracks.get(), progress);
    }

    /** Drops a single cluster from the in-memory snapshot so the next page render skips it. */
    private void dropCachedCluster(String artistId) {
        ArtistCleanupSnapshot cached = cachedArtistCleanup;
        // No-op when nothing is cached; otherwise withoutCluster makes a new snapshot that
        // replaces the cached one.
        if (cached != null) cachedArtistCleanup = cached.withoutCluster(artistId);
    }

    // ------------------------------------------------------------------
    // Missing files — reconcile + heuristic relocate suggestions
    // ------------------------------------------------------------------

    public void handleMissingFilesPage(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        try {
            List<Track> tracks = library.get().tracks();
            List<Track> missing = LibraryFileHealth.missingTracks(tracks);
            // A non-empty filter limits the page to those missing tracks; ids that are not missing
            // simply drop out.
            Set<String> scopedIds = parseTrackIdFilter(ctx.queryParam("trackId"), ctx.queryParams("ids"));
            boolean scoped = !scopedIds.isEmpty();
            if (scoped) {
                missing = missing.stream().filter(t -> scopedIds.contains(t.id())).toList();
            }
            List<Path> scanRoots = SettingsHolder.get().getRename().relocateScanRoots();
            boolean fromScan = "scan".equals(ctx.queryParam("from"));
            // Only a load that follows the SSE walk (from=scan) reuses its orphan list; any other
            // load drops it so the scan below runs fresh.
            if (!fromScan) {
                cachedRelocateOrphans = null;
            }
            ensureRelocateOrphansCached(scanRoots);
            List<Path> orphans = cachedRelocateOrphans != null ? cachedRelocateOrphans : List.of();
            List<MissingFileMatch> matches = classifyMissing(missing, orphans);
            int uniqueCount = (int) matches.stream()
                    .filter(m -> m.kind() == MissingFileMatch.Kind.UNIQUE)
                    .count();
            // The back-link id is filled only when exactly one track was requested, which keeps
            // the unordered Set from mattering.
            String returnTrackId = scoped && scopedIds.size() == 1
                    ? scopedIds.iterator().next()
                    : "";
            JteRenderer.render(templates, ctx, "cleanup/missing_files.jte", Map.of(
                    "matches", matches,
                    "volumes", MissingFileMatcher.unmountedVolumes(missing),
                    "uniqueCount", uniqueCount,
                    "scanRoots", scanRoots,
                    "scoped", scoped,
                    "returnTrackId", returnTrackId));
        } catch (Exception e) {
            log.error("Failed to load missing files", e);
            WebWriteExceptions.generic(ctx, log, e);
        }
    }

    /**
     * Query params: repeated {@code ids=}, comma-separated {@code ids=}, and optional
     * single {@code trackId=}. Empty when no usable ids were given.
     */
    static Set<String> parseTrackIdFilter(String trackIdParam, List<String> idsParams) {
        Set<String> ids = new LinkedHashSet<>();
        addCsvIds(ids, trackIdParam);
        if (idsParams != null) {
            for (String raw : idsParams) {
                addCsvIds(ids, raw);
            }
        }
        // Set.copyOf gives an immutable set without the insertion order. Example: trackId "a" with
        // ids ["b, c", "a"] gives {a, b, c}.
        return Set.copyOf(ids);
    }

    private static void addCsvIds(Set<String> ids, String raw) {
        if (raw == null || raw.isBlank()) return;
        // Each comma-separated part is stripped and empty parts are dropped, so "x,,y " adds x and
        // y.
        for (String part : raw.split(",")) {
            String id = part.strip();
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
    }

    public void handleMissingFilesRelocate(io.javalin.http.Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        if (!requireMaintenance(ctx)) return;
        String id = ctx.pathParam("id");
        String targetRaw = ctx.formParam("target");
        if (targetRaw == null || targetRaw.isBlank()) {
            ctx.status(400).result(Messages.t("error.missing_target_path"));
            return;
        }
        // LocalFilePaths.parse returning null means the text is not usable as a local path, which
        // answers 400 before any lookup.
        Path target = LocalFilePaths.parse(targetRaw);
        if (target == null) {
            ctx.status(400).result(Messages.t("error.invalid_target_path"));
            return;
        }
        Optional<Track> opt = library.get().trackById(id);
        if (opt.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        // Library errors answer 400 with their own message; any other exception answers 500 with a
        // relocate-failed message.
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) -> {
            if (e instanceof fr.zalritia.diggo.lib.DiggoException) {
                c.status(400).result(e.getMessage());
            } else {
                c.status(500).result(Messages.t("error.relocate_failed", e.getMessage()));
            }
        }), log, () -> library.get().maintenance().orElseThrow().relocateMissing(id, target))) return;
        // Counted as one saved action only after the write succeeded.
        TimeSavedMarks.mark(ctx, TimeSavedAction.FILE_FOUND, 1);
        afterMissingFilesWrite();
        String returnTrackId = ctx.formParam("returnTrackId");
        // A return id sends the user back to that track's legacy page; otherwise to the
        // missing-files list.
        if (returnTrackId != null && !returnTrackId.isBlank()) {
            ctx.header("HX-Redirect", "/tracks/" + returnTrackId.strip() + "/legacy");
        } else {
            ctx.header("HX-Redirect", "/cleanup/missing-files");
        }
        ctx.status(200);
    }

    public void handleMissingFilesRelocateUnique(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        List<Path> scanRoots = SettingsHolder.get().getRename().relocateScanRoots();
        // Without search roots there is nothing to match against, so the bulk relocate answers 400
        // up front.
        if (scanRoots.isEmpty()) {
            ctx.status(400).result(Messages.t("error.relocate_no_search_folders"));
            return;
        }
        int[] relocated = {0};
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) -> {
            if (e instanceof fr.zalritia.diggo.lib.DiggoException) {
                c.status(400).result(e.getMessage());
            } else {
                c.status(500).result(Messages.t("error.relocate_failed", e.getMessage()));
            }
        }), log, () -> {
            List<Track> tracks = library.get().tracks();
            List<Track> missing = LibraryFileHealth.missingTracks(tracks);
            ensureRelocateOrphansCached(scanRoots);
            List<Path> orphans = cachedRelocateOrphans != null ? cachedRelocateOrphans : List.of();
            List<MissingFileMatch> unique = classifyMissing(missing, orphans).stream()
                    .filter(m -> m.kind() == MissingFileMatch.Kind.UNIQUE)
                    .toList();
            var maintenance = library.get().maintenance().orElseThrow();
            for (MissingFileMatch match : unique) {
                try {
                    // A UNIQUE match relocates to its first candidate; a library error on one
                    // track is logged and skipped, while any other exception ends the write.
                    maintenance.relocateMissing(match.track().id(), match.candidates().get(0));
                    relocated[0]++;
                } catch (fr.zalritia.diggo.lib.DiggoException ex) {
                    log.warn("Skip relocate {}: {}", match.track().id(), ex.getMessage());
                }
            }
        })) return;
        // Marks the number actually relocated, which may be lower than the number of UNIQUE
        // matches.
        TimeSavedMarks.mark(ctx, TimeSavedAction.FILE_FOUND, relocated[0]);
        afterMissingFilesWrite();
        ctx.header("HX-Redirect", "/cleanup/missing-files");
        ctx.status(200);
    }

    public void handleMissingFilesAutoReconcile(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        List<Path> scanRoots = SettingsHolder.get().getRename().relocateScanRoots();
        if (scanRoots.isEmpty()) {
            ctx.status(400).result(Messages.t("error.relocate_no_search_folders"));
            return;
        }
        // Runs in the background; the callback clears both orphan caches and derived caches once
        // the job completes its work.
        boolean started = AutoReconcileMissingFilesJob.get().tryStart(
                library,
                writeCoordinator,
                scanRoots,
                () -> {
                    cachedOrphanFiles = null;
                    cachedRelocateOrphans = null;
                    invalidateCaches.run();
                });
        // 409 signals that a reconcile run is already in progress; no second job is started.
        if (!started) {
            ctx.status(409).result(Messages.t("cleanup.missing_files.auto_reconcile.busy"));
            return;
        }
        ctx.status(200);
    }

    public void handleMissingFilesRemove(io.javalin.http.Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) return;
        if (!requireMaintenance(ctx)) return;
        String id = ctx.pathParam("id");
        Optional<Track> opt = library.get().trackById(id);
        if (opt.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        Track track = opt.get();
        // A track with a null path counts as missing; one whose file exists now is refused with
        // 400 instead of being removed.
        if (track.filePath() != null && Files.exists(track.filePath())) {
            ctx.status(400).result(Messages.t("error.track_not_missing", id));
            return;
        }
        Path trashDir = SettingsHolder.get().getDuplicates().trashDirPath();
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) -> {
            if (e instanceof fr.zalritia.diggo.lib.DiggoException) {
                c.status(400).result(e.getMessage());
            } else {
                c.status(500).result(Messages.t("error.remove_failed", e.getMessage()));
            }
        }), log, () -> library.get().maintenance().orElseThrow().removeMissing(id, trashDir))) return;
        afterMissingFilesWrite();
        ctx.header("HX-Redirect", "/cleanup/missing-files");
        ctx.status(200);
    }

    public void handleMissingFilesRemoveAll(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        Path trashDir = SettingsHolder.get().getDuplicates().trashDirPath();
        int[] failStatus = {0};
        String[] failBody = {null};
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) -> {
            if (e instanceof fr.zalritia.diggo.lib.DiggoException) {
                c.status(400).result(e.getMessage());
            } else {
                c.status(500).result(Messages.t("error.remove_failed", e.getMessage()));
            }
        }), log, () -> {
            List<Track> missing = LibraryFileHealth.missingTracks(library.get().tracks());
            // The client sends the count it confirmed; a missing or malformed count fails with
            // 400.
            Integer confirmedCount = parseConfirmedCount(ctx.formParam("confirmedCount"));
            if (confirmedCount == null) {
                failStatus[0] = 400;
                failBody[0] = Messages.t("error.confirmed_count_required");
                return;
            }
            // More missing tracks than confirmed means the list grew since the page was shown, so
            // the removal is refused with 409. Example: confirmed 12, now 14 gives 409; now 10
            // proceeds.
            if (missing.size() > confirmedCount) {
                failStatus[0] = 409;
                failBody[0] = Messages.t("error.missing_list_changed");
                return;
            }
            library.get().maintenance().orElseThrow().removeAllMissing(trashDir);
        })) return;
        // Validation failures return normally from the lambda, so run() succeeds; their status is
        // applied here and the post-write refresh is skipped.
        if (failStatus[0] != 0) {
            ctx.status(failStatus[0]).result(failBody[0]);
            return;
        }
        afterMissingFilesWrite();
        ctx.header("HX-Redirect", "/cleanup/missing-files");
        ctx.status(200);
    }

    /**
     * Returns null rather than a default, so a missing count cannot silently pass the guard above.
     */
    private static Integer parseConfirmedCount(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Clears both orphan caches because relocations and removals change which files are orphans,
     * then reopens the library and resets derived caches.
     */
    private void afterMissingFilesWrite() {
        cachedOrphanFiles = null;
        cachedRelocateOrphans = null;
        reopenLibrary.run();
        invalidateCaches.run();
    }

    private static List<MissingFileMatch> classifyMissing(List<Track> missing, List<Path> orphans) {
        // Only enabled local filename patterns with non-blank text reach the matcher, together
        // with the extra search folders from settings.
        List<String> patterns = SettingsHolder.get().getEnrich().effectiveLocalPatterns().stream()
                .filter(fp -> fp != null && fp.isEnabled()
                        && fp.getPattern() != null && !fp.getPattern().isBlank())
                .map(FilenamePattern::getPattern)
                .toList();
        return MissingFileMatcher.classify(
                missing, orphans, patterns,
                SettingsHolder.get().getRename().relocateExtraSearchDirs());
    }

    // ------------------------------------------------------------------
    // Naming settings + rename cleanup
    // ------------------------------------------------------------------

    public void handleNeedsRenamePage(io.javalin.http.Context ctx) {
        // The rename pages always render rootConfigured=true; RenameCleanupAnalyzer works on the
        // configured root either way.
        RenameCleanupAnalyzer.Details details = renameDetails();
        JteRenderer.render(templates, ctx, "cleanup/needs_rename.jte", Map.of(
                "moves", details.needsRename(),
                "rootConfigured", true,
                "tools", pageTools(CleaningActionKind.RENAME, details.needsRename().size())));
    }

    public void handleOutsideRootPage(io.javalin.http.Context ctx) {
        RenameCleanupAnalyzer.Details details = renameDetails();
        Path rootDir = EffectivePaths.of(SettingsHolder.get()).musicRoot();
        DiggoSettings settings = SettingsHolder.get();
        String tmpl = settings.getRename().getTemplate();
        // A blank template falls back to the default one, as in namingTemplate(), which this page
        // does not reuse.
        NamingTemplate namingTemplate = (tmpl != null && !tmpl.isBlank())
                ? NamingTemplate.of(tmpl) : NamingTemplate.defaultTemplate();
        // Only tracks the infix rename can handle under the current template and root get a rename
        // action; the others are listed without it.
        Set<String> renameableIds = details.outsideRoot().stream()
                .filter(t -> TrackInfixRename.canApply(t, namingTemplate, rootDir))
                .map(Track::id)
                .collect(java.util.stream.Collectors.toCollection(java.util.LinkedHashSet::new));
        JteRenderer.render(templates, ctx, "cleanup/outside_root.jte", Map.of(
                "tracks", details.outsideRoot(),
                "rootConfigured", true,
                "rootDir", rootDir.toString(),
                "tools", pageTools(CleaningActionKind.RENAME, details.outsideRoot().size()),
                "renameableIds", renameableIds));
    }

    public void handleRenameBlockedPage(io.javalin.http.Context ctx) {
        RenameCleanupAnalyzer.Details details = renameDetails();
        JteRenderer.render(templates, ctx, "cleanup/rename_blocked.jte", Map.of(
                "blocked", details.renameBlocked(),
                "rootConfigured", true,
                "tools", pageTools(CleaningActionKind.ENRICH_RENAME_BLOCKED, details.renameBlocked().size())));
    }

    public void handleLowBitratePage(io.javalin.http.Context ctx) {
        List<Track> low = lowBitrateTracks();
        // The badge count excludes tracks hidden from the Deezer sources list, while the page
        // itself lists every low-bitrate track.
        int eligible = eligibleLowBitrateDeezerCount(low);
        JteRenderer.render(templates, ctx, "cleanup/low_bitrate.jte", Map.of(
                "tracks", low,
                "total", low.size(),
                "dismissedIds", LowBitrateDeezerDismissalStore.get().dismissedIds(),
                "tools", pageTools(CleaningActionKind.LOW_BITRATE_PAGE, low.size(), Integer.toString(eligible))));
    }

    /**
     * Starts the library-wide low-bitrate recalculation in the background via
     * {@link RecalculateLowBitratesJob} and returns immediately; answers 409 while a run is in progress.
     */
    public void handleLowBitrateRecalculate(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        // tryStart returns false while a run is in progress; the job gets the library supplier and
        // the coordinator, not a fixed library.
        boolean started = RecalculateLowBitratesJob.get().tryStart(library, writeCoordinator, invalidateCaches);
        if (!started) {
            ctx.status(409).result(Messages.t("cleanup.low_bitrate.recalculate.busy"));
            return;
        }
        ctx.status(200);
    }

    /**
     * Starts the batch Essentia analysis over the library in a background job and returns
     * immediately. Answers 409 when Essentia is unavailable or a run is already in progress.
     */
    public void handleMirAnalyze(io.javalin.http.Context ctx) {
        var settings = SettingsHolder.get();
        // Requires both a prepare function from the tracks handler and the essentia plugin active
        // for enrichment; otherwise 409.
        var prepare = tracks.get().mirPrepareOrNull();
        if (prepare == null
                || !settings.pluginActive("essentia", ExternalCapability.ENRICH)) {
            ctx.status(409).result(Messages.t("error.essentia_unavailable"));
            return;
        }
        // Worker count comes from plugin settings, with the processor count passed as the
        // fallback.
        int parallelism = settings.pluginAnalysisParallelism("essentia",
                Runtime.getRuntime().availableProcessors());
        // Wrapped so that keeping each track's results is checked against the license allowance.
        var gatedPrepare = gatedPrepare(prepare);
        boolean started = BatchMirAnalyzeJob.get().tryStart(
                library, writeCoordinator, gatedPrepare, parallelism,
                ids -> trackIndexSync.get().upsert(ids), invalidateCaches);
        if (!started) {
            ctx.status(409).result(Messages.t("cleanup.mir_analyze.busy"));
            return;
        }
        ctx.status(200);
    }

    /**
     * Wraps the analysis so a track's results are kept only while the license allows syncing it;
     * otherwise an empty result without decisions is returned.
     */
    private java.util.function.Function<Track, fr.zalritia.diggo.core.mir.TrackMirAnalyzeService.Result> gatedPrepare(
            java.util.function.Function<Track, fr.zalritia.diggo.core.mir.TrackMirAnalyzeService.Result> prepare) {
        // One lock for the whole batch, so the allowance check and its recording stay consistent
        // across parallel workers.
        Object allowanceLock = new Object();
        // Each call of gatedPrepare makes its own lock, so one batch shares one lock while a new
        // batch starts with another.
        return track -> {
            var result = prepare.apply(track);
            // Results with no decisions pass through without consuming any sync allowance.
            if (result.decisions().isEmpty()) {
                return result; // nothing to gate
            }
            // Check and record under one lock, so two workers cannot both pass canSync on the last
            // remaining allowance; a refused track keeps title, labels and warning but loses its
            // decisions.
            synchronized (allowanceLock) {
                if (!licenseService.canSync(track.id())) {
                    return new fr.zalritia.diggo.core.mir.TrackMirAnalyzeService.Result(
                            List.of(), result.title(), null, null, result.labels(), result.warning());
                }
                licenseService.recordSynced(List.of(track.id()));
                return result;
            }
        };
    }

    /**
     * Analyzes an explicit selection of tracks, reusing the same {@link BatchMirAnalyzeJob}
     * singleton as the full-library run.
     *
     * <p>Ids that are not analysis candidates are filtered out server-side and the response reports
     * {@code requested}/{@code candidates}/{@code skipped}. See {@link MirBatchCandidates}.</p>
     */
    public void handleMirAnalyzeSelection(io.javalin.http.Context ctx) {
        // TrackIdList.parse writes the error response itself and returns null, so this handler
        // only returns.
        List<String> ids = TrackIdList.parse(ctx,
                ctx.formParams("ids"), "error.analyze_ids_required", "error.analyze_too_many");
        if (ids == null) return;
        var settings = SettingsHolder.get();
        var prepare = tracks.get().mirPrepareOrNull();
        if (prepare == null
                || !settings.pluginActive("essentia", ExternalCapability.ENRICH)) {
            ctx.status(409).contentType("text/plain").result(Messages.t("error.essentia_unavailable"));
            return;
        }
        var lib = library.get();
        java.util.List<Track> resolved = new java.util.ArrayList<>();
        // Unknown ids are dropped silently and show up only in the skipped count.
        for (String id : ids) {
            lib.trackById(id).ifPresent(resolved::add);
        }
        List<Track> candidates = MirBatchCandidates.select(resolved);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("requested", ids.size());
        body.put("candidates", candidates.size());
        // skipped = requested minus candidates. Example: 10 requested, 8 found, 6 candidates gives
        // skipped 4.
        body.put("skipped", ids.size() - candidates.size());
        // No candidates answers 200 with started=false rather than an error, so the client can
        // report what was skipped.
        if (candidates.isEmpty()) {
            body.put("started", false);
            ctx.json(body);
            return;
        }
        int parallelism = settings.pluginAnalysisParallelism("essentia",
                Runtime.getRuntime().availableProcessors());
        // The selection run uses the same job singleton as the full run, so either one being
        // active makes this answer 409.
        boolean started = BatchMirAnalyzeJob.get().tryStartForTracks(
                library, writeCoordinator, candidates, gatedPrepare(prepare), parallelism,
                changed -> trackIndexSync.get().upsert(changed), invalidateCaches);
        if (!started) {
            ctx.status(409).contentType("text/plain").result(Messages.t("cleanup.mir_analyze.busy"));
            return;
        }
        DiggoLog.info(log, DiggoLog.Kind.CLEANUP,
                "MIR selection analyze started: {} candidate(s) of {} selected",
                candidates.size(), ids.size());
        body.put("started", true);
        ctx.json(body);
    }

    /**
     * Starts the batch EffNet style analysis in a background job.
     */
    public void handleStyleAnalyze(io.javalin.http.Context ctx) {
        // Without the entitlement the route answers 404, as if it did not exist; a missing
        // analyzer answers 409.
        if (!StyleAnalyzeSupport.entitled()) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return;
        }
        var analyzer = StyleAnalyzeSupport.analyzer();
        if (analyzer.isEmpty()) {
            ctx.status(409).result(Messages.t("error.effnet_unavailable"));
            return;
        }
        var settings = SettingsHolder.get();
        // Parallelism is read from the effnet plugin settings, falling back to the processor
        // count.
        int parallelism = settings.pluginAnalysisParallelism("effnet", Runtime.getRuntime().availableProcessors());
        boolean started = BatchStyleAnalyzeJob.get().tryStart(
                library, analyzer.get(), StyleAnalyzeSupport.store(), parallelism, invalidateCaches);
        if (!started) {
            ctx.status(409).result(Messages.t("cleanup.style_analyze.busy"));
            return;
        }
        ctx.status(200);
    }

    /**
     * Paged Deezer version suggestions for the eligible low-bitrate tracks.
     */
    public void handleLowBitrateDeezerPage(io.javalin.http.Context ctx) {
        if (!requireDeezerDownload(ctx)) return;
        // The page number is clamped so a negative page reads as 0; a missing param defaults to 0.
        int page = Math.max(0, ctx.queryParamAsClass("page", Integer.class).getOrDefault(0));
        JteRenderer.render(templates, ctx, "cleanup/low_bitrate_deezer.jte", lowBitrateDeezerModel(page));
    }

    /** Test hook: render the Deezer sources page body without going through Javalin context wiring. */
    String renderLowBitrateDeezerPageForTest(int page) {
        return JteRenderer.renderToString(templates, "cleanup/low_bitrate_deezer.jte", lowBitrateDeezerModel(page));
    }

    /** Hide one low-quality row from Deezer sources (persisted, filtered on render). */
    public void handleLowBitrateDeezerIgnore(io.javalin.http.Context ctx) {
        if (!requireDeezerDownload(ctx)) return;
        String trackId = ctx.pathParam("trackId");
        Optional<Track> track = library.get().trackById(trackId);
        // Only existing low-quality tracks can be hidden; other ids answer 404 with ok=false.
        if (track.isEmpty() || !AudioQuality.of(track.get()).isLow()) {
            ctx.status(404).json(Map.of("ok", false));
            return;
        }
        LowBitrateDeezerDismissalStore.get().dismiss(trackId);
        String title = track.get().title() != null ? track.get().title() : "";
        ctx.json(Map.of("ok", true, "title", title));
    }

    /** Restore one previously hidden low-quality row in the Deezer sources list. */
    public void handleLowBitrateDeezerUndismiss(io.javalin.http.Context ctx) {
        // Restoring needs no Deezer license check and answers ok even for ids that were never
        // hidden.
        String trackId = ctx.pathParam("trackId");
        LowBitrateDeezerDismissalStore.get().undismiss(trackId);
        ctx.json(Map.of("ok", true));
    }

    /** Clear the ignore set so every low-quality row is eligible again in Sources. */
    public void handleLowBitrateDeezerDismissalsClear(io.javalin.http.Context ctx) {
        if (!requireDeezerDownload(ctx)) return;
        LowBitrateDeezerDismissalStore.get().clear();
        // Returns the new eligible count after clearing so the badge can update without a reload.
        int eligible = eligibleLowBitrateDeezerCount(lowBitrateTracks());
        ctx.json(Map.of("ok", true, "eligibleCount", eligible));
    }

    /** Library label + playlist memberships shown before a Deezer Sources delete. */
    public void handleLowBitrateDeezerDeletePreview(io.javalin.http.Context ctx) {
        if (!requireDeezerDownload(ctx)) return;
        String trackId = ctx.pathParam("trackId");
        Optional<Track> track = library.get().trackById(trackId);
        if (track.isEmpty() || !AudioQuality.of(track.get()).isLow()) {
            ctx.status(404).json(Map.of("ok", false));
            return;
        }
        Track t = track.get();
        String title = t.title() != null ? t.title() : "";
        // Missing artist or title parts become "", and the label joins whatever is present.
        String artist = t.artist() != null && t.artist().name() != null ? t.artist().name() : "";
        String label = trackDisplayLabel(artist, title);
        String libraryKind = WebLayoutInfo.libraryProviderId();
        // Lists every playlist containing the track, as id and name, so the confirmation can warn
        // about them.
        List<Map<String, String>> playlists = library.get().playlistsOf(trackId).stream()
                .map(ref -> Map.of("id", ref.playlistId(), "name", ref.playlistName()))
                .toList();
        ctx.json(Map.of(
                "title", title,
                "artist", artist,
                "label", label,
                "libraryKind", libraryKind,
                "playlists", playlists));
    }

    /**
     * Deletes a low-bitrate track through the tracks handler's JSON delete, without leaving Sources.
     */
    public void handleLowBitrateDeezerDelete(io.javalin.http.Context ctx) {
        if (!requireDeezerDownload(ctx)) return;
        String trackId = ctx.pathParam("trackId");
        Optional<Track> track = library.get().trackById(trackId);
        if (track.isEmpty() || !AudioQuality.of(track.get()).isLow()) {
            ctx.status(404).json(Map.of("ok", false));
            return;
        }
        // A missing tracks handler answers 500 with ok=false; otherwise the delete and its JSON
        // response are fully delegated.
        TracksWebHandler tracksHandler = tracks.get();
        if (tracksHandler == null) {
            ctx.status(500).json(Map.of("ok", false));
            return;
        }
        tracksHandler.deleteTrackJsonById(ctx, trackId);
    }

    /**
     * Trims both parts. Example: (" A ", " T ") gives "A - T", ("A", null) gives "A", and (null,
     * "") gives "".
     */
    static String trackDisplayLabel(String artist, String title) {
        String a = artist == null ? "" : artist.trim();
        String t = title == null ? "" : title.trim();
        if (!a.isEmpty() && !t.isEmpty()) {
            return a + " - " + t;
        }
        if (!t.isEmpty()) {
            return t;
        }
        return a;
    }

    /**
     * Each call filters the whole library, so the low-bitrate pages scan all tracks per request.
     */
    private List<Track> lowBitrateTracks() {
        return library.get().tracks().stream().filter(t -> AudioQuality.of(t).isLow()).toList();
    }

    /**
     * Eligible tracks are low-bitrate tracks not hidden in the dismissal store; the count helper
     * below applies the same filter.
     */
    private List<Track> eligibleLowBitrateDeezerTracks() {
        LowBitrateDeezerDismissalStore store = LowBitrateDeezerDismissalStore.get();
        return lowBitrateTracks().stream().filter(t -> !store.isDismissed(t.id())).toList();
    }

    /** Badge count for the cleanup/Sources links — respects per-row ignores. */
    private static int eligibleLowBitrateDeezerCount(List<Track> lowBitrateTracks) {
        LowBitrateDeezerDismissalStore store = LowBitrateDeezerDismissalStore.get();
        int eligible = 0;
        for (Track t : lowBitrateTracks) {
            if (!store.isDismissed(t.id())) {
                eligible++;
            }
        }
        return eligible;
    }

    /**
     * Paging example: page 2, batch 5, 12 eligible gives a skip of 10 and a slice of 2 tracks,
     * rangeStart 11, rangeEnd 12, hasNext false (15 is not below 12), hasPrev true.
     */
    private Map<String, Object> lowBitrateDeezerModel(int page) {
        List<Track> eligible = eligibleLowBitrateDeezerTracks();
        int total = eligible.size();
        List<Track> slice = eligible.stream().skip((long) page * LOW_BITRATE_DEEZER_BATCH)
                .limit(LOW_BITRATE_DEEZER_BATCH)
                .toList();
        DeezerVersionFinder finder = deezerVersionFinder.get();
        List<LowBitrateDeezerSection> sections = new ArrayList<>(slice.size());
        for (Track track : slice) {
            // Each track in the slice runs one Deezer lookup in QUALITY mode on the request
            // thread, so a render makes at most LOW_BITRATE_DEEZER_BATCH lookups.
            List<DeezerCandidate> candidates = finder.find(track, FindMode.QUALITY);
            sections.add(new LowBitrateDeezerSection(track, candidates));
        }
        boolean hasNext = (long) (page + 1) * LOW_BITRATE_DEEZER_BATCH < total;
        boolean hasPrev = page > 0;
        // An empty list shows the range as 0 to 0 instead of 1 to 0.
        int rangeStart = total == 0 ? 0 : page * LOW_BITRATE_DEEZER_BATCH + 1;
        int rangeEnd = Math.min(total, (page + 1) * LOW_BITRATE_DEEZER_BATCH);
        Map<String, Object> model = new java.util.LinkedHashMap<>();
        model.put("sections", sections);
        model.put("page", page);
        model.put("total", total);
        model.put("rangeStart", rangeStart);
        model.put("rangeEnd", rangeEnd);
        model.put("hasNext", hasNext);
        model.put("hasPrev", hasPrev);
        model.put("nextPage", page + 1);
        model.put("prevPage", page - 1);
        model.put("mode", DeezerVersionsWebHandler.modeParam(FindMode.QUALITY));
        return model;
    }

    public record LowBitrateDeezerSection(Track localTrack, List<DeezerCandidate> candidates) {}

    /**
     * A null or blank rename template means the default naming template.
     */
    private NamingTemplate namingTemplate() {
        String tmpl = SettingsHolder.get().getRename().getTemplate();
        return (tmpl != null && !tmpl.isBlank())
                ? NamingTemplate.of(tmpl) : NamingTemplate.defaultTemplate();
    }

    /**
     * Analyzes the library's tracks against the current template and root on every call; the three
     * rename pages each run it again.
     */
    private RenameCleanupAnalyzer.Details renameDetails() {
        Path rootDir = EffectivePaths.of(SettingsHolder.get()).musicRoot();
        return RenameCleanupAnalyzer.details(library.get().tracks(), namingTemplate(), rootDir);
    }

    // ------------------------------------------------------------------
    // Soft-deleted row pages
    // ------------------------------------------------------------------

    public void handleSoftDeletedRowsPage(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        String key = ctx.pathParam("table");
        // The path key must map through the allowlist; anything else answers 404 before the
        // library is queried.
        String tableName = softDeleteTableName(key);
        if (tableName == null) {
            ctx.status(404).result(Messages.t("error.unknown_table", key));
            return;
        }
        try {
            // Rows come back as ordered column-to-value maps, shown as-is.
            List<java.util.LinkedHashMap<String, String>> rows = library.get().fetchSoftDeletedRows(tableName);
            JteRenderer.render(templates, ctx, "cleanup/soft_deleted_rows.jte", Map.of(
                    "tableName", tableName,
                    "rows", rows,
                    "tools", pageTools(CleaningActionKind.SOFT_DELETED_ENTITY, rows.size(), key)));
        } catch (Exception e) {
            log.error("Failed to fetch soft-deleted rows for {}", tableName, e);
            WebWriteExceptions.generic(ctx, log, e);
        }
    }

    public void handleSoftDeletedEntityPurge(io.javalin.http.Context ctx) {
        if (!requireMaintenance(ctx)) return;
        String key = ctx.pathParam("table");
        String tableName = softDeleteTableName(key);
        if (tableName == null) {
            ctx.status(404).result(Messages.t("error.unknown_table", key));
            return;
        }
        // Unlike the page, purging needs the hygiene allowance, checked after the table key is
        // validated.
        if (!requireHygiene(ctx)) return;
        long t0 = System.nanoTime();
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) -> {
            if (e instanceof LibraryLockedException) {
                c.status(409).result(Messages.t("error.rekordbox_running"));
            } else {
                log.error("Failed to purge soft-deleted rows from {}", tableName, e);
                WebWriteExceptions.generic(c, log, e);
            }
        }), log, () -> {
            // The elapsed time is measured inside the write, so it includes the wait for the
            // coordinator.
            PurgeReport report = library.get().maintenance().orElseThrow().purgeSoftDeletedEntity(tableName);
            long elapsedMs = (System.nanoTime() - t0) / 1_000_000;
            DiggoLog.info(log, DiggoLog.Kind.CLEANUP,
                    "Purged {} soft-deleted row(s) from {} in {}",
                    report.purged(), tableName, DurationFormat.formatElapsed(elapsedMs));
        })) return;
        reopenLibrary.run();
        invalidateCaches.run();
        ctx.header("HX-Redirect", "/cleanup");
        ctx.status(200);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /**
     * Whether library-wide cleanup writes (normalize, merges, apply-all) are allowed: requires
     * unlimited sync on the current license.
     */
    private boolean libraryCleanupAllowed() {
        // Library-wide rewrites need unlimited sync; free remaining sync is not enough.
        return licenseService.status().syncUnlimited();
    }

    private boolean hygieneAllowed() {
        LicenseStatus status = licenseService.status();
        // Hygiene actions are allowed with unlimited sync or with at least one free sync left.
        return status.syncUnlimited() || status.freeSyncRemaining() > 0;
    }

    private boolean requireHygiene(io.javalin.http.Context ctx) {
        if (!hygieneAllowed()) {
            ctx.status(403).contentType("text/plain")
                    .result(Messages.t("error.cleanup_club_only"));
            return false;
        }
        return true;
    }

    private boolean requireLibraryCleanup(io.javalin.http.Context ctx) {
        if (!libraryCleanupAllowed()) {
            ctx.status(403).contentType("text/plain")
                    .result(Messages.t("error.cleanup_club_only"));
            return false;
        }
        return true;
    }

    /** Clears filesystem-backed dashboard probes after moving/deleting files on disk. */
    private void invalidateFilesystemProbes() {
        // Also clears the local orphan cache so the next gather cannot reuse a file list from
        // before the move or delete.
        cachedOrphanFiles = null;
        LibraryWarmup running = warmup.get();
        if (running != null) {
            running.probes().invalidate();
        }
    }

    /**
     * After an orphan-files page scan, update the shared dashboard probe cache so the cleaning
     * dashboard reflects the same orphan list on the next {@code /cleanup}.
     */
    private void rememberOrphanFilesInProbeCache(List<Path> orphans) {
        LibraryWarmup running = warmup.get();
        // Without warmup there is no shared cache to update.
        if (running == null) return;
        Path rootDir = EffectivePaths.of(SettingsHolder.get()).musicRoot();
        String key = CleanupParallelGatherer.cacheKey(rootDir, namingTemplate());
        // Only an entry under the current key is updated; if none is cached yet, nothing is stored
        // and the next gather walks the tree itself.
        running.probes().getIfKey(key).ifPresent(facts ->
                running.probes().store(key, facts.withOrphanFiles(orphans)));
    }

    private void ensureRelocateOrphansCached(List<Path> scanRoots) {
        // A failed scan caches an empty list, so later calls do not retry until a write or a plain
        // page load clears the field.
        if (cachedRelocateOrphans != null) return;
        try {
            cachedRelocateOrphans = OrphanFileFinder.findAll(
                    scanRoots, library.get().tracks(), SettingsHolder.get().getDuplicates().trashDirPath());
        } catch (Exception e) {
            log.warn("Relocate orphan scan failed: {}", e.getMessage());
            cachedRelocateOrphans = List.of();
        }
    }

    /**
     * SSE walk of each relocate search root while the missing-files page loads; the collected
     * orphans are cached for the page render.
     */
    public void handleMissingFilesProgress(SseClient client) {
        List<Path> scanRoots = SettingsHolder.get().getRename().relocateScanRoots();
        List<Track> tracks = library.get().tracks();
        // Orphans are deduplicated across roots by an NFC-normalized, lower-cased path key; the
        // first root that reports a file wins.
        Map<String, Path> byKey = new LinkedHashMap<>();
        int total = scanRoots.size();
        int index = 0;
        try {
            for (Path root : scanRoots) {
                // The index counts every configured root, including null or missing ones skipped
                // below, so the progress total is always reached.
                index++;
                if (!client.terminated()) {
                    Map<String, Object> payload = new LinkedHashMap<>();
                    payload.put("root", root.toString());
                    payload.put("index", index);
                    payload.put("total", Math.max(total, 1));
                    client.sendEvent("root", payload);
                }
                // Roots that are null or not directories still get their progress event but are
                // not walked.
                if (root == null || !Files.isDirectory(root)) continue;
                try {
                    for (Path p : OrphanFileFinder.find(
                            root, tracks, SettingsHolder.get().getDuplicates().trashDirPath())) {
                        Path abs = p.toAbsolutePath().normalize();
                        // Normalization and case folding make paths that differ only in Unicode
                        // form or letter case collapse into one entry.
                        String key = Normalizer.normalize(abs.toString(), Normalizer.Form.NFC)
                                .toLowerCase(Locale.ROOT);
                        byKey.putIfAbsent(key, abs);
                    }
                } catch (Exception e) {
                    log.warn("Relocate scan failed for {}: {}", root, e.getMessage());
                }
            }
            // With no roots configured, one root event with total 0 lets the client finish its
            // progress display.
            if (total == 0 && !client.terminated()) {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("root", "");
                payload.put("index", 0);
                payload.put("total", 0);
                client.sendEvent("root", payload);
            }
            // The walk result is cached even if the client disconnected, so the page load with
            // from=scan can reuse it.
            cachedRelocateOrphans = List.copyOf(byKey.values());
            if (!client.terminated()) {
                // An event without a data line is never dispatched by an EventSource, so the end
                // carries an empty JSON object.
                client.sendEvent("done", "{}");
            }
        } catch (Exception e) {
            log.warn("Missing-files progress failed: {}", e.getMessage());
            if (!client.terminated()) {
                client.sendEvent("error", e.getMessage() != null ? e.getMessage() : "scan failed");
            }
        } finally {
            if (!client.terminated()) {
                client.close();
            }
        }
    }

    public void handleMissingFilesOpenFolder(io.javalin.http.Context ctx) {
        FolderOpener.handle(ctx);
    }

    /**
     * Same as the three-argument form with no action argument.
     */
    private List<ToolAction> pageTools(CleaningActionKind action, int count) {
        return pageTools(action, count, null);
    }

    /**
     * Tool links for a cleanup page; they are flagged as locked when library cleanup is not allowed.
     */
    private List<ToolAction> pageTools(CleaningActionKind action, int count, String actionArg) {
        // The locked flag follows the library-cleanup gate even on pages whose own action uses the
        // looser hygiene gate.
        return CleaningViewMapper.pageTools(action, count, actionArg, !libraryCleanupAllowed());
    }

    private static Path resolveOrphanTrashTarget(Path trashDir, String filename) {
        // Keeps the original name when it is free; otherwise appends a timestamp and, if needed, a
        // counter. Example: "track.mp3" taken gives "track-<stamp>.mp3", then
        // "track-<stamp>-1.mp3".
        Path candidate = trashDir.resolve(filename);
        if (!Files.exists(candidate)) {
            return candidate;
        }
        int dot = filename.lastIndexOf('.');
        // A leading dot (dot index 0, as in ".hidden") is not treated as an extension, so the
        // stamp goes after the whole name.
        String base = dot > 0 ? filename.substring(0, dot) : filename;
        String ext = dot > 0 ? filename.substring(dot) : "";
        String stamped = base + "-"
                + java.time.LocalDateTime.now().format(
                        java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path target = trashDir.resolve(stamped + ext);
        for (int n = 1; Files.exists(target); n++) {
            target = trashDir.resolve(stamped + "-" + n + ext);
        }
        return target;
    }

    private static Path resolveOrphanUnderRoot(Path rootDir, String relativePath, List<Path> orphans) {
        // Blank paths and paths that normalize outside the root return null; example "../x.mp3"
        // resolves above the root and is rejected.
        if (relativePath == null || relativePath.isBlank()) return null;
        Path rootAbs = rootDir.toAbsolutePath().normalize();
        Path attempted = rootAbs.resolve(relativePath).normalize();
        if (!attempted.startsWith(rootAbs)) return null;
        for (Path orphan : orphans) {
            // Returns the orphan from the list, not the attempted path, so only a file found by
            // the fresh scan can be moved.
            if (orphan.toAbsolutePath().normalize().equals(attempted)) {
                return orphan;
            }
        }
        return null;
    }

    /**
     * Returns null when both are null or blank; the first argument wins when both are set.
     */
    private static String firstNonBlank(String a, String b) {
        if (a != null && !a.isBlank()) return a;
        if (b != null && !b.isBlank()) return b;
        return null;
    }

    /**
     * Unlike parseNonNegative this does not trim, so " 3" fails to parse and reads as 0; negatives
     * clamp to 0.
     */
    private static int parseOrphansTrashedCount(io.javalin.http.Context ctx) {
        String raw = ctx.queryParam("orphansTrashed");
        if (raw == null || raw.isBlank()) return 0;
        try {
            return Math.max(0, Integer.parseInt(raw));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String orphansTrashedToastMessage(int count) {
        // No toast for zero; a missing trash directory is shown as "".
        if (count <= 0) return "";
        Path trashDir = SettingsHolder.get().getDuplicates().trashDirPath();
        String trash = trashDir != null ? trashDir.toString() : "";
        return Messages.t("cleanup.orphan_files.trashed_toast", count, trash);
    }

    private static String formatFileSize(Path p) {
        try {
            // Sizes use powers of 1024 with one decimal. Example: 1023 gives "1023 B", 1536 gives
            // "1.5 KB", 3145728 gives "3.0 MB".
            long bytes = Files.size(p);
            if (bytes < 1024) return bytes + " B";
            if (bytes < 1024 * 1024) return String.format(java.util.Locale.US, "%.1f KB", bytes / 1024.0);
            return String.format(java.util.Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        } catch (IOException e) {
            return "?";
        }
    }

    private static Map<String, Object> parseJsonBody(String body) {
        try {
            // A null or blank body yields an empty mutable map, so the caller reads newName as
            // null instead of failing here.
            if (body == null || body.isBlank()) return new HashMap<>();
            return JsonMapper.builder().build().readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            // Any parse failure becomes an IllegalArgumentException, which the rename handler
            // turns into a 400 JSON error.
            throw new IllegalArgumentException("Invalid JSON body", e);
        }
    }
}
