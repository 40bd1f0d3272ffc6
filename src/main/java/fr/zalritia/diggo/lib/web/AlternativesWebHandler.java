/*
 * Serves the alternatives panel's HTTP endpoints: hiding library tracks or web results as
 * alternatives of a track, clearing those dismissals, declaring duplicates, starting a background
 * web search and rendering the panel, its head, tail and version matrix. Each public handler looks
 * up the path track first and answers 404 before doing anything else, then validates its inputs,
 * writes to the dismissal stores and re-renders. Rendering combines a run state (job snapshot plus
 * cached results), a web view, a local view built from all tracks and, in editor mode, a version
 * matrix. Dependencies are suppliers, resolved with get() at each use rather than once at
 * construction.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.AlternativeDismissalStore;
import fr.zalritia.diggo.core.DuplicateDismissalStore;
import fr.zalritia.diggo.core.alternatives.AlternativesSearchService;
import fr.zalritia.diggo.lib.alternatives.SeenAlsoFinder;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP endpoints for the alternatives feature: dismissing pairs ("this wasn't an
 * alternative") and rendering the alternative panel on demand.
 */
public final class AlternativesWebHandler {

    /** Accepted shape of a web result key: {@code source:id}. */
    private static final Pattern WEB_KEY = Pattern.compile("^[a-z0-9-]+:[A-Za-z0-9_.\\-]{1,64}$");

    private static final Logger log = LoggerFactory.getLogger(AlternativesWebHandler.class);

    /**
     * Supplies the library used to resolve path ids and other ids; every lookup calls get() again.
     */
    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final Supplier<TrackListCache> trackListCache;
    private final Supplier<AlternativeDismissalStore> store;
    private final Supplier<AlternativesSearchService> search;
    private final Clock clock;
    /**
     * Passed straight to VersionMatrix.build; its result for a key is not checked here.
     */
    private final Predicate<String> downloadable;

    /**
     * Maps a track id to its duplicate group; the group feeds the editor controls and the
     * "duplicates" size in the count JSON.
     */
    private final Function<String, List<String>> duplicateGroup;
    /**
     * Run once after a batch of not-duplicate dismissals has been written.
     */
    private final Runnable refreshSimilarity;
    private final Predicate<String> ownedUrl;
    /**
     * Run only when a built matrix has a downloadable column whose source id is "bandcamp".
     */
    private final Runnable warmBandcamp;

    public AlternativesWebHandler(Supplier<TrackLibrary> library,
                                  TemplateEngine templates,
                                  Supplier<TrackListCache> trackListCache,
                                  Supplier<AlternativeDismissalStore> store,
                                  Supplier<AlternativesSearchService> search,
                                  Clock clock) {
        // Defaults the downloadable predicate to reject every key, then delegates to the next
        // constructor.
        this(library, templates, trackListCache, store, search, clock, key -> false);
    }

    /** Package-private variant with an explicit downloadable predicate. */
    AlternativesWebHandler(Supplier<TrackLibrary> library,
                           TemplateEngine templates,
                           Supplier<TrackListCache> trackListCache,
                           Supplier<AlternativeDismissalStore> store,
                           Supplier<AlternativesSearchService> search,
                           Clock clock,
                           Predicate<String> downloadable) {
        // Defaults the four editor hooks: an empty duplicate group, so the count JSON always
        // reports 0 duplicates; no-op refresh and warm-up; and an owned-URL test that rejects
        // every URL.
        this(library, templates, trackListCache, store, search, clock, downloadable,
                id -> List.of(), () -> {}, url -> false, () -> {});
    }

    AlternativesWebHandler(Supplier<TrackLibrary> library, TemplateEngine templates,
                           Supplier<TrackListCache> trackListCache,
                           Supplier<AlternativeDismissalStore> store,
                           Supplier<AlternativesSearchService> search,
                           Clock clock,
                           Predicate<String> downloadable,
                           Function<String, List<String>> duplicateGroup,
                           Runnable refreshSimilarity,
                           Predicate<String> ownedUrl,
                           Runnable warmBandcamp) {
        this.library = library;
        this.templates = templates;
        this.trackListCache = trackListCache;
        this.store = store;
        this.search = search;
        this.clock = clock;
        this.downloadable = downloadable;
        this.duplicateGroup = duplicateGroup;
        this.refreshSimilarity = refreshSimilarity;
        this.ownedUrl = ownedUrl;
        this.warmBandcamp = warmBandcamp;
    }

    /** Hides one library track as an alternative of another. */
    public void handleDismiss(Context ctx) {
        // Both ids must resolve before the self-pair check, so an unknown id answers 404 even when
        // it equals the other id.
        String id = ctx.pathParam("id");
        String otherId = ctx.pathParam("otherId");
        Optional<Track> track = library.get().trackById(id);
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        if (library.get().trackById(otherId).isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", otherId));
            return;
        }
        if (id.equals(otherId)) {
            ctx.status(400).result("A track cannot be an alternative of itself");
            return;
        }
        log.debug("Dismissing alternative pair {} / {}", id, otherId);
        // Logs only when add returns true; the panel is rendered either way.
        if (store.get().add(id, otherId)) {
            DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                    "Alternative hidden: track {} is not an alternative of {}", otherId, id);
        }
        // Reads "open" from the form body, while handleDismissWeb and handleDismissRow read it
        // from the query string.
        render(ctx, track.get(), "1".equals(ctx.formParam("open")));
    }

    /** Clears all hidden pairs for the track. */
    public void handleRestore(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> track = library.get().trackById(id);
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        // The cleared count is logged even when it is 0.
        int cleared = store.get().removeAllFor(id);
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                "Alternatives restored for track {}: {} hidden pairs cleared", id, cleared);
        render(ctx, track.get(), false);
    }

    /** Starts the web search in the background when available, then renders the panel. */
    public void handleSearch(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> track = library.get().trackById(id);
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        // tryStart is not awaited: the panel is rendered right away from whatever run state exists
        // at that moment.
        if (WebAlternativesInfo.available()) {
            AlternativesSearchJob.get().tryStart(track.get(), search.get());
        }
        render(ctx, track.get(), false);
    }

    /**
     * Renders the panel; in editor mode with {@code find=1} it also starts a search
     * when none is running and nothing is cached yet.
     */
    public void handleFragment(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> track = library.get().trackById(id);
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        // All three must hold: editor=1, find=1, and web alternatives available; otherwise this is
        // a plain render.
        if (isEditor(ctx) && "1".equals(ctx.queryParam("find")) && WebAlternativesInfo.available()) {
            AlternativesRunState state = state(track.get());
            // Starts a search only when none is running and the cache holds no results, so
            // reopening a panel that already has results does not search again.
            if (!state.running() && state.cached().isEmpty()) {
                AlternativesSearchJob.get().tryStart(track.get(), search.get());
            }
        }
        render(ctx, track.get(), false);
    }

    /** Hides one web result, identified by its {@code key} query parameter. */
    public void handleDismissWeb(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> track = library.get().trackById(id);
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        String key = ctx.queryParam("key");
        // A missing key and a malformed key both answer 400. The key needs a lowercase source of
        // letters, digits or hyphens, a colon, then 1 to 64 letters, digits, underscores, dots or
        // hyphens: "bandcamp:abc-1" passes, "Bandcamp:abc" fails on the capital. Unlike library
        // ids, keys are not looked up.
        if (key == null || !WEB_KEY.matcher(key).matches()) {
            ctx.status(400).result("Invalid alternative key");
            return;
        }
        if (store.get().add(id, key)) {
            DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                    "Alternative hidden: {} is not an alternative of track {}", key, id);
        }
        render(ctx, track.get(), "1".equals(ctx.queryParam("open")));
    }

    /** Editor controls: the origin track's current state and its duplicate group. */
    private VersionMatrix.Editor editorFor(Track track) {
        // Pairs the origin track's current state with its duplicate group for the matrix's editor
        // controls.
        return new VersionMatrix.Editor(
                VersionMatrix.Current.of(track),
                duplicateGroup.apply(track.id()));
    }

    /** Declares the given library titles not duplicates of the track. */
    public void handleNotDuplicate(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> track = library.get().trackById(id);
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        // An empty list passes validation; refreshSimilarity still runs and the log reports 0
        // titles.
        List<String> others = ctx.queryParams("other");
        // Every id is checked before any write, so a self id or unknown id stops the request with
        // nothing dismissed.
        for (String otherId : others) {
            if (otherId.equals(id)) {
                ctx.status(400).result("A track cannot be a duplicate of itself");
                return;
            }
            if (library.get().trackById(otherId).isEmpty()) {
                ctx.status(404).result(Messages.t("error.track_not_found", otherId));
                return;
            }
        }
        for (String otherId : others) {
            // Uses the global DuplicateDismissalStore, not the injected alternatives store
            // supplier.
            DuplicateDismissalStore.get().dismiss(id, otherId);
        }
        // Runs after all dismissals so the refresh sees the whole batch.
        refreshSimilarity.run();
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                "Not duplicates: track {} and {} other title(s)", id, others.size());
        render(ctx, track.get(), false);
    }

    /** JSON with the visible library alternatives count and the duplicate group size. */
    public void handleLibraryCount(Context ctx) {
        // The path id is read again for the 404 message rather than held in a variable.
        Optional<Track> track = library.get().trackById(ctx.pathParam("id"));
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", ctx.pathParam("id")));
            return;
        }
        AlternativesView local = AlternativesView.build(
                track.get(), trackListCache.get().allTracks(), store.get());
        // Prevents the browser from reusing a count from before a dismissal.
        ctx.header("Cache-Control", "no-store");
        // count is sure plus possible; for example 2 sure, 3 possible and a group of 4 gives
        // {"count":5,"duplicates":4}.
        ctx.contentType("application/json").result("{\"count\":"
                + (local.sure().size() + local.possible().size()) + ",\"duplicates\":"
                + duplicateGroup.apply(track.get().id()).size() + "}");
    }

    /** Renders the version matrix; editor controls are included only in editor mode. */
    public void handleMatrix(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> track = library.get().trackById(id);
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        // Fetched once so the web view and the local view share one store instance.
        AlternativeDismissalStore dismissals = store.get();
        AlternativesRunState state = state(track.get());
        // The matrix gets no seen-also hits, unlike render, which computes them.
        WebAlternativesView web = web(track.get(), state, SeenAlsoFinder.Result.none(), dismissals);
        AlternativesView local = AlternativesView.build(
                track.get(), trackListCache.get().allTracks(), dismissals);
        // filter, sort and dir may be null when absent and are passed as they are; a null title
        // becomes "", and editor controls are null outside editor mode.
        VersionMatrix matrix = VersionMatrix.build(track.get().id(), local, web,
                libraryAvailable(), ctx.queryParam("filter"), ctx.queryParam("sort"), ctx.queryParam("dir"),
                track.get().title() == null ? "" : track.get().title(), downloadable,
                isEditor(ctx) ? editorFor(track.get()) : null, ownedUrl);
        warmBandcampIfDownloadable(matrix);
        JteRenderer.render(templates, ctx, "tracks/_alternatives_matrix.jte",
                Map.of("matrix", matrix, "web", web, "possibleOpen", false));
    }

    /**
     * Hides one matrix row in one go: the given web keys plus the given library
     * tracks. All inputs are validated before anything is written, so a
     * half-applied row cannot happen.
     */
    public void handleDismissRow(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> track = library.get().trackById(id);
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        List<String> keys = ctx.queryParams("key");
        List<String> others = ctx.queryParams("other");
        // Keys are checked before the other ids; empty key and other lists both pass.
        if (keys.stream().anyMatch(k -> !WEB_KEY.matcher(k).matches())) {
            ctx.status(400).result("Invalid alternative key");
            return;
        }
        for (String otherId : others) {
            if (otherId.equals(id)) {
                ctx.status(400).result("A track cannot be an alternative of itself");
                return;
            }
            if (library.get().trackById(otherId).isEmpty()) {
                ctx.status(404).result(Messages.t("error.track_not_found", otherId));
                return;
            }
        }
        // Writes start only after every key and id passed; add results are ignored, so the log
        // counts requested items, not newly hidden ones.
        for (String key : keys) {
            store.get().add(id, key);
        }
        for (String otherId : others) {
            store.get().add(id, otherId);
        }
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                "Alternative row hidden for track {}: {} internet hits, {} library tracks",
                id, keys.size(), others.size());
        render(ctx, track.get(), "1".equals(ctx.queryParam("open")));
    }

    /** Whether the active library provider is one that offers library alternatives. */
    private static boolean libraryAvailable() {
        // Only these two provider ids count; any other value, null included, yields false.
        String provider = WebLayoutInfo.libraryProviderId();
        return "rekordbox".equals(provider) || "filesystem".equals(provider);
    }

    /** Renders the panel head (without the matrix). */
    public void handleHead(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> track = library.get().trackById(id);
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        AlternativesRunState state = state(track.get());
        // The head never computes seen-also hits.
        WebAlternativesView web = web(track.get(), state, SeenAlsoFinder.Result.none(),
                store.get());
        JteRenderer.render(templates, ctx, "tracks/_alternatives_head.jte",
                Map.of("web", web, "editor", isEditor(ctx)));
    }

    /** Renders the panel tail: web results, seen-also hits and the hidden count. */
    public void handleTail(Context ctx) {
        String id = ctx.pathParam("id");
        Optional<Track> track = library.get().trackById(id);
        if (track.isEmpty()) {
            ctx.status(404).result(Messages.t("error.track_not_found", id));
            return;
        }
        AlternativeDismissalStore dismissals = store.get();
        AlternativesRunState state = state(track.get());
        // While a search runs, the tail shows no seen-also hits and a hidden count of 0, and the
        // local view is not built.
        if (state.running()) {
            WebAlternativesView web = web(track.get(), state,
                    SeenAlsoFinder.Result.none(), dismissals);
            renderTail(ctx, web, 0, isEditor(ctx));
            return;
        }
        // Seen-also hits are only computed once the search has finished.
        WebAlternativesView web = web(track.get(), state,
                seenFor(track.get(), state, dismissals), dismissals);
        // The hidden count comes from a full local view built only to read hiddenCount.
        int hiddenLocal = AlternativesView.build(track.get(),
                trackListCache.get().allTracks(), dismissals).hiddenCount();
        renderTail(ctx, web, hiddenLocal, isEditor(ctx));
    }

    private void renderTail(Context ctx, WebAlternativesView web, int hiddenLocal, boolean editor) {
        JteRenderer.render(templates, ctx, "tracks/_alternatives_tail.jte",
                Map.of("web", web, "hiddenLocal", hiddenLocal, "editor", editor));
    }

    /** Editor mode is driven by the {@code editor=1} query parameter. */
    private static boolean isEditor(Context ctx) {
        // Only the exact value "1" counts; "true" or "yes" leave editor mode off.
        return "1".equals(ctx.queryParam("editor"));
    }

    /** Warms the Bandcamp store when the matrix has a downloadable Bandcamp column. */
    private void warmBandcampIfDownloadable(VersionMatrix matrix) {
        // A bandcamp column that is not downloadable, or a downloadable column from another
        // source, does not warm anything.
        if (matrix.columns().stream().anyMatch(
                c -> "bandcamp".equals(c.sourceId()) && c.downloadable())) {
            warmBandcamp.run();
        }
    }

    /**
     * Shared by the mutating handlers and handleFragment; possibleOpen is passed through to the
     * template unchanged.
     */
    private void render(Context ctx, Track track, boolean possibleOpen) {
        // Fetched once so every view built below reads the same store instance.
        AlternativeDismissalStore dismissals = store.get();
        AlternativesRunState state = state(track);
        // The editor branch also builds the matrix here and passes it as "prebuilt" with "editor"
        // true; the other branch sends only the four base entries.
        if (isEditor(ctx)) {
            AlternativesView local = AlternativesView.build(
                    track, trackListCache.get().allTracks(), dismissals);
            WebAlternativesView web = web(track, state, seenFor(track, state, dismissals), dismissals);
            VersionMatrix matrix = VersionMatrix.build(track.id(), local, web,
                    libraryAvailable(), ctx.queryParam("filter"), ctx.queryParam("sort"),
                    ctx.queryParam("dir"),
                    track.title() == null ? "" : track.title(), downloadable,
                    editorFor(track), ownedUrl);
            warmBandcampIfDownloadable(matrix);
            Map<String, Object> model = new LinkedHashMap<>();
            model.put("alternatives", local);
            model.put("web", web);
            model.put("possibleOpen", possibleOpen);
            model.put("originTitle", track.title() == null ? "" : track.title());
            model.put("prebuilt", matrix);
            model.put("editor", true);
            JteRenderer.render(templates, ctx, "tracks/_alternatives_fragment.jte", model);
            return;
        }
        JteRenderer.render(templates, ctx, "tracks/_alternatives_fragment.jte", Map.of(
                "alternatives", AlternativesView.build(
                        track, trackListCache.get().allTracks(), dismissals),
                "web", web(track, state, seenFor(track, state, dismissals), dismissals),
                "possibleOpen", possibleOpen,
                "originTitle", track.title() == null ? "" : track.title()));
    }

    /**
     * Job and service are resolved once; the lambdas let AlternativesRunState.read decide when to
     * query the job snapshot and the cache.
     */
    private AlternativesRunState state(Track track) {
        AlternativesSearchJob job = AlternativesSearchJob.get();
        AlternativesSearchService service = search.get();
        return AlternativesRunState.read(
                () -> job.snapshot(track.id()),
                () -> service.cached(track.id()));
    }

    /** Seen-also hits for the cached results; none while a search is running. */
    private SeenAlsoFinder.Result seenFor(Track track, AlternativesRunState state,
                                          AlternativeDismissalStore dismissals) {
        // Seen-also hits are looked up against the cached results with the track's dismissed
        // entries, so dismissed items are passed in for exclusion.
        return state.running()
                ? SeenAlsoFinder.Result.none()
                : search.get().seenAlso(track, state.cached(), dismissals.dismissedFor(track.id()));
    }

    private WebAlternativesView web(Track track, AlternativesRunState state,
                                    SeenAlsoFinder.Result seen, AlternativeDismissalStore dismissals) {
        // The current clock instant, a library lookup by id and a preview check are handed to the
        // view builder together with the availability flag and run state.
        return WebAlternativesView.build(
                track, WebAlternativesInfo.available(), state.run(), state.cached(),
                dismissals, clock.instant(), seen,
                id -> library.get().trackById(id),
                WebAlternativesInfo::previewResolvable);
    }
}
