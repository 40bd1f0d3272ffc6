package fr.zalritia.diggo.lib.merge;

import fr.zalritia.diggo.lib.metadata.MetadataDecision;

import java.util.List;

/**
 * One decision describing how to merge a duplicate pair:
 * <ul>
 *   <li>{@link #preview}: the pair display from {@link DuplicateMerger#preview}.</li>
 *   <li>{@link #cueStrategy}: the chosen {@link CueStrategy}.</li>
 *   <li>{@link #metadataDecisions}: one {@link MetadataDecision} per conflicting
 *       metadata field. Empty when there are no conflicts / when the pair
 *       hasn't been reviewed metadata-wise.</li>
 * </ul>
 */
public record TrackMergeDecision(
        MergePreview preview,
        CueStrategy cueStrategy,
        List<MetadataDecision> metadataDecisions) {

    /** Convenience: no metadata-review decisions. */
    public TrackMergeDecision(MergePreview preview, CueStrategy cueStrategy) {
        // An empty list means "no metadata review", not "review found no conflicts"; the two are
        // indistinguishable here.
        this(preview, cueStrategy, List.of());
    }

    /**
     * Ids are taken from the preview, so a decision cannot name tracks other than the ones
     * previewed.
     */
    public String keepId() {
        return preview.kept().id();
    }

    public String removeId() {
        return preview.removed().id();
    }
}
