/*
 * Plans renames of a folder library with the template Sorted/{title}.{ext}, applies them through
 * the library writer and undoes them from a saved history manifest, checking the files on disk at
 * each step. A cover image that shares an audio file's base name moves with it in both directions.
 * The second test deletes one source after planning, to show that applyRename checks the plan
 * against the disk first and throws without moving anything.
 */
package fr.zalritia.diggo.library.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.core.RenameHistoryStore;
import fr.zalritia.diggo.lib.library.LibraryOpenRequest;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.web.TestServer;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.MovePlanner;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.apply.DriftEntry;
import fr.zalritia.diggo.lib.write.apply.MoveReport;
import fr.zalritia.diggo.lib.write.apply.PlanDriftException;
import fr.zalritia.diggo.lib.write.apply.UndoReport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rename by template on a folder library: plan, apply, undo from the history, and drift. */
class FilesystemRenameTest {

    /**
     * As the assertions show, incoming/Night Drive.wav lands at Sorted/Night Drive.wav under the
     * library root.
     */
    private static final NamingTemplate SORTED = NamingTemplate.of("Sorted/{title}.{ext}");

    @TempDir
    Path tmp;

    @Test
    void planApplyAndUndoFromHistoryMoveFilesAndTheirCoverBackAndForth() throws IOException {
        Path root = tmp.resolve("music");
        Path night = TestServer.wav(root.resolve("incoming/Night Drive.wav"));
        // The cover has the same base name as the audio, and the assertions expect it to move with
        // that file.
        Path cover = Files.writeString(root.resolve("incoming/Night Drive.jpg"), "jpeg");
        Path sunrise = TestServer.wav(root.resolve("incoming/Sunrise.wav"));
        TrackLibrary lib = new FilesystemLibraryProvider(tmp.resolve("trash")).open(new LibraryOpenRequest(root));

        MovePlan plan = MovePlanner.plan(lib.tracks(), SORTED, root);
        // Two audio files give two moves; the cover is not counted as a move of its own.
        assertEquals(2, plan.moves().size());
        assertTrue(plan.isClean());

        MoveReport report = lib.writer().applyRename(plan);
        assertTrue(report.isFullSuccess());
        assertTrue(Files.exists(root.resolve("Sorted/Night Drive.wav")));
        assertTrue(Files.exists(root.resolve("Sorted/Night Drive.jpg")), "the cover follows its audio");
        assertTrue(Files.exists(root.resolve("Sorted/Sunrise.wav")));
        assertFalse(Files.exists(night) || Files.exists(cover) || Files.exists(sunrise));
        // The open library reports the new paths without being reopened.
        assertTrue(lib.tracks().stream().allMatch(t -> t.filePath().getParent().endsWith("Sorted")));

        // Undo goes through the saved history manifest, as the rename page does.
        RenameHistoryStore history = new RenameHistoryStore(tmp.resolve("renames"));
        history.save(report);
        // The freshly saved report is the first entry, since the history folder starts empty.
        Path manifest = history.list().getFirst().file();
        // Undo reads the report back from its JSON manifest rather than using the in-memory
        // report.
        UndoReport undo = lib.writer().undoRename(MoveReport.readJson(manifest));

        assertTrue(undo.isFullSuccess());
        assertEquals(2, undo.reverted().size());
        assertTrue(Files.exists(night) && Files.exists(cover) && Files.exists(sunrise));
        // The cover went back with its audio, leaving nothing at the sorted location.
        assertFalse(Files.exists(root.resolve("Sorted/Night Drive.jpg")));
    }

    @Test
    void aPlanThatNoLongerMatchesTheDiskIsRefusedBeforeAnyMove() throws IOException {
        Path root = tmp.resolve("music");
        Path night = TestServer.wav(root.resolve("incoming/Night Drive.wav"));
        Path sunrise = TestServer.wav(root.resolve("incoming/Sunrise.wav"));
        TrackLibrary lib = new FilesystemLibraryProvider(tmp.resolve("trash")).open(new LibraryOpenRequest(root));
        MovePlan plan = MovePlanner.plan(lib.tracks(), SORTED, root);

        // Removing a source after planning makes the plan no longer match the disk.
        Files.delete(sunrise);
        PlanDriftException drift = assertThrows(PlanDriftException.class, () -> lib.writer().applyRename(plan));

        // Only the deleted file shows as drift, because Night Drive still matches the plan.
        assertEquals(1, drift.driftCheck().entries().size());
        assertEquals(DriftEntry.Kind.SOURCE_MISSING, drift.driftCheck().entries().getFirst().kind());
        assertTrue(Files.exists(night), "nothing moves when the plan drifted");
        // The Sorted folder was not even created.
        assertFalse(Files.exists(root.resolve("Sorted")));
    }
}
