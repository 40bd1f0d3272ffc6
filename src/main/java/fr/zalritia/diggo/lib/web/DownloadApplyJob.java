package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.download.ImportTrackOutcome;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-flight background runner for the import/download apply pass.
 *
 * <p>The actual work is delegated to whatever {@link Engine} the caller passes in; this class
 * only owns the lifecycle (thread, cancel flag, background-task registry updates, a toast per
 * track and one final toast on finish). {@link #tryStart} returns immediately, so the pass
 * never blocks the caller. The same component backs the import and the download-only actions;
 * {@code filesOnly} selects the toast texts.
 */
public final class DownloadApplyJob {

    /**
     * Shared logger for the job's warnings and its final summary line.
     */
    private static final Logger log = LoggerFactory.getLogger(DownloadApplyJob.class);

    /**
     * Kind tag of the apply job; it has the same text as the registry key.
     */
    public static final String TASK_KIND = "download-apply";

    /** Registry key of the single app-wide apply job. */
    public static final String TASK_ID = "download-apply";

    /** The waiting page the indicator and the final toast link back to. */
    public static final String HREF = "/discover/download/preview";

    /**
     * The app-wide instance has its own daemon single-thread executor, so at most one pass runs on
     * it at a time.
     */
    private static final DownloadApplyJob INSTANCE = new DownloadApplyJob();

    /** Test-scoped singleton override; {@code null} outside tests. */
    private static volatile DownloadApplyJob testOverride;

    /**
     * Every pass is submitted here; tests inject their own executor through the package-private
     * constructor.
     */
    private final ExecutorService executor;

    /**
     * The final counts of an apply pass, for the finish toast.
     *
     * @param imported tracks processed successfully
     * @param failed   tracks that failed
     */
    public record Summary(int imported, int failed) {
    }

    /**
     * Runs the whole plan, polling {@code isCancelled} and calling {@code onProgress} once per
     * processed track, and returns the final counts.
     */
    @FunctionalInterface
    interface Engine {
        /**
         * A thrown exception aborts the pass: the job sends an error toast instead of the final
         * counts toast.
         */
        Summary run(BooleanSupplier isCancelled,
                    Consumer<ImportTrackOutcome> onProgress) throws Exception;
    }

    /** The in-flight submit — the single-flight guard {@link #isRunning()} reads. */
    private final AtomicReference<Future<?>> running = new AtomicReference<>();

    /** Polled by the engine — set by {@link #userStop}, reset by {@link #tryStart} at the start of a pass. */
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);

    DownloadApplyJob(ExecutorService executor) {
        this.executor = executor;
    }

    private DownloadApplyJob() {
        // The thread is a daemon, so a pass still running never keeps the JVM from exiting.
        this(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, TASK_ID);
            t.setDaemon(true);
            return t;
        }));
    }

    /**
     * The default app-wide instance — or the test instance while an
     * {@link #overrideForTests} override is set.
     */
    public static DownloadApplyJob get() {
        // Read the volatile field once so the null check and the return use the same value.
        DownloadApplyJob override = testOverride;
        return override != null ? override : INSTANCE;
    }

    /**
     * Test-package-only: a job with an injected executor that does not touch the app
     * singleton.
     */
    static DownloadApplyJob createForTests(ExecutorService executor) {
        return new DownloadApplyJob(executor);
    }

    /** Test-package-only: route {@link #get()} to {@code job}. */
    static void overrideForTests(DownloadApplyJob job) {
        testOverride = job;
    }

    /** Clears the test override, cancelling the override job's pass if one is set. */
    static void resetOverrideForTests() {
        if (testOverride != null) {
            // The cancel flag is raised before the override is dropped, so its engine stops at its
            // next poll.
            testOverride.cancelFlag.set(true);
        }
        testOverride = null;
    }

    /** Whether an apply pass is currently running. */
    public boolean isRunning() {
        Future<?> f = running.get();
        // A finished future also counts as not running, even before runJob clears the reference.
        return f != null && !f.isDone();
    }

    /**
     * Starts an apply job with an initial registry count of 1; see
     * {@link #tryStart(String, boolean, int, Engine)}.
     */
    public boolean tryStart(String label, boolean filesOnly, Engine engine) {
        return tryStart(label, filesOnly, 1, engine);
    }


    /**
     * Starts an apply job if none is running.
     *
     * @param label      the job's display label for the indicator (e.g. the playlist name)
     * @param filesOnly  selects the download-only toast texts instead of the import ones — the
     *                   apply mode itself is encoded by which {@link Engine} instance is passed
     * @param total      initial count for the background-task registry, decreased per track
     *                   as the engine reports progress
     * @param engine     the caller-supplied engine to invoke; {@code null} rejects the submit
     * @return {@code true} when the job was started; {@code false} when an apply pass was
     *         already running or the engine was missing.
     */
    public synchronized boolean tryStart(String label, boolean filesOnly, int total, Engine engine) {
        // The check and the submit both sit under the monitor, so two callers cannot both pass the
        // guard.
        if (engine == null || isRunning()) {
            return false;
        }
        // Cleared before the submit so a stop from an earlier pass cannot cancel this one.
        cancelFlag.set(false);
        // Registered before the submit so the indicator exists before any progress update arrives;
        // the stop action raises the cancel flag.
        BackgroundTaskRegistry.get().register(new BackgroundTask(
                TASK_ID, TASK_ID, Messages.t("download.task_label", label != null ? label : ""),
                HREF, Instant.now(), total), this::userStop);
        // The future is stored after the submit, so runJob can clear it in its finally block.
        running.set(executor.submit(() -> runJob(filesOnly, total, engine)));
        return true;
    }

    private void userStop() {
        cancelFlag.set(true);
    }

    private void runJob(boolean filesOnly, int total, Engine engine) {
        // Zero counts are kept when the engine throws, so the log line still has numbers.
        Summary summary = new Summary(0, 0);
        String abortMessage = null;
        long startedNs = System.nanoTime();
        try {
            // Remaining-track count shown by the registry, never below 1.
            final int[] processed = {0};
            // The per-track callback toasts the track and then lowers the registry count, e.g.
            // with total 5 after 2 tracks it shows 3.
            summary = engine.run(cancelFlag::get, outcome -> {
                offerTrackToast(filesOnly, outcome);
                processed[0]++;
                BackgroundTaskRegistry.get().updateCount(TASK_ID,
                        Math.max(1, total - processed[0]));
            });
        } catch (Exception e) {
            log.warn("Download apply failed: {}", e.toString());
            // Some exceptions carry no message, so toString is used to give the toast some text.
            abortMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // The flag is read before cleanup, so a stop sent during the run is reported as
            // "stopped".
            boolean cancelled = cancelFlag.get();
            // Cleared before the toasts, so a new tryStart can begin as soon as this pass is over.
            running.set(null);
            BackgroundTaskRegistry.get().unregister(TASK_ID);
            DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD, "Download apply {}: {} done, {} failed in {}",
                    abortMessage != null ? "aborted" : (cancelled ? "stopped" : "finished"),
                    summary.imported(), summary.failed(), DurationFormat.formatElapsed((System.nanoTime() - startedNs) / 1_000_000L));
            // An abort takes priority: only the error toast is sent, never the counts toast.
            if (abortMessage != null) {
                offer("download_error", "danger",
                        Messages.t("download.toast_error", abortMessage), false);
            } else {
                offerFinalToast(filesOnly, cancelled, summary);
            }
        }
    }

    private static void offerTrackToast(boolean filesOnly, ImportTrackOutcome outcome) {
        // A missing entry or title falls back to "?" so the toast text is never null.
        String title = outcome.entry() != null && outcome.entry().title() != null
                ? outcome.entry().title() : "?";
        if (outcome.failure() != null) {
            String detail = outcome.failure().message() != null ? outcome.failure().message() : "";
            // warn for a failed track, without action link.
            offer("download_track", "warn",
                    Messages.t("download.toast_track_failed", title, detail), false,
                    ToastTopic.DOWNLOAD_TRACK.id(), "event");
        } else {
            offer("download_track", "info",
                    Messages.t(filesOnly ? "download.toast_track_downloaded" : "download.toast_track_done",
                            title, outcome.index(), outcome.total()), false,
                    ToastTopic.DOWNLOAD_TRACK.id(), "event");
        }
    }

    /**
     * A stopped pass is always "warn"; a finished pass is "warn" only when some track failed.
     */
    private static void offerFinalToast(boolean filesOnly, boolean cancelled, Summary summary) {
        String key = cancelled
                ? "download.toast_stopped"
                : (filesOnly ? "download.toast_done_files" : "download.toast_done");
        offer("download_done",
                cancelled ? "warn" : (summary.failed() > 0 ? "warn" : "success"),
                Messages.t(key, summary.imported(), summary.failed()),
                true);
    }

    private static void offer(String type, String tone, String message, boolean withLink) {
        offer(type, tone, message, withLink, null, null);
    }

    /**
     * The keys are put in insertion order; topic and kind are left out when null.
     */
    private static void offer(String type, String tone, String message, boolean withLink,
                              String topic, String kind) {
        Map<String, Object> toast = new LinkedHashMap<>();
        toast.put("type", type);
        toast.put("tone", tone);
        toast.put("message", message);
        if (withLink) {
            toast.put("href", HREF);
            toast.put("actionLabel", Messages.t("download.toast_open"));
        }
        if (topic != null) {
            toast.put("topic", topic);
        }
        if (kind != null) {
            toast.put("kind", kind);
        }
        BackgroundToastQueue.offer(toast);
    }
}
