/*
 * Runs a low-bitrate recalculation on one daemon worker thread, one run at a time, with a progress
 * card and a completion toast. `tryStart` installs a fresh cancel flag, registers the task card
 * with `userStop` as its stop action, and submits `runJob`, which calls the engine, the optional
 * after-writes hook, logs and posts the toast. The fields `cancelFlag`, `running` and `started`
 * are shared between callers and the worker. A finishing run clears `running` and the card only if
 * its flag is still current. `userStop` does that cleanup itself when the worker never began.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.LowBitrateRecalculator;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.audio.BitRateProbe;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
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
 * Background recalculation of low-quality track bitrates from embedded audio bitrates.
 *
 * <p>Runs off the HTTP thread with a manual-cancel button, a {@link BackgroundTaskRegistry}
 * progress card, and a {@link BackgroundToastQueue} toast when the run finishes or is cancelled.
 */
public final class RecalculateLowBitratesJob {
    private static final Logger log = LoggerFactory.getLogger(RecalculateLowBitratesJob.class);

    public static final String TASK_KIND = "recalculate-low-bitrates";
    /**
     * Id equals kind, so the registry holds at most one card for this job.
     */
    public static final String TASK_ID = TASK_KIND;
    public static final String HREF = "/cleanup/low-bitrate";

    /**
     * Created eagerly; its worker thread is a daemon, so it does not keep the JVM alive.
     */
    private static final RecalculateLowBitratesJob INSTANCE = new RecalculateLowBitratesJob();

    /** Test-only override; null in production. */
    private static volatile RecalculateLowBitratesJob testOverride;

    @FunctionalInterface
    interface Engine {
        /**
         * Receives the run's own cancel flag to poll; thrown exceptions are caught and logged by
         * `runJob`.
         */
        Report run(AtomicBoolean cancelled) throws Exception;
    }

    /**
     * Example: a plan of 5 updates with 2 failing gives updated 3, candidates 5.
     */
    record Report(int updated, int candidates) {}

    private final ExecutorService executor;
    /**
     * Cleared by `userStop` via getAndSet, or by the run's finally block while that run is still
     * current.
     */
    private final AtomicReference<Future<?>> running = new AtomicReference<>();
    /** Replaced by a fresh flag for each run, so a run only ever sees its own cancel. */
    private volatile AtomicBoolean cancelFlag = new AtomicBoolean(false);
    /**
     * Set true as the worker's first step; `userStop` reads it to decide whether the worker will
     * post its own toast.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    RecalculateLowBitratesJob(ExecutorService executor) {
        this.executor = executor;
    }

    private RecalculateLowBitratesJob() {
        // A single thread means submitted runs execute one after another.
        this(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, TASK_KIND);
            t.setDaemon(true);
            return t;
        }));
    }

    public static RecalculateLowBitratesJob get() {
        // Read once into a local so the null check and the return see the same value.
        RecalculateLowBitratesJob override = testOverride;
        return override != null ? override : INSTANCE;
    }

    /** Test-only: builds an isolated instance with an injected executor. */
    static RecalculateLowBitratesJob createForTests(ExecutorService executor) {
        return new RecalculateLowBitratesJob(executor);
    }

    /** Test-only: swaps {@link #get()} with the given instance. */
    static void overrideForTests(RecalculateLowBitratesJob job) {
        testOverride = job;
    }

    /** Test-only counterpart of {@link #overrideForTests(RecalculateLowBitratesJob)}. */
    static void resetOverrideForTests() {
        if (testOverride != null) {
            // Stops the override's work before `get()` falls back to the shared instance.
            testOverride.cancel();
        }
        testOverride = null;
    }

    public boolean isRunning() {
        Future<?> f = running.get();
        // `isDone` is also true for a cancelled future, so a stopped run no longer counts as
        // running.
        return f != null && !f.isDone();
    }

    /** Cancels a running job (or prevents a pending one from starting). */
    public void cancel() {
        userStop();
    }

    /**
     * Enqueues a background run. Returns {@code false} when a run is already in progress or when
     * production dependencies are missing.
     */
    public boolean tryStart(
            Supplier<TrackLibrary> library, WriteCoordinator writeCoordinator, Runnable afterWrites) {
        // Missing dependencies return false before anything is registered or submitted.
        if (library == null || writeCoordinator == null) {
            return false;
        }
        return tryStart(engine(library, writeCoordinator), afterWrites);
    }

    boolean tryStart(Engine engine) {
        return tryStart(engine, null);
    }

    boolean tryStart(Engine engine, Runnable afterWrites) {
        if (engine == null) {
            return false;
        }
        // A run whose future has not finished blocks a new start.
        if (isRunning()) {
            return false;
        }
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // Published under the same lock that `runJob` uses to compare flags, so a finishing run
        // sees either its own flag or the newer one.
        synchronized (this) {
            cancelFlag = cancelled;
        }
        // Reset before submission so a stop that arrives before the worker begins takes the
        // cleanup path in `userStop`.
        started.set(false);
        String label = Messages.t("cleanup.low_bitrate.recalculate.task_label");
        BackgroundTaskRegistry.get()
                .register(new BackgroundTask(TASK_ID, TASK_KIND, label, HREF, Instant.now()), this::userStop);
        Future<?> future = executor.submit(() -> {
            started.set(true);
            runJob(engine, afterWrites, cancelled);
        });
        // Stored after submit; `isRunning` and `userStop` act on this future.
        running.set(future);
        return true;
    }

    /**
     * User-initiated stop: sets the cancel flag and cancels the submitted future. If the worker has
     * not started yet, the registry entry is cleared and the done toast is posted here.
     */
    private void userStop() {
        // Sets whichever flag is current, i.e. the latest run's.
        cancelFlag.set(true);
        Future<?> f = running.getAndSet(null);
        if (f != null) {
            // Interrupts a worker in progress, or keeps a queued task from ever running.
            f.cancel(true);
        }
        // A task that never started has no finally block to clean up, so the card is removed and a
        // 0/0 toast posted here.
        if (!started.get()) {
            BackgroundTaskRegistry.get().unregister(TASK_ID);
            offerDoneToast(0, 0);
        }
    }

    private void runJob(Engine engine, Runnable afterWrites, AtomicBoolean cancelled) {
        // Counts stay 0 when the engine throws or returns null.
        int updated = 0;
        int candidates = 0;
        long t0 = System.nanoTime();
        try {
            Report report = engine.run(cancelled);
            if (report != null) {
                updated = report.updated();
                candidates = report.candidates();
            }
            // The hook runs only after the engine returns normally; its failure is logged without
            // affecting the counts.
            if (afterWrites != null) {
                try {
                    afterWrites.run();
                } catch (Exception e) {
                    log.warn("Recalculate low bitrates after-writes refresh failed: {}", e.toString());
                }
            }
        } catch (Exception e) {
            log.warn("Recalculate low bitrates failed: {}", e.toString());
        } finally {
            // Example: 2,500,000,000 ns elapsed gives 2500 ms.
            long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
            DiggoLog.info(
                    log,
                    DiggoLog.Kind.CLEANUP,
                    "Recalculated Low Quality bitrates: {} updated ({} candidates) in {}",
                    updated,
                    candidates,
                    DurationFormat.formatElapsed(elapsedMs));
            // Only while no newer run has started, which owns both instead.
            synchronized (this) {
                // Identity comparison: if `tryStart` has installed a newer flag, the newer run's
                // future and card are left alone.
                if (cancelFlag == cancelled) {
                    running.set(null);
                    BackgroundTaskRegistry.get().unregister(TASK_ID);
                }
            }
            // Posted on every finish, including failure and cooperative cancellation.
            offerDoneToast(updated, candidates);
        }
    }

    static void offerDoneToast(int updated, int candidates) {
        Map<String, Object> toast = new LinkedHashMap<>();
        toast.put("type", "recalculate_low_bitrates_done");
        toast.put("message", Messages.t("cleanup.low_bitrate.recalculate.done", updated, candidates));
        toast.put("href", HREF);
        toast.put("actionLabel", Messages.t("cleanup.low_bitrate.recalculate.open"));
        BackgroundToastQueue.offer(toast);
    }

    private static Engine engine(Supplier<TrackLibrary> library, WriteCoordinator writeCoordinator) {
        return cancelled -> {
            // The library is fetched when the run executes, not when the job is started.
            TrackLibrary lib = library.get();
            List<LowBitrateRecalculator.Update> plan =
                    LowBitrateRecalculator.plan(lib.tracks(), BitRateProbe::readKbps, cancelled::get);
            // Candidates counts planned updates, whether or not they are written.
            int candidates = plan.size();
            log.debug("Recalculate low bitrates: {} candidate update(s)", candidates);
            int updated = 0;
            for (LowBitrateRecalculator.Update update : plan) {
                // Cancellation is checked between writes, so a stop ends the loop before the next
                // update.
                if (cancelled.get()) {
                    break;
                }
                try {
                    // Each write goes through the coordinator; a library without maintenance
                    // throws NoSuchElementException, which the generic catch logs and skips.
                    writeCoordinator.execute(() ->
                            lib.maintenance().orElseThrow().updateBitRate(update.trackId(), update.bitRateKbps()));
                    // Reached only when the write returned without throwing.
                    updated++;
                } catch (DiggoException ex) {
                    log.warn("Skip bitrate update {}: {}", update.trackId(), ex.getMessage());
                } catch (Exception ex) {
                    log.warn("Skip bitrate update {}: {}", update.trackId(), ex.toString());
                }
            }
            return new Report(updated, candidates);
        };
    }
}
