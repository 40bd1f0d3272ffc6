package fr.zalritia.diggo.lib.library;

import java.util.List;

/**
 * A user-driven structural playlist mutation.
 */
public sealed interface PlaylistMutation permits PlaylistMutation.AddTrack, PlaylistMutation.RemoveTrack,
        PlaylistMutation.ReorderTracks, PlaylistMutation.CreatePlaylist, PlaylistMutation.CreateFolder,
        PlaylistMutation.Rename, PlaylistMutation.Move, PlaylistMutation.DeletePlaylist, PlaylistMutation.CopyPlaylist,
        PlaylistMutation.DeleteFolder {

    /** Adds a track to a playlist. */
    record AddTrack(String trackId, String playlistId) implements PlaylistMutation {
    }

    /** Removes a track from a playlist. */
    record RemoveTrack(String trackId, String playlistId) implements PlaylistMutation {
    }

    /** Rewrites a playlist's track order. */
    record ReorderTracks(String playlistId, List<String> orderedTrackIds) implements PlaylistMutation {
    }

    /** Creates a playlist with the given name under an optional parent. */
    record CreatePlaylist(String name, String parentId) implements PlaylistMutation {
    }

    /** Creates a playlist folder with the given name. */
    record CreateFolder(String name, String parentId) implements PlaylistMutation {
    }

    /** Renames a playlist or playlist folder. */
    record Rename(String playlistId, String newName) implements PlaylistMutation {
    }

    /**
     * Moves a playlist or playlist folder.
     *
     * @param newParentId destination folder
     * @param beforeId    sibling before which to insert
     */
    record Move(String playlistId, String newParentId, String beforeId)
            implements PlaylistMutation {
    }

    /** Deletes a playlist. */
    record DeletePlaylist(String playlistId) implements PlaylistMutation {
    }

    /**
     * Copies a playlist's membership into a new playlist.
     *
     * @param targetParentId folder of the new playlist
     * @param name           name of the new playlist
     */
    record CopyPlaylist(String sourcePlaylistId, String targetParentId, String name)
            implements PlaylistMutation {
    }

    /**
     * Deletes a playlist folder.
     *
     * @param folderId playlist folder id
     */
    record DeleteFolder(String folderId) implements PlaylistMutation {
    }
}
