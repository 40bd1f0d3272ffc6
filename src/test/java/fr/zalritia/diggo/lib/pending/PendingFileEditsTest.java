package fr.zalritia.diggo.lib.pending;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.zalritia.diggo.core.tagsync.PendingSync;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jaudiotagger.tag.FieldKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PendingFileEditsTest {

    @TempDir
    Path tmp;

    @Test
    void aFileOnlyEditWaitsWithItsFirstBaseAcrossRestartsUntilTheDatabaseHoldsTheValue() throws Exception {
        Path journalFile = tmp.resolve("pending-file-edits.json");
        PendingFileEdits journal = new PendingFileEdits(journalFile);
        journal.record("t1", MetadataField.GENRE, "House", "Techno", Instant.now());
        // A second file-only edit of the field keeps the database value seen first.
        journal.record("t1", MetadataField.GENRE, "Techno", "Deep Techno", Instant.now());

        PendingFileEdits reopened = new PendingFileEdits(journalFile);
        PendingEdit edit = reopened.of("t1").getFirst();
        assertEquals(List.of("House", "Deep Techno"), List.of(edit.base(), edit.value()));

        Path audio = Files.writeString(tmp.resolve("a.mp3"), "");
        Map<FieldKey, String> fileTags = Map.of(FieldKey.GENRE, "Deep Techno");
        Track[] db = {track(audio, "House")};
        PendingSync sync = new PendingSync(reopened, id -> Optional.of(db[0]),
                new fr.zalritia.diggo.core.tagsync.TagFileIo() {
                    @Override public Map<FieldKey, String> read(Path file) { return fileTags; }
                    @Override public void write(Path file, Map<FieldKey, String> fields) { }
                },
                (id, decisions) -> { throw new UnsupportedOperationException("read only"); });

        assertEquals(new PendingSync.Summary(1, 1, 0, 0), sync.reconcile());
        // The database caught up (spacing aside): the entry is done and cleared on disk too.
        db[0] = track(audio, "Deep Techno ");
        assertEquals(new PendingSync.Summary(0, 0, 0, 1), sync.reconcile());
        assertEquals(0, new PendingFileEdits(journalFile).trackCount());
    }

    private static Track track(Path file, String genre) {
        return new Track("t1", "", "Song", file, null, null, new Genre("", genre), null, 0, 0, null, 0, 0,
                null, null, null, 0, null, 0L);
    }
}
