/*
 * Turns a kept/removed track pair plus user-staged field values into tag decisions for the kept
 * file. Complement fields start as TAKE_FROM_REMOVED. Each staged mergeable field then overrides,
 * drops or keeps that default, and each field keeps the position of its first decision.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.MetadataComparison;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Derives tag merge decisions for duplicate groups. Side-fill fields follow
 * {@link MetadataComparison#complements()}; mergeable fields whose staged value still differs
 * from the kept file are emitted as TAKE_FROM_REMOVED / CUSTOM / DELETE.
 */
public final class DuplicateMergeMetadataBuilder {

    private DuplicateMergeMetadataBuilder() {}

    public static List<MetadataDecision> build(Track kept, Track removed, Map<String, String> stagedValues) {
        Map<MetadataField, MetadataDecision> decisions = new LinkedHashMap<>();

        MetadataComparison cmp = MetadataComparison.of(kept, removed);
        for (Map.Entry<MetadataField, String> e : cmp.complements().entrySet()) {
            decisions.put(e.getKey(), new MetadataDecision(e.getKey(), MetadataDecision.Resolution.TAKE_FROM_REMOVED));
        }

        for (MergeFieldCatalog.Entry entry : MergeFieldCatalog.mergeable()) {
            String key = entry.key();
            MetadataField field = entry.metadataField();
            // Fields the user did not stage keep whatever the complement pass gave them.
            if (!stagedValues.containsKey(key)) {
                continue;
            }
            String staged = stagedValues.get(key);
            String keptDisplay = TrackFieldDisplay.value(kept, key);
            String removedDisplay = TrackFieldDisplay.value(removed, key);
            // The comparison is trimmed: kept "Song" and staged " Song " match, so no decision is
            // emitted and any complement entry is cleared. A blank staged value against a blank
            // kept value also lands here.
            if (Objects.equals(normalize(staged), normalize(keptDisplay))) {
                decisions.remove(field);
                continue;
            }
            if (staged == null || staged.isBlank()) {
                decisions.put(field, new MetadataDecision(field, MetadataDecision.Resolution.DELETE));
            } else if (normalize(staged).equals(normalize(removedDisplay))) {
                decisions.put(field, new MetadataDecision(field, MetadataDecision.Resolution.TAKE_FROM_REMOVED));
            } else if (field == MetadataField.TITLE
                    || field == MetadataField.COMMENT
                    || field == MetadataField.BPM
                    || field == MetadataField.YEAR
                    || field == MetadataField.RATING
                    || field == MetadataField.KEY) {
                // Only these fields take a custom value; for other fields, a differing staged
                // value leaves any complement decision in place.
                decisions.put(field, new MetadataDecision(field, MetadataDecision.Resolution.CUSTOM, staged, staged));
            }
        }
        // Copied, so the caller gets an unmodifiable list.
        return List.copyOf(decisions.values());
    }

    private static String normalize(String s) {
        return s == null ? "" : s.trim();
    }
}
