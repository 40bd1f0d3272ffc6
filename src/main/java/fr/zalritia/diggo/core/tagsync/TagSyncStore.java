package fr.zalritia.diggo.core.tagsync;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The shared in-memory home of the current tag scan.
 */
public final class TagSyncStore {

    private static final TagSyncStore INSTANCE = new TagSyncStore();

    private TagSyncSnapshot snapshot;
    private boolean stale;

    public static TagSyncStore get() {
        return INSTANCE;
    }

    /** The current scan, if any. */
    public synchronized Optional<TagSyncSnapshot> snapshot() {
        return Optional.ofNullable(snapshot);
    }

    /** Replaces the snapshot with a fresh scan result (which is never stale). */
    public synchronized void replace(TagSyncSnapshot snapshot) {
        this.snapshot = snapshot;
        // A fresh scan resets staleness. The snapshot may still be partial; check complete() for
        // that.
        this.stale = false;
    }

    /** Whether the current snapshot may be outdated. False with no snapshot. */
    public synchronized boolean isStale() {
        return stale;
    }

    /**
     * Records that the current snapshot may be outdated. A no-op with no snapshot.
     */
    public synchronized void markStale() {
        if (snapshot != null) {
            // Staleness is only tracked while a snapshot exists, which keeps isStale() false after
            // clear() or before the first scan.
            stale = true;
        }
    }

    /**
     * Applies a targeted re-check to the current snapshot
     * ({@link TagSyncSnapshot#withRecheck}): the re-read tracks take their
     * fresh diffs — converged ones leave the list — and the rest are untouched.
     * Does not clear {@link #stale}, since the untouched tracks may still
     * diverge. A no-op with no snapshot.
     */
    public synchronized void applyRecheck(Map<String, List<FieldDiff>> remaining) {
        if (snapshot != null) {
            // The stale flag is left as is, because a re-check covers only some tracks.
            snapshot = snapshot.withRecheck(remaining);
        }
    }

    /** Forgets the snapshot. */
    public synchronized void clear() {
        snapshot = null;
        stale = false;
    }
}
