package fr.zalritia.diggo.library.filesystem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.HexFormat;

/**
 * Stable ids of files and folders of a filesystem library, derived from their path
 * relative to the music root that holds them (the relative counterpart of
 * {@link fr.zalritia.diggo.lib.library.AbsolutePathIds}): SHA-256 of the NFC-normalized
 * relative path with {@code /} separators. The same file keeps its id across rescans
 * and when the whole root is moved.
 */
final class RelativePathIds {

    private RelativePathIds() {
    }

    /**
     * The id of {@code path} under {@code root}: 64 lowercase hex characters.
     *
     * @throws IllegalArgumentException when {@code path} cannot be made relative to {@code root}
     */
    static String id(Path root, Path path) {
        // Both sides are made absolute and normalized first, so a relative root or a path with
        // ".." gives the same id; relativize throws IllegalArgumentException when the two paths
        // have different roots.
        Path relative = root.toAbsolutePath().normalize().relativize(path.toAbsolutePath().normalize());
        // Backslashes become '/' and the text is NFC, so a file keeps one id whether the system
        // separates with '\' or hands back decomposed accents.
        String nfc = Normalizer.normalize(relative.toString().replace('\\', '/'), Normalizer.Form.NFC);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(nfc.getBytes(StandardCharsets.UTF_8));
            // 32 digest bytes give the 64 hex characters.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
