/*
 * Checks whether a track's audio file is absent on disk, singly or for a whole collection.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Files;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** Shared missing-file predicate for tracks. */
public final class TrackFilePresence {
    private TrackFilePresence() { }

    public static boolean isMissing(Track track) {
        return track == null || track.filePath() == null || !Files.exists(track.filePath());
    }

    public static Set<String> missingIds(Collection<Track> tracks) {
        // Keeps the ids of missing tracks, skipping null ids, in an unmodifiable set.
        return tracks.stream().filter(TrackFilePresence::isMissing).map(Track::id).filter(Objects::nonNull).collect(Collectors.toUnmodifiableSet());
    }
}
