package fr.zalritia.diggo.lib.library;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.HexFormat;

/**
 * Stable synthetic ids derived from a path.
 *
 * <p>Paths are keyed by SHA-256 of the NFC-normalized absolute path (with {@code /}
 * separators) — deterministic across rescans.</p>
 */
public final class AbsolutePathIds {

    private AbsolutePathIds() {
    }

    /**
     * Same path gives same id across runs and OSes: absolute, dots collapsed, backslashes turned
     * to '/', then NFC so composed and decomposed accents hash alike. Result is 64 lowercase hex
     * characters.
     */
    public static String id(Path path) {
        String nfc = Normalizer.normalize(
                path.toAbsolutePath().normalize().toString().replace('\\', '/'),
                Normalizer.Form.NFC);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(nfc.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
