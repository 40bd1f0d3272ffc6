package fr.zalritia.diggo.lib.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deleting tracks (job 21) on a folder library: the page's capabilities lack SOFT_DELETE, so the
 * delete box (track-delete.js) offers only the trash, and a trashed track stays gone after the rescan.
 */
class TrackDeleteRoutesTest {

    @TempDir Path home;

    @Test
    void folderLibraryOffersOnlyTheTrashAndTheDeleteHolds() throws Exception {
        try (TestServer app = TestServer.folder(home, root -> TestServer.wav(root.resolve("A.wav")), s -> { })) {
            String page = app.get("/tracks").body();
            assertTrue(page.contains("data-library-caps=\""), "the delete box reads the capabilities");
            assertFalse(page.contains("SOFT_DELETE"));

            String ids = app.get("/tracks/ids").body();
            String id = ids.substring(ids.indexOf("[\"") + 2, ids.indexOf("\"]"));
            assertTrue(app.post("/tracks/delete", "ids", id, "mode", "trash").body().contains("\"deleted\":[\"" + id + "\"]"));

            assertFalse(app.get("/tracks/ids").body().contains(id));
            assertFalse(Files.exists(app.home.resolve("collection/A.wav")));
        }
    }
}
