package fr.zalritia.diggo.lib.library;

import fr.zalritia.diggo.lib.library.schema.LibrarySchemaGuard;
import fr.zalritia.diggo.lib.metadata.GenreInfo;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.MyTag;
import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.playlist.EmptyPlaylist;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A provider-pluggable view of a music library: reads, playlist navigation and
 * writes, with optional ports for cues and maintenance. A library value owns its
 * resources; close() releases them.
 */
public interface TrackLibrary extends AutoCloseable {

    /** Stable provider id. */
    String providerId();

    /**
     * Which optional operations this backend supports.
     */
    LibraryCapabilities capabilities();

    /** Active tracks of the library. */
    List<Track> tracks();

    /** Deleted tracks. */
    List<Track> deletedTracks();

    /** Looks one track up by id. */
    Optional<Track> trackById(String trackId);

    /** Looks one deleted track up by id. */
    Optional<Track> deletedTrackById(String trackId);

    /**
     * Searches the library.
     *
     * @param query free text
     * @param cap   maximum returned rows
     */
    List<Track> search(String query, int cap);

    /** Cues of one track. */
    List<Cue> cuesOf(String trackId);

    /** Playlists referencing one track. */
    List<PlaylistRef> playlistsOf(String trackId);

    /**
     * Playlist ids per track, built from {@link #playlistsOf(String)}; null or blank
     * ids are skipped and tracks without playlists are left out.
     */
    default Map<String, Set<String>> playlistIdsOf(Collection<String> trackIds) {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        // A null collection yields an empty map rather than an exception.
        if (trackIds == null) {
            return out;
        }
        // De-duplicates ids while keeping first-seen order, so each track is looked up once; for
        // ids [a, b, a], playlistsOf runs twice.
        for (String id : new LinkedHashSet<>(trackIds)) {
            if (id != null && !id.isBlank()) {
                Set<String> pids = new LinkedHashSet<>();
                for (PlaylistRef ref : playlistsOf(id)) {
                    pids.add(ref.playlistId());
                }
                // Only tracks that belong to at least one playlist get an entry, so a missing key
                // means no playlists.
                if (!pids.isEmpty()) {
                    out.put(id, pids);
                }
            }
        }
        return out;
    }

    /** Playlist tree of the provider. */
    PlaylistTree playlistTree();

    /** Tracks of one playlist. */
    List<Track> tracksOf(String playlistId);

    /** Genre nodes. */
    List<Genre> genres();

    /** Genres applied to active tracks. */
    List<Genre> activeGenres();

    /** Genres present on the given tracks with their track count. */
    List<GenreInfo> genresWithTrackCounts(List<Track> tracks);

    /** Artist nodes. */
    List<Artist> artists();

    /** Artists with their track count. */
    Map<String, Integer> artistsWithTrackCount();

    /** MyTag vocabulary. */
    List<MyTag> myTags();

    /** Playlist navigation for this library. */
    Optional<PlaylistPort> playlists();

    /** True when a playlist id resolves to a playlist in this library. */
    boolean playlistExists(String playlistId);

    /** The playlist tree including empty playlists. */
    PlaylistTree playlistsIncludingEmpty();

    /**
     * Provider-specific soft-deleted rows.
     *
     * @param table provider-specific logical table selected by the caller
     * @throws SQLException when the provider table cannot be read
     */
    List<LinkedHashMap<String, String>> fetchSoftDeletedRows(String table) throws SQLException;

    /** Empty playlists of the library. */
    List<EmptyPlaylist> emptyPlaylists();

    /**
     * Number of orphan artists.
     *
     * @throws SQLException when the read fails
     */
    int countOrphanArtists() throws SQLException;

    /** Orphan artist list, mirror of {@link #countOrphanArtists()}. */
    List<Artist> listOrphanArtists() throws SQLException;

    /** Number of deleted tracks. */
    int countDeletedTracks();

    /** Provider-specific soft-deleted row count. */
    int countSoftDeleted(String table) throws SQLException;

    /** Cue port for backends with cue management; empty otherwise. */
    Optional<CuePort> cues();

    /** Mutation port of the library. */
    LibraryWriter writer();

    /** Maintenance operations; empty when unsupported. */
    Optional<MaintenancePort> maintenance();

    /**
     * Whether the library's owner application is running.
     *
     * @return false by default
     */
    default boolean ownerAppRunning() {
        // Backends that can detect their owner application override this; callers get false
        // otherwise.
        return false;
    }

    /**
     * Library schema guard, exposed only by backends that have one.
     *
     * @return empty by default
     */
    default Optional<LibrarySchemaGuard> schemaGuard() {
        return Optional.empty();
    }

    /**
     * Resolves one provider-native browser location to a path.
     *
     * @param folderId provider browser identifier
     * @return path when this provider can resolve the location; empty otherwise
     */
    default Optional<Path> resolveBrowseFolder(String folderId) {
        return Optional.empty();
    }

    /**
     * Returns the tracks carried by one provider-native browser location.
     *
     * @param folderId provider browser identifier
     * @return folder tracks; empty when this provider has no such concept
     */
    default List<Track> tracksUnderBrowseFolder(String folderId) {
        return List.of();
    }

    /** Releases the library's resources. */
    @Override
    void close();
}
