package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Library-size-proportional background work: the per-track cleanup probes
 * plus the exact embedded-artwork scan.
 *
 * <p>A handle drives:</p>
 * <ul>
 *   <li>probe computation and reuse through a {@link CleanupProbeCache};</li>
 *   <li>embedded artwork scanning on a virtual thread. Rescan requests made
 *       while a scan runs are coalesced into one follow-up pass; the missing
 *       count stays unknown until a pass settles, and {@link #awaitArtwork()}
 *       blocks until the current scan ends.</li>
 * </ul>
 */
public final class LibraryWarmup implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(LibraryWarmup.class);

    /** Exact per-track status application for the local search rows. */
    @FunctionalInterface
    public interface ArtworkApplier {

        void apply(Map<String, Boolean> artworkById) throws IOException;
    }

    private final CleanupProbeCache probes;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Empty means the count is unknown; readers treat that as "not settled" rather than as zero.
     */
    private final AtomicReference<OptionalInt> artworkMissing = new AtomicReference<>(OptionalInt.empty());

    private final Map<String, Boolean> artworkById = new ConcurrentHashMap<>();

    private final Object artworkLock = new Object();

    private volatile ArtworkApplier artworkApplier = ignored -> { };

    private volatile Predicate<Track> hasArtwork = track -> !ArtworkLoader.isMissingArtwork(track);

    private volatile List<Track> artworkTracks = List.of();

    /**
     * Reassigned only in requestArtworkRescan, so awaitArtwork joins the most recently launched
     * job.
     */
    private CompletableFuture<Void> artworkJob = CompletableFuture.completedFuture(null);

    /**
     * Both flags are read and written only under artworkLock; together they coalesce rescans so at
     * most one scan loop runs at a time.
     */
    private boolean artworkScanRunning;

    private boolean artworkScanQueued;

    /** A warmup with a fresh, empty probe cache. */
    public LibraryWarmup() {
        this(new CleanupProbeCache());
    }

    /** A warmup sharing an existing probe cache. */
    public LibraryWarmup(CleanupProbeCache probes) {
        this.probes = probes;
    }

    /** Cached live cleanup facts for the CURRENT library. */
    public CleanupProbeCache probes() {
        return probes;
    }

    /** The settled exact missing count, empty while the scan runs. */
    public OptionalInt artworkMissing() {
        return artworkMissing.get();
    }

    /** True once an artwork scan for the CURRENT library has settled. */
    public boolean artworkReady() {
        // The exact count reported by the applied scan is the public settled signal.
        return artworkMissing.get().isPresent();
    }

    /**
     * The subset of {@code candidates} that the latest settled artwork scan
     * found without artwork. Ids the scan never saw are left out.
     *
     * <p>Empty unless a scan has settled.
     */
    public Set<String> missingArtworkAmong(Collection<String> candidates) {
        if (!artworkReady() || candidates == null || candidates.isEmpty()) {
            return Set.of();
        }
        Set<String> missing = new HashSet<>();
        for (String id : candidates) {
            if (id == null) {
                continue;
            }
            Boolean present = artworkById.get(id);
            if (present != null && !present) {
                missing.add(id);
            }
        }
        return Set.copyOf(missing);
    }

    /**
     * Schedules background work for a NEW library view: the probes refresh
     * and the artwork scan relaunches over {@code tracks}.
     */
    public void start(Supplier<CleanupParallelGatherer.Facts> probeComputer, List<Track> tracks,
                      ArtworkApplier artworkApplier) {
        start("", probeComputer, tracks, artworkApplier,
                track -> !ArtworkLoader.isMissingArtwork(track));
    }

    /**
     * Keyed variant: refreshes the probe cache under {@code probeKey} (see
     * {@link CleanupProbeCache#refresh(String, Supplier)}). The overloads
     * without a key use the empty key.
     */
    public void start(String probeKey, Supplier<CleanupParallelGatherer.Facts> probeComputer, List<Track> tracks,
                      ArtworkApplier artworkApplier) {
        start(probeKey, probeComputer, tracks, artworkApplier,
                track -> !ArtworkLoader.isMissingArtwork(track));
    }

    /** Test seam: inject the artwork source instead of reading real ID3 tags. */
    public void start(Supplier<CleanupParallelGatherer.Facts> probeComputer, List<Track> tracks,
                      ArtworkApplier artworkApplier, Predicate<Track> hasArtwork) {
        start("", probeComputer, tracks, artworkApplier, hasArtwork);
    }

    /** Test seam for keyed probe facts and injected artwork source. */
    public void start(String probeKey, Supplier<CleanupParallelGatherer.Facts> probeComputer,
                      List<Track> tracks, ArtworkApplier artworkApplier, Predicate<Track> hasArtwork) {
        this.artworkApplier = artworkApplier;
        this.hasArtwork = hasArtwork;
        probes.refresh(probeKey, probeComputer);
        requestArtworkRescan(tracks);
    }

    /** Waits for the exact scan currently in progress or most recently launched. */
    public void awaitArtwork() {
        artworkJob.join();
    }

    /**
     * Relaunches the artwork scan over {@code tracks}. While a scan runs, the
     * request is queued and served by one more pass once it ends.
     */
    public void requestArtworkRescan(List<Track> tracks) {
        // The list is copied before locking; a queued request only sets a flag, and the running
        // loop picks up this latest list on its next pass.
        List<Track> copy = tracks == null ? List.of() : List.copyOf(tracks);
        synchronized (artworkLock) {
            // The count is cleared before the new list is published, so no caller can read an old
            // count as if it belonged to the new tracks.
            artworkMissing.set(OptionalInt.empty());
            artworkTracks = copy;
            if (artworkScanRunning) {
                artworkScanQueued = true;
                return;
            }
            artworkScanRunning = true;
        }
        artworkJob = CompletableFuture.runAsync(this::runArtworkScans, executor);
    }

    /** Applies one exact change without invalidating the full scan. */
    public void refreshArtworkFor(Track track, boolean present) {
        if (track == null || track.id() == null) {
            return;
        }
        // An incremental update needs a settled baseline that already knows this id, otherwise the
        // counter would drift, so a full rescan runs instead.
        if (!artworkReady() || !artworkById.containsKey(track.id())) {
            // No settled status for this id: rescan the current tracks.
            requestArtworkRescan(artworkTracks);
            return;
        }
        Boolean previous = artworkById.put(track.id(), present);
        // A null previous value counts as absent, so flipping from missing to present lowers the
        // count by one and the reverse raises it.
        boolean wasPresent = previous != null && previous;
        if (wasPresent != present) {
            int missing = artworkMissing.get().orElse(0) + (present ? -1 : 1);
            // The count is floored at 0 so repeated updates can never publish a negative number.
            artworkMissing.set(OptionalInt.of(Math.max(0, missing)));
        }
        try {
            artworkApplier.apply(Map.of(track.id(), present));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Unable to apply exact artwork to search index", e);
        }
    }

    /** Drops a deleted track from the scanned baseline and exact counter. */
    public void removeArtworkTrack(String id) {
        if (id == null || !artworkReady()) {
            return;
        }
        Boolean previous = artworkById.remove(id);
        // Only a track known to be missing lowers the counter; removing a track that had artwork
        // leaves the count as it is.
        if (previous != null && !previous) {
            artworkMissing.set(OptionalInt.of(Math.max(0, artworkMissing.get().orElse(0) - 1)));
        }
    }

    /**
     * Reads embedded artwork for every track and republishes the exact
     * searchable status, returning the exact missing count.
     */
    public OptionalInt scanArtwork(List<Track> tracks) {
        return scanArtwork(tracks, artworkApplier, hasArtwork);
    }

    public OptionalInt scanArtwork(List<Track> tracks, ArtworkApplier applier, Predicate<Track> hasArtwork) {
        long started = System.currentTimeMillis();
        List<Track> safe = tracks == null ? List.of() : tracks;
        Map<String, Boolean> byId = new LinkedHashMap<>();
        int missing = 0;
        for (Track track : safe) {
            if (track.id() == null) {
                continue;
            }
            boolean present = hasArtwork.test(track);
            byId.put(track.id(), present);
            if (!present) {
                missing++;
            }
        }
        try {
            // The applier runs before the in-memory map is replaced, so if it fails the previous
            // statuses stay and the count stays empty.
            applier.apply(byId);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Unable to apply exact artwork to search index", e);
        }
        // The map is cleared and refilled, so ids absent from this pass are dropped; readers may
        // briefly see a partial map while it refills.
        OptionalInt result = OptionalInt.of(missing);
        synchronized (artworkLock) {
            if (!artworkScanQueued) {
                artworkById.clear();
                artworkById.putAll(byId);
                artworkMissing.set(result);
            }
        }
        log.debug("Artwork exact scan: {} missing of {} in {}", missing, safe.size(),
                DurationFormat.formatElapsed(System.currentTimeMillis() - started));
        return result;
    }

    /** Back to "unknown" until the next scan settles. */
    public void invalidateArtwork() {
        artworkMissing.set(OptionalInt.empty());
    }

    @Override
    public void close() {
        artworkJob.cancel(true);
        executor.close();
        probes.close();
        artworkById.clear();
        artworkMissing.set(OptionalInt.empty());
    }

    private void runArtworkScans() {
        try {
            while (true) {
                List<Track> tracks;
                synchronized (artworkLock) {
                    // The queued flag is cleared and the track list read under the same lock, so a
                    // request arriving after this point triggers one more pass.
                    artworkScanQueued = false;
                    tracks = artworkTracks;
                }
                // Unknown until this pass settles.
                artworkMissing.set(OptionalInt.empty());
                try {
                    scanArtwork(tracks);
                } catch (RuntimeException e) {
                    log.warn("Artwork exact scan failed: {}", e.getMessage());
                }
                synchronized (artworkLock) {
                    // Clearing the running flag under the lock means any later request starts a
                    // new job rather than being queued with no loop left to serve it.
                    if (!artworkScanQueued) {
                        artworkScanRunning = false;
                        return;
                    }
                }
            }
        } catch (RuntimeException e) {
            // If logging or the lock code throws, the running flag is still reset, so future
            // rescans are not blocked forever.
            synchronized (artworkLock) {
                artworkScanRunning = false;
            }
            throw e;
        }
    }
}
