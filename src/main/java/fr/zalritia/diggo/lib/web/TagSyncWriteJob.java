package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.tagsync.TagFileIo;
import fr.zalritia.diggo.core.tagsync.TagSyncJournal;
import fr.zalritia.diggo.core.tagsync.TagSyncPlan;
import fr.zalritia.diggo.core.tagsync.TagSyncRekordboxWriter;
import fr.zalritia.diggo.core.tagsync.TagSyncStore;
import fr.zalritia.diggo.core.tagsync.TagSyncWriter;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a "Fix tags" plan in the background: first the audio files (see
 * {@link TagSyncWriter}), then Rekordbox (see {@link TagSyncRekordboxWriter}).
 */
public final class TagSyncWriteJob {
    private static final Logger log = LoggerFactory.getLogger(TagSyncWriteJob.class);

    public static final String TASK_KIND = "tags-out-of-sync-write";
    /** Stable instance id of the registry entry; only one write runs at a time. */
    public static final String TASK_ID = TASK_KIND;
    /** Destination of the registry entry's row. */
    public static final String HREF = "/cleanup/tags-out-of-sync";

    private static final String LOG_FORMAT = "Wrote tags of {} track(s) ({} field(s)): {} skipped, {} failed in {}";

    private static final TagSyncWriteJob INSTANCE = new TagSyncWriteJob();

    /** Swapped in by tests so the single-flight guard runs on a controllable executor. */
    private static volatile TagSyncWriteJob testOverride;

    private final ExecutorService executor;

    @FunctionalInterface
    interface Engine {
        Report run(AtomicBoolean cancelFlag) throws Exception;
    }

    /**
     * @param tracksWritten tracks whose diff was written
     * @param fieldsWritten individual fields written
     * @param skipped       diffs left untouched
     * @param failed        diffs that could not be written
     * @param cancelled     the user stopped the job before every diff was written
     * @param refused       diffs the Rekordbox stage refused
     */
    record Report(int tracksWritten, int fieldsWritten, int skipped, int failed, boolean cancelled, int refused) {
        /**
         * Stages without a Rekordbox refusal count use this form; refused defaults to 0.
         */
        Report(int tracksWritten, int fieldsWritten, int skipped, int failed, boolean cancelled) {
            this(tracksWritten, fieldsWritten, skipped, failed, cancelled, 0);
        }
    }

    private final AtomicReference<Future<?>> running = new AtomicReference<>();
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);

    TagSyncWriteJob(ExecutorService executor) {
        this.executor = executor;
    }

    private TagSyncWriteJob() {
        // A single thread keeps writes serial; the daemon flag means a pending write does not keep
        // the JVM alive at exit.
        this(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, TASK_KIND);
            t.setDaemon(true);
            return t;
        }));
    }

    public static TagSyncWriteJob get() {
        TagSyncWriteJob override = testOverride;
        return override != null ? override : INSTANCE;
    }

    static TagSyncWriteJob createForTests(ExecutorService executor) {
        return new TagSyncWriteJob(executor);
    }

    /** Makes {@link #get()} return {@code job}. */
    static void overrideForTests(TagSyncWriteJob job) {
        testOverride = job;
    }

    static void resetOverrideForTests() {
        // Cancels the swapped-in job first so its registry row and toast do not outlive the test.
        if (testOverride != null) {
            testOverride.cancel();
        }
        testOverride = null;
    }

    public boolean isRunning() {
        Future<?> f = running.get();
        return f != null && !f.isDone();
    }

    /** A user-initiated stop. */
    public void cancel() {
        userStop();
    }

    /**
     * Starts writing {@code plan} to the audio files and to Rekordbox.
     *
     * @return {@code false} when a write is already running, an argument is missing,
     *         or there is nothing to write
     */
    public boolean tryStart(Supplier<TrackLibrary> library, TagSyncPlan plan,
                             TagSyncRekordboxWriter.Sink sink, Runnable refresh) {
        if (library == null || plan == null || plan.isEmpty() || sink == null) {
            return false;
        }
        return tryStart(engine(library, plan, sink, refresh));
    }

    /**
     * Synchronized so two callers cannot both pass the isRunning check and submit two writes under
     * the same TASK_ID.
     */
    synchronized boolean tryStart(Engine engine) {
        if (engine == null || isRunning()) {
            return false;
        }
        // Both flags are reset before the task is submitted; setting them after submit could wipe
        // a started flag the worker thread had already set.
        cancelFlag.set(false);
        started.set(false);
        String label = Messages.t("cleanup.tags_sync.write.task_label");
        BackgroundTaskRegistry.get().register(
                new BackgroundTask(TASK_ID, TASK_KIND, label, HREF, Instant.now()),
                this::userStop);
        Future<?> future = executor.submit(() -> {
            // Marks the point after which userStop leaves completion to runJob instead of
            // cancelling the future itself.
            started.set(true);
            runJob(engine);
        });
        // The future is stored only after submit returns, so a very fast task can finish and clear
        // running before this line, leaving a finished future here; isRunning still reports false
        // because it checks isDone.
        running.set(future);
        return true;
    }

    /**
     * The single stop path. Graceful once running; if the task never began
     * executing, it is cancelled and completed here, since runJob will not.
     */
    private void userStop() {
        // Set first so a task that starts between this line and the started check still sees the
        // cancel request through the engine's flag.
        cancelFlag.set(true);
        // Before the task began, runJob will never run its finally block, so this path must
        // unregister and toast itself.
        if (!started.get()) {
            Future<?> f = running.getAndSet(null);
            if (f != null) {
                // Passes false so a task that has just begun is not interrupted mid-write; it
                // stops through cancelFlag instead.
                f.cancel(false);
            }
            BackgroundTaskRegistry.get().unregister(TASK_ID);
            // Report the pre-run stop like an in-flight one.
            offerDoneToast(new Report(0, 0, 0, 0, true));
        }
    }

    private void runJob(Engine engine) {
        // Starts as cancelled so an engine that throws still reports a stop rather than a clean
        // zero-write success.
        Report report = new Report(0, 0, 0, 0, true);
        long t0 = System.nanoTime();
        try {
            // The engine may return null; the preset report then stands, so a null result is
            // logged and toasted as a stopped run with zero counts.
            Report result = engine.run(cancelFlag);
            if (result != null) {
                report = result;
            }
        } catch (Exception e) {
            log.warn("Tag write failed: {}", e.toString());
        } finally {
            long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
            String msg = report.cancelled()
                    ? LOG_FORMAT + " (stopped)"
                    : LOG_FORMAT;
            DiggoLog.info(log, DiggoLog.Kind.CLEANUP, msg,
                    report.tracksWritten(), report.fieldsWritten(),
                    report.skipped(), report.failed(),
                    DurationFormat.formatElapsed(elapsedMs));
            // Clearing before unregistering lets a new tryStart succeed as soon as the registry
            // row is gone; the finally block runs even when the engine throws.
            running.set(null);
            BackgroundTaskRegistry.get().unregister(TASK_ID);
            offerDoneToast(report);
        }
    }

    /** Fires unconditionally on completion (success, cancel, or failure). */
    static void offerDoneToast(Report report) {
        Map<String, Object> toast = new LinkedHashMap<>();
        toast.put("type", "tags_sync_write_done");
        String msg = Messages.t("cleanup.tags_sync.write.done",
                report.tracksWritten(), report.fieldsWritten(), report.failed());
        if (report.refused() > 0) {
            msg += " " + Messages.t("cleanup.tags_sync.write.refused", report.refused());
        }
        toast.put("message", msg);
        toast.put("href", HREF);
        toast.put("actionLabel", Messages.t("cleanup.tags_sync.write.open"));
        BackgroundToastQueue.offer(toast);
    }

    private static Engine engine(Supplier<TrackLibrary> library, TagSyncPlan plan,
                                 TagSyncRekordboxWriter.Sink sink, Runnable refresh) {
        return cancelled -> {
            TrackLibrary lib = library.get();
            // A track present in both the file and Rekordbox parts of the plan is counted once;
            // insertion order is kept.
            Set<String> ids = new LinkedHashSet<>(plan.toFile().keySet());
            ids.addAll(plan.toRekordbox().keySet());
            BackgroundTaskRegistry.get().updateCount(TASK_ID, ids.size());
            // Audio files first; the Rekordbox stage is skipped once the file stage was stopped.
            TagSyncWriter.Report files = new TagSyncWriter(TagFileIo.id3()).write(
                    lib::trackById, plan.toFile(), TagSyncJournal.get(), cancelled::get, left ->
                            BackgroundTaskRegistry.get().updateCount(TASK_ID, left));
            // Recheck the tracks the file stage left with remaining differences.
            TagSyncStore.get().applyRecheck(files.remainingByTrack());
            // When the file stage was stopped, an empty cancelled report stands in for Rekordbox,
            // so the summed report stays cancelled.
            TagSyncRekordboxWriter.Report rekordbox = files.cancelled()
                    ? new TagSyncRekordboxWriter.Report(0, 0, 0, 0, 0, true)
                    : new TagSyncRekordboxWriter(TagFileIo.id3()).write(
                            lib::trackById, plan.toRekordbox(), sink, cancelled::get, left ->
                                    BackgroundTaskRegistry.get().updateCount(TASK_ID, left));
            // Only an actual Rekordbox write invalidates the view; file-only writes were already
            // rechecked per track above.
            if (rekordbox.tracksWritten() > 0) {
                // Rekordbox changed: the whole view goes back to unverified.
                TagSyncStore.get().markStale();
                refresh.run();
            }
            // Counts add across both stages, for example 3 file tracks plus 2 Rekordbox tracks
            // gives 5; a track written in both stages is counted twice.
            return new Report(
                    files.tracksWritten() + rekordbox.tracksWritten(),
                    files.fieldsWritten() + rekordbox.fieldsWritten(),
                    files.skipped() + rekordbox.skipped(),
                    files.failed() + rekordbox.failed(),
                    files.cancelled() || rekordbox.cancelled(),
                    rekordbox.refused());
        };
    }
}
