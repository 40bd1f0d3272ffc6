/*
 * Counts or deletes the files under the cache root taken from DiggoCachePaths, and counts the
 * files under any single directory. stats and clearAll walk the whole tree, and when
 * includeDefaultEnrichDir is false they skip enrichDir and everything below it; dirStats applies
 * no exclusion. I/O errors are swallowed: the stats methods then report zero, and clearAll returns
 * the number it had deleted so far.
 */
package fr.zalritia.diggo.lib.settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Wipe and stats for everything under the cache root directory,
 * with optional exclusion of the default enrich cache directory.
 */
public final class DiggoCacheMaintenance {

    /**
     * fileCount counts regular files only, and totalBytes is the sum of their Files.size values;
     * directories add to neither.
     */
    public record Stats(int fileCount, long totalBytes) {}

    private DiggoCacheMaintenance() {}

    public static Stats stats(DiggoCachePaths paths, boolean includeDefaultEnrichDir) {
        Path root = paths.root();
        if (!Files.isDirectory(root)) return new Stats(0, 0L);
        int count = 0;
        long bytes = 0L;
        try (Stream<Path> walk = Files.walk(root)) {
            // All paths are listed before counting, and a failing Files.size on any one file
            // throws out the whole tally, giving Stats(0, 0) rather than a partial count.
            for (Path p : walk.toList()) {
                if (!Files.isRegularFile(p)) continue;
                // Matches enrichDir itself and everything beneath it.
                if (!includeDefaultEnrichDir && isUnder(p, paths.enrichDir())) continue;
                count++;
                bytes += Files.size(p);
            }
        } catch (IOException ignored) {
            return new Stats(0, 0L);
        }
        return new Stats(count, bytes);
    }

    public static Stats dirStats(Path dir) {
        if (dir == null || !Files.isDirectory(dir)) return new Stats(0, 0L);
        int count = 0;
        long bytes = 0L;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.toList()) {
                if (!Files.isRegularFile(p)) continue;
                count++;
                bytes += Files.size(p);
            }
        } catch (IOException ignored) {
            return new Stats(0, 0L);
        }
        return new Stats(count, bytes);
    }

    /**
     * Deletes all regular files and directories under the cache root except optionally
     * those under the default enrich subtree.
     *
     * @return number of files deleted
     */
    public static int clearAll(DiggoCachePaths paths, boolean includeDefaultEnrichDir) {
        Path root = paths.root();
        if (!Files.isDirectory(root)) return 0;
        int cleared = 0;
        try (Stream<Path> walk = Files.walk(root)) {
            // Deepest entries first so directories are empty when reached
            List<Path> entries = walk
                    .sorted((a, b) -> b.getNameCount() - a.getNameCount())
                    .toList();
            for (Path p : entries) {
                // The root directory is always kept, even when everything inside it is gone.
                if (p.equals(root)) continue;
                if (!includeDefaultEnrichDir && isUnder(p, paths.enrichDir())) continue;
                if (Files.isRegularFile(p)) {
                    cleared += deleteIfExists(p);
                } else if (Files.isDirectory(p)) {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return cleared;
    }

    private static boolean isUnder(Path file, Path dir) {
        try {
            // Path.startsWith compares whole name elements, so root/enrich2 is not under
            // root/enrich. Any exception yields false, and that path is then treated as outside
            // the enrich directory.
            return file.toAbsolutePath().normalize().startsWith(dir.toAbsolutePath().normalize());
        } catch (Exception e) {
            return false;
        }
    }

    private static int deleteIfExists(Path p) {
        try {
            // Adds to the count only when a file was actually removed, so a file that vanished
            // mid-walk or could not be deleted adds nothing.
            return Files.deleteIfExists(p) ? 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }
}
