/*
 * Each test starts its own server. One uses the test library: it creates an empty playlist in
 * folder 10 and deletes it. The others use a folder library built in the temporary home, where
 * playlists are files under collection. There the purge route answers 404 with its own message,
 * deleting removes the playlist file, and renaming the Sets folder keeps the playlist's entry.
 */
package fr.zalritia.diggo.lib.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Playlists (job 22): an empty playlist made inside a folder is listed there and can be deleted. */
class PlaylistRoutesTest {

    @TempDir Path home;

    @Test
    void rekordboxFolderListsItsNewEmptyPlaylistWhichCanBeDeleted() throws Exception {
        try (TestServer app = TestServer.rekordbox(home)) {
            // Folder 10 of the test library is the parent; the new id must then appear in its
            // children list and disappear after the delete.
            String id = createIn(app, "10", "Empty");
            assertTrue(app.get("/playlists/10/children").body().contains("data-playlist-id=\"" + id + "\""));

            assertEquals(204, app.delete("/playlists/" + id).statusCode());
            assertFalse(app.get("/playlists/10/children").body().contains("data-playlist-id=\"" + id + "\""));
        }
    }

    @Test
    void folderLibraryDeletesAnEmptyPlaylistAndPurgeEmptyAnswersItsOwnMessage() throws Exception {
        try (TestServer app = TestServer.folder(home, root -> {
            TestServer.wav(root.resolve("music/A.wav"));
            // The root passed here is the collection folder under app.home, which is where the
            // later assertions look for playlist files.
            Files.writeString(Files.createDirectories(root.resolve("Sets")).resolve("Friday.m3u"), "../music/A.wav\n");
        }, s -> { })) {
            String sets = folderId(app.get("/playlists/filesystem:playlists/children").body());
            String id = createIn(app, sets, "Empty");
            assertTrue(app.get("/playlists/" + sets + "/children").body().contains("data-playlist-id=\"" + id + "\""));

            // purge-empty is refused with 404 and the maintenance-unavailable message, so the
            // playlist is still there for the plain delete that follows.
            HttpResponse<String> purge = app.delete("/playlists/" + id + "/purge-empty");
            assertEquals(404, purge.statusCode());
            assertEquals(Messages.t("error.maintenance_unavailable"), purge.body());

            assertEquals(204, app.delete("/playlists/" + id).statusCode());
            // The check is made on disk: after the delete no Empty.m3u8 is left in the Sets
            // folder.
            assertFalse(Files.exists(app.home.resolve("collection/Sets/Empty.m3u8")));
        }
    }

    @Test
    void folderLibraryRenamingAFolderKeepsTheEntriesOfThePlaylistInside() throws Exception {
        try (TestServer app = TestServer.folder(home, root -> {
            TestServer.wav(root.resolve("Sets/A.wav"));
            // The entry is a bare file name beside the playlist; after the folder becomes Weekend,
            // the same line must still be there.
            Files.writeString(root.resolve("Sets/Friday.m3u"), "A.wav\n");
        }, s -> { })) {
            String sets = folderId(app.get("/playlists/filesystem:playlists/children").body());
            // The rename response is not checked; the assertion reads the moved playlist file
            // directly.
            app.post("/playlists/" + sets + "/rename", "name", "Weekend");

            assertTrue(Files.readString(app.home.resolve("collection/Weekend/Friday.m3u")).lines().anyMatch("A.wav"::equals));
        }
    }

    /** Creates a playlist under {@code parentId} and returns its id, read off the redirect. */
    private static String createIn(TestServer app, String parentId, String name) throws Exception {
        String location = app.post("/playlists", "name", name, "parentId", parentId).headers().firstValue("Location").orElseThrow();
        // Takes everything after "playlist=" (9 characters) to the end of Location and URL-decodes
        // it; for example, a Location ending in "playlist=abc%3Ad" gives "abc:d".
        return URLDecoder.decode(location.substring(location.indexOf("playlist=") + 9), StandardCharsets.UTF_8);
    }

    /**
     * Returns the first folder id linked with hx-get in a children list, failing with the html
     * when none is found.
     */
    private static String folderId(String children) {
        Matcher m = Pattern.compile("hx-get=\"/playlists/([^\"]+)/children\"").matcher(children);
        assertTrue(m.find(), children);
        return m.group(1);
    }
}
