/*
 * A preview with no changes counts as empty even when skippedKeyNames is not empty.
 */
package fr.zalritia.diggo.lib.keys;

import java.util.List;

public record NormalizationPreview(
        List<KeyChange> changes,
        List<String> skippedKeyNames
) {
    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public int totalTracks() {
        // Sums trackCount over all changes.
        return changes.stream().mapToInt(KeyChange::trackCount).sum();
    }
}
