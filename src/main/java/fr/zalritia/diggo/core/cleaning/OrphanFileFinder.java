package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.lib.fs.FsJunk;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Walks scan roots and returns the regular files on disk that no known track
 * references, neither as its file nor as its artwork: the <b>orphans</b>.
 *
 * <p>Skipped: junk paths per {@link FsJunk}, {@code .m3u}/{@code .m3u8}
 * playlists, playlist folder markers, and any file under an optional excluded
 * directory. Paths are compared NFC-normalized and lowercased.
 */
public final class OrphanFileFinder {

    private OrphanFileFinder() {
    }

    /**
     * Equivalent to {@link #find(Path, List, Path)} with no excluded tree.
     *
     * @throws IOException when walking {@code rootDir} fails.
     */
    public static List<Path> find(Path rootDir, List<Track> tracks) throws IOException {
        return find(rootDir, tracks, null);
    }

    /** Equivalent to {@link #findAll(List, List, Path)} with no excluded tree. */
    public static List<Path> findAll(List<Path> roots, List<Track> tracks) throws IOException {
        return findAll(roots, tracks, null);
    }

    /**
     * Orphans under every root, as absolute normalized paths, each at most once
     * (deduplicated by their NFC-lowercased form). Null roots and roots that are
     * not existing directories are skipped.
     */
    public static List<Path> findAll(List<Path> roots, List<Track> tracks, Path excludeTree)
            throws IOException {
        if (roots == null || roots.isEmpty()) {
            return List.of();
        }
        // Nested or duplicated roots yield the same file more than once; the first path per key wins.
        Map<String, Path> byKey = new LinkedHashMap<>();
        for (Path root : roots) {
            // A missing root is skipped quietly here, whereas find itself would throw from
            // Files.walk.
            if (root == null || !Files.isDirectory(root)) {
                continue;
            }
            for (Path orphan : find(root, tracks, excludeTree)) {
                Path abs = orphan.toAbsolutePath().normalize();
                byKey.putIfAbsent(normalize(abs.toString()), abs);
            }
        }
        return List.copyOf(byKey.values());
    }

    /**
     * Walks {@code rootDir} and returns the orphan files, sorted by path.
     *
     * @param rootDir     the scan root to walk.
     * @param tracks      the known tracks: their file and artwork paths are not orphans.
     * @param excludeTree a directory whose files are left out (ignored when
     *                    {@code null} or not an existing directory).
     * @throws IOException when walking {@code rootDir} fails.
     */
    public static List<Path> find(Path rootDir, List<Track> tracks, Path excludeTree) throws IOException {
        // Known paths, normalized (NFC + lowercase).
        Set<String> knownPaths = tracks.stream()
                .flatMap(t -> Stream.of(t.filePath(), t.artworkPath()))
                .filter(Objects::nonNull)
                .map(p -> normalize(p.normalize().toString()))
                .collect(Collectors.toSet());

        Path excluded = normalizeExistingDir(excludeTree);

        try (Stream<Path> walk = Files.walk(rootDir)) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> !FsJunk.isJunk(p, rootDir))
                    .filter(p -> !isPlaylistFile(p))
                    .filter(p -> !isPlaylistFolderMarker(p))
                    .filter(p -> excluded == null
                            || !p.toAbsolutePath().normalize().startsWith(excluded))
                    .filter(p -> !knownPaths.contains(normalize(p.normalize().toString())))
                    .sorted()
                    .toList();
        }
    }

    private static boolean isPlaylistFile(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".m3u") || name.endsWith(".m3u8");
    }

    private static boolean isPlaylistFolderMarker(Path path) {
        String name = path.getFileName().toString();
        return ".diggo-playlist-folder".equals(name);
    }

    /** Absolute and normalized, or {@code null} when null or not an existing directory. */
    private static Path normalizeExistingDir(Path dir) {
        if (dir == null) {
            return null;
        }
        Path abs = dir.toAbsolutePath().normalize();
        return Files.isDirectory(abs) ? abs : null;
    }

    /** NFC + lowercase comparison key. */
    private static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }
}
