package fr.zalritia.diggo.core.readiness;

import fr.zalritia.diggo.core.LowBitrateDeezerDismissalStore;
import fr.zalritia.diggo.lib.LibraryFileHealth;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.Track;

import java.util.Set;
import java.util.function.Predicate;

/**
 * The probes the per-track readiness check needs on top of the track's own
 * fields: file presence on disk, the duplicate-id set, the audio-quality
 * verdict (which honours dismissals), and the artwork-missing set.
 *
 * <p>All probes default to "never flagged" when supplied as {@code null}, so
 * callers and tests can stub only what they exercise.
 */
public record TrackReadinessProbe(Predicate<Track> fileMissing,
                                  Predicate<Track> lowQuality,
                                  Predicate<String> duplicate,
                                  Predicate<String> missingArtwork) {

    public TrackReadinessProbe {
        // Null probes default to never flagged, so callers can pass only the probes they need.
        fileMissing = fileMissing != null ? fileMissing : t -> false;
        lowQuality = lowQuality != null ? lowQuality : t -> false;
        duplicate = duplicate != null ? duplicate : id -> false;
        missingArtwork = missingArtwork != null ? missingArtwork : id -> false;
    }

    /**
     * Production probe set. {@code duplicateIds} is the fixed duplicate set;
     * {@code missingArtworkIds} the artwork-missing set. File presence and the
     * quality verdict (with dismissals) are read per track at evaluation time.
     */
    public static TrackReadinessProbe of(final Set<String> duplicateIds,
                                         final Set<String> missingArtworkIds) {
        // The given sets are used directly, not copied, so later changes to them show through the
        // probe.
        final Set<String> dupes = duplicateIds == null ? Set.of() : duplicateIds;
        final Set<String> noArt = missingArtworkIds == null ? Set.of() : missingArtworkIds;
        return new TrackReadinessProbe(
                LibraryFileHealth::isMissing,
                t -> AudioQuality.of(t).isLow()
                        && !LowBitrateDeezerDismissalStore.get().isDismissed(t.id()),
                dupes::contains,
                noArt::contains);
    }
}
