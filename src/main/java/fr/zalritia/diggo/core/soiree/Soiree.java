package fr.zalritia.diggo.core.soiree;

import fr.zalritia.diggo.lib.model.PlaylistTreeNode;

import java.util.List;

/**
 * A soirée as the interface sees it: a folder of playlists, read from Rekordbox.
 *
 * @param id  the Rekordbox playlist ID of the folder
 * @param folderName the folder name exactly as Rekordbox stores it
 * @param name the structured view of that name
 * @param playlists every playlist inside, nested subfolders flattened
 */
public record Soiree(String id, String folderName, SoireeName name,
                     List<PlaylistTreeNode> playlists) {

    public Soiree {
        // The list is copied, so the soirée does not change when the caller later edits the list
        // it passed in; null becomes empty.
        playlists = playlists == null ? List.of() : List.copyOf(playlists);
    }
}
