package fr.zalritia.diggo.lib.metadata;

import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Comparaison de chaque métadonnée entre un morceau conservé et un morceau
 * supprimé : conflit, complément ou égalité.
 *
 * @param conflicts   champs présents des deux côtés mais avec des valeurs
 *                    différentes : {@code [valeur conservée, valeur supprimée]}
 * @param complements champs vides chez le morceau conservé mais renseignés
 *                    chez le morceau supprimé
 * @param keptOnly    champs présents uniquement chez le morceau conservé
 * @param equal       champs renseignés et identiques des deux côtés
 */
public record MetadataComparison(
        Map<MetadataField, String[]> conflicts,
        Map<MetadataField, String> complements,
        List<MetadataField> keptOnly,
        List<MetadataField> equal
) {

    /**
     * Compare {@code keptTrack} (morceau conservé) à {@code removed}
     * (morceau supprimé).
     */
    public static MetadataComparison of(Track keptTrack, Track removed) {
        // LinkedHashMap keeps entries in the declaration order of MetadataField, so conflicts and
        // complements are listed in a stable field order.
        Map<MetadataField, String[]> conflicts = new LinkedHashMap<>();
        Map<MetadataField, String> complements = new LinkedHashMap<>();
        List<MetadataField> keptOnly = new ArrayList<>();
        List<MetadataField> equal = new ArrayList<>();

        for (MetadataField field : MetadataField.values()) {
            switch (field.compare(keptTrack, removed)) {
                // The pair is ordered as [kept, removed]. Both values are display strings, not the
                // raw ids stored for association fields.
                case CONFLICT -> conflicts.put(field, new String[]{
                        field.displayValue(keptTrack), field.displayValue(removed)});
                // Only the removed track's value is stored, because the kept track has none for
                // this field.
                case COMPLEMENT -> complements.put(field, field.displayValue(removed));
                case KEPT_ONLY -> keptOnly.add(field);
                case EQUAL -> equal.add(field);
                case BOTH_EMPTY -> {
                    // rien à signaler
                }
            }
        }
        // The maps are wrapped and the lists are copied, so a caller cannot change the result
        // after it is built.
        return new MetadataComparison(
                Collections.unmodifiableMap(conflicts),
                Collections.unmodifiableMap(complements),
                List.copyOf(keptOnly),
                List.copyOf(equal));
    }

    /** True s'il y a au moins un conflit ou un complément. */
    public boolean hasAnythingInteresting() {
        // Fields that are kept-only, equal or empty on both sides never make a comparison
        // interesting.
        return !conflicts.isEmpty() || !complements.isEmpty();
    }
}
