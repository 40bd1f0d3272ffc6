package fr.zalritia.diggo.lib.enrich.id3;

import fr.zalritia.diggo.lib.metadata.MetadataField;

import java.util.EnumMap;
import java.util.Map;

import org.jaudiotagger.tag.FieldKey;

/**
 * Mapping from {@link MetadataField} to jaudiotagger {@link FieldKey}.
 * All MetadataField values must be present — an unmapped value throws on lookup.
 */
public final class Id3FieldMapping {

    /**
     * EnumMap keeps entries in MetadataField declaration order; adding a MetadataField without a
     * put here makes forField throw for it, and backup, readFields and restore all loop over every
     * MetadataField.
     */
    private static final Map<MetadataField, FieldKey> MAPPING = new EnumMap<>(MetadataField.class);

    static {
        MAPPING.put(MetadataField.TITLE,   FieldKey.TITLE);
        MAPPING.put(MetadataField.ARTIST,  FieldKey.ARTIST);
        MAPPING.put(MetadataField.GENRE,   FieldKey.GENRE);
        MAPPING.put(MetadataField.KEY,     FieldKey.KEY);
        MAPPING.put(MetadataField.BPM,     FieldKey.BPM);
        MAPPING.put(MetadataField.RATING,  FieldKey.RATING);
        MAPPING.put(MetadataField.COMMENT, FieldKey.COMMENT);
        MAPPING.put(MetadataField.ALBUM,   FieldKey.ALBUM);
        MAPPING.put(MetadataField.YEAR,    FieldKey.YEAR);
        MAPPING.put(MetadataField.LABEL,   FieldKey.RECORD_LABEL);
    }

    /**
     * Returns the jaudiotagger {@link FieldKey} for the given {@link MetadataField}.
     *
     * @throws IllegalArgumentException if the field has no mapping (should never happen
     *         once all MetadataField values are added to the static block)
     */
    public static FieldKey forField(MetadataField field) {
        // An EnumMap lookup with a null field returns null, so a null argument ends in the
        // IllegalArgumentException below.
        FieldKey key = MAPPING.get(field);
        if (key == null) {
            throw new IllegalArgumentException("No FieldKey mapping for: " + field);
        }
        return key;
    }

    /** Returns all {@link MetadataField} values. */
    public static MetadataField[] allFields() {
        return MetadataField.values();
    }

    private Id3FieldMapping() {
        // utility class — no instances
    }
}
