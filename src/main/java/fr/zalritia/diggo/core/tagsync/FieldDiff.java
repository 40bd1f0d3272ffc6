package fr.zalritia.diggo.core.tagsync;

import fr.zalritia.diggo.lib.metadata.MetadataField;

/**
 * A single metadata field that differs between Diggo's database value
 * ({@code dbValue}) and its value in the underlying file tag ({@code fileValue}).
 *
 * <p>Either side may be {@code null} (absent): a database value with no file tag
 * means a write to the file would newly add the tag, a file tag with no database
 * value means a write to the file would clear the tag. Both sides are normalized
 * through {@link fr.zalritia.diggo.lib.enrich.id3.TagValues}, so they are directly
 * comparable.</p>
 *
 * @param field     the synced metadata field
 * @param dbValue   Diggo's database value, or {@code null} if absent
 * @param fileValue the file tag value, or {@code null} if absent
 */
public record FieldDiff(MetadataField field, String dbValue, String fileValue) {

    /**
     * Would writing the database value to the file clear the tag? True when the
     * file tag holds a value but the database does not.
     *
     * @return true if resolving with {@link TagSyncDirection#TO_FILE} would
     *         erase the current file tag value
     */
    public boolean wouldClear() {
        // Both sides are normalized, so null here means the value is absent, not that it was never
        // read. Equal non-null values never reach a FieldDiff, because TagComparator only emits
        // differing fields.
        return dbValue == null && fileValue != null;
    }

    /**
     * The safe default resolution: keep the database value and write it to the
     * file, except when that would erase a value (DB empty, file filled) — there
     * the file's own value is preserved by defaulting to {@link TagSyncDirection#TO_REKORDBOX}.
     *
     * @return the default {@link TagSyncDirection} for this difference
     */
    public TagSyncDirection defaultDirection() {
        // This is the same condition as wouldClear(). The default only turns toward the database
        // when writing to the file would wipe a filled tag; every other difference, including DB
        // filled and file empty, defaults to writing the file.
        return dbValue == null && fileValue != null
                ? TagSyncDirection.TO_REKORDBOX : TagSyncDirection.TO_FILE;
    }
}
