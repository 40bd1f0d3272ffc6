package fr.zalritia.diggo.lib.playlist;

import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
import java.util.List;

/**
 * Outcome of a playlist folder export: the folder and the playlist file written
 * in it, how many audio files are there, and the tracks skipped because their
 * file is missing.
 */
public record PlaylistFolderExportResult(Path exportDir,
                                         Path playlistFile,
                                         int copiedCount,
                                         List<Track> missingTracks) {

    /** How many tracks were skipped for a missing file. */
    public int missingCount() {
        // Missing entries are counted per playlist entry. copiedCount counts distinct source
        // files, including ones reused from an earlier export rather than copied.
        return missingTracks.size();
    }
}
