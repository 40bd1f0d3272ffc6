/*
 * Serves the rename workflow over HTTP. A move plan is built from the saved naming template and
 * music root, stored in the RenameSessionService, and then read by the page and fragment handlers.
 * Most of those handlers send the user back to PATH when no plan is stored. handleApply only runs
 * a plan that has no collisions and whose licence sync is not partial; it hands the plan to
 * RenameApplier, and the progress is polled by handleApplyStatus or streamed by
 * handleApplyProgress. handleUndo reverts a saved apply manifest through the library writer and
 * stores the outcome for the same result panel. All redirects go through redirect, which gives
 * JSON clients a location body instead of a 303.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.RenameHistoryStore;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.lib.LibraryLockedException;
import fr.zalritia.diggo.lib.SchemaDriftException;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.write.Collision;
import fr.zalritia.diggo.lib.write.MoveOperation;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.SkipReason;
import fr.zalritia.diggo.lib.write.SkippedTrack;
import fr.zalritia.diggo.lib.write.apply.DriftCheck;
import fr.zalritia.diggo.lib.write.apply.MoveReport;
import fr.zalritia.diggo.lib.write.apply.PlanDriftException;
import fr.zalritia.diggo.lib.write.apply.UndoReport;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web handlers for the rename flow: handleIndex renders the single flat
 * page, the other endpoints serve fragments, mutate settings, run
 * apply / undo, and stream SSE progress.
 */
public final class RenameWebHandler {

    /**
     * PATH_START_CONFIRM and PATH_COLLISIONS carry the start and mode query values that
     * handleIndex checks, so redirecting to them selects the confirm or collisions sub-view.
     */
    public static final String PATH = "/cleanup/rename";
    public static final String PATH_START_CONFIRM = "/cleanup/rename?start=confirm";
    public static final String PATH_COLLISIONS = "/cleanup/rename?mode=collisions";

    private static final Logger log = LoggerFactory.getLogger(RenameWebHandler.class);

    /**
     * The library is reached through the supplier at each use rather than held as one object.
     */
    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final RenameSessionService renameSession;
    private final RenameHistoryStore renameHistory;
    private final LicenseService licenseService;
    private final LibraryWriteRefresh writeRefresh;
    /**
     * The applier gets the same supplier, coordinator, history store, licence service and refresh
     * hook as this handler, so planning and writing work on the same state.
     */
    private final RenameApplier applier;

    public RenameWebHandler(Supplier<TrackLibrary> library,
                            TemplateEngine templates,
                            WriteCoordinator writeCoordinator,
                            RenameSessionService renameSession,
                            RenameHistoryStore renameHistory,
                            LicenseService licenseService,
                            LibraryWriteRefresh writeRefresh) {
        this.library = library;
        this.templates = templates;
        // webWrites wraps the coordinator for handleUndo; apply writes go through the applier
        // instead.
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.renameSession = renameSession;
        this.renameHistory = renameHistory;
        this.licenseService = licenseService;
        this.writeRefresh = writeRefresh;
        this.applier = new RenameApplier(library, writeCoordinator, renameHistory, licenseService, writeRefresh);
    }

    /**
     * Gives package code the same applier instance that handleApply uses.
     */
    RenameApplier applier() {
        return applier;
    }

    /** Single-page flat layout. */
    public void handleIndex(Context ctx) {
        // Both flags need a plan, so one is built from current settings when the session holds
        // none; a plain page load builds nothing.
        boolean startConfirm = "confirm".equals(ctx.queryParam("start"));
        boolean collisionMode = "collisions".equals(ctx.queryParam("mode"));
        if (startConfirm || collisionMode) {
            ensurePlanStored();
        }

        MovePlan plan = renameSession.currentPlan();
        // With mode=collisions there is nothing to show without a plan, and a plan with no
        // collisions is sent on to the confirm view instead.
        if (collisionMode) {
            if (plan == null) {
                redirect(ctx, PATH);
                return;
            }
            if (plan.isClean()) {
                // Nothing to resolve — show the normal confirm screen.
                redirect(ctx, PATH_START_CONFIRM);
                return;
            }
        }

        // Sticky REVIEW only for the classic auto-prepared page load.
        if (!startConfirm && !collisionMode
                && renameSession.step() == RenameSessionService.RenameStep.REVIEW
                && plan != null
                && !hasReviewError(ctx)) {
            // A plain load in the REVIEW step with a plan and no pending error is forwarded to the
            // confirm or collisions view, picked by plan.isClean(); any error keeps the flat page
            // so the message can be shown.
            redirect(ctx, plan.isClean() ? PATH_START_CONFIRM : PATH_COLLISIONS);
            return;
        }

        // Model for rename/index.jte; null error texts become empty strings so the template always
        // gets a string.
        Map<String, Object> params = new HashMap<>();
        params.put("step", renameSession.step());
        params.put("plan", plan);
        params.put("skippedCount", visibleSkipped(plan).size());
        params.put("result", renameSession.lastResult());
        params.put("errorMsg", ctx.queryParam("error") != null ? ctx.queryParam("error") : "");
        params.put("lastError", renameSession.lastError() != null ? renameSession.lastError() : "");
        params.put("lastDrift", renameSession.lastDrift());
        params.put("saved", "1".equals(ctx.queryParam("saved")));
        // The confirm launcher is shown only when start=confirm was asked and a plan exists.
        params.put("confirmLauncher", startConfirm && plan != null);
        params.put("collisionMode", collisionMode);
        // Template and root start from settings, but a stored plan's own non-blank template and
        // root win, so the page shows what the plan was built with even after handleSettings saved
        // new values.
        String template = SettingsHolder.get().getRename().getTemplate() != null
                ? SettingsHolder.get().getRename().getTemplate() : "";
        String rootDir = rootDirForDisplay(SettingsHolder.get());
        if (plan != null) {
            if (plan.template() != null && !plan.template().isBlank()) {
                template = plan.template();
            }
            if (plan.root() != null) {
                rootDir = plan.root().toString();
            }
        }
        params.put("template", template);
        params.put("rootDir", rootDir);
        // The preview runs the chosen template and root against the library tracks.
        params.put("preview", RenameTemplatePreview.from(library.get().tracks(), template, rootDir));
        putConfirmParams(params, plan, template, rootDir);
        JteRenderer.render(templates, ctx, "rename/index.jte", params);
    }

    /** Plans renames within the licence limit. */
    private MovePlan planWithinLicence(NamingTemplate template, Path rootDir) {
        // Any licence limit is applied inside the applier, not here.
        return applier.planWithinLicence(template, rootDir);
    }

    /** Builds and stores a plan from current settings when none exists yet. */
    private void ensurePlanStored() {
        // An existing plan is kept, so reloading a confirm or collisions URL does not rebuild it;
        // handlePlan is the path that replaces it.
        if (renameSession.currentPlan() != null) {
            return;
        }
        Path rootDir = EffectivePaths.of(SettingsHolder.get()).musicRoot();
        String tmplStr = SettingsHolder.get().getRename().getTemplate();
        // A missing or blank saved template falls back to NamingTemplate.defaultTemplate(), the
        // same rule as in handlePlan.
        NamingTemplate template = tmplStr != null && !tmplStr.isBlank()
                ? NamingTemplate.of(tmplStr) : NamingTemplate.defaultTemplate();
        renameSession.storePlan(planWithinLicence(template, rootDir));
    }

    /** True when the user just came back from a failed action on the review page. */
    private boolean hasReviewError(Context ctx) {
        // Three error sources count: a non-blank error query param, a non-blank session lastError,
        // and a stored drift check that is not clean.
        if (ctx.queryParam("error") != null && !ctx.queryParam("error").isBlank()) {
            return true;
        }
        if (renameSession.lastError() != null && !renameSession.lastError().isBlank()) {
            return true;
        }
        DriftCheck drift = renameSession.lastDrift();
        return drift != null && !drift.isClean();
    }

    /** Library Music root as a display string. */
    static String rootDirForDisplay(DiggoSettings settings) {
        // The root comes from EffectivePaths.musicRoot(), not straight from the rename settings.
        return EffectivePaths.of(settings).musicRoot().toString();
    }

    /** Resets the rename session. */
    public void handleReset(Context ctx) {
        // Clears the session state, then reloads the index.
        renameSession.reset();
        redirect(ctx, PATH);
    }

    /** Downloads a history manifest. */
    public void handleHistoryDownload(Context ctx) {
        // Only a bare name of the form apply-*.json is accepted, for example apply-1.json;
        // anything containing a slash or backslash, or with another pattern, gets 400.
        String filename = ctx.pathParam("filename");
        if (filename == null || filename.isBlank()
                || filename.contains("/") || filename.contains("\\")
                || !filename.matches("apply-.*\\.json")) {
            ctx.status(400).result(Messages.t("error.invalid_filename"));
            return;
        }
        // The resolved path must still start with the history directory and the file must exist,
        // otherwise 404.
        Path file = renameHistory.historyDir().resolve(filename);
        if (!file.startsWith(renameHistory.historyDir()) || !Files.exists(file)) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return;
        }
        try {
            // The manifest is sent as a JSON attachment under its own file name; a read failure
            // answers 500.
            ctx.contentType("application/json")
                    .header("Content-Disposition",
                            "attachment; filename=\"" + filename + "\"")
                    .result(Files.readAllBytes(file));
        } catch (IOException e) {
            ctx.status(500).result(Messages.t("error.file_read_failed"));
        }
    }

    /**
     * Builds the plan, stores it, and redirects to the collisions
     * sub-step when the plan has blockers, the confirm screen otherwise.
     */
    public void handlePlan(Context ctx) {
        // Unlike ensurePlanStored, this always builds a new plan from current settings and
        // replaces any stored one.
        Path rootDir = EffectivePaths.of(SettingsHolder.get()).musicRoot();
        // Use the template persisted by handleSettings (or the default
        // if none has been saved yet).
        String tmplStr = SettingsHolder.get().getRename().getTemplate();
        NamingTemplate template = tmplStr != null && !tmplStr.isBlank()
                ? NamingTemplate.of(tmplStr) : NamingTemplate.defaultTemplate();

        MovePlan plan = planWithinLicence(template, rootDir);
        renameSession.storePlan(plan);

        // A clean plan goes to the confirm view, one with collisions to the collisions view.
        String location = plan.isClean() ? PATH_START_CONFIRM : PATH_COLLISIONS;
        String accept = ctx.header("Accept");
        // JSON clients get the target plus counts, for example
        // {"location":"/cleanup/rename?mode=collisions","clean":false,"collisionCount":2,"moveCount":40},
        // and do the navigation themselves.
        if (accept != null && accept.contains("application/json")) {
            var body = new LinkedHashMap<String, Object>();
            body.put("location", location);
            body.put("clean", plan.isClean());
            body.put("collisionCount", plan.collisions().size());
            body.put("moveCount", plan.moves().size());
            ctx.json(body);
            return;
        }
        redirect(ctx, location);
    }

    /**
     * Validates the naming template, merges it and the root directory into
     * the currently-loaded settings and persists them.
     */
    public void handleSettings(Context ctx) {
        // A missing or blank template is refused with a URL-encoded message in the error param,
        // which handleIndex shows.
        String template = ctx.formParam("rename.template");
        if (template == null || template.isBlank()) {
            redirect(ctx, PATH + "?error=" + URLEncoder.encode(
                    "Template must not be blank.", StandardCharsets.UTF_8));
            return;
        }
        // The stripped form is the one validated and saved.
        template = template.strip();
        try {
            // NamingTemplate.of serves only as validation here; its IllegalArgumentException
            // message becomes the error shown on the page.
            NamingTemplate.of(template);
        } catch (IllegalArgumentException e) {
            redirect(ctx, PATH + "?error=" + URLEncoder.encode(
                    e.getMessage(), StandardCharsets.UTF_8));
            return;
        }
        // Patch the in-memory settings instance, then persist it.
        DiggoSettings settings = SettingsHolder.get();
        settings.getRename().setTemplate(template);
        String rootDir = ctx.formParam("rename.rootDir");
        // A blank or missing root is stored as null.
        settings.getRename().setRootDir(
                rootDir != null && !rootDir.isBlank() ? rootDir.strip() : null);
        try {
            DiggoSettingsWriter.save(settings);
        } catch (IOException e) {
            redirect(ctx, PATH + "?error=" + URLEncoder.encode(
                    "Could not save settings: " + e.getMessage(), StandardCharsets.UTF_8));
            return;
        }
        // The stored plan is kept; it is rebuilt only when the user prepares again.
        redirect(ctx, PATH + "?saved=1");
    }

    /** Live preview fragment rendered against the query string. */
    public void handlePreview(Context ctx) {
        // Both the prefixed form names and the short names are accepted; the prefixed one wins
        // when it is non-blank.
        String template = firstNonBlank(ctx.queryParam("rename.template"), ctx.queryParam("template"));
        String rootDir = firstNonBlank(ctx.queryParam("rename.rootDir"), ctx.queryParam("rootDir"));
        // A null preview is replaced by a placeholder whose only content is a message.
        RenameTemplatePreview preview = RenameTemplatePreview.from(library.get().tracks(), template, rootDir);
        JteRenderer.render(templates, ctx, "rename/_fragment_preview.jte",
                Map.of("preview", preview != null ? preview
                        : new RenameTemplatePreview(null, null, null, null, null, "No library track to preview.")));
    }

    /**
     * Falls back to b even when b is blank or null, so ("", null) gives null.
     */
    private static String firstNonBlank(String a, String b) {
        if (a != null && !a.isBlank()) return a;
        return b;
    }

    /** Fragment with the (collapsed) moves table. */
    public void handleReviewMoves(Context ctx) {
        MovePlan plan = renameSession.currentPlan();
        if (plan == null) {
            redirect(ctx, PATH);
            return;
        }
        // Only the first 20 moves are rendered; the total is passed so the fragment can show how
        // many are left out.
        int limit = 20;
        JteRenderer.render(templates, ctx, "rename/_fragment_moves.jte", Map.of(
                "moves", plan.moves().stream().limit(limit).toList(),
                "total", plan.moves().size(),
                "limit", limit));
    }

    /** Fragment with grouped skip reasons. */
    public void handleReviewSkipped(Context ctx) {
        MovePlan plan = renameSession.currentPlan();
        if (plan == null) {
            redirect(ctx, PATH);
            return;
        }
        List<SkippedTrack> visible = visibleSkipped(plan);
        // Groups follow SkipReason declaration order, kept by the LinkedHashMap, and reasons with
        // no visible rows are left out.
        Map<SkipReason, List<SkippedTrack>> grouped = new LinkedHashMap<>();
        for (SkipReason r : SkipReason.values()) {
            List<SkippedTrack> group = visible.stream().filter(s -> s.reason() == r).toList();
            if (!group.isEmpty()) {
                grouped.put(r, group);
            }
        }
        JteRenderer.render(templates, ctx, "rename/_fragment_skipped.jte", Map.of(
                "grouped", grouped,
                "total", visible.size()));
    }

    /**
     * Rows shown in the review / confirm UI. ALREADY_AT_TARGET rows stay in
     * {@code plan.skipped()} but are hidden unless developer mode is on.
     */
    static List<SkippedTrack> visibleSkipped(MovePlan plan) {
        // A null plan, a null list or an empty list all give an empty list.
        if (plan == null || plan.skipped() == null || plan.skipped().isEmpty()) {
            return List.of();
        }
        // In developer mode the plan's own list is returned unfiltered.
        if (developerMode()) {
            return plan.skipped();
        }
        return plan.skipped().stream()
                .filter(s -> s.reason() != SkipReason.ALREADY_AT_TARGET)
                .toList();
    }

    private static boolean developerMode() {
        DiggoSettings settings = SettingsHolder.get();
        // Missing settings count as developer mode off.
        return settings != null && settings.getDisplay().isDeveloperMode();
    }

    /** Fragment for the collision blocker. */
    public void handleReviewCollisions(Context ctx) {
        MovePlan plan = renameSession.currentPlan();
        if (plan == null) {
            redirect(ctx, PATH);
            return;
        }
        // The fragment gets the full collision list, with no limit.
        JteRenderer.render(templates, ctx, "rename/_fragment_collisions.jte",
                Map.of("collisions", plan.collisions()));
    }

    /** Fragment with the move + skip lists below the confirm summary. */
    public void handleConfirmDetail(Context ctx) {
        MovePlan plan = renameSession.currentPlan();
        // Unlike the other fragment handlers, a missing plan answers 404 with a message rather
        // than redirecting.
        if (plan == null) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return;
        }
        // The template comes only from the plan; the root falls back to the settings root when the
        // plan has none.
        String template = plan.template() != null ? plan.template() : "";
        String rootDir = plan.root() != null ? plan.root().toString()
                : rootDirForDisplay(SettingsHolder.get());
        Map<String, Object> params = new HashMap<>();
        params.put("plan", plan);
        params.put("skippedCount", visibleSkipped(plan).size());
        putConfirmParams(params, plan, template, rootDir);
        JteRenderer.render(templates, ctx, "rename/_fragment_confirm.jte", params);
    }

    /** Adds sample tables and track labels to a confirm-step model map. */
    private void putConfirmParams(Map<String, Object> params, MovePlan plan,
                                  String template, String rootDir) {
        // Without a plan, the samples are empty and the counters are zero, so the page renders
        // without one; template and rootDir are not set in this case.
        if (plan == null) {
            params.put("sampleMoves", List.of());
            params.put("sampleSkipped", List.of());
            params.put("sampleCollisions", List.of());
            params.put("trackLabels", Map.of());
            params.put("moreMoves", 0);
            params.put("moreCollisions", 0);
            return;
        }
        List<MoveOperation> moves = plan.moves();
        List<SkippedTrack> visible = visibleSkipped(plan);
        List<Collision> collisions = plan.collisions();
        // Sample sizes: for example 12 moves give 5 sampled and moreMoves 7, while 3 moves give
        // moreMoves 0 through Math.max; skipped rows get a sample but no "more" count.
        int moveLimit = 5;
        int skipLimit = 10;
        int collisionLimit = 5;
        params.put("sampleMoves", moves.stream().limit(moveLimit).toList());
        params.put("sampleSkipped", visible.stream().limit(skipLimit).toList());
        params.put("sampleCollisions", collisions.stream().limit(collisionLimit).toList());
        params.put("trackLabels", trackLabelsFor(plan));
        params.put("template", template != null ? template : "");
        params.put("rootDir", rootDir != null ? rootDir : "");
        params.put("moreMoves", Math.max(0, moves.size() - moveLimit));
        params.put("moreCollisions", Math.max(0, collisions.size() - collisionLimit));
    }

    /** Human labels for tracks referenced in the plan, for JTE templates (no scriptlets). */
    private Map<String, String> trackLabelsFor(MovePlan plan) {
        // Moves are labelled from the title and artist on each operation. Collision track ids
        // without a label are looked up in the library, and the label falls back to
        // rename.track_num with the id.
        Map<String, String> labels = new LinkedHashMap<>();
        for (MoveOperation op : plan.moves()) {
            labels.put(op.trackId(), formatTrackLabel(op.title(), op.artist(), op.trackId()));
        }
        for (Collision c : plan.collisions()) {
            for (String id : c.trackIds()) {
                if (labels.containsKey(id)) {
                    continue;
                }
                // Any runtime failure in the lookup leads to the generic label instead of failing
                // the page.
                try {
                    Optional<Track> t = library.get().trackById(id);
                    if (t.isPresent()) {
                        Track tr = t.get();
                        String artistName = tr.artist() != null ? tr.artist().name() : null;
                        labels.put(id, formatTrackLabel(tr.title(), artistName, id));
                        continue;
                    }
                } catch (RuntimeException ignored) {
                    // fall through to the generic label
                }
                labels.put(id, Messages.t("rename.track_num", id));
            }
        }
        return labels;
    }

    /**
     * Gives "Artist — Title", for example "X — Intro"; with no artist it gives just the title, and
     * a blank title uses the rename.no_title message.
     */
    private static String formatTrackLabel(String title, String artist, String trackId) {
        String t = title != null && !title.isBlank() ? title : Messages.t("rename.no_title");
        if (artist != null && !artist.isBlank()) {
            return artist + " \u2014 " + t;
        }
        return t;
    }

    /**
     * Runs apply, then redirects to {@link #PATH} (and lets {@link #handleIndex}
     * render the result panel) unless every move succeeded.
     */
    public void handleApply(Context ctx) {
        // The guards run in this order: no plan, then collisions, which are recorded as a session
        // failure, then a partial licence sync; only after all three does the apply begin.
        MovePlan plan = renameSession.currentPlan();
        if (plan == null) {
            redirect(ctx, PATH);
            return;
        }
        if (!plan.isClean()) {
            renameSession.finishFailure(Messages.t("rename.confirm.collisions_blocked"), null);
            redirect(ctx, PATH);
            return;
        }
        // The licence service is synced with the plan's track ids; a partial result sends the user
        // back with the stale-plan error.
        if (licenseService.syncPlan(plan.moves().stream().map(MoveOperation::trackId).toList()).partial()) {
            redirect(ctx, PATH + "?error="
                    + URLEncoder.encode(Messages.t("error.sync_quota_stale_plan"), StandardCharsets.UTF_8));
            return;
        }
        // beginApply records the move count as the progress total before any file is written.
        renameSession.beginApply(plan.moves().size());
        // Failures go to the two handlers in the WriteResponse, and renameSession::reportProgress
        // gets per-file progress. A null report ends the handler with no further response.
        MoveReport report = applier.write(ctx, WriteResponse.redirect(
                e -> renameSession.finishFailure(e.getMessage(), null),
                (c, e) -> deliverRenameApplyFailure(c, e)), log, plan,
                renameSession::reportProgress);
        if (report == null) {
            return;
        }
        // The outcome is recorded before branching, for both full and partial success.
        applier.recordOutcome(ctx, report);

        // On full success, for example 12 applied gives the location /cleanup?renamed=12 and 0
        // gives /cleanup; the plan is then cleared and the library refreshed.
        if (report.isFullSuccess()) {
            int n = report.applied().size();
            // The landing hint carries just the applied count.
            String location = n > 0 ? "/cleanup?renamed=" + n : "/cleanup";
            renameSession.finishSuccess(n, location);
            renameSession.clearPlan();
            applier.refresh(report);
            redirect(ctx, location);
        } else {
            // On partial failure the report is kept as APPLY_RESULT together with its drift check,
            // and the plan stays stored.
            String partial = "Rename apply finished with failures.";
            renameSession.storeResult(report,
                    RenameSessionService.RenameStep.APPLY_RESULT);
            renameSession.finishFailure(partial, report.driftCheck());
            redirect(ctx, PATH);
        }
    }

    /**
     * Each exception type becomes a session failure message, and every case then redirects to
     * PATH. A PlanDriftException also stores its drift check, which hasReviewError then sees.
     */
    private void deliverRenameApplyFailure(Context ctx, Exception e) {
        if (e instanceof PlanDriftException drift) {
            log.warn("Rename apply blocked by plan drift: {}", e.getMessage());
            renameSession.finishFailure(e.getMessage(), drift.driftCheck());
        } else if (e instanceof SchemaDriftException) {
            log.warn("Rename apply blocked: {}", e.getMessage());
            renameSession.finishFailure(
                    e.getMessage() != null ? e.getMessage()
                            : "Writes are blocked because the Rekordbox schema has changed.",
                    null);
        } else if (e instanceof LibraryLockedException) {
            log.warn("Rename apply blocked: Rekordbox is running");
            renameSession.finishFailure(
                    "Rekordbox is running — close it before renaming files.",
                    null);
        } else {
            log.error("Rename apply failed", e);
            renameSession.finishFailure(
                    e.getMessage() != null ? e.getMessage() : "Rename apply failed.",
                    null);
        }
        redirect(ctx, PATH);
    }

    /** Current apply progress as JSON. */
    public void handleApplyStatus(Context ctx) {
        // Same payload shape as the SSE events.
        ctx.json(progressPayload(renameSession.progress()));
    }

    /**
     * SSE stream for rename file-by-file progress. While the session is idle, or still holds the
     * "done" or "failed" of a previous run, the stream waits briefly for an apply to start, so the
     * client does not see a stale end from the previous run.
     */
    public void handleApplyProgress(SseClient client) {
        // Polls every 80 ms for at most 300 s in total, and gives up after 15 s if no apply work
        // appears.
        long start = System.currentTimeMillis();
        String lastSent = "";
        boolean seenWork = false;
        // A "done" or "failed" already there on connecting ends the previous run (a refused apply
        // keeps its plan), so it is waited out until this apply replaces it with a new progress.
        RenameSessionService.ApplyProgress previous = renameSession.progress();
        try {
            while (!client.terminated() && System.currentTimeMillis() - start < 300_000) {
                RenameSessionService.ApplyProgress p = renameSession.progress();
                // An idle phase, or the stale terminal state, means there is nothing to send yet.
                if ("idle".equals(p.phase()) || p == previous && ("done".equals(p.phase()) || "failed".equals(p.phase()))) {
                    // If work was already streamed, a return to idle ends the loop, and the final
                    // done event below is sent.
                    if (seenWork) {
                        break;
                    }
                    if (System.currentTimeMillis() - start > 15_000) {
                        break;
                    }
                    Thread.sleep(80);
                    continue;
                }
                seenWork = true;
                Map<String, Object> payload = progressPayload(p);
                // The payload's string form is the change signature, so identical polls are not
                // sent again.
                String sig = payload.toString();
                if (!sig.equals(lastSent) && !client.terminated()) {
                    client.sendEvent("file", payload);
                    lastSent = sig;
                }
                // A terminal phase sends its last file event and then a done event with the same
                // payload; the finally block closes the client.
                if ("done".equals(p.phase()) || "failed".equals(p.phase())) {
                    if (!client.terminated()) {
                        client.sendEvent("done", payload);
                    }
                    return;
                }
                Thread.sleep(80);
            }
            // A timeout or an idle exit still sends done with whatever progress is current.
            if (!client.terminated()) {
                client.sendEvent("done", progressPayload(renameSession.progress()));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag after the sleep is interrupted.
            Thread.currentThread().interrupt();
        } finally {
            // The stream is closed on every exit path unless the client already ended it.
            if (!client.terminated()) {
                client.close();
            }
        }
    }

    /**
     * The LinkedHashMap keeps key order fixed, which keeps the toString signature comparable;
     * location and error appear only when they are set.
     */
    private static Map<String, Object> progressPayload(RenameSessionService.ApplyProgress p) {
        var payload = new LinkedHashMap<String, Object>();
        payload.put("phase", p.phase());
        payload.put("index", p.index());
        payload.put("total", p.total());
        payload.put("filename", p.filename());
        payload.put("title", p.title());
        if (p.location() != null) {
            payload.put("location", p.location());
        }
        if (p.error() != null) {
            payload.put("error", p.error());
        }
        return payload;
    }

    /** Fragment listing every recorded apply. */
    public void handleUndoList(Context ctx) {
        // Renders the list of entries from the history store.
        JteRenderer.render(templates, ctx, "rename/_undo_list.jte",
                Map.of("entries", renameHistory.list()));
    }

    /** Applies the rollback then redirects to {@link #PATH}. */
    public void handleUndo(Context ctx) {
        // Same name rule as handleHistoryDownload, but an invalid name just redirects with no
        // message.
        String filename = ctx.formParam("appliedManifest");
        if (filename == null || filename.isBlank()
                || filename.contains("/") || filename.contains("\\")
                || !filename.matches("apply-.*\\.json")) {
            redirect(ctx, PATH);
            return;
        }
        Path manifestPath = renameHistory.historyDir().resolve(filename);

        MoveReport appliedReport;
        try {
            // Any failure to read the manifest is logged and redirected without an error shown.
            appliedReport = MoveReport.readJson(manifestPath);
        } catch (Exception e) {
            log.error("Rename undo failed to read manifest", e);
            redirect(ctx, PATH);
            return;
        }

        // A one-slot array lets the write lambda hand back its UndoReport, since a captured local
        // must be effectively final.
        final UndoReport[] result = new UndoReport[1];
        // A false result means the write failed and the handler has already logged by exception
        // type and redirected.
        if (!webWrites.run(ctx, WriteResponse.redirect((c, e) -> {
                    if (e instanceof SchemaDriftException) {
                        log.warn("Rename undo blocked: {}", e.getMessage());
                    } else if (e instanceof LibraryLockedException) {
                        log.warn("Rename undo blocked: Rekordbox is running");
                    } else {
                        log.error("Rename undo failed", e);
                    }
                    redirect(c, PATH);
                }),
                log, () -> result[0] = library.get().writer().undoRename(appliedReport))) {
            return;
        }
        UndoReport undo = result[0];

        // Undo shares the apply result page; map the UndoReport
        // into a synthetic MoveReport so the template stays single-shaped.
        MoveReport undoAsReport = new MoveReport(null,
                undo.undoManifest(), undo.backupPath(),
                undo.startedAt(), undo.finishedAt(),
                undo.batchSize(), undo.reverted(), undo.failed(),
                DriftCheck.clean(undo.reverted().size()));
        // Stored as UNDO_RESULT so handleIndex shows it on the apply result panel; the report
        // carries the reverted and failed lists with a clean drift check sized to the reverted
        // count.
        renameSession.storeResult(undoAsReport,
                RenameSessionService.RenameStep.UNDO_RESULT);
        // Refresh cached library state only when something was actually reverted.
        if (undo.isFullSuccess() && !undo.reverted().isEmpty()) {
            // The library refresh runs only after a full success that reverted at least one entry.
            writeRefresh.afterWrite(
                    new WriteEffects(false, true, false));
        }
        redirect(ctx, PATH);
    }

    /**
     * Redirects with 303 for the full-page flow; JSON clients get
     * {@code {"location":…}} and do the redirect themselves.
     */
    private void redirect(Context ctx, String location) {
        // Same Accept test as in handlePlan.
        String accept = ctx.header("Accept");
        if (accept != null && accept.contains("application/json")) {
            ctx.json(Map.of("location", location));
            return;
        }
        // 303 See Other makes the browser follow a POST with a GET to the location.
        ctx.status(303).header("Location", location);
    }
}
