package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.DuplicateDismissalStore;
import fr.zalritia.diggo.core.MetadataSuggestions;
import fr.zalritia.diggo.core.SortKey;
import fr.zalritia.diggo.core.SortParser;
import fr.zalritia.diggo.core.TrackProposalService;
import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.core.cleaning.CleaningActionKind;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.tagsync.PendingSync;
import fr.zalritia.diggo.core.tagsync.TagFileIo;
import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.enrich.selector.CandidateMatcher;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.PhaseTimer;
import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.pending.PendingFileEdits;
import fr.zalritia.diggo.lib.search.TrackSuggestion;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.stats.CamelotWheel;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.TrackInfixRename;
import fr.zalritia.diggo.lib.write.TrackPathMismatch;
import fr.zalritia.diggo.wiring.EnrichSourcesFactory;

import gg.rentaren.TemplateEngine;

import io.javalin.http.Context;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public final class TracksWebHandler {

    private final Supplier<TrackLibrary> library;
    private TrackNavResolver navResolver;
    private final TemplateEngine templates;
    private final Supplier<TracksBrowserService> browser;
    private final Supplier<TrackListCache> trackListCache;
    private final CueDataJson cueDataJson;
    private final LicenseService licenseService;

    /// Proposal-lookup primitive (see {@link ProposalResolutions}), shared by the read
    /// paths and {@link #sessionNextPrefetch()}. Ahead-of-time searches run on virtual threads.
    private final ProposalResolutions proposalResolutions =
            new ProposalResolutions(TracksWebHandler::searchProposals,
                    task -> Thread.ofVirtual().name("diggo-enrich-ahead").start(task));

    /// Runs the full proposal search for {@code track} on the enrichment source
    /// stack built from the current settings; the result itself is discarded.
    private static void searchProposals(Track track) {
        DiggoSettings settings = SettingsHolder.get();
        new TrackProposalService(EnrichSourcesFactory.fromSettings(settings),
                new CandidateMatcher(), settings.getScoring().toConfig())
                .loadWithStats(track, settings.enabledEnrichSources());
    }

    /// Background warm-up of the next session track's proposal search.
    /// Built lazily because its resolver goes through {@link #navResolver()}.
    private SessionNextPrefetch sessionNextPrefetch;

    synchronized SessionNextPrefetch sessionNextPrefetch() {
        // The check and the creation happen under the instance lock, so concurrent callers share
        // one prefetcher. The resolver always passes null as the last resolve argument.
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
            // The count is summed over every source built from the current settings. A source that
            // is no longer configured keeps its entries, and they are not counted.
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
        // Passing null for libraryTracks falls back to the full cached track list. The
        // similar-tracks lookup then scans every track.
        List<Track> tracks = libraryTracks != null ? libraryTracks : trackListCache.get().allTracks();
        Map<String, Object> m = new HashMap<>();
        m.put("track", track);
        m.put("editMode", editMode);
        m.put("errorMessage", errorMessage);
        m.put("playable", isPlayable(track));
        // With a timer, each heavy sub-derivation is measured as its own phase.
        if (timing != null) {
            // The timed and untimed branches must compute the same four values under the same
            // keys. A change to one branch needs the same change in the other.
            m.put("cueDataJson", timing.supply("view.cueDataJson",
                    () -> hotCues != null ? CueDataJson.fromCues(hotCues) : cueDataJson.forTrack(track.id())));
            // The detail view always skips the artwork scan, so missingArtwork and
            // nonSquareArtwork are always false on this page.
            m.put("advisory", timing.supply("view.advisory", () -> computeAdvisory(track, true)));
            m.put("scoreHints", timing.supply("view.scoreHints", () -> scoreHintsForTrack(track)));
            m.put("similarTracks", timing.supply("view.similar(" + tracks.size() + ")",
                    () -> SimilarTrackRefsResolver.resolve(track, tracks, DuplicateDismissalStore.get())));
        } else {
            // Explicit hot cues take precedence over the cues stored for the track id.
            m.put("cueDataJson", hotCues != null ? CueDataJson.fromCues(hotCues) : cueDataJson.forTrack(track.id()));
            m.put("advisory", computeAdvisory(track, true));
            m.put("scoreHints", scoreHintsForTrack(track));
            // Soft "sounds similar" cross-refs.
            m.put("similarTracks",
                    SimilarTrackRefsResolver.resolve(track, tracks, DuplicateDismissalStore.get()));
        }
        m.put("mirGenreChips", mirGenreChipsFor(track));
        // "Commit in progress" banner derived from the pending-edits journal.
        // Absent when the track has no pending ops.
        pendingBannerFor(track).ifPresent(banner -> m.put("pendingBanner", banner));
        // The nav fields start out empty and artworkVersion starts at 0. They are only defaults at
        // this point.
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
        PendingFileEdits journal = PendingFileEdits.current();
        // This short-circuits before the sync is built, so tracks with no journal entries skip the
        // tag-file classification entirely.
        if (journal.of(track.id()).isEmpty()) {
            return Optional.empty();
        }
        // The sync gets a decision writer that always throws, so classifying can only read the
        // journal and the tag files. Any attempt to apply decisions fails with
        // UnsupportedOperationException.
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
        if (names == null) return List.of();
        // The query is trimmed and NFC-normalized before matching, so a decomposed accent in the
        // query matches the composed form. A null or blank query keeps every name, up to the
        // limit.
        String normalized = query != null ? Normalizer.normalize(query.trim(), Normalizer.Form.NFC) : "";
        Stream<String> stream = names.stream();
        if (!normalized.isEmpty()) {
            String lower = normalized.toLowerCase(Locale.ROOT);
            // Matching is a case-insensitive substring test using the ROOT locale, so "ela"
            // matches "Michela" whatever the default locale is. The candidate names themselves are
            // not normalized.
            stream = stream.filter(n -> n.toLowerCase(Locale.ROOT).contains(lower));
        }
        return stream.limit(limit).collect(Collectors.toList());
    }

    private volatile List<String> cachedArtistNames;
    private volatile List<String> cachedGenreNames;
    private volatile List<String> cachedAlbumNames;
    private volatile List<String> cachedLabelNames;

    private List<String> getValidArtistNames() {
        // This check-then-set on a volatile field is not locked. Two concurrent first requests may
        // both derive the list, and the last write wins.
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
        // Each cache is only set to null here. The next getter call rebuilds it from the current
        // track list cache.
        cachedArtistNames = null;
        cachedGenreNames = null;
        cachedAlbumNames = null;
        cachedLabelNames = null;
    }

    public void handleMetadataArtists(Context ctx) {
        String q = ctx.queryParam("q");
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(50);
        // Clamps the requested limit into 1..200, so limit=0 becomes 1 and limit=500 becomes 200.
        // A missing limit falls back to 50.
        limit = Math.min(Math.max(limit, 1), 200);
        String json = toJsonStringArray(filterNames(getValidArtistNames(), q, limit));
        ctx.contentType("application/json").result(json);
    }

    public void handleMetadataGenres(Context ctx) {
        String q = ctx.queryParam("q");
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(50);
        limit = Math.min(Math.max(limit, 1), 200);
        String json = toJsonStringArray(filterNames(getValidGenreNames(), q, limit));
        ctx.contentType("application/json").result(json);
    }

    public void handleMetadataAlbums(Context ctx) {
        String q = ctx.queryParam("q");
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(50);
        limit = Math.min(Math.max(limit, 1), 200);
        String json = toJsonStringArray(filterNames(getValidAlbumNames(), q, limit));
        ctx.contentType("application/json").result(json);
    }

    public void handleMetadataLabels(Context ctx) {
        String q = ctx.queryParam("q");
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(50);
        limit = Math.min(Math.max(limit, 1), 200);
        String json = toJsonStringArray(filterNames(getValidLabelNames(), q, limit));
        ctx.contentType("application/json").result(json);
    }

    /// Generic name-search endpoint: delegates the lookup to {@code search} with the
    /// query (empty when absent) and the clamped limit.
    public void handleMetadataNameSearch(Context ctx,
            BiFunction<String, Integer, List<String>> search) {
        String q = ctx.queryParam("q");
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(50);
        limit = Math.min(Math.max(limit, 1), 200);
        String json = toJsonStringArray(search.apply(q != null ? q : "", limit));
        ctx.contentType("application/json").result(json);
    }

    private TrackAdvisory computeAdvisory(Track track) {
        return computeAdvisory(track, false);
    }

    private TrackAdvisory computeAdvisory(Track track, boolean skipArtworkScan) {
        String normalizeTarget = null;
        // A key already in Camelot notation gets no target. A traditional key is looked up in
        // lowercase, and a name absent from the map leaves the target null.
        if (track.key() != null && !CamelotWheel.isCamelot(track.key().name())) {
            normalizeTarget = CamelotWheel.TRADITIONAL_TO_CAMELOT.get(track.key().name().toLowerCase(Locale.ROOT));
        }

        boolean fileMissing = TrackFilePresence.isMissing(track);
        String fileWarning = null;
        if (fileMissing) {
            fileWarning = Messages.t("tracks.file_missing");
        } else if (track.filePath() != null) {
            try {
                // Any exception while resolving the root or template is swallowed, and the track
                // then simply carries no path warning.
                Path rootDir = effectiveMusicRoot(SettingsHolder.get());
                String tmpl = SettingsHolder.get().getRename().getTemplate();
                NamingTemplate nt = tmpl != null && !tmpl.isBlank()
                        ? NamingTemplate.of(tmpl) : NamingTemplate.defaultTemplate();
                // A file outside the music root takes priority over the template-mismatch message,
                // so at most one path warning is set.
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
        if (!skipArtworkScan) {
            try {
                byte[] artBytes = ArtworkLoader.load(track);
                // Empty artwork bytes are treated the same as null. Only the loader's own check
                // decides whether the artwork is missing.
                if (artBytes != null && artBytes.length > 0) {
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(artBytes));
                    // Undecodable bytes make ImageIO.read return null, and that case is not
                    // flagged as non-square.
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
        // A missing file always yields the missing-file warning, so the fileMissing check is what
        // stops a rename from being offered for a file that cannot be reached.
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
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) sb.append(",");
            // A null element is written as an empty JSON string. Only backslash, quote, newline,
            // carriage return and tab are escaped, and the backslash must be escaped first so the
            // escapes added after it are not doubled.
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
        // Unlike toJsonStringArray, a null value throws a NullPointerException here, so every
        // suggestion field must be non-null.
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
        // The defaults are the two-key sort "artist,title" with "asc,asc". The dir list pairs with
        // the sort list by position.
        String sortParam = ctx.queryParam("sort") != null ? ctx.queryParam("sort") : "artist,title";
        String dirParam = ctx.queryParam("dir") != null ? ctx.queryParam("dir") : "asc,asc";
        // The page number is passed through unclamped. How an out-of-range page is paged is left
        // to the browser service.
        int page = ctx.queryParamAsClass("page", Integer.class).getOrDefault(0);
        List<SortKey> sortKeys = SortParser.parse(sortParam, dirParam);
        List<Track> all = library.get().deletedTracks();
        List<Track> sorted = browser.get().sort(all, sortKeys);
        List<Track> pageItems = browser.get().page(sorted, page, 50);
        // The page count comes from the unfiltered deleted list, so filteredSize and totalPages
        // both use all.size().
        int totalPages = browser.get().pageCount(all.size(), 50);
        // The query, encoded query, browse query and highlight id are empty because this listing
        // has no search.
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
        // The map is copied into a new HashMap so that setting cellEdit here cannot alter the map
        // returned by the shared table params.
        Map<String, Object> params = new HashMap<>(
                toTracksTableParams(result, "", null));
        params.put("cellEdit", false);
        return params;
    }

    /// Internal DTO for browse results.
    record TracksBrowseResult(String query, String queryEncoded, String browseQuery,
                              String sortParam, String dirParam, String highlightId,
                              int page, int totalPages, int filteredSize,
                              List<Track> pageItems, List<SortKey> sortKeys,
                              Map<String, List<String>> cueGrids,
                              Map<String, String> cueDatas,
                              Set<String> playableIds) {}
}
