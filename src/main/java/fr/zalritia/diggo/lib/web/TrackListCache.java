/*
 * Keeps one shared list of library tracks between calls. The first allTracks call asks the library
 * and stores the result. Later calls return that same list until invalidate clears it or replace
 * swaps in another.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple in-memory Diggo cache of all library tracks, loaded lazily and dropped on {@link #invalidate()}.
 */
final class TrackListCache {

    private static final Logger log = LoggerFactory.getLogger(TrackListCache.class);

    private final TrackLibrary library;
    /**
     * Volatile so a list written under the lock is seen by the lock-free read in allTracks; null
     * means nothing is loaded.
     */
    private volatile List<Track> cached;

    TrackListCache(TrackLibrary library) {
        this.library = library;
    }

    List<Track> allTracks() {
        List<Track> snapshot = cached;
        if (snapshot != null) {
            log.trace("TrackListCache hit ({} tracks)", snapshot.size());
            return snapshot;
        }
        synchronized (this) {
            // Re-read under the lock because another thread may have loaded the list while this
            // one waited, so concurrent first callers do not each ask the library.
            snapshot = cached;
            if (snapshot != null) {
                log.trace("TrackListCache hit after lock ({} tracks)", snapshot.size());
                return snapshot;
            }
            long t0 = System.nanoTime();
            snapshot = library.tracks();
            cached = snapshot;
            // Elapsed nanoseconds divided by 1_000_000 give whole milliseconds; for example,
            // 2_500_000 ns becomes 2.
            if (log.isDebugEnabled()) {
                log.debug(
                        "Loaded {} tracks in {} in Diggo cache",
                        snapshot.size(),
                        DurationFormat.formatElapsed((System.nanoTime() - t0) / 1_000_000L));
            }
            return snapshot;
        }
    }

    synchronized void invalidate() {
        cached = null;
    }

    synchronized void replace(List<Track> tracks) {
        cached = tracks;
    }
}
