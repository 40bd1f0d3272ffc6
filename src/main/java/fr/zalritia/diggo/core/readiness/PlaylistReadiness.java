package fr.zalritia.diggo.core.readiness;

import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Readiness result for one playlist (or the aggregation of several): a
 * per-track cell matrix plus the track-level criteria, each with its own
 * pass/total count.
 *
 * <p>Criteria excluded by the active inclusion are still returned, flagged as
 * not included, but excluded checks never make a track fail, so {@link #ready}
 * is computed against the active inclusion only.
 */
public record PlaylistReadiness(List<Cell> cells,
                                int total,
                                int ready,
                                List<Criterion> criteria) {

    /**
     * Matrix-cell state for one track:
     * <ul>
     *   <li>{@link #READY} — passes every included criterion.</li>
     *   <li>{@link #INCOMPLETE} — fails one or more included criteria.</li>
     *   <li>{@link #MISSING_FILE} — the audio file is missing.</li>
     * </ul>
     */
    public enum State { READY, INCOMPLETE, MISSING_FILE }

    /**
     * Null lists become empty so cells() and criteria() are never null; non-null lists are copied
     * immutably.
     */
    public PlaylistReadiness {
        cells = cells == null ? List.of() : List.copyOf(cells);
        criteria = criteria == null ? List.of() : List.copyOf(criteria);
    }

    /** One track's matrix cell. */
    public record Cell(Track track, State state, Set<ReadinessCheck> failing) {
        /**
         * A null failing set means no failing checks, so the cell reads as having nothing missing.
         */
        public Cell {
            failing = failing == null ? Set.of() : Set.copyOf(failing);
        }
    }

    /**
     * Per-criterion progress. {@code passing/total} numerator and denominator
     * are tracks in the set; {@code missingByCheck} breaks the failures down
     * by fine-grained check.
     */
    public record Criterion(DiggoscoreFamily family,
                            boolean included,
                            int passing,
                            int total,
                            Map<ReadinessCheck, Integer> missingByCheck) {
        public Criterion {
            missingByCheck = missingByCheck == null ? Map.of() : Map.copyOf(missingByCheck);
        }

        /** Whether every track in the set passes this criterion. */
        public boolean complete() {
            // Uses >= so an empty set (0 of 0) counts as complete here, unlike the playlist-level
            // complete().
            return passing >= total;
        }

        /** Number of tracks missing the given fine-grained check; 0 if unknown. */
        public int missing(ReadinessCheck check) {
            // Checks with no failures are absent from the map, so they read as 0.
            return missingByCheck.getOrDefault(check, 0);
        }
    }

    /** {@code floor(100 * ready / total)}, or 0 for an empty set. */
    public int percent() {
        // Floors rather than rounds, so 99.5% shows 99 and 100 appears only when every track is
        // ready; e.g. 2 of 3 ready gives 66.
        if (total <= 0) return 0;
        return (int) Math.floor(100.0 * ready / total);
    }

    /** Whether the evaluated set is empty. */
    public boolean empty() {
        return total <= 0;
    }

    /** Whether every evaluated track passes the active criteria. */
    public boolean complete() {
        // An empty set is never complete, so an empty playlist is not shown as done.
        return total > 0 && ready >= total;
    }

    /** Whether any track in the evaluated set has its audio file missing. */
    public boolean hasMissingFile() {
        return cells.stream().anyMatch(c -> c.state() == State.MISSING_FILE);
    }
}
