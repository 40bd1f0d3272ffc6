package fr.zalritia.diggo.lib.web;
import fr.zalritia.diggo.core.MergeFieldCatalog;
import fr.zalritia.diggo.core.TrackEditState;
import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.lib.library.MaintenancePort;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.library.UnsupportedLibraryCapabilityException;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;

import gg.rentaren.TemplateEngine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks slice of the web server: playlist track edits, artwork and audio
 * streaming, and single-track metadata writes.
 */
public final class TracksWebHandler {

    private static final Logger log = LoggerFactory.getLogger(TracksWebHandler.class);

    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final Supplier<TracksBrowserService> browser;
    private final Supplier<TrackListCache> trackListCache;
    private final LibraryWriteRefresh afterWriteRefresh;
    private final Supplier<TrackIndexSync> trackIndexSync;
    private final LicenseService licenseService;
    private final Supplier<RenameAfterWrite> renameAfterWrite;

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
        if (!fr.zalritia.diggo.lib.settings.SettingsHolder.get().getPurge().isEmptyPlaylists()) {
            ctx.status(204);
            return;
        }
        boolean[] purged = {false};
        try {
            if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> purged[0] =
                    ((MaintenancePort) library.get().maintenance().orElseThrow())
                            .purgeEmptyPlaylist(playlistId))) {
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
                library.get().playlistTree().findById(playlistId);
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
            int from = page * 50;
            if (from >= currentIds.size()) {
                ctx.status(409).result(Messages.t("error.playlist_page_range"));
                return;
            }
            int to = Math.min(from + 50, currentIds.size());
            List<String> expectedSlice = currentIds.subList(from, to);
            if (pageOrder.size() != expectedSlice.size()
                    || !new java.util.HashSet<>(pageOrder).equals(new java.util.HashSet<>(expectedSlice))) {
                ctx.status(409).result(Messages.t("error.playlist_stale"));
                return;
            }
            fullOrder = new java.util.ArrayList<>(currentIds);
            for (int i = 0; i < pageOrder.size(); i++) fullOrder.set(from + i, pageOrder.get(i));
        } catch (Exception e) {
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
            WebWriteExceptions.generic(ctx, log, e, 409);
            return;
        }
        ctx.status(204);
    }

    /** Lazy expansion fragment: renders the children of a playlist tree node. */
    public void handlePlaylistChildren(io.javalin.http.Context ctx) {
        String id = ctx.pathParam("id");
        Optional<fr.zalritia.diggo.lib.model.PlaylistTreeNode> node =
                browser.get().playlistTree().findById(id);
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
        ctx.header("Cache-Control", "no-cache");
        Optional<Track> t = library.get().trackById(id);
        if (t.isEmpty()) {
            ctx.status(404);
            return;
        }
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
        Path file = resolveAudioFilePath(ctx);
        if (file == null) return;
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
            if (spec.startsWith("-")) {
                long n = Long.parseLong(spec.substring(1).trim());
                start = Math.max(0, fileSize - n);
                end = fileSize - 1;
            } else {
                String[] parts = spec.split("-", 2);
                start = Long.parseLong(parts[0].trim());
                end = parts.length > 1 && !parts[1].isBlank() ? Long.parseLong(parts[1].trim()) : fileSize - 1;
            }
            end = Math.min(end, fileSize - 1);
            if (start < 0 || start > end || start >= fileSize) {
                ctx.status(416).header("Content-Range", "bytes */" + fileSize);
                return;
            }
            long length = end - start + 1;
            ctx.status(206)
                    .header("Content-Range", "bytes " + start + "-" + end + "/" + fileSize)
                    .header("Content-Length", String.valueOf(length));
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(toStream.toFile(), "r");
            raf.seek(start);
            ctx.result(new java.io.InputStream() {
                private long rem = length;

                @Override
                public int read() throws java.io.IOException {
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
        ctx.result(java.nio.file.Files.newInputStream(toStream));
    }

    /** Whether the track's file can be streamed to the browser. */
    private static boolean isPlayable(fr.zalritia.diggo.lib.model.Track t) {
        return isPlayablePath(t.filePath());
    }

    private static boolean isPlayablePath(Path fp) {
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
        int cleared = clearEnrichCacheForTrack(track);
        log.debug("Proposals cache cleared for track {}: {} entries", id, cleared);
        ctx.status(204);
    }

}
