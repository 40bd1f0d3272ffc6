package fr.zalritia.diggo.lib.web;
import fr.zalritia.diggo.core.MergeFieldCatalog;
import fr.zalritia.diggo.core.TrackEditState;
import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.mir.TrackMirAnalyzeService;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.LibraryLockedException;
import fr.zalritia.diggo.lib.SchemaDriftException;
import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.genre.GenreResolvers;
import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.genre.StyleGenres;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.metadata.TrackYear;
import fr.zalritia.diggo.lib.mir.AnalysisProgress;
import fr.zalritia.diggo.lib.mir.AudioStyleAnalyzer;
import fr.zalritia.diggo.lib.mir.EssentiaAnalysisException;
import fr.zalritia.diggo.lib.mir.EssentiaAnalyzer;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.mir.StyleAnalysisCache;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.util.DurationFormat;

import gg.rentaren.TemplateEngine;

import io.javalin.http.Context;
import io.javalin.http.UploadedFile;
import io.javalin.http.sse.SseClient;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handlers for track routes.
 */
public final class TracksWebHandler {

    private static final Logger log = LoggerFactory.getLogger(TracksWebHandler.class);

    /**
     * Builds default prefill-from-library values for the Cover & info panel: one key per field,
     * resolved from the track's library values (empty string when absent).
     */
    private static Map<String, String> coverPrefillLibraryValues(Track track) {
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

    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final Supplier<TracksBrowserService> browser;
    private final Supplier<TrackListCache> trackListCache;
    private final LibraryWriteRefresh afterWriteRefresh;
    private final Supplier<TrackIndexSync> trackIndexSync;
    /** License service: sync quota checks and metering. */
    private final LicenseService licenseService;
    /** Auto-rename-after-write hook; resolved per call. */
    private final Supplier<RenameAfterWrite> renameAfterWrite;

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
        RenameAfterWrite hook = renameAfterWrite.get();
        if (hook != null) {
            hook.afterWrite(ctx, ids, touched);
        }
    }

    /** The {@link MetadataField}s a decision set touches. */
    private static Set<MetadataField> fieldsOf(List<MetadataDecision> decisions) {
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
        boolean isHtmx = "true".equals(ctx.header("HX-Request"));

        TrackEditState editState = new TrackEditState(track);
        String yearParam = ctx.formParam("year");
        if (yearParam != null && TrackYear.parse(yearParam).parse() == TrackYear.Parse.INVALID) {
            ctx.status(400).result(Messages.t("tracks.year_invalid",
                    String.valueOf(1860), String.valueOf(TrackYear.maxYear())));
            return;
        }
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
        if (!webWrites.run(ctx, WriteResponse.wizard((c, msg) -> JteRenderer.render(templates, c,
                                        "tracks/_view_fragment.jte", viewParams(track, true, msg)),
                                WriteResponse::saveFailureMessage), log,
                () -> outcome.set(library.get().writer()
                        .applyMetadataWithOutcome(id, editState.buildDecisions())))) {
            return;
        }

        trackIndexSync.get().upsert(List.of(id));
        trackListCache.get().invalidate();
        invalidateMetadataNameCaches();
        afterWriteRefresh.refreshFacts(new WriteEffects(false, false, true), id);
        AutoPurgeToastTrigger.trigger(ctx, outcome.get().purged());
        FileOnlyToastTrigger.trigger(ctx, outcome.get());
        QuotaRefresh.trigger(ctx, licenseService);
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
        if (!clearArtwork && (artworkBytes == null || artworkBytes.length == 0)) {
            respondViewFragment(ctx, isHtmx, id, track, Messages.t("error.no_artwork_provided"));
            return;
        }
        if (!clearArtwork && artworkBytes.length > 2 * 1024 * 1024) {
            respondViewFragment(ctx, isHtmx, id, track, Messages.t("error.artwork_too_large"));
            return;
        }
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

        byte[] finalBytes = artworkBytes;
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
            params.put("artworkVersion", System.currentTimeMillis());
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", params);
        } else {
            ctx.status(303).header("Location", "/tracks/" + id + "/legacy");
        }
    }

    private void respondViewFragment(Context ctx, boolean isHtmx, String id, Track track, String errorMessage) {
        if (isHtmx) {
            JteRenderer.render(templates, ctx, "tracks/_view_fragment.jte", viewParams(track, false, errorMessage));
        } else {
            ctx.status(303).header("Location", "/tracks/" + id + "/legacy");
        }
    }

    /** Test override: forces the Analyze preparation result without needing Essentia on the host. */
    private volatile Function<Track, TrackMirAnalyzeService.Result> mirAnalyzePrepareOverride;

    void setMirAnalyzePrepareForTests(Function<Track, TrackMirAnalyzeService.Result> override) {
        this.mirAnalyzePrepareOverride = override;
    }

    /** Builds the real Essentia-backed analyze service when the binary is present, else {@code null}. */
    private TrackMirAnalyzeService mirAnalyzeServiceOrNull() {
        return EssentiaDetector.probe()
                .map(bin -> new TrackMirAnalyzeService(new EssentiaAnalyzer(bin), new MirSidecarStore()))
                .orElse(null);
    }

    /**
     * The effective MIR preparation: the test override, else the real service.
     * Returns {@code null} when Essentia is unavailable and no override is set.
     */
    Function<Track, TrackMirAnalyzeService.Result> mirPrepareOrNull() {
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

        boolean hasFile = track.filePath() != null && Files.isRegularFile(track.filePath());
        boolean effnetAvailable = hasFile && StyleAnalyzeSupport.canAnalyzeGenre(track);
        boolean essentiaAvailable = hasFile
                && (mirAnalyzePrepareOverride != null || EssentiaDetector.isAvailable());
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
        TrackAnalyzeProgressStore progress = TrackAnalyzeProgressStore.get();
        progress.begin(id, (track.title() != null && !track.title().isBlank()) ? track.title() : id,
                effnetRuns, plan.essentia());

        List<String> warnings = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        Double bpm = null;
        String key = null;
        boolean anyDone = false;
        boolean completed = false;

        try {
            // ---- EffNet genre styles ----
            if (plan.effnet()) {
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
                    if (mirAnalyzePrepareOverride == null && mirAnalyzeServiceOrNull() == null) {
                        // Essentia became unavailable since the availability check: report it
                        // instead of failing with an NPE.
                        warnings.add(Messages.t("error.essentia_unavailable"));
                    } else {
                        progress.startEssentia(id);
                        TrackMirAnalyzeService.Result result = mirAnalyzePrepareOverride != null
                                ? mirAnalyzePrepareOverride.apply(track)
                                : mirAnalyzeServiceOrNull().prepare(track);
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

            progress.finishSuccess(id);
            completed = true;
        } finally {
            if (!completed) {
                progress.finishFailure(id, null);
            }
        }

        // Re-read and render updated fragment.
        Track updated = library.get().trackById(id).orElse(track);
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
        boolean stale = seq0 == 0L || store.isFinished(id);
        long selected = -1;
        int sent = 0;
        try {
            while (!client.terminated() && System.currentTimeMillis() - started < 5 * 60_000) {
                if (selected < 0) {
                    long current = store.runSeq(id);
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
                for (TrackAnalyzeProgressStore.Event event : store.eventsSince(id, selected, sent)) {
                    if (client.terminated()) {
                        return;
                    }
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
        AudioStyleAnalyzer analyzer = StyleAnalyzeSupport.analyzer()
                .orElseThrow(() -> new DiggoException(Messages.t("error.effnet_unavailable")));
        Path file = track.filePath();
        if (file == null || !Files.isRegularFile(file)) {
            throw new DiggoException("Audio file is missing or unreadable for MIR analysis.");
        }
        long started = System.nanoTime();
        StyleAnalysisCache.Outcome outcome = new StyleAnalysisCache(analyzer, StyleAnalyzeSupport.store())
                .stylesOf(track.id(), file, listener);
        List<MirGenreChip> chips = StyleGenres.chips(outcome.styles(), GenreResolvers.current());
        log.debug("EffNet analysed {} in {} ({} chip(s), cache={})",
                track.id(), DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L),
                chips.size(), outcome.fromCache());
        if (chips.isEmpty()) {
            return List.of(Messages.t("tracks.analyze_genre.none"));
        }
        return chips.stream().map(MirGenreChip::label).toList();
    }

}
