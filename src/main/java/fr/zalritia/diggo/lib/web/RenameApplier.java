/*
 * Plans file renames with MovePlanner, trims each plan to the tracks the licence still allows, and
 * applies it through the library writer. Two paths apply a plan: write runs inside WebWriteSupport
 * under an HTTP response policy with optional batched progress, while applyDirect runs
 * synchronously through the WriteCoordinator and turns any exception into a user message.
 * recordOutcome saves history, marks time saved and records synced tracks against the licence;
 * refresh notifies the library after a write that moved files. Outcome carries the report, an
 * error message, or both.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.RenameHistoryStore;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.timesaved.TimeSavedAction;
import fr.zalritia.diggo.lib.DemoLibraryException;
import fr.zalritia.diggo.lib.LibraryLockedException;
import fr.zalritia.diggo.lib.SchemaDriftException;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.MovePlanner;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.apply.AppliedMove;
import fr.zalritia.diggo.lib.write.apply.MoveApplyProgress;
import fr.zalritia.diggo.lib.write.apply.MoveReport;
import fr.zalritia.diggo.lib.write.apply.PlanDriftException;

import io.javalin.http.Context;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Shared rename engine: plans moves with {@link MovePlanner}, restricts them to the
 * licence quota and applies them through the library writer.
 */
final class RenameApplier {

    /**
     * Batch size handed to the writer only when a progress callback is given.
     */
    private static final int BATCH_SIZE = 100;

    private final Supplier<TrackLibrary> library;
    private final WriteCoordinator coordinator;
    private final WebWriteSupport webWrites;
    private final RenameHistoryStore history;
    private final LicenseService license;
    private final LibraryWriteRefresh writeRefresh;

    RenameApplier(Supplier<TrackLibrary> library,
                  WriteCoordinator coordinator,
                  RenameHistoryStore history,
                  LicenseService license,
                  LibraryWriteRefresh writeRefresh) {
        this.library = library;
        this.coordinator = coordinator;
        // WebWriteSupport is built from the same coordinator that applyDirect uses.
        this.webWrites = new WebWriteSupport(coordinator);
        this.history = history;
        this.license = license;
        this.writeRefresh = writeRefresh;
    }

    /** Plan the library with {@code template}, restricted to the remaining licence quota. */
    MovePlan planWithinLicence(NamingTemplate template, Path rootDir) {
        return withinLicence(MovePlanner.plan(library.get().tracks(), template, rootDir));
    }

    /** Plan a single track, restricted to the remaining licence quota. */
    MovePlan planForTrack(Track track, NamingTemplate template, Path rootDir) {
        return withinLicence(MovePlanner.plan(List.of(track), template, rootDir));
    }

    /**
     * Asks the licence about the track id of every move; a partial answer restricts the plan to
     * the allowed ids, otherwise the full plan is returned unchanged.
     */
    private MovePlan withinLicence(MovePlan full) {
        var sync = license.syncPlan(full.moves().stream().map(
            fr.zalritia.diggo.lib.write.MoveOperation::trackId).toList());
        return sync.partial() ? full.restrictedTo(sync.allowed()) : full;
    }

    MoveReport write(Context ctx, WriteResponse policy, Logger handlerLog,
                     MovePlan plan, Consumer<MoveApplyProgress> progress) {
        // A one-element array lets the lambda hand the report back.
        MoveReport[] result = new MoveReport[1];
        boolean ranWriter = webWrites.run(ctx, policy, handlerLog, () -> result[0] = apply(plan, progress));
        // Null when the writer did not run, so callers must handle a null report.
        if (!ranWriter) return null;
        return result[0];
    }

    /** Apply synchronously through the write coordinator for post-edit automation. */
    Outcome applyDirect(MovePlan plan) {
        MoveReport[] result = new MoveReport[1];
        try {
            // Exceptions thrown by the coordinator or by apply become an Outcome with no report.
            coordinator.execute(() -> result[0] = apply(plan, null));
        } catch (Exception e) {
            return new Outcome(null, failureMessage(e));
        }
        MoveReport report = result[0];
        // A null context means no client quota refresh here; RenameAfterWrite triggers one itself.
        recordOutcome(null, report);
        if (report.isFullSuccess()) return new Outcome(report, null);
        // A partial success keeps the report but adds a generic error, so ok() is false.
        return new Outcome(report, Messages.t("error.generic"));
    }

    private MoveReport apply(MovePlan plan, Consumer<MoveApplyProgress> progress) {
        // Without progress the writer applies the whole plan in one call; with progress it works
        // in batches of BATCH_SIZE.
        return progress == null
            ? library.get().writer().applyRename(plan)
            : library.get().writer().applyRename(plan, BATCH_SIZE, progress);
    }

    void recordOutcome(Context ctx, MoveReport report) {
        // History is saved even when no move was applied.
        history.save(report);
        int n = report.applied().size();
        TimeSavedMarks.mark(ctx, TimeSavedAction.FILE_RENAMED, n);
        // Only moves that were actually applied are counted against the licence.
        if (n > 0) {
            license.recordSynced(report.applied().stream().map(AppliedMove::trackId).toList());
            if (ctx != null) {
                QuotaRefresh.trigger(ctx, license);
            }
        }
    }

    void refresh(MoveReport report) {
        // Library refresh runs only when at least one move was applied.
        if (!report.applied().isEmpty()) {
            writeRefresh.afterWrite(new WriteEffects(false, true, false));
        }
    }

    static String failureMessage(Exception e) {
        // A plan drift keeps its own message; the other known failures map to localized keys, and
        // anything else falls back to the generic error.
        if (e instanceof PlanDriftException) return e.getMessage();
        if (e instanceof SchemaDriftException) return Messages.t("error.schema_drift");
        if (e instanceof LibraryLockedException) return Messages.t("error.rekordbox_running_save");
        if (e instanceof DemoLibraryException) return Messages.t("error.demo_writes");
        return Messages.t("error.generic");
    }

    record Outcome(MoveReport report, String error) {
        /**
         * True only with no error, a report present and every move applied.
         */
        boolean ok() {
            return error == null && report != null && report.isFullSuccess();
        }
    }
}
