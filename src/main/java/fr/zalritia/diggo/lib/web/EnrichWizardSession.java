/*
 * Holds one wizard session in memory: its id, the label and key of the filter that produced it,
 * and an immutable copy of the selected track ids. Only lastAccess changes after construction, and
 * it is volatile so a touch on one thread is visible to readers on others.
 */
package fr.zalritia.diggo.lib.web;

import java.time.Instant;
import java.util.List;

public final class EnrichWizardSession {

    private final String id;
    private final String filterLabel;
    /** Clé du filtre à l'origine de la session ({@link EnrichWizardFilter}
     *  ou {@code CUSTOM} pour une sélection libre), peut être null. */
    private final String filterKey;
    private final List<String> trackIds;

    private volatile Instant lastAccess;

    public EnrichWizardSession(String id, String filterLabel,
                               String filterKey,
                               List<String> trackIds) {
        this.id = id;
        this.filterLabel = filterLabel;
        this.filterKey = filterKey;
        this.trackIds = List.copyOf(trackIds);
        this.lastAccess = Instant.now();
    }

    public String id() {
        return id;
    }

    public String filterLabel() {
        return filterLabel;
    }

    public String filterKey() {
        return filterKey;
    }

    public List<String> trackIds() {
        return trackIds;
    }

    public int total() {
        return trackIds.size();
    }

    public String currentTrackId() {
        // Throws on an empty id list, and both creation paths in the web handler reject empty
        // selections.
        return trackIds.get(0);
    }

    public Instant lastAccess() {
        return lastAccess;
    }

    void touch(Instant now) {
        lastAccess = now;
    }
}
