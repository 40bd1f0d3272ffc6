package fr.zalritia.diggo.lib.write.apply;

import fr.zalritia.diggo.lib.artwork.ArtworkSidecar;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves one audio file on disk, together with its sidecar cover
 * ({@link ArtworkSidecar}), which keeps the audio's base name at the target.
 * Never overwrites: an occupied target (other than the file itself, as in a
 * case-only rename) fails the move. Missing target folders are created; folders
 * left empty at the source stay (the empty-folders cleanup deals with them).
 */
public final class FileMoveExecutor {

    private static final Logger log = LoggerFactory.getLogger(FileMoveExecutor.class);

    private FileMoveExecutor() {}

    /**
     * Moves {@code source} to {@code target}, then its sidecar cover beside the target.
     * When the cover cannot follow, the audio is moved back and the failure is thrown,
     * so the pair is never split.
     *
     * @throws IOException when the source is missing, the target is occupied or the move fails
     */
    public static void move(Path source, Path target) throws IOException {
        if (!Files.exists(source)) {
            throw new NoSuchFileException(source.toString(), null, "source file is missing");
        }
        // The cover is looked up while the audio is still at source, before it moves.
        Optional<Path> cover = ArtworkSidecar.existingBeside(source);
        moveOne(source, target);
        if (cover.isEmpty()) {
            return;
        }
        // The cover takes the moved audio's base name but keeps its own extension.
        Path coverTarget = ArtworkSidecar.besideWithSameExtension(target, cover.get());
        try {
            moveOne(cover.get(), coverTarget);
        } catch (IOException e) {
            try {
                // If moving the audio back also fails, both errors reach the caller, and the audio
                // stays at target without its cover.
                moveOne(target, source);
            } catch (IOException rollback) {
                e.addSuppressed(rollback);
                log.warn("Could not move {} back after its cover failed to follow: {}", target, rollback.toString());
            }
            throw e;
        }
    }

    private static void moveOne(Path from, Path to) throws IOException {
        // isSameFile is true only for the same file under another spelling. Any other occupant of
        // the target refuses the move.
        if (Files.exists(to) && !Files.isSameFile(from, to)) {
            throw new FileAlreadyExistsException(to.toString(), from.toString(), "target already exists");
        }
        // toAbsolutePath gives a bare file name a parent folder to create.
        Path parent = to.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        if (Files.exists(to)) {
            // Same file under another spelling (case-only rename on a case-insensitive disk):
            // go through a temporary name so the new spelling sticks.
            Path tmp = from.resolveSibling(from.getFileName() + ".diggo-move");
            // The temporary name sits beside the source, in the folder the file already occupies.
            Files.move(from, tmp);
            Files.move(tmp, to);
            return;
        }
        try {
            // ATOMIC_MOVE works only within one file store. The fallback below handles a move to
            // another one.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Another disk: copy then delete.
            Files.move(from, to);
        }
    }
}
