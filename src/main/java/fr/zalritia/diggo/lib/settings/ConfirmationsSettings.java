package fr.zalritia.diggo.lib.settings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Which operations no longer ask for confirmation. Keys are stripped and kept unique, in order.
 */
public class ConfirmationsSettings {

    /** Keys of confirmations the user chose to skip; empty by default. */
    private List<String> skipped = new ArrayList<>();

    public List<String> getSkipped() {
        return skipped;
    }

    public void setSkipped(List<String> skipped) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (skipped != null) {
            for (String key : skipped) {
                if (key != null && !key.isBlank()) {
                    // The LinkedHashSet drops duplicates after stripping, keeping the first
                    // position: [" a", "a", "b"] gives [a, b].
                    normalized.add(key.strip());
                }
            }
        }
        this.skipped = new ArrayList<>(normalized);
    }

    /**
     * Whether the operation keyed by the given {@code key} should still ask. A {@code null} key asks.
     */
    public boolean asks(String key) {
        // Keys are stored stripped, so the lookup key is stripped too.
        return key == null || !skipped.contains(key.strip());
    }

    /** Stops asking for the given {@code key}. */
    public void skip(String key) {
        List<String> next = new ArrayList<>(skipped);
        // A null or blank key is discarded by setSkipped.
        next.add(key);
        setSkipped(next);
    }

    /** Restores the asking for the given {@code key} (absent keys are ignored). */
    public void askAgain(String key) {
        if (key != null) {
            // Removes in place without renormalizing; this is correct because setSkipped has
            // already made the stored keys unique.
            skipped.remove(key.strip());
        }
    }
}
