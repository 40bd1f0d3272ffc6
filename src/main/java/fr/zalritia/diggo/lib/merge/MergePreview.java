package fr.zalritia.diggo.lib.merge;

import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;

/**
 * What a merge would look like, as a side-by-side (read-only) view of the
 * library's state for the pair — cues and the per-pair playlist intersection.
 * Built by {@link DuplicateMerger#preview} without performing any write.
 */
public record MergePreview(
        Track kept,
        Track removed,
        List<Cue> keptCues,
        List<Cue> removedCues,
        List<PlaylistRef> sharedPlaylists,
        List<PlaylistRef> removedOnlyPlaylists) {

    /** True if both tracks have at least one cue. */
    public boolean hasCueConflict() {
        // A conflict needs cues on both sides; when one side is empty there is nothing to
        // reconcile.
        return !keptCues.isEmpty() && !removedCues.isEmpty();
    }

    /** Recommended cue strategy: the duplicate's cues only when the kept track has none. */
    public CueStrategy defaultCueStrategy() {
        // Example: kept has 0 cues and removed has 3, so KEEP_REMOVED. Kept has 2 and removed has
        // 0 or 5, so KEEP_KEPT. Both empty also gives KEEP_KEPT.
        return keptCues.isEmpty() && !removedCues.isEmpty()
                ? CueStrategy.KEEP_REMOVED
                : CueStrategy.KEEP_KEPT;
    }
}
