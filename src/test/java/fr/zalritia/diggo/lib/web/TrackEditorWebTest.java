/*
 * Drives the track editor over HTTP against one server built on the Rekordbox test library, then
 * reads master.db directly through row to check what a save really wrote. The server and database
 * are shared by every test in the class, so each test works on its own track IDs (1, then 3 and 4,
 * then 2, then 5), and the expected rows rely on no other test changing those columns. A save
 * posts ids, set.FIELD values and optional expected.FIELD.id values, and the response header
 * X-Diggo-Track-Editor names the outcome.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 16: the track editor, page and dialog, saving one or several titles into the Rekordbox test library. */
class TrackEditorWebTest {

    @TempDir static Path home;
    static TestServer app;

    @BeforeAll
    static void start() throws Exception {
        app = TestServer.rekordbox(home);
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    /** Title, GenreID and Rating of track {@code id} as the database holds them. */
    static String row(String id) throws Exception {
        // Opens its own connection on the same master.db the server writes, so each call reads the
        // file as it stands at that moment; GenreID is read as text, which gives results such as
        // Sunset|1|5.
        try (Connection c = RekordboxTestDb.open(home.resolve("master.db"));
             PreparedStatement ps = c.prepareStatement("SELECT Title, GenreID, Rating FROM djmdContent WHERE ID = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Assumes the id exists, because only the first row is read.
                rs.next();
                return rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getInt(3);
            }
        }
    }

    @Test
    void theEditorPageSavesTitleAndRating() throws Exception {
        assertTrue(app.get("/tracks/1").body().contains("Sunrise"));

        // expected.TITLE.1 carries the title the editor was opened with; it matches the stored
        // Sunrise, so this save is accepted, unlike the stale case further down.
        HttpResponse<String> saved = app.post("/tracks/editor/save", "ids", "1", "set.TITLE", "Sunset",
                "set.RATING", "5", "expected.TITLE.1", "Sunrise");
        // The body is passed as the failure message so that a refused save shows the server's
        // reason.
        assertEquals("saved", saved.headers().firstValue("X-Diggo-Track-Editor").orElse(""), saved.body());

        // Genre 1 is unchanged because only TITLE and RATING were set.
        assertEquals("Sunset|1|5", row("1"));
        assertTrue(app.get("/tracks/1").body().contains("Sunset"));
    }

    @Test
    void theDialogForTwoTracksSetsTheGenreOfBoth() throws Exception {
        // ids is a comma-separated list; opening two tracks answers with the dialog variant,
        // marked by the header value dialog.
        HttpResponse<String> dialog = app.post("/tracks/editor/open", "ids", "3,4");
        assertEquals("dialog", dialog.headers().firstValue("X-Diggo-Track-Editor").orElse(""));
        assertTrue(dialog.body().contains("Concrete") && dialog.body().contains("Static Bloom"));

        // No expected.* fields are sent, so no staleness check applies; the genre Disco ends up as
        // GenreID 3 on both rows, while the titles and the rating 3 stay as they were.
        assertEquals(200, app.post("/tracks/editor/save", "ids", "3,4", "set.GENRE", "Disco").statusCode());

        assertEquals("Concrete|3|3", row("3"));
        assertEquals("Static Bloom|3|3", row("4"));
    }

    @Test
    void aCoverLinkWithoutAHostIsRefusedAsNoArtwork() throws Exception {
        HttpResponse<String> res = app.post("/tracks/editor/artwork", "url", "http:///cover.jpg");
        assertEquals(400, res.statusCode(), res.body());
    }

    @Test
    void aStaleOrInvalidEditWritesNothing() throws Exception {
        // The title changed since the editor opened: a conflict, not an overwrite.
        HttpResponse<String> stale = app.post("/tracks/editor/save", "ids", "2", "set.TITLE", "Mine",
                "expected.TITLE.2", "Opened as this");
        assertEquals(409, stale.statusCode());
        assertEquals("conflict", stale.headers().firstValue("X-Diggo-Track-Editor").orElse(""));

        // Rating 7 is refused with 422 where 5 was accepted; an unknown field name gets 400 and
        // the unknown track 99 gets 404.
        assertEquals(422, app.post("/tracks/editor/save", "ids", "2", "set.RATING", "7").statusCode());
        assertEquals(400, app.post("/tracks/editor/save", "ids", "2", "set.NOPE", "x").statusCode());
        assertEquals(404, app.post("/tracks/editor/save", "ids", "99", "set.TITLE", "x").statusCode());
        // Track 2 keeps its original title, genre 1 and rating 3, so none of the four refused
        // requests changed it.
        assertEquals("Afterglow|1|3", row("2"));
    }

    @Test
    void clearingACoverSharedWithAnotherTitleKeepsItsFile() throws Exception {
        // The cover is created under the test home, and tracks 4 and 5 are then both pointed at
        // this one path.
        Path cover = Files.createDirectories(home.resolve("share/PIONEER/Artwork/00/shared")).resolve("artwork.jpg");
        Files.write(cover, new byte[] {1});
        try (Connection c = RekordboxTestDb.open(home.resolve("master.db"));
             PreparedStatement ps = c.prepareStatement("UPDATE djmdContent SET ImagePath = ? WHERE ID IN ('4', '5')")) {
            ps.setString(1, cover.toString());
            ps.executeUpdate();
        }
        // Clearing the cover of track 5 alone must leave the file on disk, because track 4 still
        // refers to it.
        assertEquals(200, app.post("/tracks/5/artwork", "clearArtwork", "true").statusCode());
        assertTrue(Files.exists(cover));
    }
}
