/*
 * Bundles the cleanup dashboard, a track count and an inclusion setting; construction rejects a
 * null dashboard, turns a null inclusion into ALL and clamps negative counts to zero.
 */
package fr.zalritia.diggo.core.tools;

import fr.zalritia.diggo.core.cleaning.CleaningDashboard;
import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;

import java.util.Objects;

/**
 * Cleanup dashboard state shared with the tools.
 */
public record CleanupToolSnapshot(CleaningDashboard dashboard, int trackCount,
                                  DiggoscoreInclusion inclusion) {
    public CleanupToolSnapshot {
        Objects.requireNonNull(dashboard, "dashboard");
        inclusion = inclusion != null ? inclusion : DiggoscoreInclusion.ALL;
        if (trackCount < 0) {
            trackCount = 0;
        }
    }
}
