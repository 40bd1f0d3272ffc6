package fr.zalritia.diggo.lib.enrich.id3;

import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;

import java.text.Normalizer;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Pure mapping between tag values, embedded file tags, and {@link MetadataField}s.
 * Only the fields {@link #SYNCED_FIELDS synchronized} with the database are covered;
 * RATING is database-only and yields no tag value.
 */
public final class TagValues {

    /** Fields that round-trip between the database and embedded file tags. */
    public static final List<MetadataField> SYNCED_FIELDS = List.of(
            MetadataField.TITLE,
            MetadataField.ARTIST,
            MetadataField.ALBUM,
            MetadataField.GENRE,
            MetadataField.YEAR,
            MetadataField.LABEL,
            MetadataField.BPM,
            MetadataField.KEY,
            MetadataField.COMMENT);

    /**
     * Anchored at the start; used with lookingAt so "2019-05-01" keeps only "2019".
     */
    private static final Pattern LEADING_FOUR_DIGITS = Pattern.compile("^\\d{4}");

    private TagValues() {
    }

    public static boolean isSynced(MetadataField field) {
        return SYNCED_FIELDS.contains(field);
    }

    /**
     * Canonical comparison form of a value.
     *
     * @return {@code null} for blank values (text fields), or the normalized value
     * @throws NumberFormatException if a BPM value is not numeric, so the caller can decide how
     *                               to treat a garbage value
     */
    public static String normalize(MetadataField field, String raw) {
        if (raw == null) {
            return null;
        }
        if (field == MetadataField.BPM) {
            // A comma decimal is accepted: "128,6" rounds to "129". Zero or negative BPM counts as
            // unset.
            long bpm = Math.round(Double.parseDouble(raw.strip().replace(',', '.')));
            return bpm > 0 ? String.valueOf(bpm) : null;
        }
        return normalizeText(raw);
    }

    /** The database value of this field in raw tag form, or {@code null} when unset. */
    public static String fromTrack(MetadataField field, Track track) {
        requireTagged(field);
        if (field == MetadataField.BPM) {
            // A BPM of zero or less on the track is treated as unset and becomes null.
            return normalize(MetadataField.BPM, track.bpm() > 0 ? String.valueOf(track.bpm()) : null);
        }
        // Non-BPM fields go through displayValue and are text-normalized, so blank becomes null.
        return normalize(field, field.displayValue(track));
    }

    /**
     * The comparison form of a value read from an embedded file tag: years reduced to their
     * four digits, the rest as in {@link #normalize}.
     */
    public static String fromFile(MetadataField field, String raw) {
        requireTagged(field);
        if (raw == null) {
            return null;
        }
        if (field == MetadataField.BPM) {
            try {
                return normalize(MetadataField.BPM, raw);
            } catch (NumberFormatException ignored) {
                // Not numeric: compare it as plain text.
                return normalizeText(raw);
            }
        }
        if (field == MetadataField.YEAR) {
            String stripped = raw.strip();
            if (LEADING_FOUR_DIGITS.matcher(stripped).lookingAt()) {
                // "0000" matches the pattern but yields null, the same as an unset year.
                int year = Integer.parseInt(stripped.substring(0, 4));
                // The substring is returned instead of the parsed int, so leading zeros stay:
                // "0999" stays "0999".
                return year > 0 ? stripped.substring(0, 4) : null;
            }
            // A year without four leading digits, such as "'98", is compared as plain text.
            return normalizeText(raw);
        }
        return normalize(field, raw);
    }

    /** NFC-normalize + strip; blank becomes {@code null}. NFC keeps Unicode comparisons stable. */
    private static String normalizeText(String raw) {
        String normalized = Normalizer.normalize(raw.strip(), Normalizer.Form.NFC);
        return normalized.isBlank() ? null : normalized;
    }

    private static void requireTagged(MetadataField field) {
        if (field == MetadataField.RATING) {
            throw new IllegalArgumentException("RATING is database only");
        }
    }
}
