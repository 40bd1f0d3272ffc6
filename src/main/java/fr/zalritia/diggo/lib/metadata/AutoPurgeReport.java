package fr.zalritia.diggo.lib.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Entities (artist, genre, album, label) deleted automatically by the
 * metadata apply pipeline.
 */
public final class AutoPurgeReport {

    /** One entity removed from the .db as an orphan. */
    public record Purged(EntityKind kind, String id, String name) {
        /**
         * The name is normalised to "" so that display code never sees null; the id must be
         * non-blank because it identifies the deleted row.
         */
        public Purged {
            if (kind == null) {
                throw new IllegalArgumentException("kind");
            }
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("id");
            }
            if (name == null) {
                name = "";
            }
        }
    }

    private final List<Purged> purged;

    public AutoPurgeReport(List<Purged> purged) {
        // A null list is treated as empty. List.copyOf also rejects null elements and makes the
        // report immutable.
        this.purged = List.copyOf(purged != null ? purged : List.of());
    }

    public static AutoPurgeReport empty() {
        return new AutoPurgeReport(List.of());
    }

    /** The purged entities, in the order they were added. */
    public List<Purged> purged() {
        return purged;
    }

    public boolean isEmpty() {
        return purged.isEmpty();
    }

    /** A new report with {@code item} appended. */
    public AutoPurgeReport plus(Purged item) {
        // A null item is ignored instead of throwing, and the same instance is returned.
        if (item == null) {
            return this;
        }
        // Each append copies the whole list, O(n) per call, which keeps the report immutable.
        List<Purged> next = new ArrayList<>(purged);
        next.add(item);
        return new AutoPurgeReport(next);
    }
}
