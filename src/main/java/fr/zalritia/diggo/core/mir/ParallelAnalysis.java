package fr.zalritia.diggo.core.mir;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Runs a per-item work function over a batch with a bounded worker pool, handing
 * each outcome to a serialized sink. The work runs concurrently; the sink runs
 * under a lock, so the callers' counters and any catalogue writes stay
 * sequential and race-free while the heavy work runs in parallel.
 *
 * <p>Cancellation is cooperative: once {@code cancelled} turns true no further
 * item is started (items already running finish). The calling thread waits for
 * the pool to terminate and then reads the summary under the same lock.
 */
public final class ParallelAnalysis {

  private ParallelAnalysis() {
  }

  /**
   * The outcome of one finished item, handed to the sink.
   *
   * @param item   the input item
   * @param result the work result, or null when it threw
   * @param error  the thrown cause, or null on success
   * @param done   how many items have finished so far (including this one)
   * @param total  the batch size
   */
  public record Outcome<T, R>(T item, R result, Exception error, int done, int total) {
  }

  /**
   * The run summary.
   *
   * @param done      items that finished (success or failure)
   * @param failed    items whose work threw
   * @param cancelled true when the batch stopped before finishing every item
   */
  public record Summary(int done, int failed, boolean cancelled) {
  }

  /**
   * Runs {@code work} over {@code items} with up to {@code parallelism} concurrent
   * workers, delivering each outcome to {@code sink} one at a time.
   *
   * @param items       the inputs, dispatched to workers in order
   * @param parallelism number of concurrent workers (clamped to {@code [1, n]})
   * @param work        per-item work, executed on a worker thread (CPU-bound)
   * @param sink        receives each finished outcome, serialized under a lock
   * @param cancelled   polled before starting each item; once true, no more
   * @return the run summary
   */
  public static <T, R> Summary run(List<T> items, int parallelism, Function<T, R> work,
                                   Consumer<Outcome<T, R>> sink, BooleanSupplier cancelled) {
    // Null arguments fail here, before any thread is created.
    Objects.requireNonNull(items, "items");
    Objects.requireNonNull(work, "work");
    Objects.requireNonNull(sink, "sink");
    Objects.requireNonNull(cancelled, "cancelled");

    final int total = items.size();
    if (total == 0) {
      return new Summary(0, 0, false);
    }
    // Never more threads than items and at least one, so a parallelism of 0 or less still runs
    // sequentially.
    final int workers = Math.max(1, Math.min(parallelism, total));
    final Object lock = new Object();
    final int[] done = {0};
    final int[] failed = {0};
    // Set when the sink throws or the waiting thread is interrupted; tasks still queued then
    // return without doing any work.
    final AtomicBoolean aborted = new AtomicBoolean();

    ExecutorService pool = Executors.newFixedThreadPool(workers, r -> {
      Thread t = new Thread(r, "mir-analyze");
      // Daemon threads cannot keep the JVM alive if a run is abandoned.
      t.setDaemon(true);
      return t;
    });
    try {
      for (T item : items) {
        pool.execute(() -> {
          // Cancellation is checked when a task starts, not when it is queued; tasks that skip
          // here never reach done.
          if (aborted.get() || cancelled.getAsBoolean()) {
            return;
          }
          // The CPU-bound work runs outside the lock so workers execute in
          // parallel; only the (cheap) completion + sink step is serialized.
          R result = null;
          Exception error = null;
          try {
            result = work.apply(item);
          } catch (Exception e) {
            error = e;
          }
          synchronized (lock) {
            // Checked again under the lock so no outcome reaches the sink after another one has
            // aborted the batch.
            if (aborted.get()) {
              return;
            }
            done[0]++;
            if (error != null) {
              failed[0]++;
            }
            try {
              sink.accept(new Outcome<>(item, result, error, done[0], total));
            } catch (RuntimeException e) {
              // A failing sink aborts the batch; queued items then see `aborted`.
              aborted.set(true);
              // The exception stays in the worker thread; run() itself returns a summary rather
              // than throwing.
              throw e;
            }
          }
        });
      }
      pool.shutdown();
      // Poll in one-second steps until every queued task ran or was skipped, so
      // the summary below reads settled counters.
      while (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
        // keep waiting for the in-flight work
      }
    } catch (InterruptedException e) {
      // Interrupt running work, restore the caller's interrupt flag, and stop any task still
      // queued.
      pool.shutdownNow();
      Thread.currentThread().interrupt();
      aborted.set(true);
    }
    synchronized (lock) {
      // Reports cancelled only if cancellation actually cut work short; a late cancel after
      // everything finished reads false.
      return new Summary(done[0], failed[0], cancelled.getAsBoolean() && done[0] < total);
    }
  }
}
