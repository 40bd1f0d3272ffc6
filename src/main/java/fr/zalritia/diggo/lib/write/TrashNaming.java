package fr.zalritia.diggo.lib.write;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Names files moved into a trash folder so that nothing already there is
 * overwritten: {@code Track.mp3}, then {@code Track (1).mp3}, {@code Track (2).mp3}…
 */
public final class TrashNaming {

    private TrashNaming() {}

    /** The first free path in {@code trashDir} for {@code fileName}. */
    public static Path resolveUniqueTarget(Path trashDir, String fileName) {
        Path candidate = trashDir.resolve(fileName);
        // The plain name is tried first, so a file only gets a number on a collision.
        if (!Files.exists(candidate)) {
            return candidate;
        }
        int dot = fileName.lastIndexOf('.');
        // A leading dot belongs to a hidden name, not to an extension.
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        // Counts up past taken names. For example, with Track.mp3 and Track (1).mp3 present, the
        // result is Track (2).mp3. A hidden .cfg gives .cfg (1).
        for (int n = 1; ; n++) {
            candidate = trashDir.resolve(base + " (" + n + ")" + ext);
            if (!Files.exists(candidate)) {
                return candidate;
            }
        }
    }
}
