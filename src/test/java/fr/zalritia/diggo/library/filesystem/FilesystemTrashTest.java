/*
 * Checks that deleting every track of a folder library moves the files into one flat trash folder.
 * A second file with the same name gets a numbered suffix there instead of replacing the first.
 */
package fr.zalritia.diggo.library.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.lib.library.LibraryOpenRequest;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.web.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesystemTrashTest {

    @TempDir
    Path tmp;

    @Test
    void deletedTracksGoToTheTrashWithoutOverwritingOneAnother() throws Exception {
        Path root = tmp.resolve("music");
        // The same file name in two folders, so both aim at the same name in the trash.
        TestServer.wav(root.resolve("a/Intro.wav"));
        TestServer.wav(root.resolve("b/Intro.wav"));
        Path trash = tmp.resolve("trash");
        TrackLibrary lib = new FilesystemLibraryProvider(trash).open(new LibraryOpenRequest(root));

        for (Track track : lib.tracks()) {
            lib.writer().deleteTrack(track.id(), null);
        }

        assertEquals(0, lib.tracks().size());
        assertTrue(Files.exists(trash.resolve("Intro.wav")));
        // The second arrival gets " (1)" inserted before its extension.
        assertTrue(Files.exists(trash.resolve("Intro (1).wav")));
        assertTrue(Files.notExists(root.resolve("a/Intro.wav")) && Files.notExists(root.resolve("b/Intro.wav")));
    }
}
