package fr.zalritia.diggo.lib.write.apply;

import fr.zalritia.diggo.lib.DiggoException;

import java.util.List;

/**
 * Thrown before anything is written when a plan (or an undo) no longer
 * matches the library or the disk; {@link #driftCheck()} says what changed.
 * The plan must be rebuilt against the current state.
 */
public class PlanDriftException extends DiggoException {

    private final DriftCheck driftCheck;

    public PlanDriftException(DriftCheck driftCheck) {
        super(describe(driftCheck));
        this.driftCheck = driftCheck;
    }

    public DriftCheck driftCheck() {
        return driftCheck;
    }

    private static String describe(DriftCheck drift) {
        List<DriftEntry> entries = drift.entries();
        StringBuilder sb = new StringBuilder("The plan no longer matches the library: ")
                .append(entries.size()).append(" of ").append(drift.checked())
                .append(" moves drifted");
        // With no entries the message carries only the counts, e.g. "0 of 12 moves drifted. Plan
        // again."
        if (!entries.isEmpty()) {
            DriftEntry first = entries.getFirst();
            sb.append(" (first: ").append(first.kind());
            // Prefers the actual path and falls back to the expected one; when both are null only
            // the kind is shown.
            String path = first.actual() != null ? first.actual() : first.expected();
            if (path != null) {
                sb.append(' ').append(path);
            }
            sb.append(')');
        }
        return sb.append(". Plan again.").toString();
    }
}
