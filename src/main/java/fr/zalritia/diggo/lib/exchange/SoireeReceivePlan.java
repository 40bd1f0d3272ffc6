package fr.zalritia.diggo.lib.exchange;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The whole plan of an incoming soirée, resolved as one unit.
 *
 * @param bundleZip        the received bundle
 * @param audioDir         the audio directory
 * @param soireeId         the local soirée id
 * @param rootFolderId     the collection id of the incoming events root
 * @param rootFolderName   the incoming events root name
 * @param soireeFolderName the folder name for the soirée
 * @param takeTheirs       the bundle values the receiver chose to take
 */
public record SoireeReceivePlan(Path bundleZip, Path audioDir,
                                String soireeId, String rootFolderId,
                                String rootFolderName, String soireeFolderName,
                                List<Playlist> playlists,
                                Map<String, Set<String>> takeTheirs) {

    /**
     * @param playlists    the incoming playlists (null coerced to empty)
     * @param takeTheirs   null coerced to empty
     */
    public SoireeReceivePlan {
        // Both collections are copied into unmodifiable ones, so the plan stays fixed after it is
        // built; null becomes empty.
        playlists = playlists == null ? List.of() : List.copyOf(playlists);
        // Map.copyOf copies the map but not the inner sets, so those sets are shared with the
        // caller.
        takeTheirs = takeTheirs == null ? Map.of() : Map.copyOf(takeTheirs);
    }

    /**
     * One incoming playlist and the local playlist it merges into.
     *
     * @param name             the sender's playlist name
     * @param targetPlaylistId the local target playlist
     * @param tracks           the analyzed titles
     */
    public record Playlist(String name, String targetPlaylistId,
                           List<AnalyzedTrack> tracks) {
        /** @param tracks the analyzed titles (null coerced to empty) */
        public Playlist {
            // Copied like the plan's own list, so each playlist's titles stay fixed once the plan
            // is assembled.
            tracks = tracks == null ? List.of() : List.copyOf(tracks);
        }
    }
}
