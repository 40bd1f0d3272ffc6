/*
 * Creates and detects an empty marker file that flags a directory as a playlist folder.
 */
package fr.zalritia.diggo.library.filesystem;

import java.nio.file.Files;

/**
 * Marker file that flags a directory as a playlist folder.
 */
final class PlaylistFolderMarker {

    static final String FILE_NAME = ".diggo-playlist-folder";

    private PlaylistFolderMarker() {
    }

    /**
     * Creates any missing directories first. An existing marker is left untouched, so repeated
     * calls are harmless.
     */
    static void write(java.nio.file.Path dir) throws java.io.IOException {
        Files.createDirectories(dir);
        java.nio.file.Path marker = dir.resolve(FILE_NAME);
        if (!Files.exists(marker)) {
            Files.writeString(marker, "", java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static boolean existsIn(java.nio.file.Path dir) {
        return Files.isRegularFile(dir.resolve(FILE_NAME));
    }

    /** True when {@code path} is the marker file itself. */
    static boolean isMarkerFile(java.nio.file.Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        // FILE_NAME is all lowercase, so the lowercased comparison matches the name in any casing.
        return FILE_NAME.equals(path.getFileName().toString().toLowerCase(java.util.Locale.ROOT))
                || FILE_NAME.equals(path.getFileName().toString());
    }
}
