/*
 * Handles tracks whose audio file is gone from disk, either by pointing them at another existing
 * file or by dropping them, and keeps the M3U playlists in step with each change. Each operation
 * first checks through the library that the track really is missing. It then rewrites the
 * playlists through the store, and updates the library's track set only after that succeeds.
 * removeAllMissing runs removeMissing for each missing track. Every other maintenance operation
 * throws an unsupported-capability exception.
 */
package fr.zalritia.diggo.library.filesystem;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.LibraryFileHealth;
import fr.zalritia.diggo.lib.keys.NormalizationPreview;
import fr.zalritia.diggo.lib.keys.NormalizationReport;
import fr.zalritia.diggo.lib.library.LibraryCapability;
import fr.zalritia.diggo.lib.library.MaintenancePort;
import fr.zalritia.diggo.lib.library.UnsupportedLibraryCapabilityException;
import fr.zalritia.diggo.lib.metadata.OrphanPurgePolicy;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.HygieneBulkReport;
import fr.zalritia.diggo.lib.write.PurgeReport;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintenance operations for the filesystem library. Only missing-track
 * handling ({@link #relocateMissing}, {@link #removeMissing},
 * {@link #removeAllMissing}) is supported. Everything else
 * raises {@link UnsupportedLibraryCapabilityException}.
 */
final class FilesystemMaintenance implements MaintenancePort {

    private static final Logger log = LoggerFactory.getLogger(FilesystemMaintenance.class);

    /**
     * Source of track lookups and the collection that relocate and remove mutate; also supplies
     * the root that owns a relocate target.
     */
    private final FilesystemTrackLibrary library;
    private final M3uPlaylistStore playlistStore;

    FilesystemMaintenance(FilesystemTrackLibrary library, M3uPlaylistStore playlistStore) {
        this.library = library;
        this.playlistStore = playlistStore;
    }

    @Override
    public void relocateMissing(String trackId, Path target) {
        Track track = library.requireTrack(trackId);
        // A track counts as missing when it has no path or its path no longer exists, so any
        // existing file aborts the relocate rather than rebinding a live track.
        if (track.filePath() != null && java.nio.file.Files.exists(track.filePath())) {
            throw new DiggoException("Track " + track.id() + " is not missing — file still exists");
        }
        // Null, a directory and a nonexistent path all fail here with the same message, before
        // anything is read or written.
        if (target == null || !java.nio.file.Files.isRegularFile(target)) {
            throw new DiggoException("Relocate target does not exist: " + target);
        }
        // absTarget is the form that is read, written into playlists and stored; targetKey is only
        // for comparison.
        Path absTarget = target.toAbsolutePath().normalize();
        String targetKey = normalizePath(absTarget);
        // Rejects a target that another track already points to, so two tracks never share a file;
        // e.g. an NFD "Café.mp3" and an NFC "CAFÉ.MP3" produce equal keys and collide. The track
        // being relocated is skipped, so its own stale path cannot block it.
        for (Track other : library.tracks()) {
            if (other.id().equals(track.id())) continue;
            if (other.filePath() != null && normalizePath(other.filePath()).equals(targetKey)) {
                throw new DiggoException("Relocate target is already referenced by track " + other.id());
            }
        }
        Path oldPath = track.filePath();
        // The chosen root is what readTrack uses to compute the rebuilt track's path-relative id.
        Path owningRoot = library.owningRootFor(absTarget);
        Track after;
        try {
            // Reading comes before any playlist change, so an unreadable target leaves playlists
            // and library untouched.
            after = FilesystemScanner.readTrack(owningRoot, absTarget);
        } catch (Exception e) {
            throw new DiggoException("Failed to read relocate target " + absTarget, e);
        }
        try {
            // A track with no path has no playlist entries to rewrite, so only the library record
            // changes.
            if (oldPath != null) {
                playlistStore.rewriteAudioPath(oldPath, absTarget);
            }
        } catch (IOException e) {
            throw new DiggoException("Failed to rewrite playlists after relocate", e);
        }
        // Reached only after the read and the playlist rewrite have both succeeded; the file at
        // absTarget is neither moved nor copied.
        library.replaceTrackId(track.id(), after);
        log.info("Relocated missing track {} → {} (file left in place)", track.id(), absTarget);
    }

    @Override
    public void removeMissing(String trackId, Path trashDir) {
        // Same missing-file check as relocate: a track whose file still exists is never removed
        // here.
        Track track = library.requireTrack(trackId);
        if (track.filePath() != null && java.nio.file.Files.exists(track.filePath())) {
            throw new DiggoException("Track " + track.id() + " is not missing — file still exists");
        }
        try {
            // Playlists are updated before the library, so an IOException leaves the track in the
            // library.
            if (track.filePath() != null) {
                playlistStore.removeAudioPath(track.filePath());
            }
        } catch (IOException e) {
            throw new DiggoException("Failed to rewrite playlists after remove", e);
        }
        library.removeTrack(track.id());
    }

    @Override
    public void removeAllMissing(Path trashDir) {
        // The missing list is computed once up front. An exception from any removeMissing call
        // stops the loop: earlier tracks stay removed and later ones are not processed.
        List<Track> missing = LibraryFileHealth.missingTracks(library.tracks());
        for (Track track : missing) {
            removeMissing(track.id(), trashDir);
        }
    }

    // --- Everything below is unsupported -------------------------------------

    @Override
    public NormalizationReport normalizeKeys(NormalizationPreview preview) {
        throw unsupported();
    }

    @Override
    public PurgeReport purgeDeletedTracks(Path trashDir) {
        throw unsupported();
    }

    @Override
    public PurgeReport purgeSoftDeletedEntity(String tableName) {
        throw unsupported();
    }

    @Override
    public void deleteOrphanArtists() {
        throw unsupported();
    }

    @Override
    public void deleteEmptyPlaylists(List<String> playlistIds) {
        throw unsupported();
    }

    @Override
    public void deleteAllEmptyPlaylists() {
        throw unsupported();
    }

    @Override
    public boolean purgeEmptyPlaylist(String playlistId) {
        throw unsupported();
    }

    @Override
    public HygieneBulkReport cleanDatabaseHygiene(OrphanPurgePolicy entityPolicy,
                                                  boolean emptyPlaylists) {
        throw unsupported();
    }

    @Override
    public List<Artist> listOrphanArtists() {
        throw unsupported();
    }

    @Override
    public fr.zalritia.diggo.lib.exchange.SoireeReceiveResult receiveSoireeBundle(
            fr.zalritia.diggo.lib.exchange.SoireeReceivePlan plan) {
        throw unsupported();
    }

    @Override
    public void mergeGenreCluster(String keepId, List<String> sourceIds) {
        throw unsupported();
    }

    @Override
    public fr.zalritia.diggo.lib.genre.GenreMergeReport mergeGenres(String sourceId, String targetId) {
        throw unsupported();
    }

    @Override
    public void renameGenre(String genreId, String newName) {
        throw unsupported();
    }

    @Override
    public fr.zalritia.diggo.lib.genre.GenreDeleteReport deleteGenre(String genreId) {
        throw unsupported();
    }

    @Override
    public fr.zalritia.diggo.lib.genre.GenreDeleteReport deleteGenreWithTracks(String genreId) {
        throw unsupported();
    }

    @Override
    public void applyArtistCluster(String keepId, List<String> discardIds, String customCanonicalName) {
        throw unsupported();
    }

    @Override
    public void updateBitRate(String trackId, int bitRateKbps) {
        throw unsupported();
    }

    /**
     * Every unsupported operation reports the same DB_HYGIENE capability.
     */
    private static UnsupportedLibraryCapabilityException unsupported() {
        return new UnsupportedLibraryCapabilityException(LibraryCapability.DB_HYGIENE);
    }

    /**
     * Case-insensitive, NFC-normalized path key, so that NFD and NFC spellings
     * of accented names compare equal.
     */
    private static String normalizePath(Path path) {
        // Lowercasing with Locale.ROOT keeps the key independent of the default locale.
        return fr.zalritia.diggo.lib.write.PathSanitizer.nfc(path.toAbsolutePath().normalize().toString())
                .toLowerCase(java.util.Locale.ROOT);
    }
}
