/*
 * Each test gets a fresh master.db built by RekordboxTestDb in a temporary directory and settings
 * whose backup path points inside that directory. It runs one Diggo maintenance job against a
 * PrintStream and reads back the printed report through run. Where a job writes, the test also
 * checks the database through query. sql and query each open their own connection, so every
 * statement sees what earlier jobs committed.
 */
package fr.zalritia.diggo.app;

import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The command-line maintenance jobs, each run on a database made from the schema file. */
class DiggoMaintenanceTest {

    @TempDir Path dir;
    Path db;
    DiggoSettings settings;

    @BeforeEach
    void setUp() throws Exception {
        // The database is rebuilt before every test, so edits such as the cycle below never carry
        // into another test.
        db = RekordboxTestDb.create(dir.resolve("master.db"));
        settings = new DiggoSettings();
        // Backups written under these settings land inside the temporary directory and are removed
        // with it.
        settings.getBackup().setPath(dir.resolve("backups").toString());
    }

    @Test
    void repairPlaylistCyclesPromotesTheRing() throws Exception {
        // Pointing 10's parent at 11 is expected to close a ring that the job reports as one
        // cycle. The count of "1" means exactly one of 10 and 11 ends up under root, which is
        // enough to break the ring.
        sql("UPDATE djmdPlaylist SET ParentID = '11' WHERE ID = '10'");
        String out = run(o -> Diggo.repairPlaylistCycles(settings, db, o));
        assertTrue(out.contains("djmdPlaylist cycles:  1"), out);
        assertTrue(out.contains("Promoted playlists to root: "), out);
        assertEquals("1", query("SELECT COUNT(*) FROM djmdPlaylist WHERE ID IN ('10', '11') AND ParentID = 'root'"));
    }

    @Test
    void compareMasterDbReportsTheDifference() throws Exception {
        // The suspect copy differs from the main database only in playlist 12's deleted flag. If
        // the report lacked the "=== DIFF ===" marker, indexOf would return -1 and substring would
        // throw.
        Path suspect = RekordboxTestDb.create(dir.resolve("suspect.db"));
        try (Connection conn = RekordboxTestDb.open(suspect); Statement st = conn.createStatement()) {
            st.execute("UPDATE djmdPlaylist SET rb_local_deleted = 1 WHERE ID = '12'");
        }
        String out = run(o -> Diggo.compareMasterDb(db, suspect, o));
        String diff = out.substring(out.indexOf("=== DIFF ==="));
        assertTrue(diff.lines().count() > 1, out);
    }

    @Test
    void softDeletePlaylistsFlagsThePlaylistAndItsSongs() throws Exception {
        // The report line expects one playlist row and two song rows flagged for playlist 12.
        String out = run(o -> Diggo.softDeletePlaylists(settings, db, List.of("12"), o));
        assertTrue(out.contains("12 → playlistRows=1 songRows=2"), out);
        assertEquals("1", query("SELECT rb_local_deleted FROM djmdPlaylist WHERE ID = '12'"));
    }

    @Test
    void inspectPlaylistAndFindTitleOnlyRead() throws Exception {
        String inspect = run(o -> Diggo.inspectPlaylist(db, "11", o));
        assertTrue(inspect.contains("Warm-up"), inspect);
        // The read-only jobs take no settings; searching "midnight" must report two matches in the
        // fixture data.
        String find = run(o -> Diggo.findTitle(db, "midnight", o));
        assertTrue(find.contains("Matches: 2"), find);
    }

    @Test
    void playlistRepairsAndCrashBisectSetters() throws Exception {
        // Clearing 12's UUID and inserting a UUID-shaped Diggo playlist with no UUID column set
        // sets up the two rows the UUID repair is expected to update. The inserted row is also the
        // one rewritten by the id repair.
        sql("UPDATE djmdPlaylist SET UUID = NULL WHERE ID = '12'");
        sql("INSERT INTO djmdPlaylist(ID, Seq, Name, Attribute, ParentID, created_at, updated_at) "
                + "VALUES ('0f8e1c2a-1b2c-4d5e-8f90-123456789abc', 4, 'Diggo', 0, 'root', 'x', 'x')");
        assertTrue(run(o -> Diggo.repairPlaylistUuids(settings, db, o)).contains("Updated rows: 2"));
        assertTrue(run(o -> Diggo.repairDiggoPlaylistIds(settings, db, o)).contains("Rewritten playlist rows: 1"));
        // The setters take "id=value" specs; "11=null" must store SQL NULL, not the text "null",
        // as the assertNull below shows.
        run(o -> Diggo.setPlaylistParent(settings, db, "11=null", o));
        run(o -> Diggo.setPlaylistAttribute(settings, db, "10=0", o));
        assertEquals("12", query("SELECT UUID FROM djmdPlaylist WHERE ID = '12'"));
        assertNull(query("SELECT ParentID FROM djmdPlaylist WHERE ID = '11'"));
        assertEquals("0", query("SELECT Attribute FROM djmdPlaylist WHERE ID = '10'"));
    }

    /**
     * The PrintStream autoflushes and both sides use UTF-8, so characters such as "→" in the
     * report survive the round trip.
     */
    private String run(Consumer<PrintStream> job) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        job.accept(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private void sql(String statement) throws Exception {
        try (Connection conn = RekordboxTestDb.open(db); Statement st = conn.createStatement()) {
            st.execute(statement);
        }
    }

    private String query(String sql) throws Exception {
        try (Connection conn = RekordboxTestDb.open(db); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            // Only the first column of the first row is returned; no rows gives null, which a NULL
            // column value also gives.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
