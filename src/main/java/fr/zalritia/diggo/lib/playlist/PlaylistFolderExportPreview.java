package fr.zalritia.diggo.lib.playlist;

import fr.zalritia.diggo.lib.model.Track;

import java.util.List;

/**
 * What exporting a playlist to a folder would do, before anything is written:
 * the playlist's track count, the bytes to copy (audio files found on disk) and
 * the tracks whose file is missing and will be skipped.
 */
public record PlaylistFolderExportPreview(int trackCount,
                                          long estimatedBytes,
                                          List<Track> missingTracks) {

    /** How many tracks will be skipped for a missing file. */
    public int missingCount() {
        // Counts playlist entries: a missing file listed twice counts twice, and trackCount
        // includes these entries too.
        return missingTracks.size();
    }
}
