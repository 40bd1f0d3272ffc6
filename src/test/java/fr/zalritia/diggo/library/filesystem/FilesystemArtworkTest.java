/*
 * Opens a folder library on one WAV file, which starts with no artwork, then assigns a cover
 * through the library writer. It checks that the cover is stored as Intro.jpg beside the audio and
 * is read back by ArtworkLoader. Clearing removes that file again and the track reports missing
 * artwork, while the audio file stays in place.
 */
package fr.zalritia.diggo.library.filesystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.library.LibraryOpenRequest;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.web.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesystemArtworkTest {

    @TempDir
    Path tmp;

    @Test
    void aFormatWithoutEmbeddedPicturesGetsASidecarCoverThatLoadsAndClears() throws Exception {
        Path root = tmp.resolve("music");
        Path audio = TestServer.wav(root.resolve("Intro.wav"));
        TrackLibrary lib = new FilesystemLibraryProvider(tmp.resolve("trash")).open(new LibraryOpenRequest(root));
        String id = lib.tracks().getFirst().id();
        assertTrue(ArtworkLoader.isMissingArtwork(lib.tracks().getFirst()));
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

        lib.writer().assignArtwork(id, jpeg);

        assertTrue(Files.exists(root.resolve("Intro.jpg")));
        // The track is fetched again through trackById, so the check uses the track as the library
        // sees it after the write.
        assertArrayEquals(jpeg, ArtworkLoader.load(lib.trackById(id).orElseThrow()));
        lib.writer().clearArtwork(id);
        assertFalse(Files.exists(root.resolve("Intro.jpg")));
        assertTrue(ArtworkLoader.isMissingArtwork(lib.trackById(id).orElseThrow()));
        assertTrue(Files.exists(audio));
    }
}
