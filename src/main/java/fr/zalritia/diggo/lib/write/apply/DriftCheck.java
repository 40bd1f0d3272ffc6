package fr.zalritia.diggo.lib.write.apply;

import java.util.List;

/**
 * Outcome of the preflight that compares every move against the library and
 * the disk: the {@link DriftEntry drift entries} found and how many moves were
 * {@code checked}. A check with no entry is clean and lets the moves run.
 */
public record DriftCheck(List<DriftEntry> entries, int checked) {

    public DriftCheck {
        // A null list becomes empty, so isClean never sees null. The copy keeps later changes to
        // the caller's list out of the check, and List.copyOf rejects null elements.
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    /** A check of {@code checked} moves that found nothing. */
    public static DriftCheck clean(int checked) {
        // checked counts the moves examined, not the entries found.
        return new DriftCheck(List.of(), checked);
    }

    /** True when no move drifted. */
    public boolean isClean() {
        return entries.isEmpty();
    }
}
