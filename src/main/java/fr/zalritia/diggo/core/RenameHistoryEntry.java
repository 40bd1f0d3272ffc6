package fr.zalritia.diggo.core;

import java.nio.file.Path;
import java.time.Instant;

/**
 * One applied rename batch in the history store.
 */
public record RenameHistoryEntry(
        Path file,
        Instant appliedAt,
        int moveCount) {
}
