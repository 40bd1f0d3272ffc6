/*
 * Starts a server on the test library with one audio file written under collection, then switches
 * the library source at run time. An unknown provider or a missing database path is refused with
 * 400 and leaves the five-track library in place. The filesystem provider then reads only the
 * written file. The setup routes switch back to the database.
 */
package fr.zalritia.diggo.lib.web;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Switching the library source while the program runs, and what a wrong source gets. */
class LibrarySwitchWebTest {

    @TempDir Path home;

    @Test
    void theFolderLibraryReplacesTheRekordboxOneLiveAndAWrongSourceIsRefused() throws Exception {
        try (TestServer server = TestServer.rekordbox(home, s -> {
            try {
                // This file is what the folder library is expected to find: one track.
                TestServer.wav(home.resolve("collection/Intro.wav"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        })) {
            assertTrue(server.get("/hello-fragment").body().contains("5 tracks"));
            assertEquals(400, server.post("/settings/library", "provider", "nope").statusCode());
            String missing = home.resolve("nowhere/master.db").toString();
            assertEquals(400, server.post("/settings/library/rekordbox", "rekordbox.path", missing).statusCode());
            assertTrue(server.get("/hello-fragment").body().contains("5 tracks"));

            assertEquals(303, server.post("/settings/library", "provider", "filesystem").statusCode());
            // The second argument shows the fragment if the count differs.
            assertTrue(server.get("/hello-fragment").body().contains("1 tracks"), server.get("/hello-fragment").body());
            assertTrue(server.get("/library/read-only").body().contains("\"readOnly\":false"));

            String db = home.resolve("master.db").toString();
            // The source is chosen first and the database path posted to the setup route
            // afterwards; the result of this first post is not checked.
            server.post("/setup/source", "provider", "rekordbox");
            assertEquals(303, server.post("/setup/library", "rekordbox.path", db).statusCode());
            assertTrue(server.get("/hello-fragment").body().contains("5 tracks"));
        }
    }
}
