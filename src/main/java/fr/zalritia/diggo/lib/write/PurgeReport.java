package fr.zalritia.diggo.lib.write;

import java.util.List;

/**
 * Result of a purge: how many entities were purged, how many files were
 * moved, how many files were absent, and any per-track failures.
 */
public record PurgeReport(int purged,
                          int filesMoved,
                          int filesAbsent,
                          List<String> failures) {

    /** True when no failures were recorded. */
    public boolean isFullSuccess() {
        // Counts are not considered; an empty failure list is enough for success.
        return failures.isEmpty();
    }
}
