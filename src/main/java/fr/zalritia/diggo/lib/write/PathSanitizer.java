/*
 * Makes one path segment filesystem-safe: it NFC-normalizes the text, turns separators, reserved
 * punctuation and control characters into underscores, trims outer whitespace and dots, then caps
 * the UTF-8 size. sanitize is the entry point; truncate keeps a trailing extension while
 * truncateToBytes shortens the base.
 */
package fr.zalritia.diggo.lib.write;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * Filesystem-safe path segments + NFC normalization.
 * Replaces path-unsafe and control characters and bounds the
 * UTF-8 length of a segment to 240 bytes.
 */
public final class PathSanitizer {

    private static final String ILLEGAL_CHARS = "/\\:*?\"<>|";
    private static final int MAX_BYTES = 240;

    private PathSanitizer() {}

    public static String nfc(String s) {
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    public static String sanitize(String segment) {
        // Null or empty input becomes "_" so a rendered segment never vanishes from the path.
        if (segment == null || segment.isEmpty()) {
            return "_";
        }
        String s = nfc(segment);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (ILLEGAL_CHARS.indexOf(c) >= 0 || c < 0x20 || c == 0x7F) {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        s = sb.toString();

        // Strip leading/trailing dots and whitespace until stable.
        s = s.stripLeading().stripTrailing();
        // Repeats because removing a dot can expose whitespace and then another dot: ". .x." loses
        // its outer dots to " .x", strips to ".x", and a second round gives "x".
        while (!s.isEmpty() && (s.charAt(0) == '.' || s.charAt(s.length() - 1) == '.')) {
            s = s.replaceAll("^\\.", "").replaceAll("\\.$", "").strip();
        }

        if (s.isEmpty()) {
            return "_";
        }
        return truncate(s);
    }

    private static String truncate(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= MAX_BYTES) return s;
        // A dot at index 0 is not an extension; for a 300-byte "name.mp3", ".mp3" (4 bytes) is
        // kept and the base is cut to 236 bytes.
        int dotIdx = s.lastIndexOf('.');
        if (dotIdx > 0 && s.substring(dotIdx).getBytes(StandardCharsets.UTF_8).length >= MAX_BYTES) {
            dotIdx = -1;
        }
        String ext = dotIdx > 0 ? s.substring(dotIdx) : "";
        int extBytes = ext.getBytes(StandardCharsets.UTF_8).length;
        // An extension of 240 bytes or more is not treated as an extension either, so the whole
        // string is truncated as the base.
        int budgetForBase = MAX_BYTES - extBytes;
        String base = dotIdx > 0 ? s.substring(0, dotIdx) : s;
        String truncatedBase = truncateToBytes(base, budgetForBase);
        return ext.isEmpty() ? truncatedBase : truncatedBase + ext;
    }

    private static String truncateToBytes(String s, int maxBytes) {
        if (maxBytes <= 0) return "";
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= maxBytes) return s;
        int byteCount = 0;
        int charCount = 0;
        for (char c : s.toCharArray()) {
            // Measures each char's UTF-8 length, such as 1 for ASCII and 2 for é, so the cut falls
            // between chars.
            int charBytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8).length;
            if (byteCount + charBytes > maxBytes) break;
            byteCount += charBytes;
            charCount++;
        }
        return s.substring(0, charCount);
    }
}
