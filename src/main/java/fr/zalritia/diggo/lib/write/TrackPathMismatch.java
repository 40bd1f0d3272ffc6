package fr.zalritia.diggo.lib.write;

import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

/**
 * Per-track view of the rename rules: whether a track's file sits outside the
 * music root, and where the naming template would put it when it is not
 * already there. Uses the same path comparisons as {@link MovePlanner} and the
 * rename cleanup (NFC, case ignored).
 */
public final class TrackPathMismatch {

    private TrackPathMismatch() {}

    /** True when the track's file path is not under {@code rootDir} (no path: false). */
    public static boolean outsideRoot(Track track, Path rootDir) {
        Path filePath = track.filePath();
        if (filePath == null || rootDir == null) {
            return false;
        }
        String root = key(rootDir.normalize());
        String actual = key(filePath.normalize());
        // The prefix must end at a path separator, so a root /music does not admit /music2/x.
        String sep = rootDir.getFileSystem().getSeparator();
        // Example: root /music with file /music2/x passes the prefix test, but the character after
        // the root is 2, not /, so the file is outside. /music/x is inside, and a path equal to
        // the root counts as inside.
        return !actual.startsWith(root) || (actual.length() != root.length() && !root.endsWith(sep)
                && !actual.startsWith(sep, root.length()));
    }

    /**
     * The path the template gives the track under {@code rootDir}, when it differs from where
     * the file is; empty when the file is already there or the template cannot name the track.
     */
    public static Optional<Path> expectedDisplayPath(Track track, NamingTemplate template, Path rootDir) {
        Path filePath = track.filePath();
        if (filePath == null || rootDir == null) {
            return Optional.empty();
        }
        NamingTemplate.RenderResult result = template.render(track);
        // When the template cannot name the track, there is no expected path, rather than a
        // partial one.
        if (!result.isOk()) {
            return Optional.empty();
        }
        // Normalized so it compares in the same form as the normalized file path.
        Path expected = rootDir.resolve(result.path()).normalize();
        if (MovePlanner.pathsMatchLoose(filePath.normalize(), expected)) {
            return Optional.empty();
        }
        return Optional.of(expected);
    }

    private static String key(Path path) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, such as Turkish
        // dotted and dotless i.
        return PathSanitizer.nfc(path.toString()).toLowerCase(Locale.ROOT);
    }
}
