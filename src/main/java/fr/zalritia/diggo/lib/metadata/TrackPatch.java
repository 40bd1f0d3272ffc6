package fr.zalritia.diggo.lib.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Diff de métadonnées porté par un {@link #ids lot} de morceaux.
 *
 * @param ids            portée du patch : les morceaux qu'il touche, non vide
 *                       et sans doublon
 * @param set            affectations de valeurs. La valeur est un id
 *                       d'association pour les champs-clé, la valeur
 *                       persistable sinon ; jamais vide (un champ se vide
 *                       via {@code clear})
 * @param clear          champs vidés. Ne peut recouvrir aucun champ de
 *                       {@code set}
 * @param expected       valeurs attendues par champ et par morceau
 *                       ({@code null} normalisé en {@code ""}). Facultatif
 * @param artwork        changement de visuel pour la portée, ou {@code null}
 *                       s'il ne touche pas au visuel
 * @param expectedArtwork valeurs de visuel attendues par morceau, facultatif
 *                       comme {@code expected}
 * @param playlists      diff d'appartenance aux playlists. JAMAIS
 *                       {@code null} ({@link PlaylistDelta#NONE} sinon)
 */
public record TrackPatch(
        List<String> ids,
        Map<MetadataField, String> set,
        Set<MetadataField> clear,
        Map<MetadataField, Map<String, String>> expected,
        ArtworkEdit artwork,
        Map<String, String> expectedArtwork,
        PlaylistDelta playlists) {

    /** Patch sans diff de playlists ni visuel. */
    public TrackPatch(
            List<String> ids,
            Map<MetadataField, String> set,
            Set<MetadataField> clear,
            Map<MetadataField, Map<String, String>> expected) {
        // Null values are normalised by the compact constructor: the artwork maps become empty and
        // playlists become NONE.
        this(ids, set, clear, expected, null, null, null);
    }

    /** Patch sans diff de playlists. */
    public TrackPatch(
            List<String> ids,
            Map<MetadataField, String> set,
            Set<MetadataField> clear,
            Map<MetadataField, Map<String, String>> expected,
            ArtworkEdit artwork,
            Map<String, String> expectedArtwork) {
        this(ids, set, clear, expected, artwork, expectedArtwork, null);
    }

    /**
     * Normalise dans le constructeur compact : les collections de l'appelant
     * sont copiées, {@code ids} conserve l'ordre, et l'invariant
     * « un champ ne peut être à la fois mis à jour et vidé » est garanti ici.
     */
    public TrackPatch {
        // A patch must target at least one track, so a null or empty scope is rejected.
        if (ids == null) {
            throw new IllegalArgumentException("ids must not be null");
        }
        if (ids.isEmpty()) {
            throw new IllegalArgumentException("ids must not be empty");
        }
        Set<String> seenIds = new HashSet<>();
        for (String id : ids) {
            if (id == null) {
                throw new IllegalArgumentException("ids must not contain null");
            }
            if (id.isBlank()) {
                throw new IllegalArgumentException("ids must not contain a blank id");
            }
            // HashSet.add returns false on a repeat. For example, ids ["a","b","a"] throws on the
            // second "a".
            if (!seenIds.add(id)) {
                throw new IllegalArgumentException("Duplicate track id: " + id);
            }
        }
        // The copy keeps the order. The checks above already guarantee there are no nulls, which
        // List.copyOf requires.
        ids = List.copyOf(ids);

        // EnumMap iterates in declaration order whatever order the caller's map used.
        Map<MetadataField, String> copiedSet = new EnumMap<>(MetadataField.class);
        if (set != null) {
            for (Map.Entry<MetadataField, String> entry : set.entrySet()) {
                MetadataField field = entry.getKey();
                if (field == null) {
                    throw new IllegalArgumentException("set must not contain a null field");
                }
                String value = entry.getValue();
                // Une affectation de valeur vide est un « vider » déguisé :
                // elle doit passer par clear.
                if (value == null || value.isBlank()) {
                    throw new IllegalArgumentException("Empty value for " + field.name() + ": use clear to empty a field");
                }
                // The value is stored without stripping, so surrounding spaces are kept.
                copiedSet.put(field, value);
            }
        }
        set = Collections.unmodifiableMap(copiedSet);

        Set<MetadataField> copiedClear = EnumSet.noneOf(MetadataField.class);
        if (clear != null) {
            for (MetadataField field : clear) {
                if (field == null) {
                    throw new IllegalArgumentException("clear must not contain null");
                }
                copiedClear.add(field);
            }
        }
        // Mettre à jour et vider à la fois serait ambigu.
        for (MetadataField field : copiedSet.keySet()) {
            if (copiedClear.contains(field)) {
                throw new IllegalArgumentException("Field is in both set and clear: " + field.name());
            }
        }
        clear = Collections.unmodifiableSet(copiedClear);

        Map<MetadataField, Map<String, String>> copiedExpected = new EnumMap<>(MetadataField.class);
        if (expected != null) {
            for (Map.Entry<MetadataField, Map<String, String>> entry : expected.entrySet()) {
                MetadataField field = entry.getKey();
                if (field == null) {
                    throw new IllegalArgumentException("expected must not contain a null field");
                }
                // Expected values are not checked against ids. A track id in this map may lie
                // outside the patch scope.
                Map<String, String> perTrack = new LinkedHashMap<>();
                if (entry.getValue() != null) {
                    for (Map.Entry<String, String> track : entry.getValue().entrySet()) {
                        if (track.getKey() == null) {
                            throw new IllegalArgumentException("expected must not contain a null track id");
                        }
                        // A null expected value becomes "", so "no value" is compared as an empty
                        // string.
                        perTrack.put(track.getKey(), track.getValue() == null ? "" : track.getValue());
                    }
                }
                copiedExpected.put(field, Collections.unmodifiableMap(perTrack));
            }
        }
        expected = Collections.unmodifiableMap(copiedExpected);

        Map<String, String> copiedArtwork = new LinkedHashMap<>();
        if (expectedArtwork != null) {
            for (Map.Entry<String, String> entry : expectedArtwork.entrySet()) {
                if (entry.getKey() == null) {
                    throw new IllegalArgumentException("expectedArtwork must not contain a null track id");
                }
                // This follows the same rule as expected: a null value becomes "".
                copiedArtwork.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        expectedArtwork = Collections.unmodifiableMap(copiedArtwork);
        // Defaulting to NONE lets isEmpty and touchesPlaylists call playlists without a null
        // check.
        playlists = playlists == null ? PlaylistDelta.NONE : playlists;
    }

    /**
     * Le plan des opérations scalaires du patch, dans l'ordre des champs :
     * {@code CUSTOM} pour les écritures, {@code DELETE} pour les effacements.
     */
    public List<MetadataDecision> decisions() {
        List<MetadataDecision> out = new ArrayList<>();
        // Decisions follow the declaration order of MetadataField. The else is only reached for
        // fields not in set, which the constructor already guarantees for fields in clear.
        for (MetadataField field : MetadataField.values()) {
            if (set.containsKey(field)) {
                String value = set.get(field);
                // The value is used for both raw value and display, so for association fields the
                // display text is the id, not the name.
                out.add(new MetadataDecision(field, MetadataDecision.Resolution.CUSTOM, value, value));
            } else if (clear.contains(field)) {
                out.add(new MetadataDecision(field, MetadataDecision.Resolution.DELETE));
            }
        }
        return List.copyOf(out);
    }

    /** {@code true} si le patch touche au visuel. */
    public boolean touchesArtwork() {
        return artwork != null;
    }

    /**
     * {@code true} si le patch ne touche ni aux métadonnées scalaires, ni au
     * visuel, ni aux playlists.
     */
    public boolean isEmpty() {
        // Playlists are included here but left out of touchesTitles, so a patch that only changes
        // playlists is non-empty without touching titles.
        return set.isEmpty() && clear.isEmpty() && artwork == null && playlists.isEmpty();
    }

    /** {@code true} si le patch ajoute ou retire des morceaux de playlists. */
    public boolean touchesPlaylists() {
        return !playlists.isEmpty();
    }

    /**
     * {@code true} si le patch touche aux métadonnées scalaires ou au visuel
     * des titres ; {@code false} pour une pure opération de playlist.
     */
    public boolean touchesTitles() {
        return !set.isEmpty() || !clear.isEmpty() || artwork != null;
    }

    /** Tous les champs scalaires touchés par le patch, écriture comme vidage. */
    public Set<MetadataField> touchedFields() {
        Set<MetadataField> touched = EnumSet.noneOf(MetadataField.class);
        touched.addAll(set.keySet());
        touched.addAll(clear);
        return Collections.unmodifiableSet(touched);
    }
}
