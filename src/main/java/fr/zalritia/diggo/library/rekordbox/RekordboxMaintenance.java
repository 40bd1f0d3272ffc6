/*
 * Carries out write and cleanup operations on a Rekordbox database file. Each mutating method
 * first calls WriteGates.require with a write kind (LIBRARY, HYGIENE or FREE). Most then run their
 * work through inSession, which opens a WriteSession on dbPath with the optional backup manager,
 * runs the work and commits, wrapping any failure in DiggoException. Lookups that need existing
 * tracks open a short-lived RekordboxLibrary and close it before any session opens. Playlist,
 * genre, artist and bit-rate ids are converted with RekordboxLibrary.pioneerId before they reach
 * the writers.
 */
package fr.zalritia.diggo.library.rekordbox;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.LibraryFileHealth;
import fr.zalritia.diggo.lib.exchange.SoireeReceivePlan;
import fr.zalritia.diggo.lib.exchange.SoireeReceiveResult;
import fr.zalritia.diggo.lib.genre.GenreDeleteReport;
import fr.zalritia.diggo.lib.genre.GenreMergeReport;
import fr.zalritia.diggo.lib.internal.safety.BackupManager;
import fr.zalritia.diggo.lib.keys.NormalizationPreview;
import fr.zalritia.diggo.lib.keys.NormalizationReport;
import fr.zalritia.diggo.lib.library.MaintenancePort;
import fr.zalritia.diggo.lib.library.WriteGates;
import fr.zalritia.diggo.lib.library.WriteKind;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.metadata.OrphanPurgePolicy;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.write.HygieneBulkReport;
import fr.zalritia.diggo.lib.write.PurgeReport;
import fr.zalritia.diggo.library.rekordbox.artist.ArtistMerger;
import fr.zalritia.diggo.library.rekordbox.artist.OrphanArtistPurger;
import fr.zalritia.diggo.library.rekordbox.exchange.SoireeBundleApplier;
import fr.zalritia.diggo.library.rekordbox.genre.GenreManager;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;
import fr.zalritia.diggo.library.rekordbox.keys.RekordboxKeyNormalizer;
import fr.zalritia.diggo.library.rekordbox.playlist.EmptyPlaylistFinder;
import fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter;
import fr.zalritia.diggo.library.rekordbox.write.BitRateWriter;
import fr.zalritia.diggo.library.rekordbox.write.HygieneBulkCleaner;
import fr.zalritia.diggo.library.rekordbox.write.MissingFileRelocator;
import fr.zalritia.diggo.library.rekordbox.write.SoftDeletedEntityPurger;
import fr.zalritia.diggo.library.rekordbox.write.SoftDeletedTracksPurger;
import fr.zalritia.diggo.library.rekordbox.write.TrackDeleter;

import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MaintenancePort} implementation for Rekordbox databases.
 *
 * <p>Mutating operations are checked with {@link WriteGates} and run inside a
 * {@link WriteSession} that is committed on success.</p>
 */
public final class RekordboxMaintenance implements MaintenancePort {

    private static final Logger log = LoggerFactory.getLogger(RekordboxMaintenance.class);

    /** Number of missing-track deletions between {@link WriteSession#checkpoint} calls in bulk operations. */
    private static final int BATCH_SIZE = 100;

    /**
     * Every session and read-only library open uses this one database path.
     */
    private final Path dbPath;
    private final BackupManager backupManager;
    /**
     * One GenreManager is kept and reused by every genre operation on this instance.
     */
    private final GenreManager genreManager = new GenreManager();

    /**
     * Creates a Rekordbox maintenance service for the given database path.
     *
     * @param dbPath        Rekordbox database file
     * @param backupManager backup manager or {@code null}
     */
    public RekordboxMaintenance(Path dbPath, BackupManager backupManager) {
        this.dbPath = dbPath;
        // May be null; it is handed to WriteSession.open unchanged.
        this.backupManager = backupManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NormalizationReport normalizeKeys(NormalizationPreview preview) {
        // The second argument carries the affected track id in single-track operations and is
        // empty everywhere else in this class.
        WriteGates.require(WriteKind.LIBRARY, List.of());
        return inSession(session -> new RekordboxKeyNormalizer().apply(preview, session));
    }

    /**
     * Purges every soft-deleted track through {@link SoftDeletedTracksPurger}.
     *
     * @param trashDir trash directory passed on to the purger
     * @return {@link PurgeReport} produced by the purger
     */
    @Override
    public PurgeReport purgeDeletedTracks(Path trashDir) {
        WriteGates.require(WriteKind.HYGIENE, List.of());
        // Opens its own session instead of going through inSession and does not call commit here.
        // The whole session and the trash directory go to the purger, and failures are wrapped
        // under a fixed message.
        try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
            return SoftDeletedTracksPurger.purgeAll(session, trashDir);
        } catch (Exception e) {
            throw new DiggoException("purgeDeletedTracks failed", e);
        }
    }

    /**
     * Permanently removes every soft-deleted row in a maintenance table.
     *
     * @param tableName Rekordbox table name
     * @return {@link PurgeReport} with the number of purged rows
     */
    @Override
    public PurgeReport purgeSoftDeletedEntity(String tableName) {
        WriteGates.require(WriteKind.HYGIENE, List.of());
        return inSession(session -> {
            // The table name is passed through unchanged, and only the first report field gets the
            // deleted count; the rest are zero or empty.
            int deleted = new SoftDeletedEntityPurger().purge(session.connection(), tableName);
            return new PurgeReport(deleted, 0, 0, List.of());
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteOrphanArtists() {
        WriteGates.require(WriteKind.HYGIENE, List.of());
        inSessionVoid(session -> new OrphanArtistPurger().deleteOrphanArtists(session.connection()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteEmptyPlaylists(List<String> playlistIds) {
        WriteGates.require(WriteKind.HYGIENE, List.of());
        inSessionVoid(session -> {
            // All ids are deleted in one session, and the single commit comes after the loop, so
            // an exception on any id skips the commit for the whole batch.
            for (String playlistId : playlistIds) {
                PlaylistWriter.deletePlaylist(session.connection(), RekordboxLibrary.pioneerId(playlistId));
            }
        });
    }

    /**
     * Removes every empty playlist in one session.
     */
    @Override
    public void deleteAllEmptyPlaylists() {
        WriteGates.require(WriteKind.HYGIENE, List.of());
        inSessionVoid(session -> EmptyPlaylistFinder.purgeAll(session.connection()));
    }

    /**
     * Removes one playlist if it is empty.
     *
     * @param playlistId playlist id
     * @return {@code true} when removed
     */
    @Override
    public boolean purgeEmptyPlaylist(String playlistId) {
        // Gated as FREE, whereas the other playlist deletions here require HYGIENE.
        WriteGates.require(WriteKind.FREE, List.of());
        return inSession(session -> PlaylistWriter
                .softAndHardDeleteIfEmptyClassic(session.connection(), RekordboxLibrary.pioneerId(playlistId)));
    }

    /**
     * Runs hygiene cleanup passes until the database is stable and logs the totals.
     */
    @Override
    public HygieneBulkReport cleanDatabaseHygiene(OrphanPurgePolicy entityPolicy, boolean emptyPlaylists) {
        WriteGates.require(WriteKind.HYGIENE, List.of());
        // Timing starts after the gate, so the logged duration covers opening the session,
        // cleaning and committing.
        long started = System.nanoTime();
        HygieneBulkReport report = inSession(session -> {
            var result = new HygieneBulkCleaner().cleanUntilStable(
                    session.connection(), new HygieneBulkCleaner.Options(entityPolicy, emptyPlaylists));
            return new HygieneBulkReport(
                    result.emptyPlaylistsRemoved(),
                    result.entitiesPurged(),
                    result.softDeletedPurged());
        });
        // Nanoseconds to milliseconds by integer division, for example 2_500_000_000 ns becomes
        // 2500 ms.
        long ms = (System.nanoTime() - started) / 1_000_000L;
        DiggoLog.info(
                log,
                DiggoLog.Kind.CLEANUP,
                "Database hygiene Clean up: emptyPlaylists={} entities={} softDeleted={} total={} in {}",
                report.emptyPlaylistsRemoved(),
                report.entitiesPurged(),
                report.softDeletedPurged(),
                report.total(),
                DurationFormat.formatElapsed(ms));
        return report;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Artist> listOrphanArtists() {
        // A read only: there is no write gate and no WriteSession, just a library opened and
        // closed around the query.
        try (RekordboxLibrary lib = RekordboxLibrary.open(dbPath)) {
            return lib.listOrphanArtists();
        } catch (Exception e) {
            throw new DiggoException("listOrphanArtists failed", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SoireeReceiveResult receiveSoireeBundle(SoireeReceivePlan plan) {
        WriteGates.require(WriteKind.LIBRARY, List.of());
        final long started = System.nanoTime();
        SoireeReceiveResult result = inSession(session -> SoireeBundleApplier.apply(plan, session.connection()));
        // Logged only after inSession returns, so a failed receive throws before anything is
        // logged.
        DiggoLog.info(
                log,
                DiggoLog.Kind.LIBRARY,
                "Soirée bundle received: playlists created={} enriched={} titles added={} imported={} infos={} skipped={} in {}",
                result.playlistsCreated(),
                result.playlistsEnriched(),
                result.titlesAdded(),
                result.titlesImported(),
                result.infosCompleted(),
                result.skippedWithoutAudio(),
                DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void relocateMissing(String trackId, Path target) {
        WriteGates.require(WriteKind.FREE, List.of(trackId));
        // Throws DiggoException for an unknown id before any write session is opened.
        Track track = requireTrack(trackId);
        List<Track> libraryTracks;
        // The full track list is read and the library closed before the write session opens, so
        // the relocator works on that snapshot.
        try (RekordboxLibrary lib = RekordboxLibrary.open(dbPath)) {
            libraryTracks = lib.tracks();
        }
        inSessionVoid(session -> MissingFileRelocator.relocate(track, target, libraryTracks, session));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeMissing(String trackId, Path trashDir) {
        WriteGates.require(WriteKind.FREE, List.of(trackId));
        Track track = requireTrack(trackId);
        try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
            TrackDeleter.deleteWithoutCommit(track, session);
            // Commit comes before the audio move, so files move only after the deletion is
            // committed. A failing move is still reported as failure, though the database change
            // already stands. A null trashDir leaves the audio in place.
            session.commit();
            if (trashDir != null) {
                TrackDeleter.moveAudioIfPresent(track, trashDir);
            }
        } catch (Exception e) {
            throw new DiggoException("removeMissing failed", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAllMissing(Path trashDir) {
        WriteGates.require(WriteKind.FREE, List.of());
        List<Track> missing;
        try (RekordboxLibrary lib = RekordboxLibrary.open(dbPath)) {
            // Missing tracks are computed from a snapshot taken before the write session opens.
            missing = LibraryFileHealth.missingTracks(lib.tracks());
        }
        try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
            for (int i = 0; i < missing.size(); i++) {
                TrackDeleter.deleteWithoutCommit(missing.get(i), session);
                // Checkpoints after every BATCH_SIZE deletions except the last one. With 250
                // missing tracks, checkpoints follow the 100th and 200th deletions; with exactly
                // 200, only the 100th, because the final commit follows the 200th.
                if ((i + 1) % BATCH_SIZE == 0 && i + 1 < missing.size()) {
                    session.checkpoint();
                }
            }
            // Also reached with an empty list, in which case nothing was deleted but commit is
            // still called.
            session.commit();
            if (trashDir != null) {
                // Audio moves start only after every deletion has been committed.
                for (Track track : missing) {
                    TrackDeleter.moveAudioIfPresent(track, trashDir);
                }
            }
        } catch (Exception e) {
            throw new DiggoException("removeAllMissing failed", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mergeGenreCluster(String keepId, List<String> sourceIds) {
        WriteGates.require(WriteKind.LIBRARY, List.of());
        // The keep id is converted once, and each source is merged into it in list order within
        // one session. The per-merge reports are discarded.
        String keep = RekordboxLibrary.pioneerId(keepId);
        inSessionVoid(session -> {
            for (String sourceId : sourceIds) {
                genreManager.mergeGenres(RekordboxLibrary.pioneerId(sourceId), keep, session);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GenreMergeReport mergeGenres(String sourceId, String targetId) {
        WriteGates.require(WriteKind.LIBRARY, List.of());
        return inSession(session ->
                genreManager.mergeGenres(RekordboxLibrary.pioneerId(sourceId), RekordboxLibrary.pioneerId(targetId), session));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renameGenre(String genreId, String newName) {
        WriteGates.require(WriteKind.LIBRARY, List.of());
        inSessionVoid(session -> genreManager.renameGenre(RekordboxLibrary.pioneerId(genreId), newName, session));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GenreDeleteReport deleteGenre(String genreId) {
        WriteGates.require(WriteKind.LIBRARY, List.of());
        return inSession(session -> genreManager.deleteGenre(RekordboxLibrary.pioneerId(genreId), session));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GenreDeleteReport deleteGenreWithTracks(String genreId) {
        WriteGates.require(WriteKind.LIBRARY, List.of());
        return inSession(session -> genreManager.deleteGenreWithTracks(RekordboxLibrary.pioneerId(genreId), session));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyArtistCluster(String keepId, List<String> discardIds, String customCanonicalName) {
        WriteGates.require(WriteKind.LIBRARY, List.of());
        String keep = RekordboxLibrary.pioneerId(keepId);
        // Discard ids are converted before the session opens, so a failing conversion never opens
        // a session.
        List<String> discard = discardIds.stream().map(RekordboxLibrary::pioneerId).toList();
        inSessionVoid(session -> {
            ArtistMerger merger = new ArtistMerger();
            // A non-blank custom name is trimmed and applied to the kept artist before the merge;
            // null or blank keeps the current name.
            if (customCanonicalName != null && !customCanonicalName.isBlank()) {
                merger.renameCanonical(session.connection(), keep, customCanonicalName.trim());
            }
            merger.merge(session.connection(), keep, discard);
        });
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBitRate(String trackId, int bitRateKbps) {
        WriteGates.require(WriteKind.FREE, List.of(trackId));
        // The id is converted once outside the lambda and used inside the session.
        String id = RekordboxLibrary.pioneerId(trackId);
        inSessionVoid(session -> BitRateWriter.setById(session.connection(), id, bitRateKbps));
    }

    /**
     * Opens a library just for the lookup and searches with trackId as given, without pioneerId
     * conversion.
     */
    private Track requireTrack(String trackId) {
        try (RekordboxLibrary lib = RekordboxLibrary.open(dbPath)) {
            return lib.trackById(trackId).orElseThrow(() -> new DiggoException("Track not found: " + trackId));
        }
    }

    /**
     * Adapts a void operation to SessionOp by returning null, so it gets the same commit and error
     * wrapping as inSession; the cast fixes T as Void.
     */
    private void inSessionVoid(SessionVoidOp op) {
        inSession((SessionOp<Void>) session -> {
            op.run(session);
            return null;
        });
    }

    /**
     * Commit runs only if op returns normally. Any exception from opening, the operation or the
     * commit, including a DiggoException, is rewrapped in a new DiggoException that keeps the
     * cause's message.
     */
    private <T> T inSession(SessionOp<T> op) {
        try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
            T result = op.run(session);
            session.commit();
            return result;
        } catch (Exception e) {
            throw new DiggoException(e.getMessage(), e);
        }
    }

    @FunctionalInterface
    private interface SessionOp<T> {
        /**
         * Declared to throw Exception so that lambdas can call writers with checked exceptions
         * directly.
         */
        T run(WriteSession session) throws Exception;
    }

    @FunctionalInterface
    private interface SessionVoidOp {
        void run(WriteSession session) throws Exception;
    }
}
