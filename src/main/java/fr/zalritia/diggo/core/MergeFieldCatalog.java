package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.MetadataField;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Ordered catalog of merge lines.
 *
 * <p><strong>Single display order</strong>:
 * title, artist, genre, bpm, duration, key, rating, year, album, label, comment.</p>
 *
 * <p>Duration is display-only (it has no {@link MetadataField}).</p>
 */
public final class MergeFieldCatalog {

    /** One catalog row: form key, label key and the metadata field it maps to (null when display-only). */
    public record Entry(String key, String labelKey, MetadataField metadataField) {
        /**
         * Only rows with a MetadataField take part in merging; duration has none.
         */
        public boolean isMergeable() {
            return metadataField != null;
        }
    }

    /** Canonical display order including non-mergeable rows (e.g. duration). */
    private static final List<Entry> DISPLAY_ORDER = List.of(
            new Entry("title", "common.title", MetadataField.TITLE),
            new Entry("artist", "common.artist", MetadataField.ARTIST),
            new Entry("genre", "common.genre", MetadataField.GENRE),
            new Entry("bpm", "common.bpm", MetadataField.BPM),
            new Entry("duration", "common.duration", null),
            new Entry("key", "common.key", MetadataField.KEY),
            new Entry("rating", "common.rating", MetadataField.RATING),
            new Entry("year", "common.year", MetadataField.YEAR),
            new Entry("album", "common.album", MetadataField.ALBUM),
            new Entry("label", "common.label", MetadataField.LABEL),
            new Entry("comment", "common.comment", MetadataField.COMMENT)
    );

    /** Fields eligible for user merge decisions (excludes duration). */
    private static final List<Entry> MERGEABLE = DISPLAY_ORDER.stream()
            .filter(Entry::isMergeable)
            .toList();

    /** Mergeable keys in canonical order. */
    private static final List<String> FORM_KEYS = MERGEABLE.stream()
            .map(Entry::key)
            .toList();

    /**
     * toUnmodifiableMap throws on duplicate keys and on null values, so every mergeable key must
     * be unique.
     */
    private static final Map<String, MetadataField> BY_KEY = MERGEABLE.stream()
            .collect(Collectors.toUnmodifiableMap(Entry::key, Entry::metadataField));

    private MergeFieldCatalog() {}

    /** All catalog rows in display order (including duration). */
    public static List<Entry> displayOrder() {
        return DISPLAY_ORDER;
    }

    /** Merge-eligible catalog rows in display order. */
    public static List<Entry> mergeable() {
        return MERGEABLE;
    }

    /** Mergeable field keys in display order. */
    public static List<String> formKeys() {
        return FORM_KEYS;
    }

    /** Maps a mergeable key to its {@link MetadataField}, or empty if not a merge field. */
    public static Optional<MetadataField> metadataField(String key) {
        // Display-only keys such as "duration", unknown keys and null all give empty.
        return Optional.ofNullable(BY_KEY.get(key));
    }

    /** Map form key → MetadataField (mergeable keys only). */
    public static Map<String, MetadataField> keyToField() {
        return BY_KEY;
    }
}
