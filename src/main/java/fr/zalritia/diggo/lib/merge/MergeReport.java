package fr.zalritia.diggo.lib.merge;

import java.util.List;

/**
 * Outcome of a batch merge run: a per-track list of {@link MergedTrack} plus
 * any per-track {@link MergeFailure}s.
 */
public record MergeReport(List<MergedTrack> merged, List<MergeFailure> failed) {
    /**
     * An empty merged list with no failures still counts as full success.
     */
    public boolean isFullSuccess() {
        return failed.isEmpty();
    }
}
