package fr.zalritia.diggo.lib.library;

import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.playlist.EmptyPlaylist;

import java.util.List;

/**
 * Playlist navigation over domain types (PlaylistForest, Track, PlaylistRef).
 * Obtained via {@link TrackLibrary#playlists()}.
 */
public interface PlaylistPort {

    /**
     * includeEmpty selects whether empty playlists appear in the trees.
     */
    PlaylistForest forest(boolean includeEmpty);

    /** Tracks of one playlist. */
    List<Track> tracksOf(String playlistId);

    /** True when a playlist id resolves to a playlist. */
    boolean exists(String playlistId);

    /** The playlists referencing one track. */
    List<PlaylistRef> playlistsOf(String trackId);

    /** Empty playlists of the library. */
    List<EmptyPlaylist> emptyPlaylists();
}
