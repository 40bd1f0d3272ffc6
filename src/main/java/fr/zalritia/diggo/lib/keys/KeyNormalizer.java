/*
 * Previews converting traditional key names to Camelot names without changing any track. Tracks
 * with no key, or whose key name is already Camelot, are ignored. Mappable keys are grouped by key
 * id with a track count, and unmappable names are collected once each in first-seen order.
 */
package fr.zalritia.diggo.lib.keys;

import fr.zalritia.diggo.lib.model.MusicalKey;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class KeyNormalizer {

    public NormalizationPreview preview(List<Track> tracks) {
        Map<String, KeyChange> byKeyId = new LinkedHashMap<>();
        Set<String> skipped = new LinkedHashSet<>();

        for (Track t : tracks) {
            MusicalKey k = t.key();
            if (k == null) continue;

            if (CamelotWheel.isCamelot(k.name())) continue;

            String camelot = CamelotWheel.TRADITIONAL_TO_CAMELOT
                    .get(k.name().toLowerCase(java.util.Locale.ROOT));
            if (camelot == null) {
                skipped.add(k.name());
            } else {
                // Three tracks sharing one key id produce a single KeyChange with trackCount 3.
                // The names come from the first track seen.
                byKeyId.merge(k.id(),
                        new KeyChange(k.id(), k.name(), camelot, 1),
                        (e, n) -> new KeyChange(e.oldKeyId(), e.oldKeyName(),
                                e.newKeyName(), e.trackCount() + 1));
            }
        }

        // Both lists are copied as immutable lists, keeping insertion order.
        return new NormalizationPreview(
                List.copyOf(byKeyId.values()),
                List.copyOf(skipped));
    }
}
