package fr.zalritia.diggo.lib.audio;

import fr.zalritia.diggo.lib.path.OsEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the {@code ffmpeg} binary: on the {@code PATH}, then in the usual package-manager folders
 * (an app started from the macOS Finder does not inherit the shell's {@code PATH}). Each
 * {@link #probe()} looks again, so an ffmpeg installed while Diggo runs is picked up.
 */
public final class FfmpegDetector {

    private static final Logger log = LoggerFactory.getLogger(FfmpegDetector.class);

    /** OS families, for the install instructions shown when a binary is missing. */
    public enum OsFamily {
        MAC,
        WINDOWS,
        LINUX
    }

    /** Folders searched after the {@code PATH} (Homebrew on Apple silicon and Intel, system). */
    private static final List<String> EXTRA_DIRS = List.of("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin");

    /** Last result, so a change (installed, removed) is logged once rather than on every probe. */
    private static volatile Optional<Path> last;

    private FfmpegDetector() {
    }

    /** The ffmpeg binary, or empty when none is found. */
    public static Optional<Path> probe() {
        Optional<Path> found = findExecutable(List.of(), "ffmpeg", EXTRA_DIRS);
        // last starts as null, which never equals an Optional, so the first probe always logs,
        // whether ffmpeg is found or not.
        logChange("ffmpeg", found, last);
        last = found;
        return found;
    }

    /** Whether an ffmpeg binary is found now. */
    public static boolean isAvailable() {
        return probe().isPresent();
    }

    /** The OS family Diggo runs on. */
    public static OsFamily osFamily() {
        // This switch has no default, so a family added to OsEnvironment must be mapped here or
        // this no longer compiles.
        return switch (OsEnvironment.system().osFamily()) {
            case MAC -> OsFamily.MAC;
            case WINDOWS -> OsFamily.WINDOWS;
            case LINUX -> OsFamily.LINUX;
        };
    }

    /**
     * The first executable among {@code explicit} paths, then {@code name} on the {@code PATH},
     * then in {@code extraDirs}. On Windows the name gets its {@code .exe} suffix.
     */
    static Optional<Path> findExecutable(List<String> explicit, String name, List<String> extraDirs) {
        for (String raw : explicit) {
            Optional<Path> candidate = executable(raw);
            if (candidate.isPresent()) {
                return candidate;
            }
        }
        // The .exe suffix is added only to the PATH and extra folders; explicit paths are used
        // exactly as given.
        String fileName = osFamily() == OsFamily.WINDOWS ? name + ".exe" : name;
        List<String> dirs = new ArrayList<>();
        String path = System.getenv("PATH");
        if (path != null) {
            // Split on the platform separator, ":" on Unix and ";" on Windows. An empty entry, as
            // in "a::b", is skipped in the loop below.
            dirs.addAll(List.of(path.split(File.pathSeparator)));
        }
        dirs.addAll(extraDirs);
        for (String dir : dirs) {
            if (dir == null || dir.isBlank()) {
                continue;
            }
            // A folder listed both on the PATH and in EXTRA_DIRS is checked twice, and the first
            // match wins, so the PATH takes precedence.
            Optional<Path> candidate = executable(dir.strip() + File.separator + fileName);
            if (candidate.isPresent()) {
                return candidate;
            }
        }
        return Optional.empty();
    }

    private static Optional<Path> executable(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            Path p = Path.of(raw.strip());
            // A directory named ffmpeg, or a file that cannot be executed, is passed over and the
            // search goes on.
            return Files.isRegularFile(p) && Files.isExecutable(p)
                    ? Optional.of(p.toAbsolutePath().normalize())
                    : Optional.empty();
        } catch (InvalidPathException e) {
            return Optional.empty();
        }
    }

    /** Logs a probe whose result differs from the previous one (the first probe included). */
    static void logChange(String what, Optional<Path> found, Optional<Path> previous) {
        // Optional equality compares the paths, so a binary that moves to another folder is logged
        // again, not only an appearance or a removal.
        if (Objects.equals(found, previous)) {
            return;
        }
        if (found.isPresent()) {
            log.info("{} found: {}", what, found.get());
        } else {
            log.info("{} not found", what);
        }
    }
}
