/*
 * Turns the configured scan roots into a sidebar tree of folders, where each node carries the
 * number and total length of catalog tracks beneath it. It also maps folder ids back to paths.
 * `buildDirTree` starts one node per root and recurses through `listChildDirNodes`.
 * `resolveFolderPath` decodes `scan:` and `dir:` ids by comparing each candidate path's
 * `AbsolutePathIds` hash. `tracksUnder` pairs that lookup with the same `pathUnderDir` test used
 * for node stats. Roots that are not directories at call time are skipped, and folders that
 * `FsJunk` flags are excluded from both listing and lookup.
 */
package fr.zalritia.diggo.library.filesystem;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.fs.FsJunk;
import fr.zalritia.diggo.lib.library.AbsolutePathIds;
import fr.zalritia.diggo.lib.library.FilesystemSidebarIds;
import fr.zalritia.diggo.lib.library.LibraryIds;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Builds the filesystem directory tree for one or more scan roots.
 */
final class FilesystemDirTreeBuilder {
    /**
     * Passed to `LibraryIds.opaque` together with each qualified folder id.
     */
    private static final String PROVIDER_ID = "filesystem";

    /**
     * Kept as given; its order sets the order of root nodes and which root wins when resolving
     * ids.
     */
    private final List<Path> roots;

    FilesystemDirTreeBuilder(List<Path> roots) {
        this.roots = roots;
    }

    PlaylistTree buildDirTree(List<Track> catalog) {
        List<PlaylistTreeNode> scanRoots = new ArrayList<>();
        for (Path root : roots) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            scanRoots.add(buildScanRootNode(root, catalog));
        }
        return new PlaylistTree(scanRoots);
    }

    /**
     * A `scan:` id matches only a root itself, while a `dir:` id walks the roots. Any other prefix
     * yields empty.
     */
    Optional<Path> resolveFolderPath(String qualifiedFolderId) {
        String opaque = LibraryIds.opaque(PROVIDER_ID, qualifiedFolderId);
        if (opaque.startsWith("scan:")) {
            String hash = opaque.substring("scan:".length());
            for (Path root : roots) {
                // The first root in list order whose hash matches is returned.
                if (Files.isDirectory(root) && AbsolutePathIds.id(root).equals(hash)) {
                    return Optional.of(root);
                }
            }
            return Optional.empty();
        }
        if (opaque.startsWith("dir:")) {
            String hash = opaque.substring("dir:".length());
            return findDirectoryByAbsoluteHash(hash);
        }
        return Optional.empty();
    }

    /**
     * A track is included if its file lies anywhere below the folder, at any depth. Tracks with a
     * null path are skipped, and an unresolvable id gives an empty list.
     */
    List<Track> tracksUnder(String qualifiedFolderId, List<Track> catalog) {
        Optional<Path> folder = resolveFolderPath(qualifiedFolderId);
        if (folder.isEmpty()) {
            return List.of();
        }
        Path dir = folder.get();
        List<Track> result = new ArrayList<>();
        for (Track track : catalog) {
            if (track.filePath() != null && pathUnderDir(track.filePath(), dir)) {
                result.add(track);
            }
        }
        return result;
    }

    private PlaylistTreeNode buildScanRootNode(Path scanRoot, List<Track> catalog) {
        TrackStats stats = statsUnder(scanRoot, catalog);
        List<PlaylistTreeNode> children = listChildDirNodes(scanRoot, scanRoot, null, catalog);
        return new PlaylistTreeNode(
                FilesystemSidebarIds.scanId(scanRoot),
                scanRoot.getFileName().toString(),
                true,
                false,
                null,
                children,
                stats.count,
                stats.duration);
    }

    /**
     * `parentQualifiedId` is null only for a root's direct children, which then get the scan id as
     * their parent.
     */
    private List<PlaylistTreeNode> listChildDirNodes(Path scanRoot, Path parentDir, String parentQualifiedId, List<Track> catalog) {
        if (!Files.isDirectory(parentDir)) {
            return List.of();
        }
        List<Path> childDirs;
        try (Stream<Path> stream = Files.list(parentDir)) {
            // Sorted case-insensitively by name, so "beats" sorts before "Club" regardless of the
            // order the OS lists them in.
            childDirs = stream.filter(Files::isDirectory)
                    .filter(p -> !FsJunk.isJunk(p, scanRoot))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .toList();
        } catch (IOException e) {
            // Any listing failure aborts the whole tree build, not just this branch.
            throw new DiggoException("Failed to list directories under " + parentDir, e);
        }
        List<PlaylistTreeNode> nodes = new ArrayList<>();
        for (Path child : childDirs) {
            String qualifiedId = FilesystemSidebarIds.dirId(child);
            TrackStats stats = statsUnder(child, catalog);
            // Recurses once per level; every node rescans the full catalog for its stats, so cost
            // grows with folders times tracks.
            // Linked folders are listed but not descended into, matching how folder ids are resolved.
            List<PlaylistTreeNode> grandchildren = Files.isSymbolicLink(child)
                    ? List.of()
                    : listChildDirNodes(scanRoot, child, qualifiedId, catalog);
            nodes.add(new PlaylistTreeNode(
                    qualifiedId,
                    child.getFileName().toString(),
                    true,
                    false,
                    parentQualifiedId == null ? FilesystemSidebarIds.scanId(scanRoot) : parentQualifiedId,
                    grandchildren,
                    stats.count,
                    stats.duration));
        }
        return nodes;
    }

    /**
     * Each root is checked against the hash before walking it, and the walk then excludes the root
     * so it is not matched twice. `Files.walk` without `FOLLOW_LINKS` does not enter linked
     * folders, which matches the tree, where links appear but have no children.
     */
    private Optional<Path> findDirectoryByAbsoluteHash(String hash) {
        for (Path scanRoot : roots) {
            if (!Files.isDirectory(scanRoot)) {
                continue;
            }
            if (AbsolutePathIds.id(scanRoot).equals(hash)) {
                return Optional.of(scanRoot);
            }
            try (Stream<Path> walk = Files.walk(scanRoot)) {
                Optional<Path> found = walk.filter(Files::isDirectory)
                        .filter(p -> !p.equals(scanRoot))
                        .filter(p -> !FsJunk.isJunk(p, scanRoot))
                        .filter(p -> AbsolutePathIds.id(p).equals(hash))
                        .findFirst();
                if (found.isPresent()) {
                    return found;
                }
            } catch (IOException e) {
                throw new DiggoException("Failed to resolve folder id", e);
            }
        }
        return Optional.empty();
    }

    /**
     * A track with a null length is counted but adds zero duration. Nested tracks count toward
     * every ancestor folder.
     */
    private static TrackStats statsUnder(Path dir, List<Track> catalog) {
        int count = 0;
        Duration duration = Duration.ZERO;
        for (Track track : catalog) {
            if (track.filePath() != null && pathUnderDir(track.filePath(), dir)) {
                count++;
                duration = duration.plus(track.length() != null ? track.length() : Duration.ZERO);
            }
        }
        return new TrackStats(count, duration);
    }

    /**
     * Normalizing both sides makes `/music/./a/../a/x.mp3` compare as `/music/a/x.mp3`, and
     * relative paths resolve against the working directory. `Path.startsWith` compares whole name
     * elements, so `/music/ab/x.mp3` is not under `/music/a`. The folder itself is not counted as
     * under itself.
     */
    static boolean pathUnderDir(Path filePath, Path dir) {
        Path file = filePath.toAbsolutePath().normalize();
        Path folder = dir.toAbsolutePath().normalize();
        if (!file.startsWith(folder)) {
            return false;
        }
        if (file.equals(folder)) {
            return false;
        }
        return file.getNameCount() > folder.getNameCount();
    }

    private record TrackStats(int count, Duration duration) {
    }
}
