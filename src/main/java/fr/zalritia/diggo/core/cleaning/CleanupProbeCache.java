package fr.zalritia.diggo.core.cleaning;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Keeps the last Nettoyage probe snapshot, computed on virtual threads. A newer
 * {@link #refresh(String, Supplier)} supersedes any older one still in flight.
 *
 * <p>Snapshots carry a key so facts computed for one key are never returned for another.</p>
 */
public final class CleanupProbeCache implements AutoCloseable {

    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final Object lock = new Object();
    private final AtomicReference<CleanupParallelGatherer.Facts> snapshot = new AtomicReference<>();
    /**
     * Read and written only under lock; pairs with snapshot so facts are only returned for the key
     * they were computed under.
     */
    private String snapshotKey = "";
    private int epoch;
    private CompletableFuture<CleanupParallelGatherer.Facts> inFlight = CompletableFuture.completedFuture(null);

    /** Begin a background refresh under an empty key (single-library callers). */
    public void refresh(Supplier<CleanupParallelGatherer.Facts> compute) {
        refresh("", compute);
    }

    /** Begin a background refresh that supersedes any previous one. */
    public void refresh(String key, Supplier<CleanupParallelGatherer.Facts> compute) {
        String normalized = normalizeKey(key);
        synchronized (lock) {
            // Each refresh takes a new epoch; only the latest one may publish, so a slow older
            // computation finishing late cannot overwrite newer facts.
            int myEpoch = ++epoch;
            inFlight = CompletableFuture.supplyAsync(compute, executor)
                    .whenComplete((facts, error) -> {
                        // A failed computation leaves the previous snapshot and key untouched.
                        if (error == null) {
                            synchronized (lock) {
                                if (myEpoch == epoch) {
                                    snapshot.set(facts);
                                    snapshotKey = normalized;
                                }
                            }
                        }
                    });
        }
    }

    /** Latest Nettoyage facts for this probe key, or empty when the snapshot belongs to another key. */
    public Optional<CleanupParallelGatherer.Facts> getIfKey(String key) {
        synchronized (lock) {
            CleanupParallelGatherer.Facts ready = snapshot.get();
            if (ready != null && normalizeKey(key).equals(snapshotKey)) {
                return Optional.of(ready);
            }
            return Optional.empty();
        }
    }

    /** Publish already computed facts, superseding any in-flight refresh. */
    public void store(String key, CleanupParallelGatherer.Facts facts) {
        synchronized (lock) {
            // Bumping the epoch makes any refresh still running drop its result when it completes.
            epoch++;
            snapshotKey = normalizeKey(key);
            snapshot.set(facts);
            inFlight = CompletableFuture.completedFuture(facts);
        }
    }

    /** Latest completed snapshot, or — when empty — wait for the in-flight refresh. */
    public CleanupParallelGatherer.Facts await() {
        // Reads without the lock, so it may return a snapshot for any key; use getIfKey when the
        // key matters.
        CleanupParallelGatherer.Facts ready = snapshot.get();
        if (ready != null) {
            return ready;
        }
        try {
            CleanupParallelGatherer.Facts computed = inFlight.join();
            // A null result or a failed computation both become empty facts rather than null or an
            // exception.
            return computed != null ? computed : CleanupParallelGatherer.Facts.empty();
        } catch (CompletionException e) {
            return CleanupParallelGatherer.Facts.empty();
        }
    }

    public boolean isReady() {
        return snapshot.get() != null;
    }

    /** Drop the cached snapshot. */
    public void invalidate() {
        synchronized (lock) {
            epoch++;
            snapshot.set(null);
            snapshotKey = "";
            // Also replaces inFlight so await does not return a result computed before the
            // invalidation.
            inFlight = CompletableFuture.completedFuture(null);
        }
    }

    @Override
    public void close() {
        executor.close();
        snapshot.set(null);
        snapshotKey = "";
    }

    private static String normalizeKey(String key) {
        return key == null ? "" : key;
    }
}
