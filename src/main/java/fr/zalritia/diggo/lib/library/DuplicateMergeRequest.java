package fr.zalritia.diggo.lib.library;

import fr.zalritia.diggo.lib.merge.TrackMergeDecision;

import java.nio.file.Path;
import java.util.List;

/**
 * Merge payload for duplicate resolution.
 *
 * <p>{@code keptTrackId} and {@code mergeArtworkJpeg} are optional and may be {@code null}.</p>
 */
public record DuplicateMergeRequest(
        List<TrackMergeDecision> decisions,
        Path trashDir,
        String keptTrackId,
        byte[] mergeArtworkJpeg
) {
    /**
     * Convenience form with no kept track id and no merge artwork.
     */
    public DuplicateMergeRequest(List<TrackMergeDecision> decisions, Path trashDir) {
        this(decisions, trashDir, null, null);
    }
}
