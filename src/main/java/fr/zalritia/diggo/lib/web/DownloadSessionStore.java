package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.download.ImportTrackOutcome;
import fr.zalritia.diggo.lib.download.importplan.DownloadOnlyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyProgress;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-local holder for the current import's plan, optional report, and live
 * apply progress (per-track status during the apply phase).
 *
 * <p><strong>Not per-session</strong> — one app-wide instance.
 */
public final class DownloadSessionStore {

    /** Which apply mode the current or last run used — picks which report slot is served. */
    public enum Mode {
        /** Match &amp; import → {@code report}. */
        IMPORT,
        /** Download only: files saved only → {@code filesOnlyReport}. */
        FILES_ONLY
    }

    /**
     * Live per-track apply progress.
     *
     * @param phase    high-level phase: {@code idle}|download|analyse|import|done|failed
     * @param index    current track index
     * @param total    total tracks in the plan
     * @param title    current track title ({@code null} when idle or done)
     * @param status   fine-grained per-track status (see {@link ImportApplyProgress}), or a session marker: {@code starting} / {@code done}
     * @param location destination link — set with {@code phase=done} or {@code phase=failed}
     * @param error    failure message — only set with {@code phase=failed}
     */
    public record ApplyProgress(String phase, int index, int total, String title, String status,
                                String location, String error) {
        /**
         * The starting state: no track, no location and no error.
         */
        static ApplyProgress idle() {
            return new ApplyProgress("idle", 0, 0, null, null, null, null);
        }
    }

    /**
     * One instance for the whole app; every browser session sees the same plan and progress.
     */
    private static final DownloadSessionStore INSTANCE = new DownloadSessionStore();

    private volatile ImportPlan plan;
    private volatile ImportApplyReport report;
    private volatile DownloadOnlyReport filesOnlyReport;
    private volatile Mode lastMode;

    /** Gates {@link #consumeMirFailureFlash}: the failure flash of a report is returned only once. */
    private boolean mirWarningsShown;

    /** Gates {@link #consumeMirSummaries}: the summaries of a report are returned only once. */
    private boolean mirSummariesShown;

    /**
     * Replaced as a whole immutable record, so readers never see a half-updated progress.
     */
    private volatile ApplyProgress progress = ApplyProgress.idle();
    /** {@code true} while the background apply job runs — the live lists below accumulate per track and {@link #report()} / {@link #filesOnlyReport()} serve their snapshot. */
    private volatile boolean applying;
    /** Per-track results captured live during the run so a partial report can be served while applying. */
    private final List<ImportApplyReport.Imported> liveImported = new ArrayList<>();
    /**
     * The failure list is shared by both modes; the mode picks which success list is served next
     * to it.
     */
    private final List<ImportApplyReport.Failure> liveFailed = new ArrayList<>();
    private final List<DownloadOnlyReport.Downloaded> liveDownloaded = new ArrayList<>();

    private DownloadSessionStore() {
    }

    public static DownloadSessionStore get() {
        return INSTANCE;
    }

    public ImportPlan plan() {
        return plan;
    }

    /** Stores a freshly-built plan; clears any prior report + progress. */
    public void setPlan(ImportPlan plan) {
        // A new plan drops everything from the previous run, including the one-shot MIR gates.
        this.plan = plan;
        this.report = null;
        this.filesOnlyReport = null;
        this.lastMode = null;
        mirWarningsShown = false;
        mirSummariesShown = false;
        this.progress = ApplyProgress.idle();
        this.applying = false;
        clearLive();
    }

    public void clearPlan() {
        this.plan = null;
    }

    /** The import report. While applying it is the live partial accumulated per track, else the committed snapshot. */
    public synchronized ImportApplyReport report() {
        if (applying && lastMode == Mode.IMPORT) {
            // List.copyOf gives a snapshot, so callers never share the mutable live lists.
            return new ImportApplyReport(null, null, List.copyOf(liveImported), List.copyOf(liveFailed));
        }
        return report;
    }

    /** The download-only report (same live/committed contract as {@link #report}). */
    public synchronized DownloadOnlyReport filesOnlyReport() {
        if (applying && lastMode == Mode.FILES_ONLY) {
            return new DownloadOnlyReport(List.copyOf(liveDownloaded), List.copyOf(liveFailed));
        }
        return filesOnlyReport;
    }

    /** {@code true} while the background apply job runs. */
    public boolean isApplying() {
        return applying;
    }

    /** Accumulates one track's outcome into the live report; a {@code null} outcome is ignored. */
    public synchronized void recordOutcome(ImportTrackOutcome outcome) {
        // A failure is checked first; an outcome with neither a failure nor an import is ignored.
        if (outcome == null) return;
        if (outcome.failure() != null) {
            liveFailed.add(outcome.failure());
        } else if (outcome.imported() != null) {
            // In download-only mode the target path comes from the entry, so entry must be
            // non-null there.
            if (lastMode == Mode.FILES_ONLY) {
                liveDownloaded.add(new DownloadOnlyReport.Downloaded(
                        outcome.imported().externalId(),
                        outcome.imported().title(),
                        outcome.entry().targetPath()));
            } else {
                liveImported.add(outcome.imported());
            }
        }
    }

    private void clearLive() {
        liveImported.clear();
        liveFailed.clear();
        liveDownloaded.clear();
    }

    /** Which apply mode the current or last run used — picks the report slot {@link #report()} / {@link #filesOnlyReport()} serve. */
    public Mode lastMode() {
        return lastMode;
    }

    /** The MIR warning payload of the last import report: failed titles plus warning lines. */
    public record MirFailureFlash(List<String> failedTitles, List<String> warnings) {
        public MirFailureFlash {
            failedTitles = failedTitles == null ? List.of() : List.copyOf(failedTitles);
            warnings = warnings == null ? List.of() : List.copyOf(warnings);
        }

        public boolean isEmpty() {
            return failedTitles.isEmpty() && warnings.isEmpty();
        }
    }

    public synchronized MirFailureFlash consumeMirFailureFlash() {
        // After the first call, and until a new plan or clear, later calls get an empty flash.
        if (!mirWarningsShown && report != null) {
            mirWarningsShown = true;
            return new MirFailureFlash(report.mirFailedTitles(), report.mirWarnings());
        }
        return new MirFailureFlash(List.of(), List.of());
    }

    public synchronized List<String> consumeMirWarnings() {
        // Consuming the warnings also uses up the failed titles of the same flash.
        return consumeMirFailureFlash().warnings();
    }

    /** The MIR summaries of the last import report — returned only once, empty afterwards or without a report. */
    public synchronized List<ImportApplyReport.MirSummary> consumeMirSummaries() {
        if (!mirSummariesShown && report != null) {
            mirSummariesShown = true;
            return report.mirSummaries();
        }
        return List.of();
    }

    /** Live apply progress. */
    public ApplyProgress progress() {
        return progress;
    }

    /**
     * Marks the start of a background apply: clears any prior report + live lists, flips {@link #applying} on (so live report accumulation starts), records the {@link Mode}, and primes the progress at {@code download} / 0-of-N.
     */
    public synchronized void beginApply(int total, Mode mode) {
        // The live lists are cleared first, so outcomes from an earlier run never show up in this
        // report.
        clearLive();
        this.report = null;
        this.filesOnlyReport = null;
        this.applying = true;
        this.lastMode = mode;
        // Index 0 with the "starting" marker until the engine reports its first track.
        this.progress = new ApplyProgress("download", 0, total, null, "starting", null, null);
    }

    /**
     * Maps an engine {@link ImportApplyProgress} onto the broadcast progress,
     * deriving the high-level {@code phase} from the fine-grained status. A
     * {@code null} argument is a no-op.
     */
    public void reportProgress(ImportApplyProgress applyProgress) {
        if (applyProgress == null) return;
        this.progress = new ApplyProgress(phaseOf(applyProgress.status()),
                applyProgress.index(), applyProgress.total(), applyProgress.title(),
                applyProgress.status(), null, applyProgress.error());
    }

    /** High-level phase for a fine-grained per-track status. */
    private static String phaseOf(String status) {
        // Only these three statuses count as the download phase; anything unknown maps to
        // "import".
        if ("downloading".equals(status) || "download failed".equals(status) || "already on disk".equals(status)) {
            return "download";
        }
        if ("analysing".equals(status)) return "analyse";
        return "import"; // any other status is past the download phase
    }

    /**
     * Marks the apply successful with the final {@link ImportApplyReport}. Does NOT clear {@link #plan()}.
     */
    public synchronized void finishSuccess(ImportApplyReport report, String location) {
        this.report = report;
        this.applying = false;
        this.filesOnlyReport = null;
        this.lastMode = Mode.IMPORT;
        ApplyProgress prev = this.progress;
        // The total from the last progress is kept, and the index is set to it so the bar reads
        // full.
        int total = prev != null ? prev.total() : 0;
        this.progress = new ApplyProgress("done", total, total, null, "done", location, null);
    }

    /**
     * Same as {@link #finishSuccess} but records a {@link DownloadOnlyReport}
     * (download-only outcome). Does NOT clear {@link #plan()}.
     */
    public synchronized void finishSuccessFilesOnly(DownloadOnlyReport report, String location) {
        this.filesOnlyReport = report;
        this.applying = false;
        this.report = null;
        this.lastMode = Mode.FILES_ONLY;
        ApplyProgress prev = this.progress;
        int total = prev != null ? prev.total() : 0;
        this.progress = new ApplyProgress("done", total, total, null, "done", location, null);
    }

    /**
     * Marks the apply as failed. {@link #plan()} stays so the user can retry.
     */
    public synchronized void finishFailure(String error) {
        // The last progress values are kept, so the failed view shows the track where it stopped.
        this.applying = false;
        ApplyProgress prev = this.progress;
        this.progress = new ApplyProgress("failed",
                prev != null ? prev.index() : 0,
                prev != null ? prev.total() : 0,
                prev != null ? prev.title() : null,
                prev != null ? prev.status() : null,
                "/discover/download", error);
    }

    /** Drops everything — but does NOT cancel a running background apply. */
    public void clear() {
        // Setting applying to false while a job still runs makes later live outcomes accumulate
        // unseen.
        this.plan = null;
        this.report = null;
        this.filesOnlyReport = null;
        this.lastMode = null;
        mirWarningsShown = false;
        mirSummariesShown = false;
        this.progress = ApplyProgress.idle();
        this.applying = false;
        clearLive();
    }
}
