/*
 * Finds and removes directories under a library root that hold no real files, treating entries
 * that FsJunk recognizes as junk as if they were absent. listEmptySortedForDeletion first collects
 * every directory that is an ancestor of a non-junk file, then walks the tree again and keeps the
 * other directories, deepest first. deleteEmpty uses that order to clear junk occupants and remove
 * each folder, so children go before their parents.
 */
package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.lib.fs.FsJunk;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Empty directories under the music library, ignoring filesystem junk files.
 */
public final class EmptyFolders {

    private EmptyFolders() {
    }

    public static int countEmpty(Path root) throws IOException {
        return listEmptySortedForDeletion(root).size();
    }

    /**
     * Directories below {@code root} with no descendant file (junk files ignored), including
     * those that only contain junk, sorted deepest-first for safe deletion.
     */
    public static List<Path> listEmptySortedForDeletion(Path root) throws IOException {
        // A missing root or a plain file gives an empty list rather than an exception from the
        // walk.
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        // Example: with a real file in root/a/b and only junk in root/a/c, the set is {root/a/b,
        // root/a, root}, so root/a/c is reported and root/a is not.
        Set<Path> dirsWithFiles = dirsContainingFiles(root);
        List<Path> empty = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isDirectory)
                    .filter(p -> !p.equals(root))
                    .filter(p -> !dirsWithFiles.contains(p))
                    .forEach(empty::add);
        }
        // Deeper paths have more name elements, so root/a/c/d sorts before root/a/c, and a parent
        // can become empty before its own turn.
        empty.sort(Comparator.comparingInt(Path::getNameCount).reversed());
        return List.copyOf(empty);
    }

    /** Delete empty folders and any junk occupants. */
    public static int deleteEmpty(Path root) throws IOException {
        int deleted = 0;
        for (Path dir : listEmptySortedForDeletion(root)) {
            // The list was taken before any deletion started, so entries that are no longer
            // directories are skipped.
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try {
                deleteJunkOccupants(dir);
                // A folder is removed only when nothing is left after junk cleanup. An error on
                // one folder is swallowed and the loop goes on, so the count covers only folders
                // actually deleted.
                if (hasNoChildren(dir)) {
                    Files.delete(dir);
                    deleted++;
                }
            } catch (IOException ignored) {
            }
        }
        return deleted;
    }

    private static Set<Path> dirsContainingFiles(Path root) throws IOException {
        Set<Path> dirsWithFiles = new HashSet<>();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile)
                    .filter(file -> !FsJunk.isJunk(file, root))
                    .forEach(file -> {
                        // Marks every ancestor from the file's folder up to and including root,
                        // and stops at root so that directories above it are never added.
                        for (Path parent = file.getParent(); parent != null && parent.startsWith(root); parent = parent.getParent()) {
                            dirsWithFiles.add(parent);
                            if (parent.equals(root)) {
                                break;
                            }
                        }
                    });
        }
        return dirsWithFiles;
    }

    private static void deleteJunkOccupants(Path dir) throws IOException {
        List<Path> children = listChildren(dir);
        for (Path child : children) {
            Path name = child.getFileName();
            if (name == null) {
                continue;
            }
            if (Files.isRegularFile(child) && FsJunk.isJunkFileName(name.toString())) {
                Files.deleteIfExists(child);
            } else if (Files.isDirectory(child) && FsJunk.isJunkDirectoryName(name.toString())) {
                deleteJunkTree(child);
            }
        }
    }

    /**
     * Removes only junk-named files at any depth, recursing into every subdirectory whatever its
     * name, then tries to delete the directory itself; if non-junk content remains, that delete
     * fails and is ignored.
     */
    private static void deleteJunkTree(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        for (Path child : listChildren(dir)) {
            if (Files.isDirectory(child)) {
                deleteJunkTree(child);
            } else if (Files.isRegularFile(child)) {
                Path name = child.getFileName();
                if (name != null && FsJunk.isJunkFileName(name.toString())) {
                    Files.deleteIfExists(child);
                }
            }
        }
        try {
            Files.delete(dir);
        } catch (IOException ignored) {
        }
    }

    private static boolean hasNoChildren(Path dir) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            return !stream.iterator().hasNext();
        }
    }

    private static List<Path> listChildren(Path dir) throws IOException {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.toList();
        }
    }
}
