package fr.zalritia.diggo.library.rekordbox.write;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Maps audio file extension to rekordbox {@code djmdContent.FileType} codes.
 */
public final class RekordboxFileType {

    private RekordboxFileType() {}

    /**
     * @return rekordbox {@code FileType} code, or {@code null} when the extension is unknown
     */
    public static Integer fromPath(Path path) {
        if (path == null) return null;
        Path name = path.getFileName();
        if (name == null) return null;
        String lower = name.toString().toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) return 1;
        if (lower.endsWith(".mp4")) return 3;
        if (lower.endsWith(".m4a")) return 4;
        if (lower.endsWith(".flac")) return 5;
        if (lower.endsWith(".wav")) return 11;
        // Both .aiff and .aif map to the same code.
        if (lower.endsWith(".aiff") || lower.endsWith(".aif")) return 12;
        return null;
    }
}
