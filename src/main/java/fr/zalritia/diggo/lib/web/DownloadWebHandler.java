package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.download.DownloadImportException;
import fr.zalritia.diggo.core.download.DownloadImportService;
import fr.zalritia.diggo.core.download.ImportTrackOutcome;
import fr.zalritia.diggo.lib.DemoLibraryException;
import fr.zalritia.diggo.lib.LibraryLockedException;
import fr.zalritia.diggo.lib.LibraryReadOnlyException;
import fr.zalritia.diggo.lib.SchemaDriftException;
import fr.zalritia.diggo.lib.download.importplan.DownloadOnlyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportAction;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportEntry;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;
import fr.zalritia.diggo.lib.download.url.LocalFileDownloader;
import fr.zalritia.diggo.lib.library.LibraryWriter;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.wiring.DownloadersFactory;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;
import io.javalin.http.UploadedFile;
import io.javalin.http.sse.SseClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes under {@code /discover/download/}
 * ({@link #handleIndex} / {@link #handleResolve} / {@link #handleShowPreview} / {@link #handleApply}).
 *
 * <p>Two-step flow:
 * <ol>
 *   <li>{@link #handleResolve} resolves a pasted URL (or local file paths) into an
 *       {@link ImportPlan} and stashes it in {@link DownloadSessionStore}.</li>
 *   <li>{@link #handleApply} reads the source and candidate picks and the row selection from the
 *       preview form, folds the picks into the plan via
 *       {@link DownloadImportService#applyConfirmations}, and starts the apply in the background.</li>
 * </ol>
 *
 * <p>The apply report lands in the session so subsequent {@link #handleShowPreview} renders can
 * show the per-row outcome.
 */
public final class DownloadWebHandler {
    private static final Logger log = LoggerFactory.getLogger(DownloadWebHandler.class);

    static final String PATH = "/discover/download";
    static final String LEGACY_PATH = "/download";

    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final WriteCoordinator writeCoordinator;
    private final DownloadSessionStore sessionStore;
    private final LibraryWriteRefresh writeRefresh;

    public DownloadWebHandler(Supplier<TrackLibrary> library, TemplateEngine templates,
                              WriteCoordinator writeCoordinator,
                              DownloadSessionStore sessionStore,
                              LibraryWriteRefresh writeRefresh) {
        this.library = library;
        this.templates = templates;
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.writeCoordinator = writeCoordinator;
        this.sessionStore = sessionStore;
        this.writeRefresh = writeRefresh;
    }

    public void handleIndex(Context ctx) {
        var settings = SettingsHolder.get();
        JteRenderer.render(templates, ctx, "download/index.jte", Map.of(
                "error", ctx.queryParamAsClass("error", String.class).getOrDefault(""),
                "prefillUrl", ctx.queryParam("url") != null ? ctx.queryParam("url") : "",
                // The sources whose downloader is enabled in the settings.
                "enabledSources", DownloadersFactory.enabledDownloadSourceIds(settings)));
    }

    public void handleResolve(Context ctx) {
        String url = ctx.formParam("url");
        List<String> pathParams = ctx.formParams("paths");
        String pathsText = ctx.formParam("pathsText");
        List<String> rawPaths = new ArrayList<>();
        if (pathParams != null) {
            rawPaths.addAll(pathParams);
        }
        if (pathsText != null) {
            // \R splits on any line break, including \r\n, so pasted Windows text gives clean
            // lines. Blank lines are dropped and the rest are stripped.
            for (String line : pathsText.split("\\R")) {
                if (!line.isBlank()) {
                    rawPaths.add(line.strip());
                }
            }
        }
        boolean hasUrl = url != null && !url.isBlank();
        boolean hasPaths = !rawPaths.isEmpty();
        if (hasUrl && hasPaths) {
            ctx.redirect(errorRedirect(Messages.t("download.url_or_paths_not_both")));
            return;
        }
        if (!hasUrl && !hasPaths) {
            ctx.redirect(errorRedirect(Messages.t("download.url_or_paths_required")));
            return;
        }
        if (hasPaths) {
            try {
                List<Path> paths = new ArrayList<>();
                for (String raw : rawPaths) {
                    Path p = LocalFilePaths.parse(raw);
                    // The first invalid path rejects the whole request, so no partial plan is
                    // resolved.
                    if (p == null || !LocalFileDownloader.isAllowedExtension(p)
                            || !Files.isRegularFile(p)) {
                        ctx.redirect(errorRedirect(Messages.t("download.local_path_invalid", raw)));
                        return;
                    }
                    paths.add(p);
                }
                var service = buildService(null);
                var plan = service.resolveLocal(paths);
                sessionStore.setPlan(plan);
                renderPreview(ctx, plan);
            } catch (DownloadImportException e) {
                log.warn("Download resolve failed for local paths: {}", e.getMessage());
                ctx.redirect(errorRedirect(localizeImportError(e)));
            } catch (Exception e) {
                log.error("Download resolve failed for local paths", e);
                ctx.redirect(errorRedirect(Messages.t("download.error", e.getMessage())));
            }
            return;
        }
        // Register this run so the progress stream can report it over SSE while the resolve blocks here.
        var resolveProgress = DownloadResolveProgress.get();
        // begin() runs before the resolve and finish() in the finally, so the progress stream's
        // wait always ends, even when the resolve throws.
        resolveProgress.begin();
        try {
            var service = buildService(null);
            var plan = service.resolve(url.strip(), resolveProgress::report);
            sessionStore.setPlan(plan);
            renderPreview(ctx, plan);
        } catch (DownloadImportException e) {
            log.warn("Download resolve failed for {}: {}", url, e.getMessage());
            ctx.redirect(errorRedirect(localizeImportError(e)));
        } catch (Exception e) {
            log.error("Download resolve failed for {}", url, e);
            ctx.redirect(errorRedirect(Messages.t("download.error", e.getMessage())));
        } finally {
            resolveProgress.finish();
        }
    }

    /**
     * The resolve progress SSE payload. {@code percent} is included only when known;
     * {@code null} leaves the bar indeterminate.
     */
    static Map<String, Object> resolvePayload(String message, Integer percent) {
        return percent == null ? Map.of("message", message) : Map.of("message", message, "percent", percent);
    }

    /**
     * SSE progress for the resolve step. Polls the {@link DownloadResolveProgress} slot and streams
     * its message while the resolve form POST blocks.
     *
     * <p>A short wait for the run to {@link DownloadResolveProgress#isRunning() begin} is tolerated;
     * if no resolve happens the stream closes quietly. The stream also ends when the resolve
     * finishes, after five minutes, or when the client closes it.
     */
    public void handleResolveProgress(SseClient client) {
        var progress = DownloadResolveProgress.get();
        long start = System.currentTimeMillis();
        String lastSent = null;
        boolean seenWork = false;
        try {
            // Stops after five minutes (300000 ms) even while the resolve is still running, so a
            // stuck resolve cannot hold the SSE connection open forever.
            while (!client.terminated() && System.currentTimeMillis() - start
                    < 300000L) {
                if (progress.isRunning()) {
                    seenWork = true;
                    String message = progress.message();
                    Integer percent = progress.percent();
                    // Push a message change OR a percent move, so a determinate bar visibly advances.
                    String signature = message + "|" + percent;
                    // A running resolve with no message yet sends nothing. The client keeps an
                    // indeterminate bar until the first report arrives.
                    if (message != null && !signature.equals(lastSent)) {
                        client.sendEvent("progress", resolvePayload(message, percent));
                        lastSent = signature;
                    }
                } else if (seenWork || System.currentTimeMillis() - start
                        > 15000L) {
                    break; // the resolve started then finished, or never started at all
                }
                // Polling every 150 ms. It throws InterruptedException, which the catch below
                // turns back into the thread's interrupt flag.
                Thread.sleep(150);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Closes only a client that is still open, so a stream the browser already closed is
            // not closed a second time.
            if (!client.terminated()) {
                client.close();
            }
        }
    }

    /** Upload cap, per file and for the whole request. */
    private static final long MAX_LOCAL_UPLOAD_BYTES = 200L * 1024 * 1024;

    /**
     * Uploads local audio files (drag-and-drop / file picker) to the managed download dir and
     * returns their server paths as {@code {"paths":[…]}} — the client then resolves those paths via
     * the regular resolve form.
     */
    public void handleUpload(Context ctx) {
        List<UploadedFile> uploaded = ctx.uploadedFiles("files");
        if (uploaded == null || uploaded.isEmpty()) {
            ctx.status(400).result(Messages.t("download.upload_no_files"));
            return;
        }
        long totalBytes = 0;
        // All files are validated before anything is written, so a bad name, extension or size
        // rejects the whole batch with no disk writes.
        for (UploadedFile f : uploaded) {
            String name = f.filename();
            if (name == null || name.isBlank()) {
                ctx.status(400).result(Messages.t("download.upload_no_files"));
                return;
            }
            if (!LocalFileDownloader.isAllowedExtension(Path.of(name))) {
                ctx.status(400).result(Messages.t("download.upload_bad_extension", name));
                return;
            }
            long size = f.size();
            // Each file is checked alone and against the running total. With the 200 MiB cap,
            // files of 150 MiB and 60 MiB are refused on the second one because 210 MiB is over
            // the cap. A negative size is refused outright.
            if (size < 0 || size > MAX_LOCAL_UPLOAD_BYTES
                    || totalBytes + size > MAX_LOCAL_UPLOAD_BYTES) {
                ctx.status(400).result(Messages.t("download.upload_too_large"));
                return;
            }
            totalBytes += size;
        }
        long started = System.nanoTime();
        Path dir = DiggoPaths.downloadsDir();
        List<Path> written = new ArrayList<>();
        try {
            Files.createDirectories(dir);
            List<String> paths = new ArrayList<>();
            for (UploadedFile f : uploaded) {
                String name = f.filename();
                // Keep the original basename, prefixed for uniqueness.
                String unique = UUID.randomUUID() + "_" + Path.of(name).getFileName();
                Path target = dir.resolve(unique);
                try (var in = f.content()) {
                    // Files.copy without options fails if the target exists rather than
                    // overwriting it. Given the UUID prefix, that failure is not expected in
                    // practice.
                    Files.copy(in, target);
                }
                // A file is recorded only after its copy succeeds. The cleanup below deletes only
                // completed files, and a half-written target from a failed copy is not in this
                // list.
                written.add(target);
                paths.add(target.toAbsolutePath().normalize().toString());
            }
            DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD, "Uploaded {} local file(s) in {}",
                    paths.size(), DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000));
            ctx.json(Map.of("paths", paths));
        } catch (IOException e) {
            // Partial batch: remove what we already wrote.
            for (Path p : written) {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                    log.debug("Could not delete partial upload {}", p);
                }
            }
            log.error("Failed to upload local audio file(s): {}", e.getMessage());
            WebWriteExceptions.generic(ctx, log, e);
        }
    }

    /**
     * Re-renders the Preview from the session-stored plan. Redirects to the index when no plan
     * exists.
     */
    public void handleShowPreview(Context ctx) {
        ImportPlan plan = sessionStore.plan();
        if (plan == null) {
            ctx.redirect(PATH);
            return;
        }
        renderPreview(ctx, plan);
    }

    public void handleApply(Context ctx) {
        ImportPlan plan = sessionStore.plan();
        if (plan == null) {
            redirect(ctx, PATH);
            return;
        }
        // An apply is already running: refuse a second one with an error.
        if (sessionStore.isApplying() || DownloadApplyJob.get().isRunning()) {
            redirect(ctx, errorRedirect(Messages.t("download.apply_already_running")));
            return;
        }
        // Without the selection marker, a plan with nothing to apply is ignored; an explicit
        // selection that is all-unchecked reports "none selected" below.
        boolean hasSelection = "1".equals(ctx.formParam("selection"));
        if (!hasSelection && plan.nothingToApply()) {
            redirect(ctx, PATH + "/preview");
            return;
        }
        // Fold the source and candidate picks from the form into the plan.
        var preApply = buildService(null);
        // Source picks and YouTube URLs are folded in first and candidate picks second. Indices in
        // all three maps refer to the plan's entry positions, which both calls are expected to
        // keep.
        plan = preApply.applySourceConfirmations(plan, readSourcePicks(ctx, plan), readYtUrls(ctx, plan));
        plan = preApply.applyConfirmations(plan, readCandidatePicks(ctx, plan));
        // With a selection, only the ticked entries are applied.
        ImportPlan selected = hasSelection
                ? DownloadImportService.selectEntries(plan, readSelection(ctx, plan))
                : plan;
        if (selected.entries().isEmpty()) {
            redirect(ctx, errorRedirect(Messages.t("download.apply_none_selected")));
            return;
        }
        // Keep the confirmed plan in the session so the preview reload shows the picks.
        sessionStore.setPlan(plan);
        boolean filesOnly = "filesOnly".equals(ctx.formParam("mode"));
        // This check runs after the plan is saved to the session, so the picks persist even when
        // the request is refused.
        if (filesOnly && isLocalImportPlan(plan)) {
            ctx.status(400).result(Messages.t("download.files_only_not_for_local"));
            return;
        }
        // Start the apply in the background and send the client back to the preview, which
        // follows its progress.
        startApply(selected, filesOnly);
        redirect(ctx, PATH + "/preview");
    }

    // --- Async apply ---------------------------------------------------------

    /**
     * Starts the apply as a background {@link DownloadApplyJob}, so the HTTP thread isn't held for
     * a long import. Progress, the final report and any failure message are stored in the session
     * for the preview to render.
     */
    private void startApply(ImportPlan selected, boolean filesOnly) {
        // The session is marked as applying before the job starts. A request arriving meanwhile is
        // refused by the isApplying() check in handleApply.
        sessionStore.beginApply(selected.entries().size(),
                filesOnly ? DownloadSessionStore.Mode.FILES_ONLY : DownloadSessionStore.Mode.IMPORT);
        // Files-only never writes to the library, so it gets no writer.
        LibraryWriter writer = filesOnly ? null : CoordinatedLibraryWriter.wrap(library.get().writer(), writeCoordinator);
        DownloadImportService service = buildService(writer);
        // The job's label: the playlist name, else the first entry's title (handleApply never
        // passes an empty plan).
        String label = selected.playlistName() != null && !selected.playlistName().isBlank()
                ? selected.playlistName()
                : selected.entries().getFirst().title();
        boolean started = DownloadApplyJob.get().tryStart(label, filesOnly, selected.entries().size(),
                (cancelled, onTrack) -> {
                    // Each finished track is recorded in the session and passed on to the job.
                    Consumer<ImportTrackOutcome> track = outcome -> {
                        sessionStore.recordOutcome(outcome);
                        onTrack.accept(outcome);
                    };
                    try {
                        if (filesOnly) {
                            var report = service.applyFilesOnly(selected, sessionStore::reportProgress,
                                    track, cancelled);
                            sessionStore.finishSuccessFilesOnly(report, PATH + "/preview");
                            return new DownloadApplyJob.Summary(report.downloaded().size(),
                                    report.failed().size());
                        }
                        ImportApplyReport report = service.applyIncremental(selected, sessionStore::reportProgress,
                                track, cancelled);
                        // Refresh the loaded library when something was imported.
                        if (!report.imported().isEmpty()) {
                            writeRefresh.afterWrite(new WriteEffects(false, true, true));
                        }
                        sessionStore.finishSuccess(report, PATH + "/preview");
                        return new DownloadApplyJob.Summary(report.imported().size(), report.failed().size());
                    } catch (Exception e) {
                        String msg = applyFailureMessage(e);
                        sessionStore.finishFailure(msg);
                        // The failure is written to the session first, then rethrown so the job
                        // itself ends as failed with the same message.
                        throw new IllegalStateException(msg, e);
                    }
                });
        // The job refused to start because another apply is running: record that as a failure.
        if (!started) {
            sessionStore.finishFailure(Messages.t("download.apply_already_running"));
        }
    }

    /**
     * The row indices the user ticked in the preview ({@code sel_<i>} checkboxes). Absent key → not
     * selected. {@link #handleApply} separately refuses an all-empty selection, so this only needs to
     * read what's there.
     */
    private static Set<Integer> readSelection(Context ctx, ImportPlan plan) {
        Set<Integer> selected = new LinkedHashSet<>();
        for (int i = 0; i < plan.entries().size(); i++) {
            // An unchecked checkbox is not posted at all, so any present value, even an empty one,
            // counts as ticked.
            if (ctx.formParam("sel_" + i) != null) {
                selected.add(i);
            }
        }
        return selected;
    }

    /** Poll target: {@code {applying, done, total}} for the in-flight apply. */
    public void handleApplyStatus(Context ctx) {
        var p = sessionStore.progress();
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("applying", sessionStore.isApplying());
        payload.put("done", p.index());
        payload.put("total", p.total());
        ctx.json(payload);
    }

    /**
     * Maps an apply failure to a user-facing message. Schema drift, a running Rekordbox, the demo
     * library and a read-only licence each get their own message; anything else falls back to the
     * exception message.
     */
    private static String applyFailureMessage(Exception e) {
        if (e instanceof SchemaDriftException) {
            log.warn("Download apply blocked: {}", e.getMessage());
            return e.getMessage() != null ? e.getMessage()
                    : "Writes are blocked because the Rekordbox schema has changed.";
        }
        if (e instanceof LibraryLockedException) {
            log.warn("Download apply blocked: Rekordbox is running");
            return "Rekordbox is running — close it before importing.";
        }
        if (e instanceof DemoLibraryException) {
            log.warn("Download apply blocked: demo library");
            return e.getMessage() != null ? e.getMessage() : "The demo library is read-only.";
        }
        if (e instanceof LibraryReadOnlyException readOnly) {
            log.warn("Download apply refused by the licence: {}", readOnly.kind());
            return WebWriteExceptions.readOnlyMessage(readOnly);
        }
        log.error("Download apply failed", e);
        return e.getMessage() != null ? e.getMessage() : "Download apply failed.";
    }

    /**
     * SSE live progress for the running apply: one event per change, closing on {@code done} /
     * {@code error}. A failed state left over from an earlier run is ignored until work is seen;
     * with no run the stream closes after a short wait, and it never runs longer than five minutes.
     */
    public void handleApplyProgress(SseClient client) {
        long start = System.currentTimeMillis();
        String lastSent = "";
        boolean seenWork = false;
        try {
            while (!client.terminated() && System.currentTimeMillis() - start < 300000L) {
                var p = sessionStore.progress();
                // A "failed" phase seen before any work belongs to an earlier run. Treating it as
                // terminal would end a fresh stream at once with an error, so it is skipped until
                // this run shows activity.
                boolean staleFailed = !seenWork && "failed".equals(p.phase());
                if (!"idle".equals(p.phase()) && !staleFailed) {
                    seenWork = true;
                    boolean terminal = "done".equals(p.phase()) || "failed".equals(p.phase());
                    Map<String, Object> payload = progressPayload(p);
                    String sig = payload.toString();
                    // Terminal events are always sent even when the payload matches the last one,
                    // so the client reliably gets done/error and can stop following.
                    if ((terminal || !sig.equals(lastSent)) && !client.terminated()) {
                        // The "failed" phase goes out as an "error" event and "done" as "done".
                        // Every other non-idle phase is a "progress" event.
                        String event = terminal ? ("done".equals(p.phase()) ? "done" : "error") : "progress";
                        client.sendEvent(event, payload);
                        lastSent = sig;
                    }
                    if (terminal) {
                        return;
                    }
                    // Sleeps and loops straight back while work is active, so the idle or timeout
                    // checks below only run when the phase is idle or a stale failure.
                    Thread.sleep(80);
                    continue;
                }
                // Returning to idle after activity means the run ended without a terminal phase
                // being seen. With no activity at all, the stream gives up after 15 seconds.
                if (seenWork || System.currentTimeMillis() - start > 15000L) {
                    break;
                }
                Thread.sleep(80);
            }
            // Reached on the idle exit or the five-minute cap. A final "done" carrying the current
            // snapshot lets the client stop waiting instead of hanging.
            if (!client.terminated()) {
                client.sendEvent("done", progressPayload(sessionStore.progress()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (!client.terminated()) {
                client.close();
            }
        }
    }

    private static Map<String, Object> progressPayload(DownloadSessionStore.ApplyProgress p) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("phase", p.phase());
        payload.put("index", p.index());
        payload.put("total", p.total());
        payload.put("title", p.title());
        payload.put("status", p.status());
        if (p.location() != null) {
            payload.put("location", p.location());
        }
        if (p.error() != null) {
            payload.put("error", p.error());
        }
        return payload;
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    private void renderPreview(Context ctx, ImportPlan plan) {
        TrackLibrary lib = library.get();
        ImportApplyReport report = sessionStore.report();
        DownloadOnlyReport filesOnlyReport = sessionStore.filesOnlyReport();
        DownloadSessionStore.Mode lastMode = sessionStore.lastMode();
        List<DownloadPreviewRow> rows = new ArrayList<>(plan.entries().size());
        List<String> enrichableTrackIds = new ArrayList<>();
        for (ImportEntry entry : plan.entries()) {
            DownloadPreviewRow row = buildRow(lib, entry, report, filesOnlyReport);
            rows.add(row);
            if (row.trackId() != null) {
                enrichableTrackIds.add(row.trackId());
            }
        }
        // A report from either mode means an apply has finished at some point in this session.
        // Rows then show outcomes instead of the plain plan.
        boolean applied = report != null || filesOnlyReport != null;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("plan", plan);
        params.put("rows", rows);
        params.put("applied", applied);
        params.put("filesOnlyMode", lastMode == DownloadSessionStore.Mode.FILES_ONLY);
        // Offer enrichment only after a finished import (not files-only) that left tracks in the library.
        params.put("showEnrich", applied && !sessionStore.isApplying()
                && lastMode == DownloadSessionStore.Mode.IMPORT
                && !enrichableTrackIds.isEmpty());
        params.put("enrichIds", String.join(",", enrichableTrackIds));
        params.put("failedCount", (report != null ? report.failed().size() : 0)
                + (filesOnlyReport != null ? filesOnlyReport.failed().size() : 0));
        // Consumed here: shown on this render, then cleared.
        var mirFailures = sessionStore.consumeMirFailureFlash();
        params.put("mirFailedTitles", mirFailures.failedTitles());
        params.put("mirWarnings", mirFailures.warnings());
        params.put("mirSummaries", sessionStore.consumeMirSummaries());
        // Local path / upload imports.
        params.put("localPlan", isLocalImportPlan(plan));
        boolean applying = sessionStore.isApplying();
        params.put("applying", applying);
        params.put("applyDone", sessionStore.progress().index());
        params.put("applyTotal", sessionStore.progress().total());
        // Per-track selection only before applying, and only when there is more than one entry.
        boolean selectable = !applied && !applying && plan.entries().size() > 1;
        params.put("selectable", selectable);
        params.put("defaultSelection", DownloadImportService.defaultSelection(plan));
        JteRenderer.render(templates, ctx, "download/preview.jte", params);
    }

    /**
     * Looks up a track for the preview, treating a read failure as absent: the preview then renders
     * the row from the plan instead of failing the whole page.
     */
    private static Optional<Track> findTrack(TrackLibrary lib, String trackId) {
        try {
            return lib.trackById(trackId);
        } catch (RuntimeException e) {
            log.debug("Preview could not read track {}: {}", trackId, e.toString());
            return Optional.empty();
        }
    }

    private DownloadPreviewRow buildRow(TrackLibrary lib, ImportEntry entry, ImportApplyReport report,
                                        DownloadOnlyReport filesOnlyReport) {
        // REUSE is checked before the reports, so a reused row always shows the existing library
        // track, whatever the apply reports say.
        if (entry.action() == ImportAction.REUSE) {
            // Row already in library → show the existing Track.
            Optional<Track> track = findTrack(lib, entry.reuseTrackId());
            return track.map(t -> new DownloadPreviewRow(entry, t.id(), t.title(),
                            t.artist() != null ? t.artist().name() : null,
                            t, t.filePath(), true, null))
                    .orElseGet(() -> new DownloadPreviewRow(entry, entry.reuseTrackId(),
                            null, null, null, true, null));
        }
        if (report != null) {
            // Report rows are matched to plan entries by externalId. Two entries with the same id,
            // including two null ids, both match the first report row.
            Optional<ImportApplyReport.Imported> imported = report.imported().stream()
                    .filter(i -> sameExternalId(i.externalId(), entry.externalId()))
                    .findFirst();
            if (imported.isPresent()) {
                String trackId = imported.get().trackId();
                Optional<Track> track = findTrack(lib, trackId);
                return track.map(t -> new DownloadPreviewRow(entry, t.id(), t.title(),
                                t.artist() != null ? t.artist().name() : null,
                                t, t.filePath(), true, null))
                        .orElseGet(() -> new DownloadPreviewRow(entry, trackId, null, null,
                                entry.targetPath(), true, null));
            }
            Optional<ImportApplyReport.Failure> failure = report.failed().stream()
                    .filter(f -> sameExternalId(f.externalId(), entry.externalId()))
                    .findFirst();
            if (failure.isPresent()) {
                return new DownloadPreviewRow(entry, null, null, null, null, false, failure.get().message());
            }
        }
        if (filesOnlyReport != null) {
            Optional<DownloadOnlyReport.Downloaded> downloaded = filesOnlyReport.downloaded().stream()
                    .filter(d -> sameExternalId(d.externalId(), entry.externalId()))
                    .findFirst();
            if (downloaded.isPresent()) {
                return new DownloadPreviewRow(entry, null, null, null,
                        downloaded.get().filePath(), true, null);
            }
            Optional<ImportApplyReport.Failure> failure = filesOnlyReport.failed().stream()
                    .filter(f -> sameExternalId(f.externalId(), entry.externalId()))
                    .findFirst();
            if (failure.isPresent()) {
                return new DownloadPreviewRow(entry, null, null, null, null, false, failure.get().message());
            }
        }
        // The default row uses the planned target path and is marked not done. This covers both
        // before an apply and entries the reports don't mention, such as unselected rows.
        return new DownloadPreviewRow(entry, null, null, null, entry.targetPath(), false, null);
    }

    private static boolean sameExternalId(String a, String b) {
        // Null-safe equality. Two null ids count as equal, which is what lets a null-id failure
        // match a null-id entry.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * {@code true} for a plan built from local paths / uploads: a {@code local:} or absolute-path
     * source, or entries whose source items are all local paths.
     */
    static boolean isLocalImportPlan(ImportPlan plan) {
        if (plan == null) return false;
        String source = plan.sourceUrl();
        if (source != null) {
            if (source.startsWith("local:")) return true;
            // A second-character colon catches Windows drive paths such as "C:\\Music\\a.mp3". It
            // requires length above 2, so the bare "C:" is not taken as a path.
            if (source.startsWith("/") || (source.length() > 2 && source.charAt(1) == ':')) {
                return true; // Unix or Windows absolute path
            }
        }
        // Fallback: check whether ALL entries' sourceItem.sourceUrl looks like a local path.
        return plan.entries().stream()
                .allMatch(e -> e.sourceItem() != null && LocalFileDownloader.supportsPath(e.sourceItem().sourceUrl()));
    }

    /**
     * Reads the {@code pick_<idx>} form fields and returns those that are non-blank — the
     * candidate keys the user ticked. Used by {@link #handleApply} to commit the chooser's
     * decisions.
     */
    private static Map<Integer, String> readCandidatePicks(Context ctx, ImportPlan plan) {
        Map<Integer, String> picks = new LinkedHashMap<>();
        List<ImportEntry> entries = plan.entries();
        for (int i = 0; i < entries.size(); i++) {
            String pick = ctx.formParam("pick_" + i);
            if (pick != null && !pick.isBlank()) {
                picks.put(i, pick);
            }
        }
        return picks;
    }

    /**
     * Reads the {@code source_pick_<entryIdx>} form fields and returns the ones that are non-blank
     * (the user ticked a source row in the source chooser). Mirrors
     * {@link #readCandidatePicks} — same shape, different key prefix.
     */
    static Map<Integer, String> readSourcePicks(Context ctx, ImportPlan plan) {
        Map<Integer, String> picks = new LinkedHashMap<>();
        List<ImportEntry> entries = plan.entries();
        for (int i = 0; i < entries.size(); i++) {
            String pick = ctx.formParam("source_pick_" + i);
            if (pick != null && !pick.isBlank()) {
                picks.put(i, pick);
            }
        }
        return picks;
    }

    /**
     * Reads the non-blank {@code yt_url_<entryIdx>} form fields — the YouTube URLs posted by the
     * chooser, applied together with the source picks.
     */
    static Map<Integer, String> readYtUrls(Context ctx, ImportPlan plan) {
        Map<Integer, String> urls = new LinkedHashMap<>();
        List<ImportEntry> entries = plan.entries();
        for (int i = 0; i < entries.size(); i++) {
            String url = ctx.formParam("yt_url_" + i);
            if (url != null && !url.isBlank()) {
                urls.put(i, url);
            }
        }
        return urls;
    }

    /**
     * Builds a {@link DownloadImportService} from the current settings and the library's tracks.
     *
     * <p>The {@code writer} is the {@link LibraryWriter} used by
     * {@link DownloadImportService#applyIncremental}; it is {@code null} for resolves and
     * files-only runs.
     */
    DownloadImportService buildService(LibraryWriter writer) {
        // Resolves and files-only runs build the service with ownedOnly false. Any other caller
        // must pass the flag explicitly.
        return buildService(writer, false);
    }

    /**
     * Builds the service; {@code ownedOnly} is passed on to {@link DownloadersFactory#fromSettings}.
     */
    DownloadImportService buildService(LibraryWriter writer, boolean ownedOnly) {
        var settings = SettingsHolder.get();
        Path rootDir = EffectivePaths.of(settings).musicRoot();
        String tmplStr = settings.getRename().getTemplate();
        // A blank rename template falls back to the default naming, so an empty setting still
        // names files.
        NamingTemplate template = tmplStr != null && !tmplStr.isBlank()
                ? NamingTemplate.of(tmplStr)
                : NamingTemplate.defaultTemplate();
        var download = settings.getDownload();
        TrackLibrary lib = library.get();
        return new DownloadImportService(DownloadersFactory.fromSettings(settings, ownedOnly),
                lib.tracks(), template, rootDir, download::dirFor, writer,
                playlistMembersByName(lib), settings);
    }

    /**
     * The message shown when a resolve fails, in the app locale. A plugin diagnosis, when present,
     * gives a hint naming the plugin (disabled / not configured) or the generic "no downloader"
     * hint; otherwise the exception message is shown.
     */
    static String localizeImportError(DownloadImportException e) {
        return e.diagnosis().map(d -> switch (d.kind()) {
            case PLUGIN_DISABLED -> Messages.t("download.error.plugin_disabled", d.pluginLabel());
            case NOT_CONFIGURED -> Messages.t("download.error.plugin_not_configured", d.pluginLabel());
            case UNKNOWN -> Messages.t("download.error.no_downloader");
        }).orElseGet(e::getMessage);
    }

    /**
     * The library's playlist membership keyed by playlist name → set of track ids, as
     * {@link DownloadImportService} expects it. Playlists sharing a name are merged. Smart
     * playlists are skipped — their membership comes from a filter, not stored rows.
     */
    static Map<String, Set<String>> playlistMembersByName(TrackLibrary lib) {
        Map<String, Set<String>> byName = new LinkedHashMap<>();
        for (var node : lib.playlistTree().allPlaylists()) {
            if (node.isSmartPlaylist()) continue;
            Set<String> ids = new LinkedHashSet<>();
            for (var t : lib.tracksOf(node.id())) {
                ids.add(t.id());
            }
            // Playlists sharing a name have their id sets unioned into the first set, not
            // replaced, so no memberships are lost.
            byName.merge(node.name(), ids, (a, b) -> {
                a.addAll(b);
                return a;
            });
        }
        return byName;
    }

    private void redirect(Context ctx, String location) {
        String accept = ctx.header("Accept");
        // Clients asking for JSON get the target as {"location": ...} so a fetch-based form can
        // navigate itself. Everyone else gets a 303, so the browser follows with a GET instead of
        // re-posting the form.
        if (accept != null && accept.contains("application/json")) {
            ctx.json(Map.of("location", location));
            return;
        }
        ctx.status(303).header("Location", location);
    }

    private static String errorRedirect(String message) {
        // A null message becomes an empty error parameter, so the redirect is still well-formed.
        // The message is URL-encoded as UTF-8 so non-ASCII localized text survives the query
        // string.
        return PATH + "?error=" + URLEncoder.encode(message != null ? message : "",
                StandardCharsets.UTF_8);
    }
}
