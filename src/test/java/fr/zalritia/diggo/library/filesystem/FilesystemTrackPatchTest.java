/*
 * Tests track patches on a folder library. Each test puts a generated WAV under a temporary music
 * folder and opens a library over it. Results are read back through a second, freshly opened
 * library, so values come from the file's tags rather than from the first instance's memory. A
 * patch with no expected values is written and counted as updated. A patch whose expected value
 * differs from what the file holds is reported as a conflict and leaves the file as it was. A tag
 * written straight into the file checks how the year field is read.
 */
package fr.zalritia.diggo.library.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.lib.library.LibraryOpenRequest;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.metadata.TrackPatch;
import fr.zalritia.diggo.lib.metadata.TrackPatchResult;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.web.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The track editor's save on a folder library: tags written, or refused on a stale value. */
class FilesystemTrackPatchTest {

    /**
     * JUnit creates and removes this directory for each test, so every test starts from a single
     * file.
     */
    @TempDir
    Path tmp;

    @Test
    void aPatchWritesTheTagsOfItsTrack() throws Exception {
        TrackLibrary lib = library();
        String id = lib.tracks().getFirst().id();

        // The last map gives, per field, the value each track id must hold now; it is empty here,
        // so nothing can conflict.
        TrackPatchResult result = lib.writer().applyTrackPatch(new TrackPatch(List.of(id),
                Map.of(MetadataField.TITLE, "Night Drive", MetadataField.GENRE, "Techno"), Set.of(), Map.of()));

        assertEquals(1, result.updated());
        assertTrue(result.tagFailures().isEmpty() && !result.hasConflicts());
        Track reread = open().tracks().getFirst();
        assertEquals("Night Drive", reread.title());
        assertEquals("Techno", reread.genre().name());
    }

    @Test
    void aStaleExpectedValueIsAConflictAndNothingIsWritten() throws Exception {
        TrackLibrary lib = library();
        Track track = lib.tracks().getFirst();

        // The file has no genre yet, so expecting it to hold House is stale and the whole patch is
        // refused.
        TrackPatchResult result = lib.writer().applyTrackPatch(new TrackPatch(List.of(track.id()),
                Map.of(MetadataField.GENRE, "Techno"), Set.of(),
                Map.of(MetadataField.GENRE, Map.of(track.id(), "House"))));

        assertEquals(1, result.conflicts().size());
        assertEquals("House", result.conflicts().getFirst().expected());
        assertEquals(0, result.updated());
        assertNull(open().tracks().getFirst().genre());
    }

    @Test
    void aFullDateInTheYearTagGivesItsYear() throws Exception {
        Path file = TestServer.wav(tmp.resolve("music/incoming/track01.wav"));
        AudioFile audio = AudioFileIO.read(file.toFile());
        // The tag library writes the year as a full date directly, outside the patch path, so only
        // the reader's parsing is under test.
        audio.getTagOrCreateAndSetDefault().setField(FieldKey.YEAR, "2019-05-01");
        audio.commit();

        assertEquals(2019, open().tracks().getFirst().year());
    }

    private TrackLibrary library() throws Exception {
        TestServer.wav(tmp.resolve("music/incoming/track01.wav"));
        return open();
    }

    /** A fresh library, so values are read back from the file. */
    private TrackLibrary open() {
        // The trash folder sits beside the music root, not inside it.
        return new FilesystemLibraryProvider(tmp.resolve("trash")).open(new LibraryOpenRequest(tmp.resolve("music")));
    }
}
