package fr.zalritia.diggo.lib.exchange;

import fr.zalritia.diggo.lib.model.Track;

import java.util.List;

/**
 * A named playlist with its tracks.
 *
 * @param name   playlist name
 * @param tracks ordered list of tracks
 */
public record SharedPlaylist(String name, List<Track> tracks) {

    /** @param tracks ordered list of tracks (null coerced to empty) */
    public SharedPlaylist {
        // The list is copied so the record cannot be changed later through the caller's list, and
        // null becomes an empty list.
        tracks = tracks == null ? List.of() : List.copyOf(tracks);
    }
}
