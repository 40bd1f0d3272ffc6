package fr.zalritia.diggo.core.tagsync;

import fr.zalritia.diggo.lib.model.Track;

import java.util.List;

/**
 * The tag differences of one indexed track. The track is carried whole along
 * with its differing fields.
 *
 * @param track  the indexed track (database side)
 * @param fields the differing fields
 */
public record TagDiff(Track track, List<FieldDiff> fields) {

    public TagDiff {
        // The defensive copy freezes the list and rejects null elements, since List.copyOf throws
        // on them.
        fields = List.copyOf(fields);
    }

    /** The track id (shortcut). */
    public String trackId() {
        return track.id();
    }
}
