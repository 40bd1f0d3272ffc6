/*
 * One server on the test Rekordbox database serves both tests; each test creates its own soirée
 * through the create helper and checks results by querying master.db directly. The first test
 * follows one soirée through creation, adding a playlist, renaming and deletion. The second checks
 * that bad input gets 400 and that sharing and receiving get 403 under the test server's licence.
 * The create helper returns the soirée's page path from the Location header, and later posts go to
 * that path.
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

/** Soirées: folders of playlist copies under "Soirées", and what a Bedroom licence may not share. */
class SoireesWebTest {

    @TempDir static Path home;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.rekordbox(home);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void aSoireeCopiesPlaylistsIsRenamedAndDeleted() throws Exception {
        String page = create("Rooftop", "12");
        // The join walks song row, copied playlist, soirée folder and a root named 'Soirées',
        // counting only rows not marked deleted, so 2 means the 'Peak Time' copy holds both its
        // songs.
        assertEquals("2", query("SELECT COUNT(*) FROM djmdSongPlaylist s JOIN djmdPlaylist p ON p.ID = s.PlaylistID "
                + "JOIN djmdPlaylist soiree ON soiree.ID = p.ParentID JOIN djmdPlaylist root ON root.ID = soiree.ParentID "
                + "WHERE p.Name = 'Peak Time' AND root.Name = 'Soirées' AND s.rb_local_deleted = 0"));
        assertTrue(server.get("/soirees").body().contains("Rooftop"));

        // Adding playlist 11 redirects with 302; the page then lists its copy, Warm-up.
        assertEquals(302, server.post(page + "/playlists", "playlistIds", "11").statusCode());
        assertTrue(server.get(page).body().contains("Warm-up"));
        assertEquals(302, server.post(page + "/rename", "name", "Terrace").statusCode());
        // The page path is /soirees/ followed by the id, so the id is the soirée's own playlist
        // row id.
        String id = page.substring("/soirees/".length());
        assertTrue(query("SELECT Name FROM djmdPlaylist WHERE ID = '" + id + "'").contains("Terrace"));
        // Deletion is soft: the row remains, with rb_local_deleted set to 1.
        assertEquals(302, server.post(page + "/delete").statusCode());
        assertEquals("1", query("SELECT rb_local_deleted FROM djmdPlaylist WHERE ID = '" + id + "'"));
    }

    @Test
    void refusedInputsAndSharingNeedsTheExchangeFeature() throws Exception {
        // A blank name is refused, and so is the unknown playlist 999 on the next line.
        assertEquals(400, server.post("/soirees", "name", " ", "playlistIds", "12").statusCode());
        assertEquals(400, server.post("/soirees", "name", "Bad", "playlistIds", "999").statusCode());
        // Basement already holds playlist 11 from its creation, so adding 11 again is a duplicate.
        String page = create("Basement", "11");
        // The same playlist twice is refused.
        assertEquals(400, server.post(page + "/playlists", "playlistIds", "11").statusCode());
        // 403 rather than 400: the request is well formed, but this licence lacks the exchange
        // feature.
        assertEquals(403, server.post(page + "/share").statusCode());
        assertEquals(403, server.post("/soirees/receive", "bundle", "any").statusCode());
    }

    private static String create(String name, String playlistId) throws Exception {
        // The redirect's Location header is the new soirée's page.
        HttpResponse<String> res = server.post("/soirees", "name", name, "date", "2027-06-21", "playlistIds", playlistId);
        assertEquals(302, res.statusCode(), res.body());
        return res.headers().firstValue("Location").orElseThrow();
    }

    private static String query(String sql) throws Exception {
        try (Connection conn = RekordboxTestDb.open(home.resolve("master.db")); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            // Returns the first column of the first row as a string, or null when the query finds
            // no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
