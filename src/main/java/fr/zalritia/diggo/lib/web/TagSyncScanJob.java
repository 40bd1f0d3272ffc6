package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.tagsync.TagFileIo;
import fr.zalritia.diggo.core.tagsync.TagSyncScanner;
import fr.zalritia.diggo.core.tagsync.TagSyncSnapshot;
import fr.zalritia.diggo.core.tagsync.TagSyncStore;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background job that inventories the tag out-of-sync state of every track : a read-only
 * scan of the tag bytes. One thread, one shared cancel flag, registered with the
 * {@link BackgroundTaskRegistry} while it runs. Complete results are persisted via
 * {@link TagSyncStore}.
 */
public final class TagSyncScanJob {

    private static final Logger log = LoggerFactory.getLogger(TagSyncScanJob.class);
    public static final String TASK_KIND = "tags-out-of-sync-scan";
    public static final String TASK_ID = "tags-out-of-sync-scan";
    public static final String HREF = "/cleanup/tags-out-of-sync";
    //Logged cancelled-or-not, so an incomplete scan stays distinguishable from a complete one.
    private static final String LOG_FORMAT = "Scanned {} tracks: {} out of sync, {} unreadable, {} skipped in {}";

    private static final TagSyncScanJob INSTANCE = new TagSyncScanJob();
    private static volatile TagSyncScanJob testOverride;

    @FunctionalInterface
    interface Engine {
        /** @return the final tallies of the scan */
        Report run(AtomicBoolean cancelled) throws Exception;
    }

    record Report(int total, int outOfSync, int unreadable, int skipped, boolean complete) {}

    private final ExecutorService executor;
    private final AtomicReference<Future<?>> running = new AtomicReference<>();
    /**
     * Reset at every start; the running engine polls it, so setting it stops a pass already in
     * progress.
     */
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    //Set by the job thread once it is actually executing — userStop reads it to tell a
    //queued task (cancellable on the spot) apart from a running one (only the flag can stop it).
    private final AtomicBoolean started = new AtomicBoolean(false);

    private TagSyncScanJob() {
        // Single daemon thread: at most one scan executes at a time and the thread never keeps the
        // process alive.
        this(Executors.newSingleThreadExecutor(r -> {
            var t = new Thread(r, TASK_ID);
            t.setDaemon(true);
            return t;
        }));
    }

    TagSyncScanJob(ExecutorService executor) {
        this.executor = executor;
    }

    public static TagSyncScanJob get() {
        TagSyncScanJob override = testOverride;
        return override != null ? override : INSTANCE;
    }

    static TagSyncScanJob createForTests(ExecutorService executor) {
        return new TagSyncScanJob(executor);
    }

    static void overrideForTests(TagSyncScanJob job) {
        testOverride = job;
    }

    static void resetOverrideForTests() {
        // Cancels the overriding job first so a test's running scan does not outlive the reset.
        if (testOverride != null) {
            testOverride.cancel();
        }
        testOverride = null;
    }

    public boolean isRunning() {
        var f = running.get();
        // A cleared reference or a finished future both count as not running, which lets tryStart
        // begin a new pass.
        return f != null && !f.isDone();
    }

    public void cancel() {
        userStop();
    }

    /** Starts the background inventory over the library's current tracks. */
    public boolean tryStart(Supplier<TrackLibrary> library) {
        if (library == null) {
            return false;
        }
        return tryStart(engine(library));
    }

    /**
     * Synchronized so two callers cannot both pass the isRunning check and submit two scans.
     */
    synchronized boolean tryStart(Engine engine) {
        if (engine == null || isRunning()) {
            return false;
        }
        cancelFlag.set(false);
        // Cleared before submit so userStop on a queued task sees it as not yet started.
        started.set(false);
        //Registered before the job runs, so the task is visible while it is still queued.
        var label = Messages.t("cleanup.tags_sync.scan.task_label");
        BackgroundTaskRegistry.get()
                .register(
                        new BackgroundTask(TASK_ID, TASK_KIND, label, HREF, Instant.now()),
                        this::userStop);
        var future = executor.submit(() -> {
            started.set(true);
            runJob(engine);
        });
        // Set after submit; a very fast job could clear running in its finally before this line
        // overwrites it with the done future, which isRunning still treats as not running.
        running.set(future);
        return true;
    }

    private void userStop() {
        cancelFlag.set(true);
        // Once started, only the flag is set here; the job's own finally then unregisters the task
        // and posts the toast.
        if (!started.get()) {
            //Still queued : the cancel flag is not even read yet, so stop the pass immediately.
            var f = running.getAndSet(null);
            if (f != null) {
                f.cancel(false);
            }
            BackgroundTaskRegistry.get().unregister(TASK_ID);
            // Queued stop never runs runJob, so the stopped toast is posted here instead, with an
            // incomplete empty report.
            offerDoneToast(new Report(0, 0, 0, 0, false));
        }
    }

    private void runJob(Engine engine) {
        // Default incomplete report stands if the engine returns null or throws.
        var report = new Report(0, 0, 0, 0, false);
        long t0 = System.nanoTime();
        try {
            var result = engine.run(cancelFlag);
            if (result != null) {
                report = result;
            }
        } catch (Exception e) {
            log.warn("Tag scan failed: {}", e.toString());
            // The return still runs the finally block, so a failed scan is logged with zero
            // tallies, unregistered and shown as stopped.
            return;
        } finally {
            long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
            // An incomplete report gets a "(stopped)" suffix, covering both user stops and
            // failures.
            var format = report.complete() ? LOG_FORMAT : LOG_FORMAT + " (stopped)";
            DiggoLog.info(
                    log,
                    DiggoLog.Kind.CLEANUP,
                    format,
                    report.total(),
                    report.outOfSync(),
                    report.unreadable(),
                    report.skipped(),
                    DurationFormat.formatElapsed(elapsedMs));
            // Cleared before unregistering so the job already reads as not running when the task
            // disappears from the registry.
            running.set(null);
            BackgroundTaskRegistry.get().unregister(TASK_ID);
            offerDoneToast(report);
        }
    }

    /** Done → "Open" toast into the page ; otherwise → notice without action. */
    static void offerDoneToast(Report report) {
        Map<String, Object> toast = new LinkedHashMap<>();
        if (report.complete()) {
            toast.put("type", "tags_sync_scan_done");
            toast.put(
                    "message",
                    Messages.t("cleanup.tags_sync.scan.done", report.outOfSync(), report.unreadable()));
            toast.put("href", HREF);
            toast.put("actionLabel", Messages.t("cleanup.tags_sync.scan.open"));
        } else {
            //Stopped or failed, no results to open : notice with no action attached.
            toast.put("type", "tags_sync_scan_stopped");
            toast.put("message", Messages.t("cleanup.tags_sync.scan.stopped"));
        }
        BackgroundToastQueue.offer(toast);
    }

    private static Engine engine(Supplier<TrackLibrary> library) {
        return cancelled -> {
            List<Track> tracks = library.get().tracks();
            //Initial total, before a single track has been read.
            BackgroundTaskRegistry.get().updateCount(TASK_ID, tracks.size());
            TagSyncSnapshot snapshot = new TagSyncScanner(TagFileIo.id3())
                    .scan(tracks, cancelled::get, left -> BackgroundTaskRegistry.get().updateCount(TASK_ID, left));
            //Only a complete scan replaces the stored snapshot.
            if (snapshot.complete()) {
                TagSyncStore.get().replace(snapshot);
            }
            return new Report(
                    snapshot.total(),
                    snapshot.outOfSyncCount(),
                    snapshot.unreadable().size(),
                    snapshot.skipped(),
                    snapshot.complete());
        };
    }
}
