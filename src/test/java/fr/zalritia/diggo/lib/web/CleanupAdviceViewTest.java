/*
 * Builds a folder library holding one WAV and one empty subfolder, then checks the wording of the
 * dashboard's empty-folder quick-win card.
 */
package fr.zalritia.diggo.lib.web;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The advice cards of the cleanup dashboard. */
class CleanupAdviceViewTest {

    @TempDir Path home;

    @Test
    void quickWinNamesWhatItCounts() throws Exception {
        // The first callback fills the music folder, and the second leaves the settings unchanged.
        try (TestServer app = TestServer.folder(home, root -> {
            TestServer.wav(root.resolve("a.wav"));
            Files.createDirectories(root.resolve("empty"));
        }, s -> { })) {
            String page = app.get("/cleanup").body();
            // One empty folder, not "1 tracks".
            assertTrue(page.contains("Empty folders: 1, fixed in one click"), page);
        }
    }
}
