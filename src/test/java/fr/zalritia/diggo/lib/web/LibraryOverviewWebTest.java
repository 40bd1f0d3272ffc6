/*
 * Starts one server for the class on the test library, with track 4 given an audio file and a
 * second file beside it. It then checks read-only pages through GET requests: home counts and
 * suggestions, statistics, similar tracks, cues, playlist readiness and help pages. Most checks go
 * through ok(), which asserts status 200 and returns the body. One test starts a second server in
 * its own temporary folder with an artist renamed in Cyrillic script.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Read-only views of the test library: home and quick search, statistics, cues, similar tracks,
 * readiness, and the help centre.
 */
class LibraryOverviewWebTest {

    @TempDir static Path home;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // "Static Bloom" (4, in "Peak Time") gets its audio file and a cover beside it in the music folder.
        server = TestServer.rekordbox(home, s -> {
            try (Connection conn = RekordboxTestDb.open(home.resolve("master.db"));
                 PreparedStatement st = conn.prepareStatement("UPDATE djmdContent SET FolderPath = ? WHERE ID = '4'")) {
                // TestServer.wav writes the audio file under collection, and its path is stored as
                // the track's FolderPath, so track 4 is the track whose file exists.
                st.setString(1, TestServer.wav(home.resolve("collection/Static Bloom.wav")).toString());
                st.executeUpdate();
                // Three bytes written next to the audio file under the same base name; the artwork
                // scan later reports 4 of the 5 tracks without artwork.
                Files.write(home.resolve("collection/Static Bloom.jpg"), new byte[] {(byte) 0xFF, (byte) 0xD8, 1});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void homeCountsTheLibraryAndQuickSearchFindsTracksAndPlaylists() throws Exception {
        assertTrue(ok("/").contains("5 tracks in your library"));
        // No analytics container id is set, so no tracking tag is written.
        assertFalse(ok("/").contains("googletagmanager"));
        // "sunr" starts "Sunrise", and the JSON must pair that label with the track's URL; "peak"
        // must instead find the playlist with id 12.
        String track = ok("/home/suggest?q=sunr");
        assertTrue(track.contains("\"label\":\"Sunrise\"") && track.contains("\"url\":\"/tracks/1\""), track);
        assertTrue(ok("/home/suggest?q=peak").contains("\"url\":\"/tracks?playlist=12\""));
        // One key of five ("Am") is not a Camelot code.
        assertTrue(ok("/home/diggoscore/fragment").contains("Non-Camelot keys: 20%"));
    }

    /**
     * Uses its own temporary folder and server so the renamed artist never reaches the shared
     * class server.
     */
    @Test
    void quickSearchSuggestsAnArtistWrittenInAnotherScript(@TempDir Path other) throws Exception {
        try (TestServer app = TestServer.rekordbox(other, s -> {
            try (Connection conn = RekordboxTestDb.open(other.resolve("master.db"));
                 PreparedStatement st = conn.prepareStatement("UPDATE djmdArtist SET Name = 'Кино' WHERE ID = '3'")) {
                st.executeUpdate();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        })) {
            // The query is lowercase and URL-encoded, while the stored name is capitalised; the
            // test expects a match anyway, and the artist link carries the name URL-encoded as
            // well.
            String body = app.get("/home/suggest?q=" + URLEncoder.encode("кин", StandardCharsets.UTF_8)).body();
            assertTrue(body.contains("\"url\":\"/tracks?artist=" + URLEncoder.encode("Кино", StandardCharsets.UTF_8) + "\""), body);
        }
    }

    @Test
    void statisticsCountTheTracksArtistsAndKeys() throws Exception {
        String stats = ok("/stats");
        assertTrue(stats.contains("<span>Tracks</span><span class=\"stat-count\">5</span>"), stats);
        assertTrue(stats.contains("<span>Playlists</span><span class=\"stat-count\">2</span>"), stats);
        String keys = ok("/stats/keys");
        // Three distinct key entries shared among the five tracks.
        assertTrue(keys.contains("3 entries, 5 tracks"), keys);
        assertTrue(server.post("/stats/scan-artwork").body().contains("4 without artwork"));
    }

    @Test
    void similarTracksFollowTheCriteriaAndTheAssistantSeedsFromThePlaylistsLastTrack() throws Exception {
        // By default BPM, key, genre and year must all match: nothing is close to "Sunrise".
        assertTrue(ok("/tracks/similar/1/fragment").contains("data-total=\"0\""));
        // With submitted=1, only bpmOn and genreOn are sent, leaving key and year out, and track 2
        // is then expected as the single match.
        String bpmAndGenre = ok("/tracks/similar/1/fragment?submitted=1&bpmOn=1&genreOn=1");
        assertTrue(bpmAndGenre.contains("data-total=\"1\"") && bpmAndGenre.contains("data-track-id=\"2\""), bpmAndGenre);
        // Playlist 12 holds track 4 last, and the assistant is expected to use it as the seed.
        assertTrue(ok("/playlists/assistant?playlist=12").contains("data-suggest-similar=\"4\""));
    }

    @Test
    void theCuesOfATrackAreServedToThePlayer() throws Exception {
        String cues = ok("/tracks/1/cues");
        // Cue times come back in milliseconds, so 32000 is a cue at 32 seconds.
        assertTrue(cues.contains("\"ms\":32000") && cues.contains("\"comment\":\"Drop\""), cues);
    }

    @Test
    void readinessCountsTheTracksWhoseFileIsThere() throws Exception {
        String page = ok("/playlists/12/readiness");
        // Of the two tracks in playlist 12, only track 4 was given a file in start(), so one is
        // ready and "Concrete" is reported as missing.
        assertTrue(page.contains("1 of 2 tracks ready"), page);
        assertTrue(page.contains("Concrete: file missing"), page);
    }

    @Test
    void theHelpCentreSearchesAndShowsItsPages() throws Exception {
        String hits = ok("/help/search?q=collisions");
        assertTrue(hits.contains("<li><a href=\"/help/rename\">Rename and move files</a><p class=\"help-snippet\">"), hits);
        assertTrue(ok("/help/rename").contains("id=\"review-the-plan\""));
        // An unknown help page answers 404, so server.get is called directly instead of ok(),
        // which would fail on the status.
        assertEquals(404, server.get("/help/nope").statusCode());
    }

    /**
     * Fails with the path and body in the message when the status is not 200, then returns the
     * body for content checks.
     */
    private static String ok(String path) throws Exception {
        HttpResponse<String> res = server.get(path);
        assertEquals(200, res.statusCode(), path + ": " + res.body());
        return res.body();
    }
}
