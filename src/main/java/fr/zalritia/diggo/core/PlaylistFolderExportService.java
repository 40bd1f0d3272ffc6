package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.playlist.PlaylistFolderExportPreview;
import fr.zalritia.diggo.lib.playlist.PlaylistFolderExportResult;
import fr.zalritia.diggo.lib.playlist.PlaylistFolderExporter;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.nio.file.Path;
import java.util.List;

/** Previews and exports a playlist's tracks to a folder. */
public class PlaylistFolderExportService {

    /**
     * Reads the playlist's tracks only; nothing is written.
     */
    public PlaylistFolderExportPreview preview(String playlistId, TrackLibrary lib) throws Exception {
        List<Track> tracks = lib.tracksOf(playlistId);
        return PlaylistFolderExporter.preview(tracks);
    }

    /** Exports the playlist's tracks into {@code exportDir}. */
    public PlaylistFolderExportResult export(String playlistId, String playlistName, Path exportDir, TrackLibrary lib)
            throws Exception {
        // The playlist name is passed to the exporter separately from the target directory.
        List<Track> tracks = lib.tracksOf(playlistId);
        return PlaylistFolderExporter.export(playlistName, tracks, exportDir);
    }

    /**
     * Default export directory under the configured exports base, using a sanitized playlist folder name.
     */
    public static Path defaultExportDir(DiggoSettings settings, String playlistName) {
        // A null or blank name falls back to "playlist" before it is sanitised into one path
        // segment.
        String segment = PathSanitizer.sanitize(
                playlistName != null && !playlistName.isBlank() ? playlistName : "playlist");
        return EffectivePaths.of(settings).exportsDir().resolve(segment);
    }
}
