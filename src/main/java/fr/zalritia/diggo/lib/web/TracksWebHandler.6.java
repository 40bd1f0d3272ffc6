package fr.zalritia.diggo.lib.web;
import fr.zalritia.diggo.core.EnrichSourceFilterStore;
import fr.zalritia.diggo.core.GenreMappingStore;
import fr.zalritia.diggo.core.TrackProposalLoadResult;
import fr.zalritia.diggo.core.TrackProposalService;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.enrich.CoverPrefill;
import fr.zalritia.diggo.core.enrich.FieldSuggestions;
import fr.zalritia.diggo.core.enrich.SuggestedValue;
import fr.zalritia.diggo.lib.DemoLibraryException;
import fr.zalritia.diggo.lib.LibraryLockedException;
import fr.zalritia.diggo.lib.LibraryReadOnlyException;
import fr.zalritia.diggo.lib.SchemaDriftException;
import fr.zalritia.diggo.lib.enrich.CatalogSaturatedException;
import fr.zalritia.diggo.lib.enrich.selector.CandidateMatcher;
import fr.zalritia.diggo.lib.genre.GenreMappingEntry;
import fr.zalritia.diggo.lib.genre.GenreMappingResolver;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.proposal.ScoringConfig;
import fr.zalritia.diggo.lib.proposal.TrackProposal;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.wiring.EnrichSourcesFactory;

import gg.rentaren.TemplateEngine;

import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TracksWebHandler {

    private static final Logger log = LoggerFactory.getLogger(TracksWebHandler.class);

    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final LibraryWriteRefresh afterWriteRefresh;
    private final Supplier<TrackIndexSync> trackIndexSync;
    /** Runs proposal searches; look-ahead searches run on virtual threads. */
    private final ProposalResolutions proposalResolutions =
            new ProposalResolutions(TracksWebHandler::searchProposals,
                    task -> Thread.ofVirtual().name("diggo-enrich-ahead").start(task));

    /** Next-track prefetcher. */
    private SessionNextPrefetch sessionNextPrefetch;

    /**
     * Renders the proposal block of the editor page as one HTML fragment. Returns 404 when the
     * track doesn't exist, and 500 with the error detail when rendering fails.
     */
    public void handleTrackProposalsFragment(Context ctx) {
        String id = ctx.pathParam("id");
        try {
            Optional<Track> found = library.get().trackById(id);
            if (found.isEmpty()) {
                ctx.status(404).contentType("text/plain").result(Messages.t("error.track_not_found", id));
                return;
            }
            Track track = found.get();

            long started = System.nanoTime();
            TrackProposalLoadResult loadResult = loadProposals(track, null);
            // The prefetch of the next track is scheduled before the rendering work, using the
            // list context taken from the query string: playlist, facets, sort, direction and
            // session.
            sessionNextPrefetch().afterDisplay(id, ctx.queryParam("playlist"),
                    facetsFrom(ctx), ctx.queryParam("sort"), ctx.queryParam("dir"),
                    ctx.queryParam("session"));
            List<TrackProposalView> proposals = TrackProposalViewMapper.toViews(track, loadResult.proposals());
            // No proposal found: display the library values alone.
            TrackProposalView displayProposal = proposals.isEmpty()
                    ? TrackProposalViewMapper.libraryOnly(track)
                    : proposals.get(0);

            var resolver = GenreMappingStore.get().resolver();
            List<Map<String, String>> prefills = takesFor(track, proposals, resolver);
            ProposalGrid grid = ProposalGridViewMapper.toGrid(track, loadResult.proposals(), prefills,
                    EnrichSourceFilterStore.get().hidden());
            Map<String, Object> params = new HashMap<>();
            params.put("track", track);
            params.put("proposal", displayProposal);
            params.put("grid", grid);
            params.put("sourceStats", toSourceStatViews(loadResult));
            params.put("proposalsJson", new ProposalMergeScriptPayload(
                    ProposalMergeJson.toScriptJson(proposals, prefills, grid)));
            params.put("fieldSuggestions", fieldSuggestionsFor(loadResult.proposals(), resolver));
            // no-store keeps the browser from reusing a fragment that is out of date after the
            // proposals or library values change.
            ctx.header("Cache-Control", "no-store");
            JteRenderer.render(templates, ctx, "tracks/editor/_fill.jte", params);
            log.debug("Proposals fragment for track {}: {} row(s) in {}",
                    id, grid.rows().size(), DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L));
        } catch (Exception e) {
            log.warn("Proposals fragment failed for track {}", id, e);
            // If rendering already committed part of the response, the status can no longer
            // change, so the failure is only logged.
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
        String id = client.ctx().pathParam("id");
        Optional<Track> track = library.get().trackById(id);
        if (track.isEmpty()) {
            sendProgressEvent(client, "error", Messages.t("error.track_not_found", id));
            closeQuietly(client);
            return;
        }
        DiggoSettings settings = SettingsHolder.get();
        List<String> effectiveSources = settings.enabledEnrichSources();
        ScoringConfig scoringCfg = settings.getScoring().toConfig();
        TrackProposalService proposalService = new TrackProposalService(
                EnrichSourcesFactory.fromSettings(settings), new CandidateMatcher(), scoringCfg);
        Track current = track.get();
        try {
            // The callback runs once per source. After the client disconnects it sends nothing
            // more, but the search itself keeps going.
            proposalResolutions.resolveIfNeeded(current,
                    t -> proposalService.loadWithStats(t, effectiveSources, progress -> {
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
            log.warn("Stopping proposal search: {}", e.getMessage());
            sendProgressEvent(client, "done", "");
        } catch (Exception e) {
            log.warn("Proposal progress failed for track {}: {}", id, e.getMessage());
            sendProgressEvent(client, "error",
                    e.getMessage() != null ? e.getMessage() : "search failed");
        } finally {
            // Runs on every path, so the stream is closed even when sending an event throws.
            closeQuietly(client);
        }
    }

    /** Skips the write once the client has disconnected; empty data falls back to the event name. */
    private static void sendProgressEvent(SseClient client, String event, String data) {
        if (client.terminated()) {
            return;
        }
        // An empty or null data string is replaced by the event name, so the client never receives
        // an empty payload.
        client.sendEvent(event, data != null && !data.isEmpty() ? data : event);
    }

    private static void closeQuietly(SseClient client) {
        // A terminated client is not closed a second time.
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
        // The index entry and the caches are cleared only after the write succeeded. Since the
        // write returned early on failure, a failed delete leaves them as they were.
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
        for (String id : ids) {
            Optional<Track> t = lib.trackById(id);
            if (t.isPresent()) { found.put(id, t.get()); }
            else { failed.add(deleteFailure(id, "not_found", null)); }
        }
        // Playlist memberships are read before the delete.
        Map<String, Set<String>> playlistsBefore = lib.playlistIdsOf(found.keySet());
        List<String> deleted = new ArrayList<>();
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
            boolean blocked = false;
            for (String id : found.keySet()) {
                // Once one id hits a blocking failure, every later id is reported as "blocked"
                // without any write being attempted, because the library can no longer accept
                // writes.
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
        // The index sync, the refresh and the cache clearing run only when at least one track was
        // removed. A batch where every id failed leaves them untouched.
        if (!deleted.isEmpty()) {
            trackIndexSync.get().delete(deleted);
            afterWriteRefresh.afterWrite(WriteEffects.ALL);
            deleted.forEach(id -> clearEnrichCacheForTrack(found.get(id)));
        }
        Set<String> playlists = new HashSet<>();
        for (String id : deleted) { playlists.addAll(playlistsBefore.getOrDefault(id, Set.of())); }
        boolean keep = mode == DeleteMode.LIBRARY;
        DiggoLog.info(log, DiggoLog.Kind.LIBRARY,
                "Removed {} of {} titles from the library ({}), {} failed, in {}",
                deleted.size(), ids.size(), keep ? "files kept" : "files moved to trash",
                failed.size(), DurationFormat.formatElapsed((System.nanoTime() - t0) / 1_000_000L));
        Map<String, Object> body = new LinkedHashMap<>();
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
        lib.playlistIdsOf(found.stream().map(Track::id).toList()).values().forEach(playlists::addAll);

        List<Path> files = found.stream().map(Track::filePath).filter(Objects::nonNull).toList();
        // One file: its path. Several files in one folder: that folder. Otherwise both stay null.
        String filePath = files.size() == 1 ? files.get(0).toString() : null;
        String folder = null;
        if (files.size() >= 2) {
            Path parent = files.get(0).getParent();
            // A file with no parent means there is no shared folder to report.
            boolean same = parent != null
                    && files.stream().allMatch(f -> parent.equals(f.getParent()));
            if (same) {
                String p = parent.toString();
                // The trailing slash is added only when it is missing, so the folder always ends
                // with "/".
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
        // A title is given only for a single track. It gets " — artist" appended only when the
        // artist name is present and not blank.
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
        List<String> ids = TrackIdList.parse(ctx, ctx.formParams("ids"),
                "error.reveal_ids_required", "error.reveal_too_many");
        if (ids == null) { return; }

        TrackLibrary lib = library.get();
        List<Path> files = new ArrayList<>();
        int missing = 0;
        for (String id : ids) {
            Optional<Track> t = lib.trackById(id);
            Path path = t.map(Track::filePath).orElse(null);
            // An unknown id, a track with no path, and a path that isn't a regular file on disk
            // are all counted in "missing".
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
        FileRevealer.Result result = FileRevealer.reveal(files);
        // The outcome is lowercased with Locale.ROOT, so the JSON value does not depend on the
        // default locale.
        body.put("outcome", result.outcome().name().toLowerCase(Locale.ROOT));
        body.put("files", files.size());
        body.put("missing", missing);
        switch (result.outcome()) {
            case OK -> ctx.json(body);
            case MULTIPLE_FOLDERS -> {
                body.put("message", Messages.t("reveal.multiple_folders"));
                ctx.status(409).json(body);
            }
            // Any outcome other than OK or MULTIPLE_FOLDERS is reported as "failed" with status
            // 500.
            default -> {
                body.put("outcome", "failed");
                body.put("message", Messages.t("reveal.failed"));
                ctx.status(500).json(body);
            }
        }
    }

    /** Moves the track's file to the trash, or only removes the track from the library. */
    private void removeOneTrack(DeleteMode mode, String id, Path trashDir) {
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
        String raw = ctx.formParam("mode");
        // A blank form value falls back to the query string, so either one can carry the mode.
        if (raw == null || raw.isBlank()) { raw = ctx.queryParam("mode"); }
        try {
            return DeleteMode.parse(raw);
        } catch (IllegalArgumentException e) {
            ctx.status(400).contentType("text/plain").result(Messages.t("error.delete_mode_invalid"));
            // A null return tells the caller that the 400 response has already been written.
            return null;
        }
    }

    private static List<String> parseDeleteIds(Context ctx, List<String> raw) {
        return TrackIdList.parse(ctx, raw, "error.delete_ids_required", "error.delete_too_many");
    }

    /**
     * The "message" key is left out entirely when no message is available.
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
        // When an exception has no message, its simple class name is used instead, so the failure
        // entry always carries some text.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** A failure that shows the library can no longer be written. */
    private static boolean isBlockingFailure(Throwable e) {
        // Walks the whole cause chain, so a blocking exception wrapped inside another runtime
        // exception still counts as blocking.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof LibraryLockedException
                    || t instanceof SchemaDriftException
                    || t instanceof LibraryReadOnlyException
                    || t instanceof DemoLibraryException) {
                return true;
            }
            // Stops at a throwable that names itself as its own cause, so such a chain cannot loop
            // this walk forever.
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
        // Unlike the form-based delete, this path always moves the file to the trash and takes no
        // mode.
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
        trackIndexSync.get().delete(List.of(id));
        afterWriteRefresh.afterWrite(WriteEffects.ALL, id);
        clearEnrichCacheForTrack(track);
        // A missing title becomes "", because Map.of rejects null values.
        String title = track.title() != null ? track.title() : "";
        // A missing artist or artist name becomes "", because Map.of rejects null values.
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
        DiggoSettings settings = SettingsHolder.get();
        List<String> effectiveSources = settings.enabledEnrichSources();
        ScoringConfig scoringCfg = settings.getScoring().toConfig();
        TrackProposalService proposalService = new TrackProposalService(
                EnrichSourcesFactory.fromSettings(settings), new CandidateMatcher(), scoringCfg);
        Track searchTrack = track;
        // A blank custom search counts as no custom search, and the track's own values are used.
        if (customSearch != null && !customSearch.isBlank()) {
            searchTrack = ArtworkSearchQuery.apply(track, customSearch);
        }
        // The effectively final copy is needed because the lambda below captures it.
        final Track searched = searchTrack;
        TrackProposalLoadResult loadResult;
        try {
            // The exclusive run gets whether the search uses the track as-is. A custom search
            // passes false, so the key can tell the two kinds of search apart.
            loadResult = proposalResolutions.exclusive(track, searchTrack == track,
                    () -> proposalService.loadWithStats(searched, effectiveSources));
        } catch (CatalogSaturatedException e) {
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
        // A null or blank id returns an immutable empty map without touching the library.
        if (trackId == null || trackId.isBlank()) { return Map.of(); }
        Optional<Track> found = library.get().trackById(trackId);
        if (found.isEmpty()) { return Map.of(); }
        long started = System.nanoTime();
        Track track = found.get();
        TrackProposalLoadResult loaded = loadProposals(track, sq);
        var resolver = GenreMappingStore.get().resolver();
        List<TrackProposalView> views = TrackProposalViewMapper.toViews(track, loaded.proposals());
        List<Map<String, String>> takes = takesFor(track, views, resolver);
        List<SuggestedValue> genres =
                fieldSuggestionsFor(loaded.proposals(), resolver)
                        .getOrDefault("genre", List.of());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("suggestions", FieldSuggestionsJson.toList(genres));
        Map<String, String> take = new LinkedHashMap<>();
        // Keys are the proposal indices as strings, for example "0" and "2". Proposals without a
        // genre take are left out, so the indices can have gaps.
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
        Map<String, String> libraryValues = coverPrefillLibraryValues(track);
        List<Map<String, String>> prefills = new ArrayList<>();
        for (TrackProposalView p : proposals) {
            Map<String, String> proposed = new HashMap<>();
            // Each proposal's map holds every field in CoverPrefill.FIELDS, even when the
            // proposal's value for that field is null.
            for (String field : CoverPrefill.FIELDS) {
                proposed.put(field, p.fieldRightValue(field));
            }
            // A proposal without a source resolves its genres with a null source id.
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
        return FieldSuggestions.forFields(proposals,
                (raw, sourceId) -> resolver.find(raw, sourceId)
                        .map(GenreMappingEntry::diggoGenre),
                getValidArtistNames(), getValidGenreNames(),
                getValidAlbumNames(), getValidLabelNames());
    }
}
