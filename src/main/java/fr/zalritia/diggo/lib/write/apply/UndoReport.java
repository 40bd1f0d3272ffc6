package fr.zalritia.diggo.lib.write.apply;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/**
 * Result of undoing a {@link MoveReport}: the moves put back ({@link #reverted}),
 * the move that could not be put back, if any ({@link #failed}), the preflight
 * {@link #driftCheck}, the timing and batch size, and the manifest of the undone
 * apply, an undo manifest and the database backup (each {@code null} when there is none).
 */
public record UndoReport(Path appliedManifest,
                         Path undoManifest,
                         Path backupPath,
                         Instant startedAt,
                         Instant finishedAt,
                         int batchSize,
                         List<AppliedMove> reverted,
                         List<ApplyFailure> failed,
                         DriftCheck driftCheck) {

    /** True when every move was put back. */
    public boolean isFullSuccess() {
        // Only failures count, so an undo that reverted nothing and failed nothing still reports
        // full success.
        return failed.isEmpty();
    }
}
