/*
 * Tests the cleanup hygiene routes against one shared library database. @BeforeAll plants every
 * case: a loose WAV and an empty folder tree, an unused playlist and artist, and a soft-deleted
 * track. It also adds an artist used only as composer, a track without a genre but with an
 * analysis sidecar, and a track whose stored bitrate differs from its file. Each test lists a
 * category with GET, clears or fixes it with DELETE or POST, then checks the files or rows
 * directly. Files and rows are shared, so what one test removes is gone for the tests after it.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.mir.StyleSidecar;
import fr.zalritia.diggo.lib.mir.StyleSuggestion;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cleanup pages that list and clear what a library gathers over time: clutter in the music
 * folder, empty playlists, orphan artists, deleted tracks, non-Camelot keys, low bitrates, and
 * tracks without a genre that an earlier audio analysis can fill.
 */
class CleanupHygieneWebTest {

    @TempDir static Path home;
    static TestServer server;
    static Path music;

    @BeforeAll
    static void start() throws Exception {
        // The settings callback is used only to plant files and rows and leaves the settings
        // untouched.
        server = TestServer.rekordbox(home, s -> {
            try (Connection conn = RekordboxTestDb.open(home.resolve("master.db")); Statement st = conn.createStatement()) {
                music = Files.createDirectories(home.resolve("collection"));
                // Orphan.wav has no track row, so the orphan listing reports it. Static Bloom.mp3,
                // written below, is referenced by track 4 and is not listed.
                TestServer.wav(music.resolve("Orphan.wav"));
                // Creating old/empty gives two empty folders: old counts too, since it holds
                // nothing but an empty folder.
                Files.createDirectories(music.resolve("old/empty"));
                st.execute("INSERT INTO djmdPlaylist(ID, Seq, Name, Attribute, ParentID, created_at, updated_at) "
                        + "VALUES ('20', 3, 'Forgotten', 0, 'root', 'x', 'x')");
                st.execute("INSERT INTO djmdArtist(ID, Name, created_at, updated_at) VALUES ('9', 'Ghost', 'x', 'x')");
                // Track 5 becomes the single deleted track that the purge test removes, leaving
                // four rows.
                st.execute("UPDATE djmdContent SET rb_local_deleted = 1 WHERE ID = '5'");
                // "Sunrise" has no service id and is the only title composed by "Dubplate".
                st.execute("INSERT INTO djmdArtist(ID, Name, created_at, updated_at) VALUES ('8', 'Dubplate', 'x', 'x')");
                st.execute("UPDATE djmdContent SET ServiceID = NULL, ComposerID = '8' WHERE ID = '1'");
                // "Afterglow" has lost its genre; an earlier analysis heard deep house.
                st.execute("UPDATE djmdContent SET GenreID = NULL WHERE ID = '2'");
                // The sidecar gives track 2 a single Deep House suggestion at 0.9, which the genre
                // page lists.
                new MirSidecarStore().writeStyles("2", "effnet", StyleSidecar.of("sha", Instant.now(),
                        List.of(new StyleSuggestion("Electronic", "Deep House", 0.9))));
                // "Static Bloom" is stored at 64 kbps; its file says 96.
                try (PreparedStatement up = conn.prepareStatement(
                        "UPDATE djmdContent SET FolderPath = ?, BitRate = 64 WHERE ID = '4'")) {
                    up.setString(1, mp3At96Kbps(music.resolve("Static Bloom.mp3")).toString());
                    up.executeUpdate();
                }
            } catch (Exception e) {
                // Checked exceptions cannot leave the lambda, so any setup failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void orphanFilesGoToTheTrashAndEmptyFoldersAreDeleted() throws Exception {
        String orphans = ok("/cleanup/orphan-files");
        assertTrue(orphans.contains("Orphan.wav") && !orphans.contains("Static Bloom.mp3"), orphans);
        // A path that leaves the music folder is refused.
        assertEquals(400, server.delete("/cleanup/orphan-files?path=../master.db").statusCode());
        // A path relative to the music folder selects a single file.
        assertEquals(200, server.delete("/cleanup/orphan-files?path=Orphan.wav").statusCode());
        assertFalse(Files.exists(music.resolve("Orphan.wav")));
        try (Stream<Path> trash = Files.walk(home)) {
            // The trashed copy must sit outside the music folder yet still under home, and is
            // found by its name prefix.
            assertTrue(trash.anyMatch(p -> p.getFileName().toString().startsWith("Orphan") && !p.startsWith(music)));
        }

        String empty = ok("/cleanup/empty-folders");
        // The count of two covers old as well as old/empty, and the listing shows absolute paths.
        assertTrue(empty.contains("2 empty folders") && empty.contains(music.resolve("old/empty").toString()), empty);
        assertEquals(200, server.delete("/cleanup/empty-folders").statusCode());
        assertFalse(Files.exists(music.resolve("old")));
        // Only empty folders are removed; the folder still holding the MP3 is kept.
        assertTrue(Files.exists(music.resolve("Static Bloom.mp3")));

        // Three orphans with one file name all reach the trash; none replaces another.
        for (String dir : List.of("a", "b", "c")) {
            TestServer.wav(music.resolve(dir + "/Twin.wav"));
        }
        // With no path parameter, the DELETE trashes every orphan at once.
        assertEquals(200, server.delete("/cleanup/orphan-files").statusCode());
        try (Stream<Path> trash = Files.walk(home)) {
            assertEquals(3, trash.filter(p -> p.getFileName().toString().startsWith("Twin") && !p.startsWith(music)).count());
        }
    }

    @Test
    void emptyPlaylistsAndOrphanArtistsAreListedThenRemoved() throws Exception {
        assertTrue(ok("/cleanup/empty-playlists").contains("Forgotten"));
        assertTrue(ok("/cleanup/orphan-artists").contains("Ghost"));
        assertEquals(200, server.delete("/cleanup/empty-playlists").statusCode());
        assertEquals(200, server.delete("/cleanup/orphan-artists").statusCode());
        // Removal is soft, so the checks count only rows whose rb_local_deleted is 0. Artist 1 is
        // still in use and must survive the bulk delete.
        assertEquals("0", query("SELECT COUNT(*) FROM djmdPlaylist WHERE ID = '20' AND rb_local_deleted = 0"));
        assertEquals("0", query("SELECT COUNT(*) FROM djmdArtist WHERE ID = '9' AND rb_local_deleted = 0"));
        assertEquals("1", query("SELECT COUNT(*) FROM djmdArtist WHERE ID = '1' AND rb_local_deleted = 0"));
    }

    @Test
    void anArtistOfATitleWithoutServiceIdIsNoOrphan() throws Exception {
        // Dubplate is linked only through ComposerID on a track without a ServiceID. Neither the
        // listing nor the bulk delete may touch it.
        assertFalse(ok("/cleanup/orphan-artists").contains("Dubplate"));
        assertEquals(200, server.delete("/cleanup/orphan-artists").statusCode());
        assertEquals("1", query("SELECT COUNT(*) FROM djmdArtist WHERE ID = '8' AND rb_local_deleted = 0"));
    }

    @Test
    void deletedTracksArePurgedFromTheDatabase() throws Exception {
        assertTrue(ok("/cleanup/deleted-tracks").contains("1 deleted track"));
        // Reads the library once before the purge, so the preview after it checks a library that
        // was open across the purge.
        ok("/playlists/12/export/preview");
        assertEquals(200, server.delete("/cleanup/deleted-tracks").statusCode());
        assertEquals("0", query("SELECT COUNT(*) FROM djmdContent WHERE ID = '5'"));
        // Five tracks minus the purged track 5 leaves four.
        assertEquals("4", query("SELECT COUNT(*) FROM djmdContent"));
        // The purge reopened the library; a playlist export still reads it.
        ok("/playlists/12/export/preview");
    }

    @Test
    void keysToCamelotArePreviewedButABedroomLicenceMayNotApplyThem() throws Exception {
        String preview = ok("/cleanup/normalize-keys/preview");
        // Track 3 is the only one converted, its Am shown as 8A in the preview.
        assertTrue(preview.contains("1 tracks will be converted") && preview.contains("camelot-8a\">8A"), preview);
        assertTrue(server.post("/cleanup/normalize-keys/apply").body().contains("needs a Club licence"));
        // The refused apply left track 3's key as Am.
        assertEquals("Am", query("SELECT k.ScaleName FROM djmdContent c JOIN djmdKey k ON k.ID = c.KeyID WHERE c.ID = '3'"));
    }

    @Test
    void lowBitrateTracksAreListedAndTheirRealBitrateRecalculated() throws Exception {
        String page = ok("/cleanup/low-bitrate");
        // Static Bloom, stored at 64, is listed, and Sunrise is not.
        assertTrue(page.contains("Static Bloom") && !page.contains("Sunrise"), page);
        assertEquals(200, server.post("/cleanup/low-bitrate/recalculate").statusCode());
        // Recalculation runs in the background. The loop polls up to 50 times, 100 ms apart, so
        // about five seconds, and stops once the column reads 96.
        for (int i = 0; i < 50 && !"96".equals(query("SELECT BitRate FROM djmdContent WHERE ID = '4'")); i++) {
            Thread.sleep(100);
        }
        assertEquals("96", query("SELECT BitRate FROM djmdContent WHERE ID = '4'"));
    }

    @Test
    void aGenreHeardByTheAnalysisIsSuggestedAndSaved() throws Exception {
        assertTrue(ok("/cleanup/genre-suggestions").contains("Afterglow"));
        // A form without any genre changes nothing.
        assertEquals(409, server.post("/cleanup/genre-suggestions", "offset", "0").statusCode());
        // The field name genre-2 targets track 2. The value House is saved even though the sidecar
        // heard Deep House.
        HttpResponse<String> saved = server.post("/cleanup/genre-suggestions", "offset", "0", "genre-2", "House");
        // Any status below 400 passes, so either a redirect or a page is accepted.
        assertTrue(saved.statusCode() < 400, saved.body());
        assertEquals("House", query("SELECT g.Name FROM djmdContent c JOIN djmdGenre g ON g.ID = c.GenreID WHERE c.ID = '2'"));
    }

    /** Forty silent MPEG-1 Layer III frames at 96 kbps, 44.1 kHz. */
    private static Path mp3At96Kbps(Path file) throws Exception {
        // Forty slots of 313 bytes, 12,520 bytes in all. Each slot starts with the same four
        // header bytes, and every other byte stays zero.
        ByteBuffer b = ByteBuffer.allocate(40 * 313);
        for (int i = 0; i < 40; i++) {
            b.put(i * 313, new byte[] {(byte) 0xFF, (byte) 0xFB, 0x70, (byte) 0xC4});
        }
        return Files.write(file, b.array());
    }

    /**
     * Fails the test, reporting the path and body, unless the GET answers 200, then returns the
     * body.
     */
    private static String ok(String path) throws Exception {
        HttpResponse<String> res = server.get(path);
        assertEquals(200, res.statusCode(), path + ": " + res.body());
        return res.body();
    }

    /**
     * Opens a new connection for each call. Returns the first column of the first row as a string,
     * or null when there is no row.
     */
    private static String query(String sql) throws Exception {
        try (Connection conn = RekordboxTestDb.open(home.resolve("master.db")); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
