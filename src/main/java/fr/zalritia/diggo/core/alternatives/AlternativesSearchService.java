package fr.zalritia.diggo.core.alternatives;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.alternatives.AlternativeHit;
import fr.zalritia.diggo.lib.alternatives.AlternativeHits;
import fr.zalritia.diggo.lib.alternatives.AlternativesCacheEvictor;
import fr.zalritia.diggo.lib.alternatives.AlternativesCacheIndex;
import fr.zalritia.diggo.lib.alternatives.AlternativesResult;
import fr.zalritia.diggo.lib.alternatives.AlternativesSidecar;
import fr.zalritia.diggo.lib.alternatives.AlternativesSidecarStore;
import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.alternatives.AlternativesSourceOrder;
import fr.zalritia.diggo.lib.alternatives.SeenAlsoFinder;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.PluginsSettings;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the configured {@link AlternativesSource}s for one track and persists the per-source
 * outcomes as an {@link AlternativesSidecar} in the sidecar store.
 *
 * <p>Semantics of a source run:
 * <ul>
 *   <li>every outcome of a completed source run is persisted;</li>
 *   <li>a source run interrupted through the cancel flag persists nothing.</li>
 * </ul>
 * On-demand calls ({@link #search(Track, BooleanSupplier)}) re-run every source and overwrite its
 * entry; {@link #searchSource} runs a single source.
 *
 * <p>The search is best-effort: any {@link Throwable} raised by a source is turned into an
 * {@code ERROR} outcome, so one buggy provider never aborts the chain.
 */
public final class AlternativesSearchService {

    private static final Logger log = LoggerFactory.getLogger(AlternativesSearchService.class);

    private final AlternativesSidecarStore store;
    private final AlternativesCacheIndex index;
    private final Supplier<List<AlternativesSource>> sources;
    private final IntSupplier maxPercentOfFreeDisk;
    private final Clock clock;

    // A handful of stripes serializing the per-track read-merge-write, so two sources of the same
    // track finishing nearly at the same time both survive in the sidecar.
    private static final int LOCK_STRIPES = 16;
    /**
     * One lock object per stripe; tracks whose id hashes to the same stripe share a lock, so the
     * stripe count bounds memory at the cost of occasional contention between unrelated tracks.
     */
    private final Object[] locks = new Object[LOCK_STRIPES];

    /**
     * @param sources                  the configured alternatives sources, evaluated per call so a
     *                                 settings change takes effect without a rebuild
     * @param maxPercentOfFreeDisk     percentage of the free disk the cache may grow to, evaluated
     *                                 per eviction so a settings change takes effect without a rebuild
     * @param clock                    the clock stamping sidecars, entries and evictions
     */
    public AlternativesSearchService(AlternativesSidecarStore store,
                                     Supplier<List<AlternativesSource>> sources,
                                     IntSupplier maxPercentOfFreeDisk,
                                     Clock clock) {
        this.store = Objects.requireNonNull(store, "store");
        this.index = new AlternativesCacheIndex(store);
        this.sources = Objects.requireNonNull(sources, "sources");
        this.maxPercentOfFreeDisk = Objects.requireNonNull(maxPercentOfFreeDisk, "maxPercentOfFreeDisk");
        this.clock = Objects.requireNonNull(clock, "clock");
        // Every stripe must hold its own object before any lockOf call, or synchronized would hit
        // a null slot.
        for (int i = 0; i < LOCK_STRIPES; i++) {
            locks[i] = new Object();
        }
    }

    /** The cached sidecar for a track, empty when none is stored. */
    public Optional<AlternativesSidecar> cached(String trackId) {
        return store.read(trackId);
    }

    /**
     * The "Seen also" section for a track. The result carries the hit groups and the hidden-hit
     * count; it is empty when the track has no sidecar or the computation fails.
     *
     * @param own the current track's sidecar, already read by the caller
     * @param dismissedKeys identifiers the user hid from lists, also masked here
     */
    public SeenAlsoFinder.Result seenAlso(Track current, Optional<AlternativesSidecar> own,
                                          Set<String> dismissedKeys) {
        // A null Optional is handled like an empty one.
        if (own == null || own.isEmpty()) {
            return SeenAlsoFinder.Result.none();
        }
        try {
            SeenAlsoFinder.Result result = SeenAlsoFinder.find(current, own.get(), store, index,
                    dismissedKeys, id -> PluginsSettings.offers(id, ExternalCapability.ALTERNATIVES));
            int hits = result.groups().stream().mapToInt(group -> group.hits().size()).sum();
            log.debug("seen-also for track {}: {} related track(s), {} hit(s), {} hidden",
                    current.id(), result.groups().size(), hits, result.hiddenCount());
            return result;
        } catch (RuntimeException e) {
            // Seen-also is secondary: degrade to empty instead of failing the caller.
            log.debug("Seen-also computation skipped for track {}: {}", current.id(), e.toString());
            return SeenAlsoFinder.Result.none();
        }
    }

    /** Deletes the sidecar: the next manual search starts from scratch. */
    public void clear(String trackId) {
        store.delete(trackId);
    }

    /** The configured chain in source order. */
    public List<AlternativesSource> plan() {
        return AlternativesSourceOrder.sorted(sources.get(), AlternativesSource::id);
    }

    /**
     * Runs a single source, deduplicates its hits, and persists its entry. Returns the recorded
     * entry, empty when nothing was persisted: the track id is not a valid cache path, or the run
     * was cancelled.
     */
    public Optional<AlternativesSidecar.SourceEntry> searchSource(Track track,
                                                                  AlternativesSource source,
                                                                  BooleanSupplier cancelled) {
        try {
            // Only called for its validation side effect: an invalid id throws here, before the
            // source does any work.
            store.file(track.id());
        } catch (IllegalArgumentException e) {
            log.warn("Alternatives search skipped for track {}: {}", track.id(), e.getMessage());
            return Optional.empty();
        }
        if (cancelled.getAsBoolean()) {
            return Optional.empty();
        }
        long sourceStarted = System.nanoTime();
        AlternativesResult result = runSource(source, track, cancelled);
        // A cancel during the source run drops its result, so a partial outcome is never recorded.
        if (cancelled.getAsBoolean()) {
            return Optional.empty();
        }
        long millis = (System.nanoTime() - sourceStarted) / 1_000_000;
        // Only an OK result keeps hits; ERROR and NOT_CONFIGURED persist an entry with an empty
        // hit list.
        List<AlternativeHit> hits = result.state() == AlternativesResult.State.OK
                // dedupe off the track lock
                ? AlternativeHits.dedupe(result.hits()) : List.of();
        logOutcome(source, track, result, hits.size(), millis);

        AlternativesSidecar.SourceEntry entry = new AlternativesSidecar.SourceEntry(
                result.state(), result.errorMessage(), clock.instant(), hits);
        synchronized (lockOf(track.id())) {
            // Checked again under the lock so a cancel arriving while waiting for the stripe still
            // persists nothing.
            if (cancelled.getAsBoolean()) {
                return Optional.empty();
            }
            // Re-read right before merging to shrink the race window against another in-flight source
            // of the same track.
            persist(track, source.id(), entry);
        }
        return Optional.of(entry);
    }

    /**
     * Per-track tail of a run: evicts the cache back under its disk cap and logs a per-track
     * summary: sources consulted, hits kept.
     */
    public void finishRun(Track track, long elapsedMillis, boolean anyStopped) {
        // Eviction runs before the summary read, so the logged counts reflect the sidecar as it
        // stands after trimming.
        evict();
        try {
            Optional<AlternativesSidecar> cached = store.read(track.id());
            // A stopped run logs only timing, since the sidecar may hold a mix of old and new
            // entries.
            if (cached.isPresent() && !anyStopped) {
                int hits = cached.get().sources().values().stream()
                        .mapToInt(entry -> entry.hits().size()).sum();
                log.debug("Alternatives search for track {}: {} sources, {} hits in {} ms",
                        track.id(), cached.get().sources().size(), hits, elapsedMillis);
            } else {
                log.debug("Alternatives search of track {} ended in {} ms, stopped: {}",
                        track.id(), elapsedMillis, anyStopped);
            }
        } catch (RuntimeException e) {
            // The sidecar read is cosmetic; telemetry must not break the caller.
            log.debug("Alternatives run summary skipped for track {}: {}", track.id(), e.toString());
        }
    }

    private Object lockOf(String trackId) {
        // floorMod keeps the index in 0..15 even for a negative hashCode, where % would yield a
        // negative index.
        return locks[Math.floorMod(trackId.hashCode(), LOCK_STRIPES)];
    }

    private void persist(Track track, String sourceId, AlternativesSidecar.SourceEntry entry) {
        Map<String, AlternativesSidecar.SourceEntry> merged = new LinkedHashMap<>();
        // The read happens inside the caller's stripe lock, so entries written by other sources of
        // the same track are merged, not overwritten.
        store.read(track.id()).ifPresent(current -> merged.putAll(current.sources()));
        merged.put(sourceId, entry);
        // The sidecar is always rewritten in source order, whatever order the sources finished in.
        writeQuietly(track, new AlternativesSidecar(
                1, clock.instant(), ordered(merged)));
    }

    private static Map<String, AlternativesSidecar.SourceEntry> ordered(
            Map<String, AlternativesSidecar.SourceEntry> entries) {
        Map<String, AlternativesSidecar.SourceEntry> ordered = new LinkedHashMap<>();
        for (String id : AlternativesSourceOrder.sorted(entries.keySet(), id -> id)) {
            ordered.put(id, entries.get(id));
        }
        return ordered;
    }

    /**
     * Runs the on-demand search: re-runs every source of the chain, each one persisting its entry.
     * Returns the resulting sidecar, or empty when a source run was interrupted or the track id is
     * not a valid cache path.
     */
    public Optional<AlternativesSidecar> search(Track track, BooleanSupplier cancelled) {
        try {
            // Resolves the cache path: also turns away an invalid track id before any work is done.
            store.file(track.id());
        } catch (IllegalArgumentException e) {
            log.warn("Alternatives search skipped for track {}: {}", track.id(), e.getMessage());
            return Optional.empty();
        }
        long started = System.nanoTime();
        List<AlternativesSource> run = plan();
        Map<String, AlternativesSidecar.SourceEntry> entries = new LinkedHashMap<>();
        for (AlternativesSource source : run) {
            Optional<AlternativesSidecar.SourceEntry> entry = searchSource(track, source, cancelled);
            // One interrupted source ends the whole on-demand search; entries already persisted by
            // earlier sources stay on disk.
            if (entry.isEmpty()) {
                return Optional.empty();
            }
            entries.put(source.id(), entry.get());
        }
        AlternativesSidecar sidecar = new AlternativesSidecar(
                1, clock.instant(), ordered(entries));
        // With no source, nothing was persisted yet: write the empty sidecar.
        if (run.isEmpty()) {
            writeQuietly(track, sidecar);
        }
        // Reached only when no source was interrupted, hence anyStopped is false.
        finishRun(track, (System.nanoTime() - started) / 1_000_000, false);
        return Optional.of(sidecar);
    }

    private void writeQuietly(Track track, AlternativesSidecar sidecar) {
        try {
            store.write(track.id(), sidecar);
        } catch (DiggoException e) {
            // The search succeeded; only the cache is lost. Log cleanly, never a stacktrace.
            log.warn("Could not cache the alternatives of track {}: {}", track.id(), e.getMessage());
        }
    }

    /**
     * Starts the cache index scan in the background, so a later seen-also look finds the index warm.
     */
    public void warmIndex() {
        index.warmAsync();
    }

    /**
     * Drops the in-memory index; the next look rebuilds it.
     */
    public void invalidateIndex() {
        index.invalidate();
    }

    /**
     * Keeps the cache on disk under the configured share of the free disk space. Returns what the
     * pass removed, also logged at INFO when it deleted anything. Internal trouble never propagates.
     */
    public AlternativesCacheEvictor.Result evict() {
        try {
            long cap = AlternativesCacheEvictor.capBytes(
                    AlternativesCacheEvictor.usableSpace(store.root()),
                    maxPercentOfFreeDisk.getAsInt());
            AlternativesCacheEvictor.Result result = AlternativesCacheEvictor.evict(
                    store.root(), cap, clock.instant(), index::forget);
            if (result.deletedFiles() > 0) {
                DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                        "Alternatives cache trimmed: {} files removed, {} bytes freed",
                        result.deletedFiles(), result.freedBytes());
            }
            return result;
        } catch (RuntimeException e) {
            log.debug("Alternatives cache trim skipped: {}", e.toString());
            // Failure is reported as a pass that removed nothing, so callers need no error
            // handling.
            return new AlternativesCacheEvictor.Result(0, 0L);
        }
    }

    // The fault barrier: any source bug becomes an ERROR outcome instead of a crash.
    private static AlternativesResult runSource(AlternativesSource source, Track track,
                                                BooleanSupplier cancelled) {
        try {
            AlternativesResult result = source.search(track, cancelled);
            // A source returning null is treated as an error rather than letting a null result
            // reach the dedupe and logging steps.
            return result != null ? result : AlternativesResult.error("no result");
        } catch (Throwable t) {
            // Degrade to a one-liner: the search chain must never die on a provider bug.
            // The class name is the useful, secret-free signal.
            return AlternativesResult.error(t.getClass().getSimpleName());
        }
    }

    private static void logOutcome(AlternativesSource source, Track track,
                                   AlternativesResult result, int hitCount, long millis) {
        switch (result.state()) {
            case OK -> log.debug("{} alternatives from {} for track {} in {} ms",
                    hitCount, source.id(), track.id(), millis);
            case ERROR -> log.warn("Alternatives search failed on {} for track {}: {}",
                    source.id(), track.id(), result.errorMessage());
            case NOT_CONFIGURED -> log.debug("Alternatives source {} is not configured", source.id());
            // Any other state is logged nothing.
            default -> {
            }
        }
    }
}
