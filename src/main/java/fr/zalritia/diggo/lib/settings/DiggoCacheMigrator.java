/*
 * Creates the cache root, then moves the old enrich cache at user.home/.cache/diggo/enrich into
 * target.enrichDir(), but only when the settings name no enrich cache directory. When the
 * destination is absent, the whole directory is moved in one atomic step. When the destination
 * exists but is empty, the entries move one by one and the old tree is then deleted. A destination
 * with any contents leaves the old cache untouched. Any IOException stops the work with a warning
 * and is never rethrown to the caller.
 */
package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.logging.DiggoLog;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates the legacy {@code ~/.cache/diggo/enrich} directory into the
 * enrich directory of the given {@link DiggoCachePaths} when no enrich cache
 * directory is configured.
 */
public final class DiggoCacheMigrator {

    private static final Logger log = LoggerFactory.getLogger(DiggoCacheMigrator.class);

    private DiggoCacheMigrator() {}

    public static void migrate(DiggoCachePaths target) {
        try {
            Files.createDirectories(target.root());
            maybeMigrateDefaultEnrichCache(target);
        } catch (IOException e) {
            // Steps finished before the failure are not undone, so some entries may already sit at
            // the destination while the rest stay in the old directory.
            log.warn("Diggo cache migration failed (continuing with new paths): {}", e.getMessage());
            log.debug("Diggo cache migration failure", e);
        }
    }

    private static void maybeMigrateDefaultEnrichCache(DiggoCachePaths target) throws IOException {
        // Settings are read from SettingsHolder at call time; a non-blank configured enrich
        // cacheDir stops the migration entirely.
        DiggoSettings settings = SettingsHolder.get();
        String configured = settings.getEnrich().getCacheDir();
        if (configured != null && !configured.isBlank()) {
            return;
        }
        Path legacyEnrich = Path.of(System.getProperty("user.home"), ".cache", "diggo", "enrich");
        Path dest = target.enrichDir();
        // Paths are compared after making them absolute and normalising them, so a root of
        // user.home/.cache/diggo gives a destination equal to the old path, and nothing moves.
        if (!Files.isDirectory(legacyEnrich) || samePath(legacyEnrich, dest)) {
            return;
        }
        if (Files.exists(dest) && !isDirectoryEmpty(dest)) {
            log.debug("Skipping legacy enrich cache because target already exists and is not empty: {} → {}", legacyEnrich, dest);
            return;
        }
        if (!Files.exists(dest)) {
            // Files.move needs the parent to exist, while dest itself must not exist for the
            // directory to be moved.
            Files.createDirectories(dest.getParent());
            // If the file system cannot move atomically, for example between different file
            // stores, this throws AtomicMoveNotSupportedException, an IOException. migrate catches
            // it, and the old cache stays where it was.
            Files.move(legacyEnrich, dest, StandardCopyOption.ATOMIC_MOVE);
            DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Moved legacy enrich cache {} → {}", legacyEnrich, dest);
            return;
        }
        // Reached only when dest exists and is empty.
        moveDirectoryContents(legacyEnrich, dest);
        // Anything left in the old directory is deleted along with it, including entries that were
        // skipped because a target of the same name already existed.
        deleteRecursively(legacyEnrich);
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Moved legacy enrich cache contents {} → {}", legacyEnrich, dest);
    }

    private static boolean samePath(Path left, Path right) {
        return left.toAbsolutePath().normalize().equals(right.toAbsolutePath().normalize());
    }

    private static boolean isDirectoryEmpty(Path dir) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.findAny().isEmpty();
        }
    }

    private static void moveDirectoryContents(Path sourceDir, Path destDir) throws IOException {
        Files.createDirectories(destDir);
        try (Stream<Path> entries = Files.list(sourceDir)) {
            for (Path entry : entries.toList()) {
                // The move uses no REPLACE_EXISTING, so a target that already exists would throw;
                // the check above skips it instead and keeps the newer copy.
                Path target = destDir.resolve(entry.getFileName());
                if (Files.exists(target)) {
                    log.debug("Skipping legacy cache entry because target already exists: {} → {}", entry, target);
                    continue;
                }
                Files.move(entry, target);
            }
        }
    }

    private static void deleteRecursively(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        // Files are deleted as they are visited, and each directory is deleted after its contents.
        // The exc argument is not checked, and any failed delete throws and stops the walk.
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
