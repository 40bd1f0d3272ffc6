/*
 * Runs one background pass that moves tracks whose files are missing onto orphan files found under
 * the scan roots, with at most one run in flight per instance. tryStart builds an Engine, installs
 * a fresh cancel flag, registers the job in BackgroundTaskRegistry with userStop as its cancel
 * hook, and submits runJob to the executor. runJob calls the engine and the optional afterWrites
 * callback, then clears the running slot and registry entry and queues a completion toast. Each
 * run's cleanup is tied to its own cancel flag, so an older run does not clear the state of a
 * newer one. get() returns a test override when one is set, otherwise the shared instance.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.AutoReconcileMissingFiles;
import fr.zalritia.diggo.core.cleaning.OrphanFileFinder;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.LibraryFileHealth;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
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

/** Background auto-reconcile of missing files by unique filename vs orphan match. */
public final class AutoReconcileMissingFilesJob {

  private static final Logger log = LoggerFactory.getLogger(AutoReconcileMissingFilesJob.class);

  public static final String TASK_KIND = "auto-reconcile-missing";
  public static final String TASK_ID = "auto-reconcile-missing";
  public static final String HREF = "/cleanup/missing-files";

  private static final AutoReconcileMissingFilesJob INSTANCE = new AutoReconcileMissingFilesJob();
  /**
   * Volatile so that a job installed by overrideForTests is seen by get() on any thread.
   */
  private static volatile AutoReconcileMissingFilesJob testOverride;

  private final ExecutorService executor;

  @FunctionalInterface
  interface Engine {
    Report run(AtomicBoolean cancelled) throws Exception;
  }

  /**
   * relocated counts relocations that succeeded; missingAtStart is the number of missing tracks
   * when the engine began, and it is the toast's denominator.
   */
  record Report(int relocated, int missingAtStart) {}

  /**
   * Future of the current run; null when idle, after userStop, or after the latest run has cleaned
   * up.
   */
  private final AtomicReference<Future<?>> running = new AtomicReference<>();
  /**
   * Replaced by a new flag on every start; runJob compares it by identity with its own flag to
   * tell whether it is still the latest run.
   */
  private volatile AtomicBoolean cancelFlag = new AtomicBoolean(false);
  /**
   * Set by the worker when the task body begins, so userStop can tell a run that never started,
   * whose runJob cleanup will not run.
   */
  private final AtomicBoolean started = new AtomicBoolean(false);

  AutoReconcileMissingFilesJob(ExecutorService executor) {
    this.executor = executor;
  }

  private AutoReconcileMissingFilesJob() {
    this(
        Executors.newSingleThreadExecutor(
            r -> {
              Thread t = new Thread(r, TASK_ID);
              t.setDaemon(true);
              return t;
            }));
  }

  public static AutoReconcileMissingFilesJob get() {
    AutoReconcileMissingFilesJob override = testOverride;
    return override != null ? override : INSTANCE;
  }

  /** Dedicated instance so tests never collide with the singleton. */
  static AutoReconcileMissingFilesJob createForTests(ExecutorService executor) {
    return new AutoReconcileMissingFilesJob(executor);
  }

  static void overrideForTests(AutoReconcileMissingFilesJob job) {
    testOverride = job;
  }

  static void resetOverrideForTests() {
    if (testOverride != null) {
      // Stops the override's run before it is dropped.
      testOverride.cancel();
    }
    testOverride = null;
  }

  public boolean isRunning() {
    Future<?> f = running.get();
    // A Future counts as done after it completes, throws or is cancelled.
    return f != null && !f.isDone();
  }

  public void cancel() {
    userStop();
  }

  public boolean tryStart(
      Supplier<TrackLibrary> library,
      WriteCoordinator writeCoordinator,
      List<Path> scanRoots) {
    return tryStart(library, writeCoordinator, scanRoots, null);
  }

  public boolean tryStart(
      Supplier<TrackLibrary> library,
      WriteCoordinator writeCoordinator,
      List<Path> scanRoots,
      Runnable afterWrites) {
    // Returns false without registering anything when an input is missing or there are no roots to
    // search for orphans.
    if (library == null || writeCoordinator == null || scanRoots == null || scanRoots.isEmpty()) {
      return false;
    }
    return tryStart(engine(library, writeCoordinator, scanRoots), afterWrites);
  }

  boolean tryStart(Engine engine) {
    return tryStart(engine, null);
  }

  boolean tryStart(Engine engine, Runnable afterWrites) {
    if (engine == null) {
      return false;
    }
    if (isRunning()) {
      return false;
    }
    // Each run gets its own flag, and the engine polls it between relocations.
    AtomicBoolean runCancel = new AtomicBoolean(false);
    synchronized (this) {
      cancelFlag = runCancel;
    }
    // Reset before submitting, so a userStop that arrives before the worker picks the task up sees
    // it as not started.
    started.set(false);
    String label = Messages.t("cleanup.missing_files.auto_reconcile.task_label");
    // Registered before submission, so the task is listed at once and the registry's cancel routes
    // to userStop.
    BackgroundTaskRegistry.get()
        .register(
            new BackgroundTask(TASK_ID, TASK_KIND, label, HREF, Instant.now()),
            this::userStop);
    Future<?> future =
        executor.submit(
            () -> {
              started.set(true);
              runJob(engine, afterWrites, runCancel);
            });
    running.set(future);
    return true;
  }

  /**
   * If the body had not started, cancelling the Future means runJob never runs, so this method
   * removes the registry entry and queues a 0-of-0 toast itself.
   */
  private void userStop() {
    cancelFlag.set(true);
    Future<?> f = running.getAndSet(null);
    if (f != null) {
      f.cancel(true);
    }
    if (!started.get()) {
      BackgroundTaskRegistry.get().unregister(TASK_ID);
      offerDoneToast(0, 0);
    }
  }

  private void runJob(Engine engine, Runnable afterWrites, AtomicBoolean runCancel) {
    int relocated = 0;
    int missing = 0;
    try {
      // The engine gets this run's own flag rather than the field, so a later restart cannot flip
      // it.
      Report report = engine.run(runCancel);
      if (report != null) {
        relocated = report.relocated();
        missing = report.missingAtStart();
      }
      // Runs only when the engine returned normally; a failure here is logged and leaves the
      // counts unchanged.
      if (afterWrites != null) {
        try {
          afterWrites.run();
        } catch (Exception e) {
          log.warn("Auto-reconcile after-writes refresh failed: {}", e.toString());
        }
      }
    } catch (Exception e) {
      log.warn("Auto-reconcile missing files failed: {}", e.toString());
      // The finally block still runs, so a failed run still clears its state and toasts 0
      // relocated of 0.
      return;
    } finally {
      // Clears the running slot and registry entry unless a newer run has started, whether the
      // engine finished, threw or was cancelled.
      synchronized (this) {
        // Only the latest run clears shared state; if a newer tryStart replaced cancelFlag, this
        // run leaves that run's slot and entry alone. The lock pairs with the assignment in
        // tryStart.
        if (cancelFlag == runCancel) {
          running.set(null);
          BackgroundTaskRegistry.get().unregister(TASK_ID);
        }
      }
      offerDoneToast(relocated, missing);
    }
  }

  static void offerDoneToast(int relocated, int missingAtStart) {
    // For example, 3 relocated of 8 missing gives round(37.5) = 38; a zero missing count gives 0
    // instead of dividing by zero.
    int pct = missingAtStart <= 0 ? 0 : (int) Math.round(100.0 * relocated / missingAtStart);
    Map<String, Object> toast = new LinkedHashMap<>();
    toast.put("type", "auto_reconcile_done");
    toast.put(
        "message",
        Messages.t(
            "cleanup.missing_files.auto_reconcile.done", relocated, missingAtStart, pct));
    toast.put("href", HREF);
    toast.put("actionLabel", Messages.t("cleanup.missing_files.auto_reconcile.open"));
    // The toast has no topic or kind, so the queue's muting and per-topic cap do not apply to it.
    BackgroundToastQueue.offer(toast);
  }

  private static Engine engine(
      Supplier<TrackLibrary> library,
      WriteCoordinator writeCoordinator,
      List<Path> scanRoots) {
    // Reads the library once, finds missing tracks and orphan files against the full track list,
    // and lets AutoReconcileMissingFiles.plan pair them.
    return cancelled -> {
      TrackLibrary lib = library.get();
      List<Track> tracks = lib.tracks();
      List<Track> missing = LibraryFileHealth.missingTracks(tracks);
      int missingCount = missing.size();
      List<Path> orphans = OrphanFileFinder.findAll(scanRoots, tracks);
      List<AutoReconcileMissingFiles.Relocation> plan = AutoReconcileMissingFiles.plan(missing, orphans);
      log.info(
          "Auto-reconcile: {} missing, {} orphans, {} unique matches",
          missingCount,
          orphans.size(),
          plan.size());
      int relocated = 0;
      for (AutoReconcileMissingFiles.Relocation relocation : plan) {
        // Cancellation is checked only between relocations; one already underway finishes.
        if (cancelled.get()) {
          break;
        }
        try {
          // Each relocation goes through the write coordinator; orElseThrow throws when the
          // library has no maintenance, and that is caught below as a skipped track.
          writeCoordinator.execute(
              () ->
                  lib.maintenance()
                      .orElseThrow()
                      .relocateMissing(relocation.trackId(), relocation.target()));
          // Counted only when execute returns without throwing.
          relocated++;
        } catch (DiggoException ex) {
          log.warn("Skip auto-reconcile {}: {}", relocation.trackId(), ex.getMessage());
        } catch (Exception ex) {
          log.warn("Skip auto-reconcile {}: {}", relocation.trackId(), ex.toString());
        }
      }
      log.info("Auto-reconcile finished: {} / {} relocated", relocated, missingCount);
      return new Report(relocated, missingCount);
    };
  }

}
