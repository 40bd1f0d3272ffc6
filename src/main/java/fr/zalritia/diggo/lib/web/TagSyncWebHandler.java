package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.license.LicenseStatus;
import fr.zalritia.diggo.core.tagsync.FieldDiff;
import fr.zalritia.diggo.core.tagsync.PendingSync;
import fr.zalritia.diggo.core.tagsync.TagDiff;
import fr.zalritia.diggo.core.tagsync.TagFileIo;
import fr.zalritia.diggo.core.tagsync.TagSyncDirection;
import fr.zalritia.diggo.core.tagsync.TagSyncJournal;
import fr.zalritia.diggo.core.tagsync.TagSyncPlan;
import fr.zalritia.diggo.core.tagsync.TagSyncRekordboxWriter;
import fr.zalritia.diggo.core.tagsync.TagSyncSnapshot;
import fr.zalritia.diggo.core.tagsync.TagSyncStore;
import fr.zalritia.diggo.lib.enrich.id3.TagValues;
import fr.zalritia.diggo.lib.library.LibraryCapability;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.pending.PendingFileEdits;
import fr.zalritia.diggo.lib.util.DurationFormat;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleanup → "Tags out of sync" ({@code /cleanup/tags-out-of-sync}): compares Rekordbox with the
 * {@link TagValues#SYNCED_FIELDS synced tags} of each track's file and writes the chosen side to
 * the other.
 *
 * <p>Every route answers 404 on a library without the {@code TAG_SYNC} capability. Scans and
 * writes run as background jobs, one at a time under {@code TagSyncJobs.LOCK}.
 */
public final class TagSyncWebHandler {

    private static final Logger log = LoggerFactory.getLogger(TagSyncWebHandler.class);

    private final Supplier<TrackLibrary> library;
    private final TemplateEngine templates;
    private final WebWriteSupport webWrites;
    private final LicenseService licenseService;
    private final LibraryWriteRefresh writeRefresh;

    public TagSyncWebHandler(Supplier<TrackLibrary> library, TemplateEngine templates,
                             WriteCoordinator writeCoordinator, LicenseService licenseService,
                             LibraryWriteRefresh writeRefresh) {
        this.library = library;
        this.templates = templates;
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.licenseService = licenseService;
        this.writeRefresh = writeRefresh;
    }

    /** Starts a background scan; answers {@code 409} when any tag-sync job is already running. */
    public void handleScanStart(Context ctx) {
        if (!requireTagSync(ctx)) {
            return;
        }
        // No scan starts while another tag-sync job runs.
        synchronized (TagSyncJobs.LOCK) {
            // The check and the start share the one lock, so two requests can't both see "idle"
            // and each start a job.
            if (TagSyncJobs.anyRunning() || !TagSyncScanJob.get().tryStart(library)) {
                ctx.status(409).result(Messages.t("cleanup.tags_sync.busy"));
                return;
            }
        }
        ctx.status(200);
    }

    /** Renders the drift list and the pending file edits; redirects to /cleanup when there is neither. */
    public void handlePage(Context ctx) {
        if (!requireTagSync(ctx)) {
            return;
        }
        // Fields with an edit still waiting on the file are left out of the drift list; the
        // pending section shows them instead.
        PendingFileEdits waiting = PendingFileEdits.current();
        var pending = pendingSection();
        // The snapshot isn't changed in place; a filtered copy is built per request, so a field
        // hidden here comes back once its pending edit is gone.
        var snapshot = TagSyncStore.get().snapshot()
                .map(snap -> snap.without((id, field) ->
                        waiting.of(id).stream().anyMatch(e -> e.field() == field)));
        // With no scan and nothing pending there is nothing to render.
        if (snapshot.isEmpty() && pending == null) {
            ctx.redirect("/cleanup");
            return;
        }
        Map<String, Object> model = new HashMap<>();
        snapshot.ifPresent(snap -> model.put("page", TagSyncView.of(snap,
                TagSyncStore.get().isStale(), TagSyncJobs.anyRunning(),
                TagSyncJournal.get().size())));
        if (pending != null) {
            model.put("pending", pending);
        }
        // "applied=0" still counts as done; only an absent param hides the result banner.
        model.put("applyDone", ctx.queryParam("applied") != null);
        model.put("applied", parseNonNegative(ctx.queryParam("applied")));
        model.put("upToDate", parseNonNegative(ctx.queryParam("upToDate")));
        model.put("conflictsKept", parseNonNegative(ctx.queryParam("conflicts")));
        model.put("refused", parseNonNegative(ctx.queryParam("refused")));
        model.put("started", "write".equals(ctx.queryParam("started")));
        model.put("undone", parseNonNegative(ctx.queryParam("undone")));
        model.put("undoFailed", parseNonNegative(ctx.queryParam("undoFailed")));
        JteRenderer.render(templates, ctx, "cleanup/tags_out_of_sync.jte", model);
    }

    /**
     * Hands the edits still waiting on files to Rekordbox through the license-gated applier,
     * applying the conflicting fields listed in {@code force} as well, then redirects back to the
     * page with the counts.
     */
    public void handleApplyPending(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) {
            return;
        }
        if (!requireTagSync(ctx)) {
            return;
        }
        long t0 = System.nanoTime();
        PendingSync sync = pendingSync();
        // Reconcile runs before apply so that "already up to date" can be reported apart from
        // applied edits.
        var summary = sync.reconcile();
        // A one-slot array lets the lambda below hand back its report.
        var report = new PendingSync.ApplyReport[1];
        // Fields to apply despite a conflict.
        var forced = parseForce(ctx.formParams("force"));
        // When run returns false it has already written the response, so the handler just returns.
        if (!webWrites.run(ctx, WriteResponse.PLAIN, log,
                () -> report[0] = sync.apply(forced))) {
            return;
        }
        writeRefresh.afterWrite(WriteEffects.ALL);
        // A write to Rekordbox can change drift, so the last scan is flagged stale and not trusted
        // as current.
        TagSyncStore.get().markStale();
        DiggoLog.info(log, DiggoLog.Kind.CLEANUP,
                "Applied {} pending file edit(s) to Rekordbox ({} already up to date, {} conflict(s)) in {}",
                report[0].applied(), summary.done(), report[0].conflicts(),
                DurationFormat.formatElapsed((System.nanoTime() - t0) / 1_000_000L));
        ctx.header("HX-Redirect", "/cleanup/tags-out-of-sync?applied=" + report[0].applied()
                + "&upToDate=" + summary.done()
                + "&conflicts=" + report[0].conflicts()
                + "&refused=" + report[0].refused());
        ctx.status(200);
    }

    /**
     * Starts the background job writing the {@code sel} selection (each
     * {@code "{trackId}:{FIELD}"}). Answers {@code 409} when there is no snapshot or a job is
     * already running, {@code 400} when the selection is empty. Directions come from the
     * {@code dir} params, falling back to each diff's default.
     */
    public void handleWrite(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) {
            return;
        }
        if (!requireTagSync(ctx)) {
            return;
        }
        var snapshot = TagSyncStore.get().snapshot();
        if (snapshot.isEmpty()) {
            // No snapshot to check the selection against.
            ctx.status(409).result(Messages.t("cleanup.tags_sync.none_selected"));
            return;
        }
        // The selection is checked against the snapshot read above. A track missing from it, such
        // as one posted from an older page, is dropped.
        var selection = parseSelection(ctx.formParams("sel"), snapshot.get());
        if (selection.isEmpty()) {
            ctx.status(400).contentType("text/plain")
                    .result(Messages.t("cleanup.tags_sync.none_selected"));
            return;
        }
        TagSyncPlan plan = planOf(selection,
                parseDirections(ctx.formParams("dir")), snapshot.get());
        synchronized (TagSyncJobs.LOCK) {
            // The refresh runs as the job's completion callback, not here, since the write goes on
            // after this request answers.
            if (TagSyncJobs.anyRunning() || !TagSyncWriteJob.get().tryStart(library, plan,
                    rekordboxSink(), () -> writeRefresh.afterWrite(WriteEffects.ALL))) {
                ctx.status(409).result(Messages.t("cleanup.tags_sync.busy"));
                return;
            }
        }
        ctx.header("HX-Redirect", "/cleanup/tags-out-of-sync?started=write");
        ctx.status(200);
    }

    /**
     * Wraps the library write path so only permitted tracks reach Rekordbox. Denied tracks report
     * their fields as file-only.
     */
    static PendingSync.Applier gatedApplier(Predicate<String> permits, PendingSync.Applier applier) {
        // For a denied track nothing reaches the library: the result lists its fields as file-only
        // and no writer fields.
        return (id, decisions) -> permits.test(id)
                ? applier.apply(id, decisions)
                : MetadataApplyResult.fileOnly(List.of(),
                        decisions.stream().map(MetadataDecision::field).toList());
    }

    private TagSyncRekordboxWriter.Sink rekordboxSink() {
        return new TagSyncRekordboxWriter.Sink(rekordboxApplier(), rekordboxPermits());
    }

    private PendingSync.Applier rekordboxApplier() {
        return gatedApplier(rekordboxPermits(),
                (id, decisions) -> library.get().writer().applyMetadataWithOutcome(id, decisions));
    }

    private Predicate<String> rekordboxPermits() {
        // Licensing is checked one track at a time; a track counts as permitted only when the sync
        // plan denies nothing.
        return id -> licenseService.syncPlan(List.of(id)).denied().isEmpty();
    }

    /**
     * Restores the file tags journaled by the tag-sync writes, synchronously. Refused while a
     * tag-sync job runs and when there is nothing to undo; redirects with how many files were
     * restored and how many failed.
     */
    public void handleUndo(Context ctx) {
        if (webWrites.refuseIfDemo(ctx)) {
            return;
        }
        if (!requireTagSync(ctx)) {
            return;
        }
        long t0 = System.nanoTime();
        TagSyncJournal.UndoReport report;
        // Undo runs inside the lock so no scan or write job can start during the restore.
        synchronized (TagSyncJobs.LOCK) {
            if (TagSyncJobs.anyRunning()) {
                ctx.status(409).result(Messages.t("cleanup.tags_sync.busy"));
                return;
            }
            // An empty journal is answered with 400, not with a redirect reporting zero restored.
            if (TagSyncJournal.get().size() == 0) {
                ctx.status(400).contentType("text/plain")
                        .result(Messages.t("cleanup.tags_sync.undo.nothing"));
                return;
            }
            report = TagSyncJournal.get().undo(TagFileIo.id3());
            // Restored tags make the last scan out of date.
            TagSyncStore.get().markStale();
        }
        long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
        DiggoLog.info(log, DiggoLog.Kind.CLEANUP,
                "Restored file tags of {} file(s) ({} failed) in {}",
                report.restored(), report.failed(), DurationFormat.formatElapsed(elapsedMs));
        ctx.header("HX-Redirect", "/cleanup/tags-out-of-sync?undone=" + report.restored()
                + "&undoFailed=" + report.failed());
        ctx.status(200);
    }

    /**
     * Parses the {@code sel} form params ({@code "{trackId}:{FIELD}"}) against the current
     * snapshot: only a track present in the drift list, with a field the file sync writes
     * ({@link TagValues#SYNCED_FIELDS}), is selected. Unknown tracks, fields, and malformed pairs
     * are dropped; duplicates collapse.
     */
    static Map<String, Set<MetadataField>> parseSelection(List<String> raw, TagSyncSnapshot snapshot) {
        var result = new LinkedHashMap<String, Set<MetadataField>>();
        if (raw == null) {
            return result;
        }
        // The snapshot's track set, for membership checks against the posted track ids.
        var known = snapshot.outOfSync().stream()
                .map(TagDiff::trackId).collect(Collectors.toSet());
        for (String value : raw) {
            if (value == null) {
                continue;
            }
            // lastIndexOf lets a track id hold colons of its own: "a:b:TITLE" gives track "a:b".
            // Position 0 or a colon at the end is a pair with an empty side.
            int separator = value.lastIndexOf(':');
            if (separator <= 0 || separator == value.length() - 1) {
                continue;
            }
            String trackId = value.substring(0, separator);
            if (!known.contains(trackId)) {
                continue;
            }
            MetadataField field;
            try {
                // valueOf is case-sensitive and matches only the exact enum name; any other text
                // is skipped.
                field = MetadataField.valueOf(value.substring(separator + 1));
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (!TagValues.isSynced(field)) {
                continue;
            }
            // The Set collapses duplicate pairs, and insertion order keeps the posting order of
            // tracks and fields.
            result.computeIfAbsent(trackId, k -> new LinkedHashSet<>()).add(field);
        }
        return result;
    }

    /**
     * Parses the {@code dir} form params ({@code "{trackId}:{FIELD}:{direction token}"}) into
     * per-track directions. Malformed entries, unknown tokens and fields the file sync does not
     * write are dropped.
     */
    static Map<String, Map<MetadataField, TagSyncDirection>> parseDirections(List<String> raw) {
        var result = new LinkedHashMap<String, Map<MetadataField, TagSyncDirection>>();
        if (raw == null) {
            return result;
        }
        for (String value : raw) {
            if (value == null) {
                continue;
            }
            // The direction token comes after the last colon; the field comes after the colon
            // before it, so any colons left over stay in the track id.
            int tokenSeparator = value.lastIndexOf(':');
            if (tokenSeparator <= 0) {
                continue;
            }
            var direction = TagSyncDirection.fromToken(value.substring(tokenSeparator + 1));
            String head = value.substring(0, tokenSeparator);
            int fieldSeparator = head.lastIndexOf(':');
            // An unknown token or an empty field part drops the entry before any lookup.
            if (direction.isEmpty() || fieldSeparator <= 0
                    || fieldSeparator == head.length() - 1) {
                continue;
            }
            MetadataField field;
            try {
                field = MetadataField.valueOf(head.substring(fieldSeparator + 1));
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (!TagValues.isSynced(field)) {
                continue;
            }
            // Track ids aren't checked against the snapshot here; planOf reads directions only for
            // tracks already in the selection.
            result.computeIfAbsent(head.substring(0, fieldSeparator),
                    k -> new EnumMap<>(MetadataField.class))
                    .put(field, direction.get());
        }
        return result;
    }

    /**
     * Builds the plan to run: each selected field takes the direction posted for its cell; without
     * one it falls back to the diff's own default, or {@code TO_FILE} when the snapshot has no
     * diff for it.
     */
    static TagSyncPlan planOf(Map<String, Set<MetadataField>> selection,
                             Map<String, Map<MetadataField, TagSyncDirection>> posted,
                             TagSyncSnapshot snapshot) {
        Map<String, Map<MetadataField, FieldDiff>> diffs = new HashMap<>();
        for (var diff : snapshot.outOfSync()) {
            var byField = new EnumMap<MetadataField, FieldDiff>(MetadataField.class);
            diff.fields().forEach(f -> byField.put(f.field(), f));
            diffs.put(diff.trackId(), byField);
        }
        var chosen = new LinkedHashMap<String, Map<MetadataField, TagSyncDirection>>();
        for (var entry : selection.entrySet()) {
            String trackId = entry.getKey();
            var postedFields = posted.getOrDefault(trackId, Map.of());
            var fieldDiffs = diffs.getOrDefault(trackId, Map.of());
            var fields = new EnumMap<MetadataField, TagSyncDirection>(MetadataField.class);
            for (var field : entry.getValue()) {
                var direction = postedFields.get(field);
                if (direction == null) {
                    var diff = fieldDiffs.get(field);
                    // TO_FILE is used only when the snapshot has no diff for a selected field,
                    // which parseSelection alone doesn't produce.
                    direction = diff == null ? TagSyncDirection.TO_FILE : diff.defaultDirection();
                }
                fields.put(field, direction);
            }
            chosen.put(trackId, fields);
        }
        return TagSyncPlan.of(chosen);
    }

    /**
     * Parses the {@code force} form params ({@code "{trackId}:{FIELD}"}) into the fields to apply
     * despite a conflict, kept apart from {@link #parseSelection}.
     */
    static Map<String, Set<MetadataField>> parseForce(List<String> raw) {
        var result = new LinkedHashMap<String, Set<MetadataField>>();
        if (raw == null) {
            return result;
        }
        for (String value : raw) {
            if (value == null) {
                continue;
            }
            int separator = value.lastIndexOf(':');
            if (separator <= 0 || separator == value.length() - 1) {
                continue;
            }
            MetadataField field;
            try {
                field = MetadataField.valueOf(value.substring(separator + 1));
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (!TagValues.isSynced(field)) {
                continue;
            }
            // Unlike parseSelection, nothing is checked against a snapshot, so a track id absent
            // from the drift list can still be forced.
            result.computeIfAbsent(value.substring(0, separator),
                    k -> new LinkedHashSet<>()).add(field);
        }
        return result;
    }

    /**
     * The section of edits still waiting on files, or {@code null} when there is nothing to show.
     * Reconciles the pending edits first; whether titles are left depends on the license's sync
     * allowance.
     */
    private PendingSyncView.Section pendingSection() {
        PendingSync sync = pendingSync();
        sync.reconcile();
        LicenseStatus status = licenseService.status();
        // Titles remain when sync is unlimited or at least one free sync is left, so a count of 0
        // without unlimited sync means none left.
        boolean titlesLeft = status.syncUnlimited() || status.freeSyncRemaining() > 0;
        // A Section that is empty becomes null, which handlePage takes to mean "no pending
        // section".
        return PendingSyncView.of(sync.classify(), titlesLeft).orElse(null);
    }

    private PendingSync pendingSync() {
        return new PendingSync(PendingFileEdits.current(),
                id -> library.get().trackById(id), TagFileIo.id3(), rekordboxApplier());
    }

    private boolean requireTagSync(Context ctx) {
        // The capability is read on every request because the library supplier may return a
        // different library each time.
        if (!(library.get().capabilities().has(LibraryCapability.TAG_SYNC))) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return false;
        }
        return true;
    }

    private static int parseNonNegative(String raw) {
        if (raw == null) {
            return 0;
        }
        try {
            // Negative values clamp to 0 and junk falls back to 0, so a hand-edited query string
            // can't make the page show a negative count.
            return Math.max(0, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
