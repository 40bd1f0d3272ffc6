package fr.zalritia.diggo.core.tagsync;

import fr.zalritia.diggo.lib.metadata.MetadataField;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-track, per-field direction choices, split into the two write sets.
 *
 * @param toFile      track ids mapped to the fields to write into their file tags
 * @param toRekordbox track ids mapped to the fields to accept into their database record
 */
public record TagSyncPlan(Map<String, Set<MetadataField>> toFile,
                          Map<String, Set<MetadataField>> toRekordbox) {

    /**
     * Splits per-track field choices into the two write sets.
     *
     * @param chosen track ids mapped to each field's chosen direction
     */
    public static TagSyncPlan of(Map<String, Map<MetadataField, TagSyncDirection>> chosen) {
        Map<String, Set<MetadataField>> toFile = new LinkedHashMap<>();
        Map<String, Set<MetadataField>> toRekordbox = new LinkedHashMap<>();
        chosen.forEach((trackId, fields) -> fields.forEach((field, direction) -> {
            // Any direction other than TO_FILE goes to toRekordbox. A field appears in exactly one
            // set, since each field maps to a single direction.
            Map<String, Set<MetadataField>> target = direction == TagSyncDirection.TO_FILE ? toFile : toRekordbox;
            // Linked maps and sets keep the caller's iteration order for tracks and fields. Tracks
            // with an empty field map produce no entry at all.
            target.computeIfAbsent(trackId, k -> new LinkedHashSet<>()).add(field);
        }));
        return new TagSyncPlan(toFile, toRekordbox);
    }

    /** Whether anything was chosen to write at all. */
    public boolean isEmpty() {
        // True also when chosen was empty or held only empty field maps.
        return toFile.isEmpty() && toRekordbox.isEmpty();
    }
}
