/*
 * Exposes the M3U playlist store through the playlist port, handing the library's current track
 * list to each query so playlist entries resolve against the tracks from the last scan. forest
 * wraps the store's single tree in one root whose id, "filesystem", is the same prefix used to
 * qualify track ids.
 */
package fr.zalritia.diggo.library.filesystem;

import fr.zalritia.diggo.lib.library.LibraryIds;
import fr.zalritia.diggo.lib.library.PlaylistForest;
import fr.zalritia.diggo.lib.library.PlaylistPort;
import fr.zalritia.diggo.lib.library.PlaylistRoot;
import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.playlist.EmptyPlaylist;

import java.util.List;

/**
 * Filesystem adapter for {@link PlaylistPort}, backed by an
 * {@link M3uPlaylistStore}. There is exactly one playlists root.
 */
final class FilesystemPlaylistPort implements PlaylistPort {

    private final M3uPlaylistStore store;
    private final FilesystemTrackLibrary library;

    FilesystemPlaylistPort(M3uPlaylistStore store, FilesystemTrackLibrary library) {
        this.store = store;
        this.library = library;
    }

    @Override
    public PlaylistForest forest(boolean includeEmptyLeaves) {
        PlaylistTree tree = store.buildTree(library.tracks(), includeEmptyLeaves);
        return new PlaylistForest(List.of(new PlaylistRoot("filesystem", "File system", tree)));
    }

    @Override
    public List<Track> tracksOf(String playlistId) {
        return store.tracksOf(playlistId, library.tracks());
    }

    @Override
    public boolean exists(String playlistId) {
        return store.exists(playlistId);
    }

    /**
     * Any id containing a colon is passed through unchanged. For example "Techno/a.mp3" is first
     * qualified with the "filesystem" prefix, while "filesystem:Techno/a.mp3" is used as is.
     */
    @Override
    public List<PlaylistRef> playlistsOf(String trackId) {
        // Accept both a qualified id and a bare relative path.
        String qualified = trackId.contains(":") ? trackId : LibraryIds.qualify("filesystem", trackId);
        return store.playlistsOf(qualified, library.tracks());
    }

    @Override
    public List<EmptyPlaylist> emptyPlaylists() {
        return store.emptyPlaylists(library.tracks());
    }
}
