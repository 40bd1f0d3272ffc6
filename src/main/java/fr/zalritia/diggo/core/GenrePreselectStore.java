package fr.zalritia.diggo.core;

import fr.zalritia.diggo.core.mir.GenrePreselect;
import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The library-wide genre pre-selection level, persisted to a small file so
 * the choice survives restarts.
 *
 * <p>The file holds one UTF-8 word (the {@link GenrePreselect} name), written
 * atomically where supported; loading is lenient (a missing or unreadable file
 * falls back to {@link GenrePreselect#SURE}). A process singleton via
 * {@link #get()}, with {@link #init} to install one at an explicit path.
 *
 * <p>Thread-safety: the level lives behind a read/write lock. {@link #set}
 * persists under the write lock and rolls the in-memory value back if the
 * write fails, so memory and disk keep agreeing.
 */
public final class GenrePreselectStore {

    private static volatile GenrePreselectStore instance;

    private final Path path;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * The level is guarded by the lock. Every read and write goes through current() or set().
     */
    private GenrePreselect level;

    /**
     * @param path the preference file; its parent directory is created on
     *             save if absent. Loaded eagerly (lenient).
     */
    public GenrePreselectStore(Path path) {
        this.path = path;
        // The file is read once at construction, and later reads are served from memory.
        this.level = loadFromDisk();
    }

    /** The process store at {@link #defaultPath()}, built lazily on first use. */
    public static GenrePreselectStore get() {
        GenrePreselectStore local = instance;
        if (local == null) {
            local = new GenrePreselectStore(defaultPath());
            instance = local;
        }
        return local;
    }

    /** Install the process store at an explicit path, replacing any existing one. */
    public static void init(Path path) {
        // The replacement store reads its file immediately.
        instance = new GenrePreselectStore(path);
    }

    /**
     * Replace the process store with a fresh one loaded from the default path.
     * Test-only: pairs with {@link #init} so a test that touched the store
     * doesn't leak its level into the next.
     */
    public static void resetForTests() {
        instance = new GenrePreselectStore(defaultPath());
    }

    /** The conventional preference location. */
    public static Path defaultPath() {
        return DiggoPaths.genrePreselectFile();
    }

    /** The current library-wide level. */
    public GenrePreselect current() {
        lock.readLock().lock();
        try {
            return level;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Set the level and persist it. {@code null} is treated as
     * {@link GenrePreselect#SURE}. If the save fails, the in-memory value is
     * restored to the previous level.
     *
     * @throws IllegalStateException wrapping the {@link IOException} on save
     *         failure.
     */
    public void set(GenrePreselect next) {
        GenrePreselect value = next == null ? GenrePreselect.SURE : next;
        lock.writeLock().lock();
        try {
            GenrePreselect previous = level;
            // The level is assigned before persist() because persist() writes this field rather
            // than a parameter.
            level = value;
            try {
                persist();
            } catch (IOException e) {
                // Disk and memory must agree: roll the in-memory value back.
                level = previous;
                // The write lock is still held here, so no reader sees the value that failed to
                // save.
                throw new IllegalStateException("Failed to save genre pre-selection: " + path, e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private GenrePreselect loadFromDisk() {
        // A missing file counts as the default and is not an error.
        if (!Files.exists(path)) {
            return GenrePreselect.SURE;
        }
        try {
            return GenrePreselect.parse(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Lenient: an unreadable preference file falls back to the default.
            return GenrePreselect.SURE;
        }
    }

    private void persist() throws IOException {
        java.nio.file.Files.createDirectories(path.getParent());
        // The temp file sits beside the target so the move stays in the same directory, where an
        // atomic rename is possible.
        Path tempPath = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.writeString(tempPath, level.name() + "\n", StandardCharsets.UTF_8);
            try {
                // An atomic replace keeps readers from ever seeing a half-written file. Where the
                // file system cannot do this, a plain replace is used.
                Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // The temp file is removed and the error rethrown, so set() can roll back its
            // in-memory value.
            deleteTempQuietly(tempPath);
            throw e;
        }
    }

    private static void deleteTempQuietly(Path tempPath) {
        try {
            Files.deleteIfExists(tempPath);
        } catch (IOException ignored) {
            // Best effort cleanup only.
        }
    }
}
