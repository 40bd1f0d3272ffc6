/*
 * Collects the facts for the cleanup view by running five independent jobs at once on a
 * virtual-thread executor: rename analysis, the missing-file count, the empty-folder count, the
 * orphan-file scan and a caller-supplied database loader. Every job except the missing-file count
 * catches its own failure, logs it and returns a neutral value, so one failing probe leaves the
 * others' results intact. The results are joined into an immutable Facts record. An interrupt, or
 * a failure that escapes a job, yields Facts.empty() instead. cacheKey builds the string a cache
 * can compare to tell whether stored facts still match the current root and naming template.
 */
package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.lib.LibraryFileHealth;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.NamingTemplate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers Nettoyage context in parallel on virtual threads: filesystem walks and DB summaries
 * run through {@link #gather(List, Path, NamingTemplate, List, Callable)}.
 */
public final class CleanupParallelGatherer {

    private static final Logger log = LoggerFactory.getLogger(CleanupParallelGatherer.class);

    private CleanupParallelGatherer() {
    }

    /**
     * Background facts required to build the Nettoyage tree and log footer.
     * {@code rootIsDirectory} reflects whether the library root was a real directory when the
     * gather started.
     */
    public record Facts(
            RenameCleanupAnalyzer.Counts renameCounts,
            boolean rootIsDirectory,
            int missingFiles,
            int emptyFolders,
            List<Path> orphanFiles,
            DbBundle db
    ) {
        /**
         * Neutral result used whenever gathering fails: rename counts are null, the root is
         * treated as not a directory, all counts are zero and the database bundle is all zeros.
         */
        public static Facts empty() {
            return new Facts(null, false, 0, 0, List.of(), new DbBundle(0, 0, 0, 0, List.of()));
        }

        public Facts withDb(DbBundle db) {
            return new Facts(renameCounts, rootIsDirectory, missingFiles, emptyFolders, orphanFiles, db);
        }

        /** Replace orphan-file paths; {@code null} means none. */
        public Facts withOrphanFiles(List<Path> orphanFiles) {
            // The given list is copied, so later changes to the caller's list do not show through;
            // the other components carry over unchanged.
            return new Facts(
                    renameCounts,
                    rootIsDirectory,
                    missingFiles,
                    emptyFolders,
                    orphanFiles == null ? List.of() : List.copyOf(orphanFiles),
                    db);
        }
    }

    public record DbBundle(
            int orphanGenres,
            int orphanArtists,
            int emptyPlaylists,
            int deletedTracks,
            List<Integer> softDeletedCounts
    ) {
    }

    /** Stable key for caching/warm probes (root path + naming template fingerprint). */
    public static String cacheKey(Path rootDir, NamingTemplate namingTemplate) {
        // The absolute, normalized form makes different spellings of one root, such as
        // /music/./lib and /music/lib, produce the same key.
        String root = rootDir == null ? "" : rootDir.toAbsolutePath().normalize().toString();
        String template = namingTemplate == null ? "" : namingTemplate.toString();
        // The NUL character separates the two parts, so the root and the template cannot run
        // together and match a different pair.
        return root + '\0' + template;
    }

    /**
     * @param cachedOrphanFilesOrNull reuse orphan audio paths when non-null (e.g. after a prior scan)
     */
    public static Facts gather(
            List<Track> tracks,
            Path rootDir,
            NamingTemplate namingTemplate,
            List<Path> cachedOrphanFilesOrNull,
            Callable<DbBundle> dbLoader
    ) {
        // Delegates with no excluded subtree, so an orphan scan covers the whole root.
        return gather(tracks, rootDir, namingTemplate, cachedOrphanFilesOrNull, null, dbLoader);
    }

    public static Facts gather(
            List<Track> tracks,
            Path rootDir,
            NamingTemplate namingTemplate,
            List<Path> cachedOrphanFilesOrNull,
            Path excludeOrphanTree,
            Callable<DbBundle> dbLoader
    ) {
        // Checked once before any job starts, so every job and the returned record agree on
        // whether the root is usable, even if the folder changes mid-gather.
        boolean rootIsDirectory = rootDir != null && Files.isDirectory(rootDir);
        // Closing the executor at the end of the try waits for every submitted job, including when
        // a get throws and control moves to a catch block.
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            Future<fr.zalritia.diggo.core.cleaning.RenameCleanupAnalyzer.Counts> renameFuture = executor.submit(() -> {
                try {
                    if (rootDir == null) {
                        // A null root leaves the rename counts null, which is the same value
                        // Facts.empty() carries.
                        return null;
                    }
                    return fr.zalritia.diggo.core.cleaning.RenameCleanupAnalyzer.analyze(
                            tracks, namingTemplate, rootDir);
                } catch (Exception e) {
                    log.warn("Rename cleanup analyze failed: {}", e.getMessage());
                    return null;
                }
            });
            // This job has no catch of its own: an exception surfaces from missingFuture.get() and
            // makes the whole gather return Facts.empty().
            Future<Integer> missingFuture = executor.submit(() -> countMissingFiles(tracks));
            Future<Integer> emptyFuture = executor.submit(() -> {
                try {
                    return rootIsDirectory ? EmptyFolders.countEmpty(rootDir) : 0;
                } catch (Exception e) {
                    log.warn("Empty folders count failed: {}", e.getMessage());
                    return 0;
                }
            });
            Future<List<Path>> orphansFuture = executor.submit(() -> {
                if (cachedOrphanFilesOrNull != null) {
                    // A cached list skips the filesystem walk and is used as given, so
                    // excludeOrphanTree has no effect on it.
                    return cachedOrphanFilesOrNull;
                }
                try {
                    return rootIsDirectory
                            ? fr.zalritia.diggo.core.cleaning.OrphanFileFinder.find(
                            rootDir, tracks, excludeOrphanTree)
                            : List.of();
                } catch (Exception e) {
                    log.warn("Orphan files scan failed: {}", e.getMessage());
                    return List.of();
                }
            });
            Future<DbBundle> dbFuture = executor.submit(() -> {
                try {
                    return dbLoader.call();
                } catch (Exception e) {
                    log.warn("Cleanup DB gather failed: {}", e.getMessage());
                    // A failing loader falls back to the all-zero bundle of Facts.empty().
                    return Facts.empty().db();
                }
            });
            // Each get blocks until its job is done; because all jobs were submitted first, the
            // wait is about that of the slowest job, not the sum of all of them.
            return new Facts(
                    renameFuture.get(),
                    rootIsDirectory,
                    missingFuture.get(),
                    emptyFuture.get(),
                    orphansFuture.get(),
                    dbFuture.get());
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the interrupt flag, so it is set again for
            // callers further up.
            Thread.currentThread().interrupt();
            log.warn("Cleanup parallel gather interrupted");
            return Facts.empty();
        } catch (Exception e) {
            log.warn("Cleanup parallel gather failed: {}", e.getMessage());
            return Facts.empty();
        }
    }

    /**
     * Package-visible wrapper around the library health check; gather runs it as its own job.
     */
    static int countMissingFiles(List<Track> tracks) {
        return LibraryFileHealth.countMissing(tracks);
    }
}
