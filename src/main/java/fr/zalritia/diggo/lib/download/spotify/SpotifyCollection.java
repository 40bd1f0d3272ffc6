/*
 * Holds a collection name and its track list; a null list is rejected and an unmodifiable copy is
 * stored.
 */
package fr.zalritia.diggo.lib.download.spotify;

import java.util.List;
import java.util.Objects;

public record SpotifyCollection(String name, List<SpotifyTrackRef> tracks) {

    public SpotifyCollection {
        tracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
    }
}
