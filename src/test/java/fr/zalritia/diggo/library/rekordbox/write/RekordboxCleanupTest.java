/*
 * Covers two cleanup paths on the fixture database. A track delete flags the track, its cue and
 * its playlist link. A later purge, given a trash folder, removes the flagged rows. The hygiene
 * cleaner removes unused entities and empty playlists, repeating until a pass changes nothing.
 */
package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.lib.internal.safety.BackupManager;
import fr.zalritia.diggo.lib.metadata.OrphanPurgePolicy;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.PurgeReport;
import fr.zalritia.diggo.library.rekordbox.RekordboxLibrary;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RekordboxCleanupTest {

    @TempDir Path dir;

    @Test
    void deletedTrackIsSoftDeletedThenPurgedWithItsLinks() throws Exception {
        Path db = RekordboxTestDb.create(dir.resolve("master.db"));
        Track track;
        try (RekordboxLibrary lib = RekordboxLibrary.open(db)) {
            // The track is loaded through the library, which closes before a write session opens
            // on the same file.
            track = lib.trackById("1").orElseThrow();
        }
        BackupManager backups = backups(db);
        try (WriteSession session = WriteSession.open(db, backups)) {
            var report = TrackDeleter.deleteWithoutCommit(track, session);
            session.commit();
            // Track 1 has one cue and one Warm-up entry in the fixture, hence one of each.
            assertEquals(1, report.cuesSoftDeleted());
            assertEquals(1, report.playlistRefsSoftDeleted());
        }
        assertEquals(1, count(db, "SELECT COUNT(*) FROM djmdContent WHERE ID = '1' AND rb_local_deleted = 1"));

        PurgeReport purge;
        try (WriteSession session = WriteSession.open(db, backups)) {
            // No commit is called here, yet the rows are gone afterwards, so the purge commits by
            // itself.
            purge = SoftDeletedTracksPurger.purgeAll(session, dir.resolve("trash"));
        }
        assertEquals(1, purge.purged());
        // The fixture's path points to no real file, which the purge counts as absent.
        assertEquals(1, purge.filesAbsent());
        assertEquals(0, count(db, "SELECT COUNT(*) FROM djmdContent WHERE ID = '1'"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM djmdCue WHERE ContentID = '1'")
                + count(db, "SELECT COUNT(*) FROM djmdSongPlaylist WHERE ContentID = '1'"));
    }

    @Test
    void hygieneRemovesUnusedGenreAndEmptyPlaylistButKeepsUsedOnes() throws Exception {
        Path db = RekordboxTestDb.create(dir.resolve("master.db"));
        try (Connection conn = RekordboxTestDb.open(db); Statement st = conn.createStatement()) {
            // Genre 9 has no tracks and playlist 20 has no songs, while every fixture entity is in
            // use.
            st.execute("INSERT INTO djmdGenre(ID, Name, created_at, updated_at) VALUES ('9', 'Unused', 'x', 'x')");
            st.execute("INSERT INTO djmdPlaylist(ID, Seq, Name, Attribute, ParentID, created_at, updated_at) "
                    + "VALUES ('20', 3, 'Empty', 0, 'root', 'x', 'x')");
        }
        HygieneBulkCleaner.Result result;
        try (WriteSession session = WriteSession.open(db, backups(db))) {
            result = new HygieneBulkCleaner().cleanUntilStable(session.connection(),
                    new HygieneBulkCleaner.Options(OrphanPurgePolicy.ALL, true));
            session.commit();
        }
        assertEquals(1, result.emptyPlaylistsRemoved());
        assertEquals(1, result.entitiesPurged());
        assertEquals(0, count(db, "SELECT COUNT(*) FROM djmdGenre WHERE ID = '9'")
                + count(db, "SELECT COUNT(*) FROM djmdPlaylist WHERE ID = '20'"));
        // Genres 1 to 3 remain because tracks still use them.
        assertEquals(3, count(db, "SELECT COUNT(*) FROM djmdGenre"));
    }

    static BackupManager backups(Path db) {
        BackupManager backups = BackupManager.forDirectory(db.resolveSibling("backups"));
        backups.performStartupBackup(db);
        return backups;
    }

    static int count(Path db, String sql) throws Exception {
        try (Connection conn = RekordboxTestDb.open(db); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            // A query that returns no row gives -1, which no assertion expects.
            return rs.next() ? rs.getInt(1) : -1;
        }
    }
}
