package fr.zalritia.diggo.lib.concurrent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.ToIntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounded parallel execution that keeps results consumed in submission order.
 *
 * <p>Items are worked concurrently while finished results are handed to a
 * single consumer strictly in submission order. Work is scheduled ahead of the
 * consumption cursor up to {@link #poolSize}, then backpressured: at most
 * {@code poolSize} items are started but not yet consumed, bounding memory.
 *
 * <p>{@link #keyOf} and {@link #limitOf} add per-key concurrency limits: a
 * running count per key admits a waiting item only while below its key's
 * limit.
 *
 * <p>{@link #run} degrades to plain inline, in-order, cancel-aware execution
 * when {@link #poolSize} is 1 or the input has a single item; the passed
 * items are never mutated.
 */
public final class OrderedParallel {

    /**
     * Debug-level only: teardown stragglers and failing discard callbacks are logged here, never
     * rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(OrderedParallel.class);

    /** How often a waiting consumer re-checks the cancellable flag. */
    private static final long POLL_MS = 50;

    /** How long close() waits for workers after shutdownNow(). */
    private static final long SHUTDOWN_WAIT_MS = 2_000;

    private final String name;
    private int poolSize = 1;
    /**
     * With the default key every item shares "", so only the limit for "" applies, and by default
     * that is the pool size.
     */
    private Function<Object, String> keyOf = item -> "";
    private ToIntFunction<String> limitOf = key -> Integer.MAX_VALUE;
    private BooleanSupplier cancelled = () -> false;
    private Consumer<Object> discard = result -> {
    };
    private IntConsumer onNext = index -> {
    };

    /**
     * Single unit of parallel work.
     *
     * @param <T> input type
     * @param <R> result type
     */
    @FunctionalInterface
    public interface Task<T, R> {
        /**
         * Performs best-effort work for one input item.
         *
         * @param item input item to process
         * @return value handed to the consumer
         * @throws Exception when the item cannot be processed
         */
        R run(T item) throws Exception;
    }

    /**
     * Result handed to the consumer.
     *
     * @param index submission index in the input list
     * @param item input item
     * @param value worker result, null when {@link #failed()}
     * @param error the worker's exception, null on success
     * @param <T> input type
     * @param <R> result type
     */
    public record Outcome<T, R>(int index, T item, R value, Throwable error) {

        /**
         * Checks whether the task failed.
         *
         * @return true when {@link #error()} is set
         */
        public boolean failed() {
            return error != null;
        }
    }

    /**
     * Starts a configuration builder.
     *
     * @param name worker thread name prefix
     * @return ordered parallel configuration
     */
    public static OrderedParallel named(String name) {
        return new OrderedParallel(name);
    }

    private OrderedParallel(String name) {
        this.name = name;
    }

    /**
     * Sets the pool size and caps every key at that same size.
     *
     * @param n pool size, at least 1
     * @return this
     */
    public OrderedParallel parallelism(int n) {
        int bounded = Math.max(1, n);
        this.poolSize = bounded;
        // A later limitOf call replaces this uniform cap, so call order between parallelism and
        // limitOf matters.
        this.limitOf = key -> bounded;
        return this;
    }

    /**
     * Sets the pool size alone (a resolver supplies the per-key limits).
     *
     * @param n maximum concurrent items
     * @return this
     */
    public OrderedParallel poolSize(int n) {
        this.poolSize = Math.max(1, n);
        return this;
    }

    /**
     * @param keyOf per-item concurrency key, null-safe ("" counts too)
     * @return this
     */
    public OrderedParallel keyOf(Function<Object, String> keyOf) {
        this.keyOf = keyOf;
        return this;
    }

    /**
     * @param limitOf per-key concurrent limit (at least 1)
     * @return this
     */
    public OrderedParallel limitOf(ToIntFunction<String> limitOf) {
        this.limitOf = limitOf;
        return this;
    }

    /**
     * @param cancelled stop signal, polled while waiting and before admitting
     *                  work or invoking the consumer
     * @return this
     */
    public OrderedParallel cancelled(BooleanSupplier cancelled) {
        this.cancelled = cancelled;
        return this;
    }

    /**
     * Cleanup for successful results of the parallel path that will not be
     * handed to the consumer: completed-never-consumed items and successes
     * that raced past the stop. The parallel teardown waits briefly (2 s) for
     * workers, so an item in flight when that wait expires can still complete
     * after it; its discard then runs on the worker thread.
     *
     * @param discard cleanup action, default no-op
     * @return this
     */
    public OrderedParallel discard(Consumer<Object> discard) {
        this.discard = discard;
        return this;
    }

    /**
     * Reports the index of the item whose consumption the run will wait for
     * next, on the calling thread in both the inline and the parallel mode,
     * so updates stay ordered.
     *
     * @param onNext progress callback, default no-op
     * @return this
     */
    public OrderedParallel onNext(IntConsumer onNext) {
        this.onNext = onNext;
        return this;
    }

    /**
     * Runs the tasks and hands their outcomes to the consumer in submission
     * order. Stops silently, without consuming, when the cancelled signal is
     * seen.
     *
     * @param items inputs in submission order
     * @param task best-effort work per item (run concurrently when parallel)
     * @param consumer in-order success and failure sink
     * @param <T> input type
     * @param <R> result type
     */
    public <T, R> void run(List<T> items, Task<T, R> task, Consumer<Outcome<T, R>> consumer) {
        if (items.isEmpty()) {
            return;
        }
        // A single item gains nothing from a pool, so no threads are created for it.
        if (poolSize <= 1 || items.size() == 1) {
            runInline(items, task, consumer);
        } else {
            new Run<>(items, task, consumer).execute();
        }
    }

    /** Inline mode: no cap, in-order, one task at a time, cancel-aware. */
    private <T, R> void runInline(List<T> items, Task<T, R> task, Consumer<Outcome<T, R>> consumer) {
        for (int i = 0; i < items.size(); i++) {
            if (cancelled.getAsBoolean()) {
                return;
            }
            onNext.accept(i);
            T item = items.get(i);
            Outcome<T, R> outcome;
            try {
                outcome = new Outcome<>(i, item, task.run(item), null);
            } catch (InterruptedException interrupted) {
                // Restore the flag so cancellable loops see the interrupt.
                Thread.currentThread().interrupt();
                outcome = new Outcome<>(i, item, null, interrupted);
            } catch (Exception failure) {
                outcome = new Outcome<>(i, item, null, failure);
            }
            consumer.accept(outcome);
        }
    }

    /** One parallel run's state; single-use. */
    private final class Run<T, R> {

        private final List<T> items;
        private final Task<T, R> task;
        private final Consumer<Outcome<T, R>> consumer;
        private final int n;
        private final int size;
        private final ExecutorService pool;
        private final List<CompletableFuture<Outcome<T, R>>> futures;
        /**
         * Keys are resolved once up front, so keyOf runs on the calling thread, exactly once per
         * item, before any work starts.
         */
        private final String[] keys;
        private final boolean[] started;
        // Per-outcome lifecycle (PENDING=0, CONSUMED=1, DISCARDED=2): outcomes
        // completed-but-never-consumed are discarded exactly-once across the
        // workers and close(), and a consumed one can never be discarded —
        // even while an in-flight worker keeps racing the teardown.
        private final AtomicInteger[] state;
        /**
         * Guarded by the Run monitor, together with running, started and startedTotal; workers
         * update it only inside synchronized blocks.
         */
        private final Map<String, Integer> runningByKey = new HashMap<>();
        private int running;
        private volatile boolean closed;
        /**
         * Volatile because runOne's pump calls read it from worker threads while only the consumer
         * thread writes it.
         */
        private volatile int nextToConsume;
        private int startedTotal;

        Run(List<T> items, Task<T, R> task, Consumer<Outcome<T, R>> consumer) {
            this.items = items;
            this.task = task;
            this.consumer = consumer;
            this.n = items.size();
            // With fewer items than poolSize, no idle threads are created; for example, 3 items
            // with pool size 8 gives 3 workers.
            this.size = Math.min(poolSize, n);
            this.pool = Executors.newFixedThreadPool(size, new Workers(name));
            this.futures = new ArrayList<>(n);
            this.keys = new String[n];
            this.started = new boolean[n];
            this.state = new AtomicInteger[n];
            for (int i = 0; i < n; i++) {
                futures.add(new CompletableFuture<>());
                state[i] = new AtomicInteger(0);
                String key = keyOf.apply(items.get(i));
                keys[i] = key != null ? key : "";
            }
        }

        void execute() {
            try {
                pump();
                for (int i = 0; i < n; i++) {
                    onNext.accept(i);
                    Outcome<T, R> outcome = await(i);
                    if (outcome == null) {
                        // close() in the finally block still runs and discards any completed
                        // successes.
                        return; // cancelled while waiting: nothing consumed
                    }
                    // Consumed outcomes are owned by the consumer; close() never
                    // discards them, even while in-flight work races the cut.
                    state[i].set(1);
                    consumer.accept(outcome);
                    // Advanced only after the consumer returns, so a slow consumer holds the
                    // window shut.
                    nextToConsume = i + 1;
                    // Consuming advanced the cursor: the backpressure window
                    // admits the next starts.
                    pump();
                }
            } finally {
                close();
            }
        }

        /**
         * Admits pending items in submission order while a worker is free,
         * their key is below its limit, and fewer than {@code size} items are
         * started but not yet consumed. The next-to-consume item is exempt
         * from that window cap, though not from its key limit.
         */
        private synchronized void pump() {
            if (closed || cancelled.getAsBoolean()) {
                return;
            }
            for (int i = 0; i < n && running < size; i++) {
                if (!started[i]) {
                    // For example, with size 4, cursor 2 and 6 started, the window is full, so
                    // only item 2 itself may still start. The return stops the scan and keeps
                    // starts in order.
                    if (i != nextToConsume && startedTotal - nextToConsume >= size) {
                        return; // backpressure: window not slid past the cursor yet
                    }
                    String key = keys[i];
                    // Clamped to 1..size: a limit of 0 or below would otherwise starve the key
                    // forever, and a limit above size has no effect.
                    int limit = Math.max(1, Math.min(size, limitOf.applyAsInt(key)));
                    if (runningByKey.getOrDefault(key, 0) >= limit) {
                        // A key at its limit is skipped, not waited on, so later items with other
                        // keys can overtake it.
                        continue;
                    }
                    started[i] = true;
                    startedTotal++;
                    running++;
                    runningByKey.merge(key, 1, Integer::sum);
                    int index = i;
                    pool.execute(() -> runOne(index));
                }
            }
        }

        private void runOne(int i) {
            T item = items.get(i);
            Outcome<T, R> outcome;
            try {
                outcome = new Outcome<>(i, item, task.run(item), null);
            } catch (Throwable t) {
                if (t instanceof InterruptedException) {
                    // Restore the flag so cancellable loops see the interrupt.
                    Thread.currentThread().interrupt();
                }
                outcome = new Outcome<>(i, item, null, t);
            }
            synchronized (this) {
                // Counters are freed before the future completes, so a pump triggered by
                // consumption already sees the free slot.
                running--;
                runningByKey.merge(keys[i], -1, Integer::sum);
            }
            futures.get(i).complete(outcome);
            // Read after complete(); close() sets closed before its scan, so at least one of the
            // two sees the finished outcome.
            if (closed) {
                // A result that raced the shutdown is never consumed; discard
                // it now unless the consumer claimed it already or close()'s
                // scan did — the CAS in discardIfUnconsumed makes it exactly once.
                discardIfUnconsumed(i);
            } else {
                // A finished worker refills its own slot without waiting for the consumer thread.
                pump();
            }
        }

        /**
         * Waits for item i's outcome, waking every {@link #POLL_MS} to check
         * the cancellable flag. Returns null when cancelled first.
         */
        private Outcome<T, R> await(int i) {
            CompletableFuture<Outcome<T, R>> future = futures.get(i);
            // Timed polling, because a blocking get would never notice the cancellation flag.
            while (!cancelled.getAsBoolean()) {
                try {
                    return future.get(POLL_MS, TimeUnit.MILLISECONDS);
                } catch (TimeoutException stillRunning) {
                    // poll again
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return null;
                } catch (ExecutionException impossible) {
                    // runOne completes futures normally; surface, don't hide.
                    throw new IllegalStateException(impossible.getCause());
                }
            }
            return null;
        }

        private void close() {
            closed = true;
            // Interrupts running tasks; runOne turns an InterruptedException into a failed outcome
            // and restores the flag.
            pool.shutdownNow();
            try {
                if (!pool.awaitTermination(SHUTDOWN_WAIT_MS, TimeUnit.MILLISECONDS)) {
                    log.debug("{}: workers still running after shutdown, left to finish", name);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Unconsumed completed results are discarded exactly-once (the CAS
            // coordinates with runOne's late discards and misses consumed
            // items); an in-flight worker blocked past the wait is covered by
            // runOne's own closed check whenever it finishes.
            for (int i = 0; i < n; i++) {
                discardIfUnconsumed(i);
            }
        }

        /**
         * Discards item i's outcome once, if a worker completed it
         * successfully and the consumer has not claimed it — exactly-once
         * across the workers' late results and close()'s scan.
         */
        private void discardIfUnconsumed(int i) {
            CompletableFuture<Outcome<T, R>> future = futures.get(i);
            // Not-yet-finished items are left for runOne's own closed check.
            if (!future.isDone() || future.isCompletedExceptionally()) {
                return;
            }
            Outcome<T, R> outcome = future.getNow(null);
            // Failed and null-valued outcomes have nothing to release. The CAS makes the discard
            // happen once and never for consumed items.
            if (outcome != null && !outcome.failed() && outcome.value() != null
                    && state[i].compareAndSet(0, 2)) {
                try {
                    discard.accept(outcome.value());
                } catch (RuntimeException e) {
                    log.debug("{}: discard of item {} failed", name, i, e);
                }
            }
        }
    }

    /** Thread factory for named daemon worker threads. */
    private static final class Workers implements ThreadFactory {

        private final String prefix;
        private final AtomicInteger count = new AtomicInteger();

        Workers(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, prefix + "-" + count.incrementAndGet());
            // Daemon threads, so stragglers that outlive the 2 s wait cannot keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }
    }
}
