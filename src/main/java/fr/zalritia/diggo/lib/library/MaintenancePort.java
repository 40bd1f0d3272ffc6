package fr.zalritia.diggo.lib.library;

import fr.zalritia.diggo.lib.exchange.SoireeReceivePlan;
import fr.zalritia.diggo.lib.exchange.SoireeReceiveResult;
import fr.zalritia.diggo.lib.genre.GenreDeleteReport;
import fr.zalritia.diggo.lib.genre.GenreMergeReport;
import fr.zalritia.diggo.lib.keys.NormalizationPreview;
import fr.zalritia.diggo.lib.keys.NormalizationReport;
import fr.zalritia.diggo.lib.metadata.OrphanPurgePolicy;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.write.HygieneBulkReport;
import fr.zalritia.diggo.lib.write.PurgeReport;

import java.nio.file.Path;
import java.util.List;

/**
 * Maintenance operations expressed as domain outcomes over domain types.
 * Obtained via {@link TrackLibrary#maintenance()}.
 */
public interface MaintenancePort {

    /** Normalizes previewed key values. */
    NormalizationReport normalizeKeys(NormalizationPreview preview);

    /** Purges the vanished tracks under libraryPath. */
    PurgeReport purgeDeletedTracks(Path libraryPath);

    /** Purges a soft-deleted entity. */
    PurgeReport purgeSoftDeletedEntity(String entityId);

    /** Deletes orphan artists. */
    void deleteOrphanArtists();

    /** Deletes the given empty playlists. */
    void deleteEmptyPlaylists(List<String> playlistIds);

    /** Deletes every empty playlist at once. */
    void deleteAllEmptyPlaylists();

    /** Purges one empty playlist. */
    boolean purgeEmptyPlaylist(String playlistId);

    /** Cleans database hygiene according to the given orphan policy. */
    HygieneBulkReport cleanDatabaseHygiene(OrphanPurgePolicy policy, boolean dryRun);

    /** Lists orphan artists. */
    List<Artist> listOrphanArtists();

    /** Applies the user-confirmed Soirée import plan. */
    SoireeReceiveResult receiveSoireeBundle(SoireeReceivePlan plan);

    /** Relocates a missing audio file to a new location. */
    void relocateMissing(String trackId, Path newLocation);

    /** Removes a missing track. */
    void removeMissing(String trackId, Path libraryPath);

    /** Removes every missing track under libraryPath. */
    void removeAllMissing(Path libraryPath);

    /**
     * Merges every genre in genreNames into targetGenre.
     */
    void mergeGenreCluster(String targetGenre, List<String> genreNames);

    /** Merges a source genre into a target genre. */
    GenreMergeReport mergeGenres(String sourceGenre, String targetGenre);

    /** Renames a genre. */
    void renameGenre(String oldName, String newName);

    /** Deletes a genre. */
    GenreDeleteReport deleteGenre(String genreName);

    /** Deletes a genre together with its track links. */
    GenreDeleteReport deleteGenreWithTracks(String genreName);

    /**
     * Applies an artist cluster decision: the selected names are folded into the canonical one,
     * with replacementName as the name to use.
     */
    void applyArtistCluster(String canonical, List<String> selected, String replacementName);

    /** Updates a track's bit rate. */
    void updateBitRate(String trackId, int kbps);
}
