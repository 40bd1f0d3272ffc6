package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the Bandcamp ownership-index warm-up on the given executor. A failed or interrupted
 * warm-up clears the guard so a later trigger still fires.
 */
final class BandcampOwnershipWarmer {

  private static final Logger log = LoggerFactory.getLogger(BandcampOwnershipWarmer.class);

  /** The background warm-up action. */
  interface Action {
    void run() throws Exception;
  }

  private final Executor executor;
  private final Action warm;
  // Set while a warm-up is submitted or running; cleared when it ends or cannot be submitted.
  private final AtomicBoolean running = new AtomicBoolean(false);

  BandcampOwnershipWarmer(Executor executor, Action warm) {
    this.executor = executor;
    this.warm = warm;
  }

  /** Kick off the warm-up in the background; returns immediately. A second call while one is in flight is a no-op. */
  void warmAsync() {
    // compareAndSet makes only one caller submit while a warm-up is queued or running.
    if (!running.compareAndSet(false, true)) {
      return;
    }
    try {
      executor.execute(this::runOnce);
    } catch (RuntimeException e) {
      // Rejected submission: clear the guard so a later call can retry.
      running.set(false);
      log.debug("Bandcamp ownership warm-up not started ({})", e.getClass().getSimpleName());
    }
  }

  private void runOnce() {
    long start = System.nanoTime();
    try {
      warm.run();
      long millis = (System.nanoTime() - start) / 1_000_000L;
      DiggoLog.info(
          log, DiggoLog.Kind.INDEX, "Bandcamp ownership index warmed in {}", DurationFormat.formatElapsed(millis));
    } catch (InterruptedException e) {
      // Restore the interrupt flag.
      Thread.currentThread().interrupt();
      log.debug("Bandcamp ownership warm-up interrupted");
      return;
    } catch (Exception e) {
      log.debug("Bandcamp ownership warm-up failed ({})", e.getClass().getSimpleName());
    } finally {
      // Cleared on success, failure and interrupt alike so a later warmAsync can start again.
      running.set(false);
    }
  }
}
