package fr.zalritia.diggo.provider.effnet;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the empty {@code onnxruntime-java*} working directories left in
 * {@code java.io.tmpdir}.
 */
public final class OrtTempDirSweeper {

    private static final Logger log = LoggerFactory.getLogger(OrtTempDirSweeper.class);

    private static final String PREFIX = "onnxruntime-java";

    private OrtTempDirSweeper() {
    }

    /**
     * Deletes the empty {@code onnxruntime-java*} directories directly inside
     * {@code tempDir}. Never descends into a directory, never follows a
     * symlink, never deletes a non-empty directory.
     *
     * @return the number of directories actually removed
     */
    public static int sweep(Path tempDir) {
        int deleted = 0;
        try (DirectoryStream<Path> children = Files.newDirectoryStream(tempDir)) {
            for (Path child : children) {
                // Only the name prefix selects candidates, so any directory starting with it is in
                // scope, not only those ONNX Runtime made.
                if (!child.getFileName().toString().startsWith(PREFIX)) {
                    continue;
                }
                // NOFOLLOW_LINKS makes a symlink to a directory count as not a directory, so it is
                // skipped and its target never touched.
                if (!Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                if (deleteIfEmpty(child)) {
                    deleted++;
                }
            }
        } catch (IOException | RuntimeException e) {
            // A cleanup aid, never allowed to break the caller.
            log.debug("Cannot sweep ONNX Runtime temp directories in {}", tempDir, e);
        }
        return deleted;
    }

    /** Sweeps the JVM's actual {@code java.io.tmpdir}. */
    public static int sweep() {
        return sweep(Path.of(System.getProperty("java.io.tmpdir")));
    }

    /**
     * Lists {@code dir} and deletes it only if it is empty. A directory that
     * cannot be listed, or that has any child, is left as found.
     */
    private static boolean deleteIfEmpty(Path dir) {
        try {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
                // A single child is enough to keep the directory; nothing inside it is ever
                // deleted.
                if (entries.iterator().hasNext()) {
                    return false;
                }
                // If something appears between the check and this call, delete fails on the
                // non-empty directory and the error path returns false.
                Files.delete(dir);
                log.debug("Removed empty ONNX Runtime temp directory {}", dir);
                return true;
            }
        } catch (IOException | RuntimeException e) {
            log.debug("Cannot remove ONNX Runtime temp directory {}", dir, e);
            return false;
        }
    }
}
