/*
 * Exercises a track's playlist picker and the pinned playlist strip against one Rekordbox test
 * server shared by both tests. Each step checks the HTML fragment that is returned and, through
 * count, the rows left in master.db. Going by the asserted markup, playlist 11 is Warm-up and
 * playlist 12 is Peak Time.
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A track put in and taken out of playlists from its picker, and the pinned playlist strip. */
class TrackPlaylistsWebTest {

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
    void theTrackGoesIntoAPlaylistOutOfAnotherAndIntoANewOne() throws Exception {
        assertTrue(server.get("/tracks/1/playlists/picker").body().contains("hx-post=\"/tracks/1/playlists/12\""));
        HttpResponse<String> added = server.post("/tracks/1/playlists/12");
        assertEquals(200, added.statusCode(), added.body());
        assertTrue(added.body().contains(">Peak Time</a>"), added.body());
        // Membership counts only rows with rb_local_deleted = 0, so soft-deleted links are
        // ignored.
        assertEquals(1, count("SELECT COUNT(*) FROM djmdSongPlaylist WHERE PlaylistID = '12' AND ContentID = '1' AND rb_local_deleted = 0"));

        // Track 1 starts in Warm-up (11); the delete response re-renders the track's list without
        // it.
        String removed = server.delete("/tracks/1/playlists/11").body();
        assertFalse(removed.contains("Warm-up"), removed);
        assertEquals(0, count("SELECT COUNT(*) FROM djmdSongPlaylist WHERE PlaylistID = '11' AND ContentID = '1' AND rb_local_deleted = 0"));

        // Creating a playlist from track 3 both makes the playlist and adds the track, checked by
        // joining on the playlist name.
        assertTrue(server.post("/tracks/3/playlists/create", "name", "Sunset").body().contains(">Sunset</a>"));
        assertEquals(1, count("SELECT COUNT(*) FROM djmdSongPlaylist s JOIN djmdPlaylist p ON p.ID = s.PlaylistID "
                + "WHERE p.Name = 'Sunset' AND s.ContentID = '3'"));
        // Refused inputs: an unknown playlist, a blank name.
        assertEquals(404, server.post("/tracks/1/playlists/999").statusCode());
        // A name made only of spaces counts as blank.
        assertEquals(400, server.post("/tracks/1/playlists/create", "name", " ").statusCode());
    }

    @Test
    void aPinnedPlaylistShowsAmongTheRecentOnesUntilUnpinned() throws Exception {
        // Pinning playlist 11 puts it in the Recent section of the strip picker, and unpinning
        // takes it out again.
        assertEquals(200, server.post("/strip/11").statusCode());
        assertTrue(recent().contains("Warm-up"), recent());
        assertEquals(200, server.delete("/strip/11").statusCode());
        assertFalse(recent().contains("Warm-up"), recent());
        assertEquals(404, server.post("/strip/999").statusCode());
    }

    private static String recent() throws Exception {
        String picker = server.get("/strip/picker").body();
        // Slices from the Recent heading up to the All playlists heading, so a name listed only
        // under All playlists does not count as recent; with no Recent heading the result is
        // empty.
        int from = picker.indexOf(">Recent<");
        return from < 0 ? "" : picker.substring(from, picker.indexOf(">All playlists<"));
    }

    private static int count(String sql) throws Exception {
        try (Connection conn = RekordboxTestDb.open(home.resolve("master.db")); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            // -1 signals that the query returned no row at all.
            return rs.next() ? rs.getInt(1) : -1;
        }
    }
}
