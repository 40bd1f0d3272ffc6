package fr.zalritia.diggo.lib.settings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Persisted state of the "First steps" onboarding checklist: whether the
 * panel is {@link #hidden}, whether the intro was skipped, and the ids of
 * the steps checked off by hand ({@link #done}).
 */
public class FirstStepsSettings {

    /** The user dismissed the panel. */
    private boolean hidden;

    /** The guided tour was skipped. */
    private boolean introSkipped;

    /** Ids of the steps the user checked off by hand. */
    private List<String> done = new ArrayList<>();

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isIntroSkipped() {
        return introSkipped;
    }

    public void setIntroSkipped(final boolean introSkipped) {
        this.introSkipped = introSkipped;
    }

    public List<String> getDone() {
        return done;
    }

    /**
     * The given list is never kept; a fresh list is built, so later changes by the caller do not
     * leak in.
     */
    public void setDone(final List<String> done) {
        // Drop null/blank entries, strip the rest and remove duplicates, keeping order.
        final LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (done != null) {
            for (final String id : done) {
                if (id != null && !id.isBlank()) {
                    // Stripping before adding means " a" and "a" count as the same id; the first
                    // position wins.
                    normalized.add(id.strip());
                }
            }
        }
        // A null argument yields an empty list, so getDone never returns null after a set.
        this.done = new ArrayList<>(normalized);
    }
}
