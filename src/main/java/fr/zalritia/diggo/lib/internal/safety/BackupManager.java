/*
 * Makes backup copies of a SQLite database file and its -wal and -shm sidecars. Each copy is
 * written through a .part temp file and checked by size. An instance wraps a one-shot startup
 * backup: the volatile flag and the synchronized method let it run at most once successfully, and
 * skip() creates an instance already marked done. The static helpers prune old master-*.db backups
 * by modification time and report a directory's backup count and total byte size.
 */
package fr.zalritia.diggo.lib.internal.safety;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Handles backup copies of the SQLite DB. */
public final class BackupManager {

    private static final Logger log = LoggerFactory.getLogger(BackupManager.class);

    /**
     * count covers only master-*.db files, while totalBytes sums every regular file in the
     * directory, sidecars included.
     */
    public record BackupStats(int count, long totalBytes) {}

    /**
     * Produces names like master-yyyyMMdd-HHmmss.db in local time with one-second resolution.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Path destination;
    /**
     * True once a startup backup has succeeded, or from construction when the instance was created
     * by skip().
     */
    private volatile boolean backupDone;
    /** Fixé après une sauvegarde de démarrage réussie. */
    private volatile Path lastBackupPath;

    private BackupManager(Path destination, boolean preMarkedDone) {
        this.destination = destination;
        this.backupDone = preMarkedDone;
    }

    public static BackupManager forDirectory(Path destination) {
        return new BackupManager(destination, false);
    }

    /**
     * The destination is null here, so this instance relies on the pre-set flag to make
     * performStartupBackup return before it touches the destination.
     */
    public static BackupManager skip(String reason) {
        BackupManager manager = new BackupManager(null, true);
        if (log.isDebugEnabled()) {
            log.debug("Startup backup skipped: {}", reason);
        }
        return manager;
    }

    /**
     * Synchronized, so concurrent callers run at most one backup. If backup throws, backupDone
     * stays false and a later call tries again.
     */
    public synchronized void performStartupBackup(Path dbPath) {
        if (backupDone) return;
        long t0 = System.nanoTime();
        lastBackupPath = backup(dbPath, destination);
        backupDone = true;
        // Converts nanoseconds to milliseconds, e.g. 2_500_000_000 ns becomes 2500 ms.
        long elapsedMs = (System.nanoTime() - t0) / 1_000_000;
        DiggoLog.info(log, DiggoLog.Kind.BACKUP, "Startup backup → {} in {}",
                lastBackupPath, DurationFormat.formatElapsed(elapsedMs));
    }

    public boolean isBackupDone() { return backupDone; }

    /** Chemin de la dernière sauvegarde démarrage, ou {@code null} si aucune. */
    public Path lastBackupPath() { return lastBackupPath; }

    /** Copies {@code dbPath} into {@code destination}, returning the written file path. */
    public static Path backup(Path dbPath, Path destination) {
        // Checked before the destination is resolved, so a missing source creates no directories
        // or files.
        if (!java.nio.file.Files.exists(dbPath)) {
            throw new DiggoException("Backup failed: source database not found at " + dbPath);
        }
        try {
            Path destFile = resolveDestFile(destination, dbPath);
            java.nio.file.Files.createDirectories(destFile.getParent());

            // The size check runs only on the main database file. The sidecars are copied without
            // a check.
            atomicCopy(dbPath, destFile);
            verifySizes(dbPath, destFile);

            // Sidecar names append the suffix to the full file name, e.g. master-x.db becomes
            // master-x.db-wal.
            copyIfPresent(sibling(dbPath, "-wal"), sibling(destFile, "-wal"));
            copyIfPresent(sibling(dbPath, "-shm"), sibling(destFile, "-shm"));

            return destFile;
        } catch (DiggoException e) {
            throw e;
        } catch (IOException e) {
            throw new DiggoException("Backup failed: " + e.getMessage(), e);
        }
    }

    /**
     * Supprime les sauvegardes ({@code master-*.db} au format horodaté) dont la date de dernière
     * modification est antérieure à {@code retentionDays} jours.
     *
     * <p>Seuls les fichiers {@code master-*.db} et leurs {@code -wal}/{@code -shm} sont supprimés.
     *
     * @param dir           répertoire de sauvegarde
     * @param retentionDays nombre de jours de rétention (0 ou moins = tout supprimer)
     * @return nombre de sauvegardes supprimées
     */
    public static int cleanOlderThan(Path dir, int retentionDays) {
        if (!java.nio.file.Files.exists(dir)) return 0;
        // With retentionDays of 0 or less the cutoff is Instant.MAX, so every matching file is
        // older and gets deleted. With 7, a file modified 8 days ago is removed.
        Instant cutoff = retentionDays > 0
                ? Instant.now().minus(retentionDays, ChronoUnit.DAYS)
                : Instant.MAX;
        int deleted = 0;
        try (var stream = java.nio.file.Files.list(dir)) {
            // The listing is collected into a list before any deletion and is not recursive.
            for (Path p : stream.toList()) {
                String name = p.getFileName().toString();
                // Only the name prefix and suffix are checked, not the timestamp format. Sidecar
                // files are skipped here and are removed only alongside their .db file.
                if (!name.startsWith("master-") || !name.endsWith(".db")) continue;
                java.nio.file.attribute.FileTime mtime = java.nio.file.Files.getLastModifiedTime(p);
                if (mtime.toInstant().isBefore(cutoff)) {
                    java.nio.file.Files.deleteIfExists(p);
                    java.nio.file.Files.deleteIfExists(sibling(p, "-wal"));
                    java.nio.file.Files.deleteIfExists(sibling(p, "-shm"));
                    // Counts one per .db file, whether or not sidecars existed.
                    deleted++;
                }
            }
        } catch (IOException e) {
            throw new DiggoException("Backup clean failed: " + e.getMessage(), e);
        }
        return deleted;
    }

    /**
     * Compte le nombre de sauvegardes ({@code master-*.db}) et la taille totale des fichiers
     * du répertoire.
     *
     * @return nombre de sauvegardes et taille totale en octets
     */
    public static BackupStats stats(Path dir) {
        if (!java.nio.file.Files.exists(dir)) return new BackupStats(0, 0L);
        int count = 0;
        long totalBytes = 0L;
        try (var stream = java.nio.file.Files.list(dir)) {
            for (Path p : stream.toList()) {
                String name = p.getFileName().toString();
                if (java.nio.file.Files.isRegularFile(p)) {
                    // Example: master-x.db of 100 bytes plus master-x.db-wal of 20 bytes gives
                    // count 1 and totalBytes 120.
                    totalBytes += java.nio.file.Files.size(p);
                    if (name.startsWith("master-") && name.endsWith(".db")) count++;
                }
            }
        } catch (IOException e) {
            throw new DiggoException("Backup stats failed: " + e.getMessage(), e);
        }
        return new BackupStats(count, totalBytes);
    }

    private static Path resolveDestFile(Path destination, Path source) throws IOException {
        // An existing directory receives a timestamped file.
        if (java.nio.file.Files.isDirectory(destination)) {
            return destination.resolve(timestampedName());
        }
        String name = destination.getFileName() != null ? destination.getFileName().toString() : "";
        // A name without a dot is treated as a directory and created. A root path yields an empty
        // name and takes this branch too.
        if (!name.contains(".")) {
            java.nio.file.Files.createDirectories(destination);
            return destination.resolve(timestampedName());
        }
        // A dotted name is used as the literal target file, so repeated backups overwrite it.
        return destination;
    }

    private static String timestampedName() {
        return "master-" + LocalDateTime.now().format(TIMESTAMP) + ".db";
    }

    private static void atomicCopy(Path src, Path dest) throws IOException {
        // The temp file sits next to the target, so the move stays on the same file store.
        Path tmp = dest.getParent().resolve(dest.getFileName() + ".part");
        java.nio.file.Files.copy(src, tmp, StandardCopyOption.REPLACE_EXISTING);
        // The atomic move means the target never appears half-written. A file system without
        // atomic move support raises an IOException, which backup wraps.
        java.nio.file.Files.move(tmp, dest,
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void verifySizes(Path src, Path dest) throws IOException {
        long srcSize = java.nio.file.Files.size(src);
        long destSize = java.nio.file.Files.size(dest);
        // Only sizes are compared, not contents.
        if (srcSize != destSize) {
            throw new DiggoException(
                    "Backup integrity check failed: source size " + srcSize + " != backup size "
                            + destSize);
        }
    }

    private static void copyIfPresent(Path src, Path dest) throws IOException {
        if (java.nio.file.Files.exists(src)) {
            atomicCopy(src, dest);
        } else {
            // Removes a stale sidecar at the destination when the source has none, so an
            // overwritten backup is not paired with an old WAL or SHM file.
            java.nio.file.Files.deleteIfExists(dest);
        }
    }

    private static Path sibling(Path base, String suffix) {
        return base.getParent().resolve(base.getFileName() + suffix);
    }
}
