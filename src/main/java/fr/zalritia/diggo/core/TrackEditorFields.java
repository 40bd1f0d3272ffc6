package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Pure helper for the Track editor dialog:
 * the policy which {@link MetadataField}s are editable, and the
 * value shown in each editor cell.
 */
public final class TrackEditorFields {

  /**
   * Synthetic field id for the artwork cell — it is not a {@link MetadataField}.
   */
  public static final String ARTWORK = "ARTWORK";

  private TrackEditorFields() {
  }

  /** The editable fields, in display order. */
  public static final List<MetadataField> EDITABLE_FIELDS = List.of(
      MetadataField.TITLE,
      MetadataField.ARTIST,
      MetadataField.ALBUM,
      MetadataField.GENRE,
      MetadataField.YEAR,
      MetadataField.BPM,
      MetadataField.KEY,
      MetadataField.RATING,
      MetadataField.LABEL,
      MetadataField.COMMENT);

  /**
   * @param field the metadata field
   * @return true when the field is editable
   */
  public static boolean isEditable(MetadataField field) {
    // Null is treated as not editable rather than passed to List.contains.
    return field != null && EDITABLE_FIELDS.contains(field);
  }

  /**
   * The value to show in a field's editor. RATING shows the star count as a digit
   * (null when unrated), BPM shows at most one decimal (null when unknown), every
   * other field shows its {@code displayValue}.
   *
   * @param field the metadata field
   * @param track the track being edited
   * @return the editor value
   */
  public static String editorValue(MetadataField field, Track track) {
    if (field == MetadataField.RATING) {
      // Zero or negative star counts show as blank, not "0".
      return track.ratingStars() > 0 ? String.valueOf(track.ratingStars()) : null;
    }
    if (field == MetadataField.BPM) {
      // Show at most one decimal, without a trailing ".0".
      if (track.bpm() <= 0d) {
        return null;
      }
      // valueOf goes through the double's shortest string form, so 127.95 rounds half-up to 128.0
      // and is shown as "128".
      String bpm = BigDecimal.valueOf(track.bpm())
          .setScale(1, RoundingMode.HALF_UP)
          .toPlainString();
      // Only a ".0" suffix is cut. "128.5" stays as it is, and a whole number such as 128 becomes
      // "128".
      return bpm.endsWith(".0") ? bpm.substring(0, bpm.length() - 2) : bpm;
    }
    return field.displayValue(track);
  }
}
