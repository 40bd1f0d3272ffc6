package fr.zalritia.diggo.core.download.batch;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Consistent view of a batch's progression, produced by {@link BatchStore#snapshot},
 * with the progress figures derived from it.
 */
public record BatchSnapshot(
        int itemCount,
        BatchCounters counters,
        List<BatchFailure> failures,
        List<String> importedIds,
        Map<BatchStage, String> latestTitles,
        Map<BatchStage, Integer> inProgress
) {

    public BatchSnapshot {
        // Copies detach the snapshot from the State's mutable collections; null elements or keys
        // would be rejected here.
        failures = List.copyOf(failures);
        importedIds = List.copyOf(importedIds);
        latestTitles = Map.copyOf(latestTitles);
        inProgress = Map.copyOf(inProgress);
    }

    /**
     * Title of the most recent track recorded at a stage.
     *
     * @param stage queried stage
     * @return title of the stage's last recorded track, empty before any
     */
    public Optional<String> latestTitle(BatchStage stage) {
        return Optional.ofNullable(latestTitles.get(stage));
    }

    /**
     * Tracks waiting at a stage: downloaded or cached tracks not yet imported,
     * imported tracks not yet analysed. Downloads are reported as 0.
     *
     * @param stage queried stage
     * @return number of tracks waiting at the stage, 0 when unknown
     */
    public int inProgress(BatchStage stage) {
        return inProgress.getOrDefault(stage, 0);
    }

    /**
     * Number of tracks not yet settled. A cached track still goes through the
     * import, so it is settled once imported or failed.
     *
     * @return {@code max(0, itemCount - imported - skipped - failed)}
     */
    public int remainingCount() {
        // Clamped at zero in case a track is counted both imported and failed, which the store
        // does not prevent.
        return Math.max(0, itemCount - counters.imported() - counters.skipped()
                - counters.failed());
    }

    /**
     * Completion percentage, in {@code [0, 100]}; 100 when nothing remains,
     * including for an empty batch.
     *
     * @return progression percentage truncated to the integer
     */
    public int progressPercent() {
        int remaining = remainingCount();
        if (remaining == 0) {
            return 100;
        }
        // Reached only with remaining > 0, so itemCount is positive; e.g. 10 items with 3
        // remaining gives 70.
        return (itemCount - remaining) * 100 / itemCount;
    }
}
