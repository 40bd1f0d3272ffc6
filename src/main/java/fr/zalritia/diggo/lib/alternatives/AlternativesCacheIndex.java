package fr.zalritia.diggo.lib.alternatives;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reverse index {@code hitKey -> trackIds} over the alternatives cache ({@code hitKey} being
 * {@link AlternativeHit#dismissalKey}) - answers "which library tracks already hold this hit"
 * without re-reading the whole cache directory for every hit.
 *
 * <p>The index is built in memory on the first query (one pass over the sidecars) and kept up to
 * date by the store's listeners: a written sidecar swaps in its hit keys, a deleted one drops its
 * track, with no rebuild. {@link #warmAsync} builds it in the background ahead of the first read.
 *
 * <p>The read methods block until the index is built - concurrent callers join one build instead of
 * duplicating the directory scan. Sidecar notifications arriving during the build are journalled and
 * replayed once it completes, so the swapped-in index is exact. {@link #invalidate} marks the index
 * stale (after an external cache purge): the next read rebuilds. No file watcher - only sidecar
 * writes and deletes through the store trigger an update.
 */
public final class AlternativesCacheIndex {

    private static final Logger log = LoggerFactory.getLogger(AlternativesCacheIndex.class);

    private final AlternativesSidecarStore store;
    private final Runnable scanStep;

    /** A notification that arrived while building: {@code keys == null} means the track was removed. */
    private record Change(String trackId, Set<String> keys) {
    }

    /** One scan result: the forward map, its reverse and the number of sidecars listed. */
    private record Scan(Map<String, Set<String>> tracksByKey, Map<String, Set<String>> keysByTrack, int sidecars) {
    }

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Map<String, Set<String>> tracksByKey = new HashMap<>();
    private Map<String, Set<String>> keysByTrack = new HashMap<>();
    /**
     * The field is volatile so the fast path in ensureBuilt can check it without taking the lock.
     * All other fields are only touched under the lock.
     */
    private volatile boolean built;
    private CompletableFuture<Void> ready = new CompletableFuture<>();
    /** Non-null only while a build is in progress: the notifications replayed once it completes. */
    private List<Change> journal;
    /** Bumped by {@link #invalidate}: drops a build whose scan started before it. */
    private long epoch;

    public AlternativesCacheIndex(AlternativesSidecarStore store) {
        this(store, () -> { });
    }

    /**
     * Test seam: {@code scanStep} runs just before each per-track read of a scan.
     */
    AlternativesCacheIndex(AlternativesSidecarStore store, Runnable scanStep) {
        this.store = Objects.requireNonNull(store, "store");
        this.scanStep = Objects.requireNonNull(scanStep, "scanStep");
        store.addListener(new AlternativesSidecarStore.Listener() {
            @Override
            public void written(String trackId, AlternativesSidecar sidecar) {
                onWritten(trackId, sidecar);
            }

            @Override
            public void deleted(String trackId) {
                forget(trackId);
            }
        });
    }

    /**
     * The track ids whose cached alternatives contain a hit with this key.
     */
    public Set<String> trackIdsOf(String hitKey) {
        ensureBuilt();
        lock.readLock().lock();
        try {
            Set<String> tracks = tracksByKey.get(hitKey);
            // The caller gets a copy, so later updates never change a set it already holds.
            return tracks == null ? Set.of() : Set.copyOf(tracks);
        } finally {
            lock.readLock().unlock();
        }
    }

    /** The hit keys currently indexed for {@code trackId} - empty when it has no cached hit. */
    public Set<String> keysOf(String trackId) {
        ensureBuilt();
        lock.readLock().lock();
        try {
            Set<String> keys = keysByTrack.get(trackId);
            return keys == null ? Set.of() : Set.copyOf(keys);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Drops {@code trackId} from the index (journalled while a build is in progress).
     */
    public void forget(String trackId) {
        lock.writeLock().lock();
        try {
            // During a build the scan may still re-add this track, so the removal is replayed
            // after the scan instead of being applied now.
            if (journal != null) {
                journal.add(new Change(trackId, null));
                return;
            }
            removeKeys(tracksByKey, keysByTrack, trackId);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Drops the whole index: the next read rebuilds it (after an external cache purge). The epoch
     * bump makes an in-flight build discard its scan and rescan.
     */
    public void invalidate() {
        lock.writeLock().lock();
        try {
            tracksByKey = new HashMap<>();
            keysByTrack = new HashMap<>();
            // Callers already waiting on the current future keep waiting. The driver sees the
            // epoch change, rescans and completes that same future.
            built = false;
            epoch++;
            // When no build is running, the old future may already be completed, so a fresh one is
            // needed or the next read would return at once on an empty index.
            if (journal == null) {
                // Nobody driving a build: reset here. During a build the driver rescans and
                // completes the pending future itself.
                ready = new CompletableFuture<>();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Builds the index synchronously (best effort - a failure only loses the optimisation). */
    public void warm() {
        long started = System.nanoTime();
        try {
            ensureBuilt();
            log.debug("Alternatives cache index warm-up done in {} ms", (System.nanoTime() - started) / 1_000_000L);
        } catch (RuntimeException e) {
            log.debug("Alternatives cache index warm-up skipped: {}", e.toString());
        }
    }

    /**
     * {@link #warm} on a daemon thread, so the rebuild overlaps the caller's work instead of delaying
     * it - callers that need the index simply join the same build through the read methods.
     */
    public void warmAsync() {
        try {
            // The thread is a daemon, so a slow scan never keeps the JVM alive. Failures inside
            // warm are already caught and logged there.
            Thread.ofPlatform().name("alternatives-index-warm").daemon(true).start(this::warm);
        } catch (RuntimeException e) {
            log.debug("Alternatives cache index warm-up not started: {}", e.toString());
        }
    }

    /** @return the number of distinct library tracks having cached alternatives. */
    public int trackCount() {
        ensureBuilt();
        lock.readLock().lock();
        try {
            return keysByTrack.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    boolean isBuilt() {
        return built;
    }

    private void ensureBuilt() {
        if (built) {
            return;
        }
        lock.writeLock().lock();
        final CompletableFuture<Void> waitFor;
        final boolean driver;
        final long startEpoch;
        try {
            // The second check happens under the lock, so only one caller creates the journal and
            // becomes the driver.
            if (built) {
                return;
            }
            // The future is captured under the lock, so a waiter joins the build that was current
            // when it arrived, even if invalidate later swaps the field.
            waitFor = ready;
            driver = journal == null;
            if (driver) {
                journal = new ArrayList<>();
            }
            startEpoch = epoch;
        } finally {
            lock.writeLock().unlock();
        }
        if (driver) {
            buildAndSwap(startEpoch);
        }
        // The scan runs with no index lock held; notifications arriving meanwhile go to the journal.
        waitFor.join();
    }

    private void buildAndSwap(long startEpoch) {
        long started = System.nanoTime();
        long scanEpoch = startEpoch;
        Scan scan;
        try {
            while (true) {
                Scan candidate = scan();
                lock.writeLock().lock();
                try {
                    // A scan that started before an invalidate may include files that were since
                    // purged, so it is thrown away.
                    if (epoch != scanEpoch) {
                        // An invalidation happened during the scan: rescan from a clean journal.
                        scanEpoch = epoch;
                        // The rescan reads everything again, so changes journalled earlier would
                        // be stale and are dropped.
                        journal = new ArrayList<>();
                        continue;
                    }
                    tracksByKey = candidate.tracksByKey;
                    keysByTrack = candidate.keysByTrack;
                    // Journal entries are replayed in arrival order over the fresh scan, and the
                    // last change for a track wins. A write replaces the track's keys; a null
                    // change removes the track.
                    for (Change change : journal) {
                        removeKeys(tracksByKey, keysByTrack, change.trackId());
                        if (change.keys() != null) {
                            addKeys(tracksByKey, keysByTrack, change.trackId(), change.keys());
                        }
                    }
                    journal = null;
                    built = true;
                    // This completes the captured future even after a rescan, because invalidate
                    // does not replace the future while a journal exists.
                    ready.complete(null);
                    scan = candidate;
                    break;
                } finally {
                    lock.writeLock().unlock();
                }
            }
        } catch (RuntimeException | Error e) {
            // Fail this turn's callers but leave the index rebuildable for the next read.
            lock.writeLock().lock();
            try {
                journal = null;
                CompletableFuture<Void> failed = ready;
                // A new future is created before the old one is failed, so the next read starts a
                // new build instead of rethrowing this failure.
                ready = new CompletableFuture<>();
                failed.completeExceptionally(e);
            } finally {
                lock.writeLock().unlock();
            }
            throw e;
        }
        log.debug("Alternatives cache index built: {} sidecars, {} hit keys in {} ms", scan.sidecars(),
                scan.tracksByKey().size(), (System.nanoTime() - started) / 1_000_000L);
    }

    private Scan scan() {
        Map<String, Set<String>> byKey = new HashMap<>();
        Map<String, Set<String>> byTrack = new HashMap<>();
        List<String> trackIds = store.trackIds();
        for (String trackId : trackIds) {
            // scanStep runs before each read so tests can fire notifications or invalidations in
            // the middle of a scan.
            scanStep.run();
            Optional<AlternativesSidecar> sidecar = store.read(trackId);
            if (sidecar.isEmpty()) {
                continue;
            }
            addKeys(byKey, byTrack, trackId, keysIn(sidecar.get()));
        }
        return new Scan(byKey, byTrack, trackIds.size());
    }

    /** Swaps a written track's keys in (journalled while a build is in progress). */
    private void onWritten(String trackId, AlternativesSidecar sidecar) {
        Set<String> keys = keysIn(sidecar);
        lock.writeLock().lock();
        try {
            if (journal != null) {
                journal.add(new Change(trackId, keys));
                return;
            }
            // Before the first build there is nothing to patch; the future scan will pick up this
            // file from disk.
            if (!built) {
                return;
            }
            removeKeys(tracksByKey, keysByTrack, trackId);
            addKeys(tracksByKey, keysByTrack, trackId, keys);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** The hit keys held in a sidecar, across all its sources. */
    private static Set<String> keysIn(AlternativesSidecar sidecar) {
        Set<String> keys = new HashSet<>();
        for (AlternativesSidecar.SourceEntry entry : sidecar.sources().values()) {
            for (AlternativeHit hit : entry.hits()) {
                keys.add(hit.dismissalKey());
            }
        }
        return keys;
    }

    private static void addKeys(Map<String, Set<String>> byKey, Map<String, Set<String>> byTrack, String trackId,
            Set<String> keys) {
        // A track with no hits is not stored at all, so trackCount only counts tracks that have at
        // least one hit key.
        if (keys.isEmpty()) {
            return;
        }
        byTrack.put(trackId, new HashSet<>(keys));
        for (String key : keys) {
            byKey.computeIfAbsent(key, k -> new HashSet<>()).add(trackId);
        }
    }

    private static void removeKeys(Map<String, Set<String>> byKey, Map<String, Set<String>> byTrack, String trackId) {
        Set<String> old = byTrack.remove(trackId);
        if (old == null) {
            return;
        }
        for (String key : old) {
            Set<String> tracks = byKey.get(key);
            if (tracks != null) {
                tracks.remove(trackId);
                // Empty key sets are dropped so the map does not fill up with keys that no longer
                // point to any track.
                if (tracks.isEmpty()) {
                    byKey.remove(key);
                }
            }
        }
    }
}
