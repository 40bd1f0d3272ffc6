/*
 * Starts one server for the whole class in a static home, after a setup callback writes an extra
 * "house" genre for track 2 and an unused "Ambient" genre into its test database. One test reads
 * the cleanup page's counts and skips a cluster. The other sends each library-wide edit and checks
 * both the 403 refusal text and that genres() reads the same names and track counts from the
 * database before and after. The server and database are not reset between tests, so what one test
 * leaves is seen by the other.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 36: genre cleanup on the Rekordbox test library, with "house" (track 2) beside "House" and an
 * unused "Ambient" planted before the start. The licence stays Bedroom, so the library-wide edits
 * are refused.
 */
class GenreCleanupRoutesTest {

    @TempDir static Path home;
    static TestServer app;

    @BeforeAll
    static void start() throws Exception {
        // The callback writes straight into master.db in the home folder, and any failure is
        // rethrown unchecked so the setup fails the class.
        app = TestServer.rekordbox(home, s -> {
            try (Connection c = RekordboxTestDb.open(home.resolve("master.db")); Statement st = c.createStatement()) {
                st.execute("INSERT INTO djmdGenre(ID, Name, UUID, rb_local_usn, usn, created_at, updated_at) VALUES "
                        + "('4', 'house', 'g-4', 1, 0, datetime('now'), datetime('now')), "
                        + "('5', 'Ambient', 'g-5', 1, 0, datetime('now'), datetime('now'))");
                // Moving track 2 onto the lowercase "house" row is what gives the page a
                // similar-name pair with the existing "House" genre.
                st.execute("UPDATE djmdContent SET GenreID = '4' WHERE ID = '2'");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    /**
     * Returns each genre as name=count, separated by spaces and ordered by ID; the planted rows
     * show up as house=1 and Ambient=0.
     */
    static String genres() throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = RekordboxTestDb.open(home.resolve("master.db")); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT g.Name, (SELECT COUNT(*) FROM djmdContent t WHERE t.GenreID = g.ID) "
                     + "FROM djmdGenre g ORDER BY g.ID")) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append('=').append(rs.getInt(2)).append(' ');
            }
        }
        // strip drops the trailing space left after the last pair.
        return sb.toString().strip();
    }

    @Test
    void thePageCountsGenresAndASkippedGroupLeavesIt() throws Exception {
        String page = app.get("/cleanup/genres").body();
        // With five genres, one unused and one similar pair, deleting the cluster only drops the
        // group count to 0; the genre count stays 5.
        assertTrue(page.contains("5 genres, 1 unused, 1 groups of similar names"), page);

        assertEquals(200, app.delete("/cleanup/genres/clusters/1").statusCode());
        assertTrue(app.get("/cleanup/genres").body().contains("5 genres, 1 unused, 0 groups of similar names"));
    }

    @Test
    void renameMergeAndDeleteNeedAClubLicence() throws Exception {
        String before = genres();
        for (String[] call : new String[][] {{"POST", "/cleanup/genres/4/rename"}, {"POST", "/cleanup/genres/4/merge-into/1"},
                {"DELETE", "/cleanup/genres/5"}, {"DELETE", "/cleanup/genres/4/delete-with-tracks"},
                {"POST", "/cleanup/genres/clusters/1/apply"}}) {
            // Only the rename call carries a JSON body with a new name; the other calls send null.
            HttpResponse<String> res = app.send(call[0], call[1], call[1].endsWith("rename") ? "{\"newName\":\"Deep House\"}" : null);
            assertEquals(403, res.statusCode(), call[1]);
            assertEquals(Messages.t("error.cleanup_club_only"), res.body());
        }
        // Comparing the genres() snapshot taken before the loop proves that no refused call
        // touched the database.
        assertEquals(before, genres());
    }
}
