package fr.zalritia.diggo.core.download;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory registry of Discover alternative-download jobs: copy-on-write snapshots,
 * listener fan-out, and newest-first listing.
 *
 * <p>Terminal jobs (DONE/FAILED/CANCELLED) are evicted after {@link #DEFAULT_TTL_MILLIS}
 * so the registry cannot grow without bound; active jobs are never evicted. The TTL is
 * refreshed on every snapshot update, so eviction measures time since the last transition.
 */
public final class AlternativeJobStore {

    private static final Logger log = LoggerFactory.getLogger(AlternativeJobStore.class);

    /** Retention of terminal jobs before eviction. */
    public static final long DEFAULT_TTL_MILLIS = 30L * 60 * 1000;

    /**
     * createdSeq gives newest-first order without ties from the clock; lastUpdateMillis drives the
     * TTL.
     */
    private record Entry(AlternativeJobSnapshot snapshot, long createdSeq, long lastUpdateMillis) {}

    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

    private final AtomicLong version = new AtomicLong();
    private final AtomicLong sequence = new AtomicLong();
    private final CopyOnWriteArrayList<Consumer<AlternativeJobSnapshot>> listeners
            = new CopyOnWriteArrayList<>();
    private final Object monitor = new Object();
    private final LongSupplier clockMillis;
    private final long ttlMillis;

    public AlternativeJobStore() {
        this(System::currentTimeMillis, DEFAULT_TTL_MILLIS);
    }

    /** Controllable clock and retention window. */
    public AlternativeJobStore(LongSupplier clockMillis, long ttlMillis) {
        this.clockMillis = clockMillis;
        this.ttlMillis = ttlMillis;
    }

    /** Register a new job and publish its initial snapshot. */
    public AlternativeJobSnapshot create(AlternativeJobSnapshot snapshot) {
        // Eviction runs on every access, since there is no background sweeper.
        evictExpired();
        entries.put(snapshot.id(), new Entry(snapshot, sequence.incrementAndGet(),
                clockMillis.getAsLong()));
        publish(snapshot);
        return snapshot;
    }

    public Optional<AlternativeJobSnapshot> get(String id) {
        evictExpired();
        Entry entry = entries.get(id);
        return entry == null ? Optional.empty() : Optional.of(entry.snapshot());
    }

    /** Newest job first. */
    public List<AlternativeJobSnapshot> list() {
        evictExpired();
        return entries.values().stream()
                .sorted(Comparator.comparingLong(Entry::createdSeq).reversed())
                .map(Entry::snapshot)
                .toList();
    }

    /**
     * Apply {@code change} atomically to the stored snapshot, refresh its last-update time
     * and publish the result. Returns false when the id is unknown or the job is already
     * terminal — terminal jobs never change, so a late transition can neither resurrect
     * them nor overwrite the outcome already reached. The change function must be cheap
     * and side-effect free.
     */
    public boolean update(String id, UnaryOperator<AlternativeJobSnapshot> change) {
        AtomicReference<AlternativeJobSnapshot> updated = new AtomicReference<>();
        // computeIfPresent makes the terminal check and the replacement one atomic step per key;
        // an unknown id never calls the lambda.
        entries.computeIfPresent(id, (key, current) -> {
            if (current.snapshot().phase().isTerminal()) {
                return current;
            }
            AlternativeJobSnapshot next = change.apply(current.snapshot());
            updated.set(next);
            // Creation order is kept, but the update time is refreshed, so the TTL runs from the
            // last transition.
            return new Entry(next, current.createdSeq(), clockMillis.getAsLong());
        });
        AlternativeJobSnapshot snapshot = updated.get();
        if (snapshot == null) {
            return false;
        }
        // Publishing happens outside computeIfPresent, so listeners never run while the map bin is
        // locked.
        publish(snapshot);
        return true;
    }

    /** Monotonic counter bumped on every publish. */
    public long version() {
        return version.get();
    }

    /**
     * Block until the version exceeds {@code since} or the timeout elapses; returns the
     * current version either way.
     */
    public long awaitChange(long since, long timeoutMillis) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        synchronized (monitor) {
            // The loop guards against spurious wakeups and recomputes the remaining time from a
            // fixed deadline.
            while (version.get() <= since) {
                long remainingNanos = deadline - System.nanoTime();
                if (remainingNanos <= 0) {
                    break;
                }
                TimeUnit.NANOSECONDS.timedWait(monitor, remainingNanos);
            }
            return version.get();
        }
    }

    /** Register a snapshot listener; the returned handle removes it again. */
    public Runnable addListener(Consumer<AlternativeJobSnapshot> listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    public static String newId() {
        return UUID.randomUUID().toString();
    }

    private void publish(AlternativeJobSnapshot snapshot) {
        synchronized (monitor) {
            // The increment is done under the monitor with notifyAll, so a waiter cannot miss the
            // change between its check and its wait.
            version.incrementAndGet();
            monitor.notifyAll();
        }
        for (Consumer<AlternativeJobSnapshot> listener : listeners) {
            try {
                // A failing listener is logged and skipped, so it cannot stop delivery to the
                // others or fail the update.
                listener.accept(snapshot);
            } catch (RuntimeException ex) {
                log.debug("Alternative job listener failed for {}", snapshot.id(), ex);
            }
        }
    }

    private void evictExpired() {
        long now = clockMillis.getAsLong();
        entries.values().removeIf(entry -> entry.snapshot().phase().isTerminal()
                && now - entry.lastUpdateMillis() > ttlMillis);
    }
}
