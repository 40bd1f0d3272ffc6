/*
 * Each test starts its own server on a fresh temporary home and closes it, so settings hooks and
 * database edits stay local to that test. The Rekordbox-backed tests check the translated year
 * header, the genre column filter and a Windows-style FolderPath. The folder-backed tests check an
 * empty library and opening a subfolder by its sidebar id.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.library.FilesystemSidebarIds;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The tracks page: its table header and the folder library's sidebar and facets. */
class TracksPageTest {

    @TempDir Path home;

    @Test
    void yearHeaderIsTranslated() throws Exception {
        try (TestServer app = TestServer.rekordbox(home, s -> s.getDisplay().setLanguage("fr"))) {
            // (?s) lets .* span line breaks, since the page is multi-line HTML.
            assertTrue(app.get("/tracks").body().matches("(?s).*<th class=\"col-year\"><a [^>]*>Année</a>.*"));
        }
    }

    @Test
    void aGenreColumnInputWithoutTheEmptyEntryClearsTheMissingGenreFilter() throws Exception {
        try (TestServer app = TestServer.rekordbox(home)) {
            String house = app.get("/tracks/column-filter?col=genre&value=House").body();
            // genre:"" is the query form of the missing-genre filter; choosing only House in the
            // genre column must drop it, giving the same page as with no q at all.
            String q = URLEncoder.encode("genre:\"\"", StandardCharsets.UTF_8);
            assertEquals(house, app.get("/tracks/column-filter?col=genre&value=House&q=" + q).body());
        }
    }

    @Test
    void aRekordboxTrackOnAWindowsDrivePathIsListed() throws Exception {
        try (TestServer app = TestServer.rekordbox(home, s -> {
            try (Connection conn = RekordboxTestDb.open(home.resolve("master.db")); Statement st = conn.createStatement()) {
                // The edit is made from the settings hook, ahead of the first request; each
                // doubled backslash in the Java literal becomes one backslash in the stored path.
                st.execute("UPDATE djmdContent SET FolderPath = 'C:\\Music\\Kora Sound - Mirrorball.mp3' WHERE ID = '5'");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        })) {
            assertTrue(app.get("/tracks").body().contains("Mirrorball"));
        }
    }

    @Test
    void emptyFolderLibraryListsNoTracks() throws Exception {
        // Both hooks do nothing, so the collection folder holds no files, yet the page must still
        // render with 200.
        try (TestServer app = TestServer.folder(home, root -> { }, s -> { })) {
            assertEquals(200, app.get("/tracks").statusCode());
        }
    }

    @Test
    void folderPageListsItsTracksAndNamesItsPathToReopen() throws Exception {
        try (TestServer app = TestServer.folder(home, root -> {
            TestServer.wav(root.resolve("House/Deep/deep.wav"));
            TestServer.wav(root.resolve("Techno/techno.wav"));
        }, s -> { })) {
            Path root = home.resolve("collection");
            // dirId gives the sidebar id that the page accepts in its folder parameter.
            String house = FilesystemSidebarIds.dirId(root.resolve("House"));
            String page = app.get("/tracks?folder=" + URLEncoder.encode(house, StandardCharsets.UTF_8)).body();
            assertTrue(page.contains("deep"), page);
            // deep and techno are the file base names; Techno is a sibling folder, so its track
            // must not appear.
            assertFalse(page.contains("techno"));
            // data-expanded lists the sidebar nodes opened to show this folder: the filesystem
            // section, the scanned root and House itself.
            int at = page.indexOf("data-expanded=\"") + "data-expanded=\"".length();
            String expanded = page.substring(at, page.indexOf('"', at));
            assertTrue(expanded.contains(FilesystemSidebarIds.FS_SECTION), expanded);
            assertTrue(expanded.contains(FilesystemSidebarIds.scanId(root)), expanded);
            assertTrue(expanded.contains(house), expanded);
        }
    }
}
