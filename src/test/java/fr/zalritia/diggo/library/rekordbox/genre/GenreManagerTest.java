/*
 * Checks genre merging and deleting on the fixture, where genres 1, 2 and 3 hold two, two and one
 * tracks. Each change runs in a write session opened after a startup backup. It is committed
 * before a separate connection reads the database again.
 */
package fr.zalritia.diggo.library.rekordbox.genre;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.internal.safety.BackupManager;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GenreManagerTest {

    @TempDir Path dir;

    @Test
    void mergeMovesTracksAndRemovesTheSource() throws Exception {
        Path db = RekordboxTestDb.create(dir.resolve("master.db"));
        try (WriteSession session = WriteSession.open(db, backups(db))) {
            // Merging 1 into 2 moves tracks 1 and 2, so genre 2 ends up with four tracks.
            var report = new GenreManager().mergeGenres("1", "2", session);
            session.commit();
            assertEquals(2, report.tracksMerged());
        }
        assertEquals("4", query(db, "SELECT COUNT(*) FROM djmdContent WHERE GenreID = '2'"));
        // The source genre stays in the table with rb_local_deleted set to 1.
        assertEquals("1", query(db, "SELECT rb_local_deleted FROM djmdGenre WHERE ID = '1'"));
    }

    @Test
    void plainDeleteRefusesAUsedGenreWhileDeleteWithTracksClearsThem() throws Exception {
        Path db = RekordboxTestDb.create(dir.resolve("master.db"));
        GenreManager genres = new GenreManager();
        try (WriteSession session = WriteSession.open(db, backups(db))) {
            // Genre 3 still has track 5, so the plain delete throws; the same session then serves
            // the call that clears track 5's genre.
            assertThrows(DiggoException.class, () -> genres.deleteGenre("3", session));
            assertEquals(1, genres.deleteGenreWithTracks("3", session).tracksAffected());
            session.commit();
        }
        assertEquals("0", query(db, "SELECT COUNT(*) FROM djmdContent WHERE GenreID = '3'"));
    }

    private static BackupManager backups(Path db) {
        // Backups go to a folder next to the database, and the startup backup is taken before the
        // session opens with this manager.
        BackupManager backups = BackupManager.forDirectory(db.resolveSibling("backups"));
        backups.performStartupBackup(db);
        return backups;
    }

    private static String query(Path db, String sql) throws Exception {
        try (Connection conn = RekordboxTestDb.open(db); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
