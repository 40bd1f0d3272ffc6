/*
 * Classifies filesystem entries as junk by name. A file name is junk when, after NFC normalization
 * and root-locale lower-casing, it starts with "._" or is in the fixed file set, and a directory
 * name is junk when it is in the fixed directory set. isJunk checks the entry's own name as a
 * file, then checks path segments as directory names.
 */
package fr.zalritia.diggo.lib.fs;

import java.nio.file.Path;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

/**
 * Filesystem noise to skip when walking a music library (macOS AppleDouble {@code ._}* files,
 * {@code .DS_Store}, Windows {@code Thumbs.db}, etc.).
 */
public final class FsJunk {

    private static final Set<String> JUNK_FILES = Set.of(".ds_store", "thumbs.db", "desktop.ini", ".localized");

    private static final Set<String> JUNK_DIRS =
            Set.of("__macosx", ".spotlight-v100", ".trashes", ".fseventsd");

    private FsJunk() {}

    public static boolean isJunkFileName(String name) {
        // Null or empty names are never junk.
        if (name == null || name.isEmpty()) {
            return false;
        }
        String n = nfcLower(name);
        return n.startsWith("._") || JUNK_FILES.contains(n);
    }

    public static boolean isJunkDirectoryName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        return JUNK_DIRS.contains(nfcLower(name));
    }

    /**
     * @param path filesystem entry under consideration
     * @param walkRoot optional walk root — ancestor directories below it are checked when given
     */
    public static boolean isJunk(Path path, Path walkRoot) {
        if (path == null) {
            return false;
        }
        // Making both paths absolute and normalized lets startsWith and relativize compare them
        // like for like.
        Path abs = path.toAbsolutePath().normalize();
        Path fileName = abs.getFileName();
        if (fileName != null && isJunkFileName(fileName.toString())) {
            return true;
        }
        // Without a root, only the entry's own name is tested as a directory name.
        if (walkRoot == null) {
            return fileName != null && isJunkDirectoryName(fileName.toString());
        }
        Path root = walkRoot.toAbsolutePath().normalize();
        // A path outside the root falls back to the same own-name check.
        if (!abs.startsWith(root)) {
            return fileName != null && isJunkDirectoryName(fileName.toString());
        }
        // Only segments below the root are tested, the last one being the entry itself. For root
        // /music and /music/__MACOSX/a.mp3, the segment __MACOSX makes the file junk, while a root
        // that itself lies inside a junk directory does not taint everything beneath it.
        for (Path segment : root.relativize(abs)) {
            if (isJunkDirectoryName(segment.toString())) {
                return true;
            }
        }
        return false;
    }

    private static String nfcLower(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }
}
