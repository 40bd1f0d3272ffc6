/*
 * Reports a track as missing when it records a file path and Files.exists finds nothing there; the
 * list and count helpers apply that same per-track test across a collection.
 */
package fr.zalritia.diggo.lib;

import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

/**
 * Detects tracks whose backing audio file is missing on disk, by checking
 * {@link Track#filePath()}.
 */
public final class LibraryFileHealth {
    private LibraryFileHealth() {}

    public static boolean isMissing(Track track) {
        // Null tracks and tracks without a path are never counted as missing, since there is no
        // file to check.
        return track != null && track.filePath() != null && !Files.exists(track.filePath());
    }

    public static List<Track> missingTracks(Collection<Track> trackList) {
        if (trackList == null || trackList.isEmpty()) {
            return List.of();
        }
        return trackList.stream().filter(LibraryFileHealth::isMissing).toList();
    }

    public static int countMissing(Collection<Track> trackList) {
        if (trackList == null || trackList.isEmpty()) {
            return 0;
        }
        return (int) trackList.stream().filter(LibraryFileHealth::isMissing).count();
    }
}
