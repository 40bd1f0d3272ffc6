/*
 * Drives the duplicate-merge wizard over HTTP and checks the result in the library itself. A start
 * request answers with a redirect whose Location carries the session id after "s=". The swap,
 * apply and dismiss posts send that id back as "s". One Rekordbox server serves the whole class,
 * and each test there uses its own track ids: 1 and 3 for the merge, 2 and 4 for the dismissal.
 * The folder test starts a server of its own under another temporary directory.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.DuplicateDismissalStore;
import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;
import fr.zalritia.diggo.lib.library.FilesystemSidebarIds;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.jaudiotagger.tag.FieldKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The duplicates wizard: a pair is merged into its keeper, or its group dismissed for good. */
class DuplicateMergeWebTest {

    /**
     * Shared by every test in the class. The Rekordbox database lives at master.db under it, which
     * query reads.
     */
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
    void theFoldedInTrackLeavesAndTheKeeperTakesOverItsPlaylists() throws Exception {
        String session = start("1,3");
        assertEquals(200, server.get("/duplicates/merge?s=" + session).statusCode());
        // The server decides which track sits on the left as the keeper. The other id is then
        // folded in, so the test holds whichever order it picks.
        String keeper = DuplicateMergeSessionStore.get().find(session).orElseThrow().leftTrackId();
        String removed = keeper.equals("1") ? "3" : "1";

        HttpResponse<String> applied = server.post("/duplicates/merge/apply", "s", session, "right", removed);
        // On failure the message shows the status and body, since a missing redirect alone would
        // not say why.
        assertTrue(applied.headers().firstValue("Location").orElse("").startsWith("/duplicates/merge/done"),
                applied.statusCode() + " " + applied.body());
        // Checks that no live row (rb_local_deleted = 0) is left for the folded-in track.
        assertEquals("0", query("SELECT COUNT(*) FROM djmdContent WHERE ID = '" + removed + "' AND rb_local_deleted = 0"));
        // Counting distinct playlists means a playlist holding the keeper twice still counts once,
        // so 2 means both 11 and 12.
        assertEquals("2", query("SELECT COUNT(DISTINCT PlaylistID) FROM djmdSongPlaylist WHERE ContentID = '" + keeper
                + "' AND PlaylistID IN ('11', '12') AND rb_local_deleted = 0"));
    }

    @Test
    void onAFolderLibraryTheKeeperTakesTheGenreCopiedFromTheFoldedInFile(@TempDir Path folderHome) throws Exception {
        // Writes two copies of Song.wav in different folders, and only the copy gets a genre tag.
        try (TestServer folder = TestServer.folder(folderHome, root -> {
            TestServer.wav(root.resolve("kept/Song.wav"));
            new Id3Writer().writeFields(TestServer.wav(root.resolve("copy/Song.wav")), Map.of(FieldKey.GENRE, "Deep House"));
        }, s -> { })) {
            Path root = folderHome.resolve("collection");
            String kept = idIn(folder, root.resolve("kept"));
            String removed = idIn(folder, root.resolve("copy"));
            String location = folder.get("/duplicates/merge/start?source=collision&ids=" + kept + "," + removed)
                    .headers().firstValue("Location").orElseThrow();
            // Takes everything after the first "s=", assuming the session is the last parameter of
            // the Location.
            String session = location.substring(location.indexOf("s=") + 2);
            // The session may list the pair in either order. This request names the kept track,
            // and the apply below names the copy as the right-hand track.
            folder.post("/duplicates/merge/swap", "s", session, "right", kept);

            // The genre is copied over from the right-hand file with the wizard's arrow.
            HttpResponse<String> applied = folder.post("/duplicates/merge/apply", "s", session, "right", removed,
                    "genre", "Deep House");
            assertTrue(applied.headers().firstValue("Location").orElse("").startsWith("/duplicates/merge/done"),
                    applied.statusCode() + " " + applied.body());
            // Folding in on a folder library deletes the copy's file from disk.
            assertFalse(Files.exists(root.resolve("copy/Song.wav")));
            assertEquals("Deep House", new Id3Writer().readFields(root.resolve("kept/Song.wav")).get(FieldKey.GENRE));
        }
    }

    @Test
    void refusedStartsAndAGroupDismissedForever() throws Exception {
        // An unknown source is rejected with 400, a track id absent from the library with 404, and
        // the same id twice with 400.
        assertEquals(400, server.get("/duplicates/merge/start?source=nope").statusCode());
        assertEquals(404, server.get("/duplicates/merge/start?source=collision&ids=2,999").statusCode());
        assertEquals(400, server.get("/duplicates/merge/start?source=collision&ids=2,2").statusCode());

        String session = start("2,4");
        HttpResponse<String> dismissed = server.post("/duplicates/merge/dismiss", "s", session);
        // Dismissing redirects straight to the done page and records the pair in the dismissal
        // store.
        assertEquals("/duplicates/merge/done", dismissed.headers().firstValue("Location").orElseThrow());
        assertTrue(DuplicateDismissalStore.get().isDismissed("2", "4"));
    }

    /**
     * orElseThrow fails the calling test if the start request does not redirect.
     */
    private static String start(String ids) throws Exception {
        String location = server.get("/duplicates/merge/start?source=collision&ids=" + ids)
                .headers().firstValue("Location").orElseThrow();
        return location.substring(location.indexOf("s=") + 2);
    }

    private static String idIn(TestServer app, Path dir) throws Exception {
        // Asks for the ids under a folder and returns the text between the first [" and the first
        // "]. That is one id only when the folder holds a single track.
        String ids = app.get("/tracks/ids?folder=" + URLEncoder.encode(FilesystemSidebarIds.dirId(dir), StandardCharsets.UTF_8)).body();
        return ids.substring(ids.indexOf("[\"") + 2, ids.indexOf("\"]"));
    }

    /**
     * Opens a new connection for each call and returns the first column of the first row, or null
     * when no row comes back.
     */
    private static String query(String sql) throws Exception {
        try (Connection conn = RekordboxTestDb.open(home.resolve("master.db")); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
