package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.ArtworkInput;
import fr.zalritia.diggo.core.EditorArtworkStore;
import fr.zalritia.diggo.core.EnrichSaveActionStore;
import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.core.TrackEditorPlaylists;
import fr.zalritia.diggo.core.TrackEditorService;
import fr.zalritia.diggo.core.TrackEditorState;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.library.InvalidPlaylistException;
import fr.zalritia.diggo.lib.library.PlaylistMutation;
import fr.zalritia.diggo.lib.library.PlaylistMutationResult;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.metadata.TrackPatch;
import fr.zalritia.diggo.lib.metadata.TrackPatchResult;
import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;
import io.javalin.http.UploadedFile;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * The track editor: opens the single- or multi-track editing dialog, renders it
 * full-page, answers prev / next navigation, stores preview covers, saves metadata,
 * artwork and playlist membership edits, and creates playlists from the editor.
 */
public final class TrackEditorWebHandler {

    private static final Logger log = LoggerFactory.getLogger(TrackEditorWebHandler.class);

    /** The response header naming the reply kind. */
    static final String RESPONSE_HEADER = "X-Diggo-Track-Editor";

    /** Event the save reply triggers on success. */
    static final String SAVED_EVENT = "diggoTrackEditorSaved";

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final Supplier<TrackListCache> trackListCache;
    private final LibraryWriteRefresh afterWriteRefresh;
    /** Upserts the saved ids into the track index after a save. */
    private final Supplier<TrackIndexSync> trackIndexSync;
    /** Used to refresh the quota display after a save. */
    private final LicenseService licenseService;
    /** Invalidates the metadata-name caches once a save has written. */
    private final Runnable invalidateMetadataNameCaches;
    /** Holds uploaded or downloaded covers for preview until a save applies them. */
    private final EditorArtworkStore artworkStore;
    /** Resolves prev / next navigation and score hints; may be {@code null}. */
    private final Supplier<TrackNavResolver> navResolver;

    /** Provided lazily; the supplier may return {@code null} when there is no rename hook. */
    private final Supplier<RenameAfterWrite> renameAfterWrite;

public TrackEditorWebHandler(Supplier<TrackLibrary> library, TemplateEngine templates,
            WriteCoordinator writeCoordinator, Supplier<TrackListCache> trackListCache,
            LibraryWriteRefresh afterWriteRefresh, Supplier<TrackIndexSync> trackIndexSync,
            LicenseService licenseService, Runnable invalidateMetadataNameCaches,
            EditorArtworkStore artworkStore, Supplier<TrackNavResolver> navResolver) {
        // Delegates with a supplier that returns null, so a save never runs a rename hook.
        this(library, templates, writeCoordinator, trackListCache, afterWriteRefresh,
                trackIndexSync, licenseService, invalidateMetadataNameCaches, artworkStore,
                navResolver, () -> null);
    }

    public TrackEditorWebHandler(Supplier<TrackLibrary> library, TemplateEngine templates,
            WriteCoordinator writeCoordinator, Supplier<TrackListCache> trackListCache,
            LibraryWriteRefresh afterWriteRefresh, Supplier<TrackIndexSync> trackIndexSync,
            LicenseService licenseService, Runnable invalidateMetadataNameCaches,
            EditorArtworkStore artworkStore, Supplier<TrackNavResolver> navResolver,
            Supplier<RenameAfterWrite> renameAfterWrite) {
        this.renameAfterWrite = renameAfterWrite;
        this.library = library;
        this.templates = templates;
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.trackListCache = trackListCache;
        this.afterWriteRefresh = afterWriteRefresh;
        this.trackIndexSync = trackIndexSync;
        this.licenseService = licenseService;
        this.invalidateMetadataNameCaches = invalidateMetadataNameCaches;
        this.artworkStore = artworkStore;
        this.navResolver = navResolver;
    }

    /** Builds the display {@link TrackEditorView} for {@code state} with no pending edits. */
    private TrackEditorView viewOf(TrackEditorState state, DisplayFormats formats) {
        return viewOf(state, formats, TrackEditorView.Pending.NONE, Map.of(), List.of(),
                Map.of(), null, null, List.of(), Map.of());
    }

    /** The fully-parameterised variant of {@link #viewOf(TrackEditorState, DisplayFormats)},
     *  also carrying the score hints of the opened tracks. */
    private TrackEditorView viewOf(TrackEditorState state, DisplayFormats formats,
            TrackEditorView.Pending pending, Map<MetadataField, TrackEditorService.FieldError> errors,
            List<TrackPatchResult.Conflict> conflicts,
            Map<MetadataField, Map<String, String>> postedExpected,
            String errorMessage, TrackEditorService.FieldError artworkError,
            List<TrackPatchResult.ArtworkConflict> artworkConflicts,
            Map<String, String> postedExpectedArtwork) {
        return TrackEditorView.build(state, formats, pending, errors, conflicts, postedExpected,
                errorMessage, artworkError, artworkConflicts, postedExpectedArtwork,
                scoreHintsOf(state));
    }

    /** The Diggoscore flags of the opened titles; empty when no resolver is set or
     *  resolution fails (flags never make an open fail). */
    private Map<String, TrackScoreHints> scoreHintsOf(TrackEditorState state) {
        // scoreHintsOf returns an empty map when the resolver supplier itself is null. Any runtime
        // failure inside the resolver is logged at debug level and also gives an empty map.
        if (navResolver == null) {
            return Map.of();
        }
        try {
            return navResolver.get().scoreHints(state.tracks());
        } catch (RuntimeException e) {
            log.debug("Track editor: Diggoscore flags unavailable: {}", e.toString());
            return Map.of();
        }
    }

    /**
     * Answers, as JSON, the prev / next neighbours of a track and its position in the
     * list. Answers 404 for an unknown id, 400 without an id.
     *
     * <p>A non-blank {@code group} (comma-separated track ids) is used as the list
     * itself; otherwise the list context ({@code playlist}, filters, sort, session) is
     * resolved.
     */
    public void handleNav(Context ctx) {
        String id = ctx.queryParam("id");
        if (id == null || id.isBlank()) {
            json(ctx, 400, Map.of("error", Messages.t("track_editor.nav.id_required")));
            return;
        }
        id = id.strip();
        if (library.get().trackById(id).isEmpty()) {
            json(ctx, 404, Map.of("error", Messages.t("error.track_not_found", id)));
            return;
        }
        String playlist = ctx.queryParam("playlist");
        String sort = ctx.queryParam("sort");
        String dir = ctx.queryParam("dir");
        QueryFacets facets = TracksWebHandler.facetsFrom(ctx);
        String session = ctx.queryParam("session");
        String group = ctx.queryParam("group");
        Optional<TrackNav> nav;
        // Group ids that do not resolve are skipped. The current id is looked up only inside the
        // members that remain.
        if (group != null && !group.isBlank()) {
            List<Track> members = new ArrayList<>();
            for (String raw : group.split(",")) {
                library.get().trackById(raw.strip()).ifPresent(members::add);
            }
            nav = TrackNavResolver.ofGroup(members, id);
        } else {
            nav = TrackNavResolver.hasContext(playlist, facets, sort, dir, session)
                ? navResolver.get().resolve(id, playlist, facets, sort, dir, session, null)
                : Optional.empty();
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("prev", nav.map(n -> navTrack(n.prev())).orElse(null));
        body.put("next", nav.map(n -> navTrack(n.next())).orElse(null));
        // The next track's display title.
        body.put("nextTitle", nav.map(TrackNav::next)
                .map(t -> t.title() == null ? "" : t.title()).orElse(null));
        // Without a resolved neighbour list, prev, next and nextTitle are null, and position and
        // total are 0.
        body.put("position", nav.map(TrackNav::position).orElse(0));
        body.put("total", nav.map(TrackNav::total).orElse(0));
        json(ctx, 200, body);
    }

    /** Keeps the given completion session alive, if one is named. */
    private static void touchCompletionSession(String sessionId) {
        if (sessionId != null && !sessionId.isBlank()) {
            EnrichWizardSessionStore.get().touch(sessionId.strip());
        }
    }

    private static Map<String, Object> navTrack(fr.zalritia.diggo.lib.model.Track t) {
        if (t == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.id());
        m.put("title", t.title() == null ? "" : t.title());
        return m;
    }

    /**
     * Accepts a cover as an uploaded {@code file} or an http(s) {@code url}, stores it in
     * the editor artwork store and answers its id and preview URL as JSON. The save later
     * applies the cover by that id.
     */
    public void handleArtworkUpload(Context ctx) {
        byte[] bytes = null;
        UploadedFile up = ctx.uploadedFile("file");
        // An uploaded file wins: when a file part is present the url field is never read.
        if (up != null) {
            // 2 MiB upload limit.
            if (up.size() > 2097152L) {
                json(ctx, 413, Map.of("error", Messages.t("error.artwork_too_large")));
                return;
            }
            try {
                bytes = up.content().readAllBytes();
            } catch (IOException e) {
                json(ctx, 400, Map.of("error", Messages.t("error.no_artwork_provided")));
                return;
            }
        } else {
            String raw = ctx.formParam("url");
            String url = (raw == null || raw.isBlank()) ? null : raw.strip();
            if (url != null) {
                // Only http(s) URLs are fetched; only the host is logged.
                String lower = url.toLowerCase(Locale.ROOT);
                if (lower.startsWith("http://") || lower.startsWith("https://")) {
                    // URI.create throws on a malformed URL. That failure only changes the log
                    // line; the fetch below is still attempted.
                    try {
                        log.debug("Editor cover download from host {}", URI.create(url).getHost());
                    } catch (IllegalArgumentException e) {
                        log.debug("Editor cover download from an unparsable URL");
                    }
                    // Only TOO_LARGE gets its own reply. Any other failed fetch leaves bytes null
                    // and ends in the 400 "no artwork" answer below, as does a URL that is not
                    // http(s).
                    ArtworkLoader.FetchResult fetched = ArtworkLoader.fetch(url);
                    if (fetched.status() == ArtworkLoader.FetchResult.Status.TOO_LARGE) {
                        json(ctx, 413, Map.of("error", Messages.t("error.artwork_too_large")));
                        return;
                    }
                    bytes = fetched.bytes();
                }
            }
        }
        if (bytes == null) {
            json(ctx, 400, Map.of("error", Messages.t("error.no_artwork_provided")));
            return;
        }
        String id;
        try {
            id = artworkStore.put(bytes);
        } catch (EditorArtworkStore.RejectedException r) {
            // EMPTY gives 400 and TOO_LARGE gives 413. Every other rejection reason gives 422 as
            // undecodable.
            switch (r.reason()) {
                case EMPTY -> json(ctx, 400, Map.of("error", Messages.t("error.no_artwork_provided")));
                case TOO_LARGE -> json(ctx, 413, Map.of("error", Messages.t("error.artwork_too_large")));
                default -> json(ctx, 422, Map.of("error", Messages.t("track_editor.artwork.undecodable")));
            }
            return;
        } catch (DiggoException e) {
            log.debug("Editor cover store failed", e);
            json(ctx, 500, Map.of("error", Messages.t("error.generic")));
            return;
        }
        log.debug("Editor cover stored: {} bytes in, id {}", bytes.length, id);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("artworkId", id);
        body.put("previewUrl", "/tracks/editor/artwork/" + id);
        json(ctx, 200, body);
    }

    /** Serves a stored preview cover by its id; 404 when the store has none. */
    public void handleArtworkPreview(Context ctx) {
        Optional<byte[]> bytes = artworkStore.get(ctx.pathParam("id"));
        if (bytes.isEmpty()) {
            ctx.status(404).contentType("text/plain; charset=utf-8").result(Messages.t("error.not_found"));
            return;
        }
        // The content type is always image/jpeg, whatever was uploaded. nosniff stops the browser
        // from guessing another type. The cover may be cached privately for 3600 s, one hour.
        ctx.status(200).contentType("image/jpeg")
                .header("Cache-Control", "private, max-age=3600")
                .header("X-Content-Type-Options", "nosniff")
                .result(bytes.get());
    }

    /**
     * Every JSON reply is marked no-store. A serialisation failure is rethrown unchecked because
     * these maps hold only plain values.
     */
    private static void json(Context ctx, int status, Map<String, ?> body) {
        ctx.status(status)
                .header("Cache-Control", "no-store")
                .contentType("application/json; charset=utf-8");
        try {
            ctx.result(JSON.writeValueAsString(body));
        } catch (JacksonException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Renders the edit dialog (or only its body with {@code part=body}) for the given
     *  {@code ids}; answers 404 with an empty view when none of them resolve. */
    public void handleOpen(Context ctx) {
        // The ids can come from the form body or, failing that, the query string, so both POST and
        // GET opens work.
        String raw = ctx.formParam("ids");
        if (raw == null) {
            raw = ctx.queryParam("ids");
        }
        List<String> ids = parseIds(raw);
        long loadStart = System.nanoTime();
        TrackEditorState state = loadForView(ids);
        // The elapsed time is in nanoseconds; dividing by 1_000_000 gives whole milliseconds,
        // truncated.
        log.debug("Track editor playlists: {} row(s) in {} ms", state.playlists().size(),
                (System.nanoTime() - loadStart) / 1_000_000L);
        boolean bodyOnly = "body".equals(paramOrQuery(ctx, "part"));
        // mode=page: rendered for the full-page editor.
        boolean page = "page".equals(paramOrQuery(ctx, "mode"));
        if (state.isEmpty()) {
            ctx.status(404).header(RESPONSE_HEADER, "empty").header("Cache-Control", "no-store");
            render(ctx, bodyOnly, page, TrackEditorView.none());
            log.debug("Track editor opened: 0 title(s), {} missing", state.missingIds().size());
            return;
        }
        ctx.status(200).header(RESPONSE_HEADER, "dialog").header("Cache-Control", "no-store");
        render(ctx, bodyOnly, page, viewOf(state, DisplayFormats.current()));
        log.debug("Track editor opened: {} title(s), {} missing",
                state.tracks().size(), state.missingIds().size());
    }

    /** Renders the editor full-page, for a path {@code id} or an {@code ids} list. A
     *  single track that routes to the legacy page answers HTTP 302 to
     *  {@code /tracks/{id}/legacy} with the same query string. An unknown id renders the
     *  not-found page (404). */
    public void handlePage(Context ctx) {
        List<String> ids = ctx.pathParamMap().containsKey("id")
            ? List.of(ctx.pathParam("id"))
            : parseIds(ctx.queryParam("ids"));
        // A single id that only exists as a soft-deleted track.
        boolean softDeleted = ids.size() == 1
                && library.get().trackById(ids.get(0)).isEmpty()
                && library.get().deletedTrackById(ids.get(0)).isPresent();
        EditorRouting.Decision d = EditorRouting.resolve(ids.size(), softDeleted,
                ctx.queryParam("tab"), ctx.queryParam("alt") != null);
        // The id is re-encoded before it goes into the redirect location.
        String encodedId = ids.size() == 1
            ? URLEncoder.encode(ids.get(0), StandardCharsets.UTF_8).replace("+", "%20") : "";
        if (d.outcome() == EditorRouting.Outcome.REDIRECT_LEGACY) {
            String raw = ctx.queryString();
            ctx.status(302).header("Cache-Control", "no-store")
                .header("Location", "/tracks/" + encodedId + "/legacy" + (raw == null ? "" : "?" + raw));
            return;
        }
        TrackEditorState state = loadForView(ids);
        TrackEditorView view;
        if (state.isEmpty()) {
            ctx.status(404);
            view = TrackEditorView.none();
        } else {
            ctx.status(200);
            view = viewOf(state, DisplayFormats.current());
        }
        ctx.header("Cache-Control", "no-store");
        // navQs keeps the list context for prev / next; from=cleanup is passed on to the page.
        String navQs = EditorRouting.navQuery(ctx.queryParamMap());
        boolean cleanup = "cleanup".equals(ctx.queryParam("from"));
        // The close target of a single opened track; empty otherwise.
        String closeHref = "";
        if (ids.size() == 1 && !view.empty()) {
            closeHref = TrackCloseQuery.href(state.tracks().get(0));
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("view", view);
        // The infos tab is passed as an empty string; every other tab name is passed through
        // unchanged.
        params.put("initialTab", "infos".equals(d.tab()) ? "" : d.tab());
        params.put("initialVersions", "versions".equals(d.tab())
            ? EditorRouting.versionsFilter(ctx.queryParam("versions"), ctx.queryParam("alt")) : "");
        // Find mode needs the versions tab, a single id and find=1 exactly.
        params.put("initialFind", "versions".equals(d.tab()) && ids.size() == 1
            && "1".equals(ctx.queryParam("find")));
        params.put("navQs", navQs);
        params.put("from", cleanup ? "cleanup" : "");
        params.put("closeHref", closeHref);
        JteRenderer.render(templates, ctx, "tracks/editor/page.jte", params);
        log.debug("Track editor page: {} title(s), tab={}", ids.size(), d.tab());
    }

    /** Saves the pending metadata, artwork and playlist changes of the opened titles.
     *
     *  <p>The form carries the opened {@code ids} and the pending set:
     *  {@code set.<FIELD>=<value>} sets a field, {@code clear=<FIELD>} blanks one, the
     *  artwork rides as {@code set.ARTWORK} (an {@link EditorArtworkStore} id) or
     *  {@code clear=ARTWORK}, {@code playlists.add} / {@code playlists.remove} carry the
     *  membership edit, and {@code expected.<FIELD>.<id>} / {@code expectedArtwork.<id>}
     *  carry the opened values per title so a concurrent change is reported as a
     *  conflict. {@code overwrite=true} skips those expected-value checks. */
    public void handleSave(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) {
            return;
        }
        List<String> ids = parseIds(ctx.formParam("ids"));
        if (ids.isEmpty()) {
            plain(ctx, 400, Messages.t("track_editor.none"));
            return;
        }
        // Keep the completion session alive before anything can fail.
        touchCompletionSession(ctx.formParam("session"));
        Map<MetadataField, String> set = new LinkedHashMap<>();
        Set<MetadataField> clear = new LinkedHashSet<>();
        Map<MetadataField, Map<String, String>> expected = new LinkedHashMap<>();
        Set<String> requested = new LinkedHashSet<>(ids);
        // The cover: an artwork store id to set, or a request to clear it.
        String artworkId = null;
        boolean clearArtwork = false;
        Map<String, String> expectedArtwork = new LinkedHashMap<>();
        // Playlists to add the titles to / remove them from.
        Set<String> playlistsAdd = new LinkedHashSet<>();
        Set<String> playlistsRemove = new LinkedHashSet<>();
        for (var e : ctx.formParamMap().entrySet()) {
            String key = e.getKey();
            List<String> values = e.getValue();
            if (values == null || values.isEmpty()) {
                continue;
            }
            if (key.equals("playlists.add") || key.equals("playlists.remove")) {
                Set<String> target = key.equals("playlists.add") ? playlistsAdd : playlistsRemove;
                for (String v : values) {
                    if (v != null && !v.isBlank()) {
                        target.add(v.strip());
                    }
                }
                continue;
            }
            // The ARTWORK key has to be tested before the generic set. branch below, which would
            // otherwise hand it to field() and answer 400 for an unknown field.
            if (key.startsWith("set.") && key.substring(4).strip().equalsIgnoreCase("ARTWORK")) {
                // The artwork store id; a blank value sets no cover.
                String v = values.get(0).strip();
                artworkId = v.isEmpty() ? null : v;
            } else if (key.startsWith("expectedArtwork.")) {
                String id = key.substring("expectedArtwork.".length());
                if (requested.contains(id)) {
                    expectedArtwork.put(id, values.get(0));
                }
            } else if (key.startsWith("set.")) {
                MetadataField f = field(key.substring(4));
                if (f == null) {
                    plain(ctx, 400, "Unknown field");
                    return;
                }
                // Only the first value of a repeated set. key is used.
                set.put(f, values.get(0));
            } else if (key.equals("clear")) {
                for (String v : values) {
                    if (v.strip().equalsIgnoreCase("ARTWORK")) {
                        clearArtwork = true;
                        continue;
                    }
                    // A single unknown name aborts the whole request with 400 before anything is
                    // written.
                    MetadataField f = field(v);
                    if (f == null) {
                        plain(ctx, 400, "Unknown field");
                        return;
                    }
                    clear.add(f);
                }
            } else if (key.startsWith("expected.")) {
                // expected.<FIELD>.<id> — the opened value of FIELD for this title.
                String rest = key.substring("expected.".length());
                int dot = rest.indexOf('.');
                if (dot <= 0) {
                    plain(ctx, 400, "Unknown field");
                    return;
                }
                MetadataField f = field(rest.substring(0, dot));
                if (f == null) {
                    plain(ctx, 400, "Unknown field");
                    return;
                }
                String id = rest.substring(dot + 1);
                // Expected values for ids that were not opened are dropped silently instead of
                // failing the save.
                if (requested.contains(id)) {
                    expected.computeIfAbsent(f, k -> new LinkedHashMap<>()).put(id, values.get(0));
                }
            }
        }
        // Expected values alone do not count as an edit; a form carrying nothing else is refused.
        if (set.isEmpty() && clear.isEmpty() && artworkId == null && !clearArtwork
                && playlistsAdd.isEmpty() && playlistsRemove.isEmpty()) {
            plain(ctx, 400, Messages.t("track_editor.none"));
            return;
        }
        boolean overwrite = "true".equals(ctx.formParam("overwrite"));

        TrackEditorView.Pending pending = new TrackEditorView.Pending(set, clear, artworkId, clearArtwork,
                playlistsAdd, playlistsRemove);
        // Loads without the display extras; any id that no longer resolves stops the save before a
        // patch is built, so a partial set of titles is never written.
        TrackEditorState state = service().load(ids, false);
        if (state.isEmpty()) {
            renderBody(ctx, 404, "empty", TrackEditorView.none());
            return;
        }
        if (!state.missingIds().isEmpty()) {
            // Some titles vanished: write nothing and re-render on the current state.
            renderBody(ctx, 409, "conflict",
                    viewOf(loadForView(ids), DisplayFormats.current(), pending, Map.of(),
                            List.of(), expected, null, null, List.of(), expectedArtwork));
            return;
        }
        List<String> okIds = state.ids();

        TrackPatch patch;
        try {
            patch = service().toPatch(okIds, set, clear,
                    overwrite ? Map.of() : expected,
                    new ArtworkInput(artworkId, clearArtwork,
                            overwrite ? Map.of() : expectedArtwork),
                    playlistsAdd, playlistsRemove);
        } catch (TrackEditorService.InvalidEditException e) {
            TrackEditorService.FieldError pe = e.playlistsError();
            // A playlists-only refusal is a 400; mixed with field errors it stays a 422 and
            // the banner prefixes the playlist message.
            boolean playlistsOnly = e.errors().isEmpty() && e.artworkError() == null && pe != null;
            boolean fieldErrors = !e.errors().isEmpty() || e.artworkError() != null;
            String banner = null;
            if (pe != null) {
                String text = Messages.t(pe.messageKey());
                banner = fieldErrors ? Messages.t("track_editor.error.banner") + " " + text : text;
            }
            renderBody(ctx, playlistsOnly ? 400 : 422, "invalid",
                    viewOf(loadForView(okIds), DisplayFormats.current(), pending, e.errors(),
                            List.of(), expected, banner, e.artworkError(), List.of(),
                            expectedArtwork));
            return;
        }

        // The write runs inside a lambda, so its result is passed out through this holder rather
        // than a local variable.
        AtomicReference<TrackPatchResult> outcome = new AtomicReference<>();
        try {
            // A false return means the write was refused or failed and the response has already
            // been written, through renderWriteError for this wizard reply.
            if (!webWrites.run(ctx, WriteResponse.wizard(
                            (c, msg) -> renderWriteError(c, okIds, pending, expected, expectedArtwork, msg),
                            WriteResponse::saveFailureMessage), log,
                    () -> outcome.set(library.get().writer().applyTrackPatch(patch)))) {
                return;
            }
        } catch (InvalidPlaylistException e) {
            // An invalid playlist: nothing written; re-render with the playlist error.
            renderBody(ctx, 400, "invalid",
                    viewOf(loadForView(okIds), DisplayFormats.current(), pending, Map.of(),
                            List.of(), expected, Messages.t("track_editor.playlists.invalid"), null,
                            List.of(), expectedArtwork));
            log.debug("Track editor save refused: invalid playlist: {}", e.getMessage());
            return;
        }

        TrackPatchResult result = outcome.get();
        // A conflicting result stops here: the index, caches, facts and rename hook are not
        // refreshed, and no saved event is sent.
        if (result.hasConflicts()) {
            renderBody(ctx, 409, "conflict",
                    viewOf(loadForView(okIds), DisplayFormats.current(), pending, Map.of(),
                            result.conflicts(), expected, null, null,
                            result.artworkConflicts(), expectedArtwork));
            log.debug("Track editor save: {} id(s), fields {}, conflicts={}, coverConflicts={}",
                    okIds.size(), fieldNames(set, clear), result.conflicts().size(),
                    result.artworkConflicts().size());
            return;
        }

        // Refresh the index, caches and per-title facts after the write.
        trackIndexSync.get().upsert(patch.ids());
        trackListCache.get().invalidate();
        invalidateMetadataNameCaches.run();
        Set<String> fileOnly = new LinkedHashSet<>(result.fileOnlyIds());
        // null when the cover was not touched.
        Boolean artworkPresent = null;
        if (patch.touchesArtwork()) {
            artworkPresent = patch.artwork().isClear() ? Boolean.FALSE : Boolean.TRUE;
        }
        for (String id : patch.ids()) {
            // File-only titles refresh without artwork effects.
            if (fileOnly.contains(id)) {
                afterWriteRefresh.refreshFacts(new WriteEffects(false, false, true), id);
                continue;
            }
            afterWriteRefresh.refreshFacts(
                    new WriteEffects(patch.touchesArtwork(), false, true), id, artworkPresent);
        }
        // File-only titles count as updated too.
        int updated = result.updated() + result.fileOnlyIds().size();
        int tagFailures = result.tagFailures().size();
        AutoPurgeToastTrigger.trigger(ctx, result.purged());
        int ratingSkipped = result.ratingSkippedIds().size();
        HxTrigger.add(ctx, savedEvent(patch.ids(), updated, tagFailures, ratingSkipped,
                result.playlistsAdded(), result.playlistsRemoved(), patch.touchesTitles()));
        FileOnlyToastTrigger.triggerForTracks(ctx, result.fileOnlyIds().size());
        QuotaRefresh.trigger(ctx, licenseService);
        // Optional rename hook after the write.
        RenameAfterWrite renameHook = renameAfterWrite.get();
        if (renameHook != null) {
            renameHook.afterWrite(ctx, patch.ids(), patch.touchedFields());
        }
        // 200 with no swap; the saved event carries the feedback.
        ctx.status(200)
                .header("HX-Reswap", "none")
                .header(RESPONSE_HEADER, "saved")
                .result("");
        log.debug("Track editor save: {} id(s), fields {}, cover={}, updated={}, fileOnly={}, tagFailures={}, ratingSkipped={}, playlists=+{}/-{}, conflicts=0",
                patch.ids().size(), fieldNames(set, clear),
                patch.touchesArtwork() ? (patch.artwork().isClear() ? "clear" : "set") : "none",
                result.updated(), result.fileOnlyIds().size(), tagFailures, ratingSkipped,
                result.playlistsAdded(), result.playlistsRemoved());
    }

    /** Creates an empty playlist (optionally inside a {@code parent} folder) from the
     *  editor and answers its playlist row, marked as a pending add; the save applies
     *  the membership. */
    public void handleCreatePlaylist(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) {
            return;
        }
        String name = ctx.formParam("name");
        if (name == null || name.isBlank()) {
            plain(ctx, 400, Messages.t("error.name_required"));
            return;
        }
        String rawParent = ctx.formParam("parent");
        String parent = (rawParent == null || rawParent.isBlank()) ? null : rawParent.strip();
        // The parent must exist in the tree, including empty playlists, and must be a folder. A
        // playlist id given as parent is refused before any write.
        if (parent != null && library.get().playlistsIncludingEmpty().findById(parent)
                .filter(PlaylistTreeNode::isFolder).isEmpty()) {
            plain(ctx, 400, Messages.t("track_editor.playlists.invalid"));
            return;
        }
        // The count of opened titles; the row shows 0 of this many as members until the save
        // applies the pending add.
        int total = parseIds(ctx.formParam("ids")).size();
        // A one-element array so the write lambda can hand the new id back out.
        String[] createdId = new String[1];
        try {
            if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
                PlaylistMutationResult created = library.get().writer().applyPlaylistMutation(
                        new PlaylistMutation.CreatePlaylist(name.strip(), parent == null ? "" : parent));
                createdId[0] = created.createdId();
            })) {
                return;
            }
        } catch (IllegalArgumentException e) {
            // The creation was refused.
            log.debug("Track editor playlist creation refused: {}", e.getMessage());
            plain(ctx, 400, Messages.t("track_editor.playlists.invalid"));
            return;
        }
        PlaylistTree tree = library.get().playlistsIncludingEmpty();
        // If the write reported no id, or the tree cannot find it, the reply is a 500 instead of a
        // row.
        Optional<PlaylistTreeNode> node = createdId[0] == null ? Optional.empty()
                : tree.findById(createdId[0]);
        if (node.isEmpty()) {
            plain(ctx, 500, Messages.t("error.generic"));
            return;
        }
        // The new row has no members yet and is marked as a pending add.
        TrackEditorPlaylists.Row row = new TrackEditorPlaylists.Row(
                createdId[0], node.get().name(), tree.ancestorIds(createdId[0]).size(),
                false, tree.folderPath(createdId[0]), 0, total, TrackEditorPlaylists.State.NONE);
        TrackEditorView.PlaylistRowView view = TrackEditorView.rowView(row,
                new TrackEditorView.Pending(Map.of(), Set.of(), null, false,
                        Set.of(createdId[0]), Set.of()));
        ctx.status(200)
                .header(RESPONSE_HEADER, "playlist-row")
                .header("Cache-Control", "no-store");
        JteRenderer.render(templates, ctx, "tracks/editor/_playlist_row.jte",
                Map.of("row", view));
        log.debug("Track editor playlist created: row for {} title(s)", total);
    }

    /** Re-renders the body with the write error message; if that render itself fails,
     *  answers a plain 500 with the message. */
    private void renderWriteError(Context ctx, List<String> ids, TrackEditorView.Pending pending,
            Map<MetadataField, Map<String, String>> expected,
            Map<String, String> expectedArtwork, String message) {
        try {
            renderBody(ctx, 500, "error",
                    viewOf(loadForView(ids), DisplayFormats.current(), pending, Map.of(), List.of(),
                            expected, message, null, List.of(), expectedArtwork));
        } catch (RuntimeException e) {
            // Fallback when reloading or rendering the body throws. The client then gets the bare
            // message, with no kind header.
            ctx.status(500).result(message);
        }
    }

    /** Renders the {@code _body.jte} fragment with the given status and kind header. */
    private void renderBody(Context ctx, int status, String kind, TrackEditorView view) {
        ctx.status(status).header(RESPONSE_HEADER, kind).header("Cache-Control", "no-store");
        // The mode is read again from the request, so an error re-render keeps the page or dialog
        // variant the request asked for.
        render(ctx, true, "page".equals(paramOrQuery(ctx, "mode")), view);
    }

    private static void plain(Context ctx, int status, String text) {
        ctx.status(status).contentType("text/plain; charset=utf-8").result(text);
    }

    private static MetadataField field(String name) {
        try {
            // The name is stripped and upper-cased with Locale.ROOT, so "title" and " TITLE " both
            // match. An unknown name gives null rather than an exception.
            return MetadataField.valueOf(name.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static List<String> fieldNames(Set<MetadataField> set, Set<MetadataField> clear) {
        List<String> out = new ArrayList<>();
        set.forEach(f -> out.add(f.name()));
        clear.forEach(f -> out.add(f.name()));
        return out;
    }

    private static List<String> fieldNames(Map<MetadataField, String> set, Set<MetadataField> clear) {
        return fieldNames(set.keySet(), clear);
    }

    /** The client-event payload a successful save triggers (updated count + touched ids). */
    static String savedEvent(List<String> ids, int updated, int tagFailures) {
        // Shorthand for a save that touched titles and changed no playlists.
        return savedEvent(ids, updated, tagFailures, 0);
    }

    /** The payload with the rating-skip count; a zero count adds no entry. */
    static String savedEvent(List<String> ids, int updated, int tagFailures, int ratingSkipped) {
        return savedEvent(ids, updated, tagFailures, ratingSkipped, 0, 0, true);
    }

    /** The full payload: when titles were touched the message combines the saved count
     *  and the playlist changes; otherwise it describes the playlist changes alone. Tag
     *  failures and rating skips add their own entries. */
    static String savedEvent(List<String> ids, int updated, int tagFailures, int ratingSkipped,
            int playlistsAdded, int playlistsRemoved, boolean titlesTouched) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("updated", updated);
        detail.put("ids", ids);
        detail.put("playlistsAdded", playlistsAdded);
        detail.put("playlistsRemoved", playlistsRemoved);
        // The choice between the one and other message keys uses the sum, while both separate
        // counts are passed as arguments. For example, 2 added and 1 removed gives 3, so
        // playlists_other is used.
        int playlistChanges = playlistsAdded + playlistsRemoved;
        final String playlistText = playlistChanges == 0 ? null : Messages.t(playlistChanges == 1
                ? "track_editor.toast.playlists_one" : "track_editor.toast.playlists_other",
                playlistsAdded, playlistsRemoved);
        String savedText = Messages.t(updated == 1
                ? "track_editor.toast.saved_one" : "track_editor.toast.saved_other", updated);
        final String message;
        // With titles touched, 4 updated and 1 playlist change give "saved 4 · playlist text". A
        // playlist-only save with no playlist changes falls back to the playlists_none message.
        if (titlesTouched) {
            message = playlistText == null ? savedText : savedText + " · " + playlistText;
        } else {
            message = playlistText == null
                ? Messages.t("track_editor.toast.playlists_none") : playlistText;
        }
        detail.put("message", message);
        // Warning entries, each only when its count is non-zero.
        if (tagFailures > 0) {
            Map<String, Object> tags = new LinkedHashMap<>();
            tags.put("count", tagFailures);
            tags.put("message", Messages.t(tagFailures == 1
                    ? "track_editor.toast.tag_failures_one" : "track_editor.toast.tag_failures_other",
                    tagFailures));
            tags.put("href", TAGS_URL);
            tags.put("actionLabel", Messages.t("track_editor.toast.tag_failures_action"));
            detail.put("tagFailures", tags);
        }
        if (ratingSkipped > 0) {
            Map<String, Object> rating = new LinkedHashMap<>();
            rating.put("count", ratingSkipped);
            rating.put("message", Messages.t(ratingSkipped == 1
                    ? "track_editor.toast.rating_skipped_one" : "track_editor.toast.rating_skipped_other",
                    ratingSkipped));
            detail.put("ratingSkipped", rating);
        }
        try {
            // The whole payload sits under the SAVED_EVENT key, so the client receives it as that
            // event's detail.
            return JSON.writeValueAsString(Map.of(SAVED_EVENT, detail));
        } catch (JacksonException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page the tag-failure toast links to. */
    private static final String TAGS_URL = "/cleanup/tags-out-of-sync";

    /** Splits the comma-separated id list, keeping first-seen order and dropping blanks
     *  and duplicates. */
    static List<String> parseIds(String raw) {
        if (raw == null) {
            return List.of();
        }
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // For example, " a, b,,a " gives [a, b]. A null input gives an empty list, so callers
        // never see null.
        for (String part : raw.split(",")) {
            String id = part.strip();
            if (!id.isEmpty()) {
                out.add(id);
            }
        }
        return new ArrayList<>(out);
    }

    /** Loads the state for display; a single title also gets its cues when the library
     *  layout shows cues. */
    private TrackEditorState loadForView(List<String> ids) {
        TrackEditorState state = service().load(ids);
        // Cues are read only when exactly one title is open and the current layout shows cues.
        if (state.tracks().size() == 1 && LibraryViewSupport.showCues(WebLayoutInfo.libraryCapabilities())) {
            return state.withCues(cuesOf(state.tracks().get(0).id()));
        }
        return state;
    }

    /** One title's cues, or none when the read fails. */
    private List<Cue> cuesOf(String trackId) {
        try {
            return library.get().cuesOf(trackId);
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    private TrackEditorService service() {
        // A new service is built on each call, so every load and patch reads the library supplier
        // at that moment.
        return new TrackEditorService(id -> library.get().trackById(id), artworkStore,
                // The playlist tree and memberships are read from the current library.
                () -> library.get().playlistsIncludingEmpty(),
                ids -> library.get().playlistIdsOf(ids),
                // A title's cue count, or -1 when it cannot be read.
                trackId -> {
                    try {
                        return library.get().cuesOf(trackId).size();
                    } catch (RuntimeException e) {
                        return -1;
                    }
                });
    }

    /**
     * The templates also receive the current enrichment save action by name, read on every render.
     */
    private void render(Context ctx, boolean bodyOnly, boolean page, TrackEditorView view) {
        JteRenderer.render(templates, ctx,
                bodyOnly ? "tracks/editor/_body.jte" : "tracks/editor/_dialog.jte",
                Map.of("view", view, "page",
                        page, "saveAction", EnrichSaveActionStore.get().current().name()));
    }

    /** A request param from the form body, falling back to the query string. */
    private static String paramOrQuery(Context ctx, String name) {
        String v = ctx.formParam(name);
        return v != null ? v : ctx.queryParam(name);
    }
}
