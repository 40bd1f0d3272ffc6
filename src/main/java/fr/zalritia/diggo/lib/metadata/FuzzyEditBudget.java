package fr.zalritia.diggo.lib.metadata;

/**
 * Length-dependent Levenshtein-distance budget for fuzzy matching: short
 * strings tolerate no fuzzy match, longer ones allow 1–2 edits.
 */
public final class FuzzyEditBudget {

    private FuzzyEditBudget() {
    }

    /**
     * Maximum allowed edit distance for a string of the given length.
     * <ul>
     *   <li>length ≤ 2 → 0 (no fuzzy match)</li>
     *   <li>3 ≤ length ≤ 5 → 1</li>
     *   <li>length ≥ 6 → 2</li>
     * </ul>
     *
     * @param foldedLength length of the folded string
     */
    public static int maxEdits(int foldedLength) {
        // Example: "rock" has 4 characters, so 1 edit; "hiphop" has 6 characters, so 2 edits. Zero
        // or negative lengths also give 0.
        if (foldedLength <= 2) {
            return 0;
        }
        if (foldedLength <= 5) {
            return 1;
        }
        return 2;
    }
}
