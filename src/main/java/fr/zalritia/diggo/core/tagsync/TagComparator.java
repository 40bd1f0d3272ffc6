package fr.zalritia.diggo.core.tagsync;

import fr.zalritia.diggo.lib.enrich.id3.Id3FieldMapping;
import fr.zalritia.diggo.lib.enrich.id3.TagValues;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jaudiotagger.tag.FieldKey;

/**
 * Compares the metadata Diggo keeps for a track with the values in its file's tags.
 *
 * <p>Both sides are normalized through {@link TagValues}, so the comparison is
 * an exact comparison of the normalized strings.</p>
 */
public final class TagComparator {

    private TagComparator() {
    }

    /**
     * Lists the fields where a track's database value and its file tag value differ.
     *
     * @param track      Diggo's record of the track (the database side)
     * @param fileFields the file's tag values (see {@link TagFileIo#read})
     * @return the differing fields, in {@link TagValues#SYNCED_FIELDS} order; empty
     *         when both sides agree everywhere
     */
    public static List<FieldDiff> compare(Track track, Map<FieldKey, String> fileFields) {
        List<FieldDiff> diffs = new ArrayList<>();
        for (MetadataField field : TagValues.SYNCED_FIELDS) {
            String dbValue = TagValues.fromTrack(field, track);
            String fileValue = TagValues.fromFile(field, fileFields.get(Id3FieldMapping.forField(field)));
            // This is an exact match on normalized values, so null and a value differ while two
            // nulls agree. PendingSync uses the field-aware sameValue instead, so the two can
            // disagree on equality.
            if (!Objects.equals(dbValue, fileValue)) {
                diffs.add(new FieldDiff(field, dbValue, fileValue));
            }
        }
        // An immutable copy, so callers (and TagDiff) cannot alter the result.
        return List.copyOf(diffs);
    }
}
