package fr.zalritia.diggo.lib.web;

import java.net.URI;
import java.nio.file.Path;

/**
 * Reads a path typed or pasted by the user into an absolute local path: surrounding whitespace and
 * quotes are dropped, a {@code file:} URI and a leading {@code ~} are accepted. Anything else —
 * another URL scheme, a relative path, a NUL character, bad syntax — is refused.
 */
public final class LocalFilePaths {

    private LocalFilePaths() {
    }

    /** The absolute, normalized path {@code raw} names, or {@code null} when it names none. */
    public static Path parse(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.strip();
        // A path copied from a file manager often comes quoted.
        if (s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
            s = s.substring(1, s.length() - 1).strip();
        }
        if (s.isEmpty() || s.indexOf('\0') >= 0) {
            return null;
        }
        try {
            Path path;
            if (s.regionMatches(true, 0, "file:", 0, 5)) {
                path = Path.of(URI.create(s));
            } else if (s.equals("~") || s.startsWith("~/")) {
                path = Path.of(System.getProperty("user.home") + s.substring(1));
            } else {
                // "C:\..." has its colon at index 1; any longer "scheme:" prefix is a URL.
                int colon = s.indexOf(':');
                if (colon > 1 && s.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
                    return null;
                }
                path = Path.of(s);
            }
            return path.isAbsolute() ? path.normalize() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
