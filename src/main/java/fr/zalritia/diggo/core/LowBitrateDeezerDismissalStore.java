/*
 * Keeps the set of dismissed track ids in memory, backed by a JSON array file that is loaded when
 * the store is built. Reads take a shared lock and changes take the write lock. Each change
 * updates the set, writes the file, and if the write throws IOException, undoes the change and
 * rethrows it as IllegalStateException. The shared instance comes either from get(), built lazily
 * on the default path, or from init() with an explicit path.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Track ids the user dismissed from the low-bitrate Deezer review list.
 *
 * <p>Persisted as a JSON array of ids (deduplicated on insert); writes go through a
 * temporary file that replaces the target, and the in-memory set is rolled back when
 * saving fails.</p>
 */
public final class LowBitrateDeezerDismissalStore {

    /**
     * The mapper pretty-prints the array on write and is shared by every instance for both reading
     * and writing.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .build();

    /**
     * Created lazily by get() on the default file unless init() points the store elsewhere first.
     */
    private static volatile LowBitrateDeezerDismissalStore instance;

    private final Path path;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * The LinkedHashSet keeps insertion order, so the file lists ids in the order they were
     * dismissed; reload and clear replace it as a whole.
     */
    private Set<String> ids = new LinkedHashSet<>();

    public LowBitrateDeezerDismissalStore(Path path) {
        this.path = path;
        // A missing file gives an empty set, but unreadable JSON throws IllegalStateException out
        // of the constructor, and so out of get() and init().
        reload();
    }

    public static LowBitrateDeezerDismissalStore get() {
        LowBitrateDeezerDismissalStore s = instance;
        if (s == null) {
            // Double-checked locking: the volatile field lets this second read see an instance
            // published by another thread, so only one default store is built.
            synchronized (LowBitrateDeezerDismissalStore.class) {
                s = instance;
                if (s == null) {
                    s = new LowBitrateDeezerDismissalStore(defaultPath());
                    instance = s;
                }
            }
        }
        return s;
    }

    /**
     * Replaces any existing instance, including one made by get(); callers still holding the old
     * reference keep working on its separate set.
     */
    public static void init(Path path) {
        synchronized (LowBitrateDeezerDismissalStore.class) {
            instance = new LowBitrateDeezerDismissalStore(path);
        }
    }

    public static void resetForTests() {
        // This assignment runs without the class lock that init() takes.
        instance = new LowBitrateDeezerDismissalStore(defaultPath());
    }

    public static Path defaultPath() {
        return DiggoPaths.lowBitrateDeezerDismissalsFile();
    }

    public boolean isDismissed(String trackId) {
        // Null or blank ids are never stored, because dismiss ignores them and loadFromDisk drops
        // them, so the method answers false without locking.
        if (trackId == null || trackId.isBlank()) {
            return false;
        }
        lock.readLock().lock();
        try {
            return ids.contains(trackId);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void dismiss(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return;
        }
        lock.writeLock().lock();
        try {
            // add returns false for a duplicate, so dismissing an id twice writes nothing to disk.
            if (!ids.add(trackId)) {
                return;
            }
            try {
                persist();
            } catch (IOException e) {
                // The rollback keeps memory matching the last file written successfully; the write
                // lock is still held, so readers never see the failed state.
                ids.remove(trackId);
                throw new IllegalStateException(
                        "Failed to save low-bitrate Deezer dismissals: " + path, e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void undismiss(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return;
        }
        lock.writeLock().lock();
        try {
            // Removing an id that is not present is a no-op and does not write the file.
            if (!ids.remove(trackId)) {
                return;
            }
            try {
                persist();
            } catch (IOException e) {
                ids.add(trackId);
                throw new IllegalStateException(
                        "Failed to save low-bitrate Deezer dismissals: " + path, e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void clear() {
        lock.writeLock().lock();
        try {
            // An empty set returns early, with no file write.
            if (ids.isEmpty()) {
                return;
            }
            // A snapshot is taken before swapping in an empty set, so a failed write restores
            // every id.
            Set<String> previous = new LinkedHashSet<>(ids);
            ids = new LinkedHashSet<>();
            try {
                persist();
            } catch (IOException e) {
                ids = previous;
                throw new IllegalStateException(
                        "Failed to save low-bitrate Deezer dismissals: " + path, e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public int size() {
        lock.readLock().lock();
        try {
            return ids.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    public Set<String> dismissedIds() {
        lock.readLock().lock();
        try {
            // A copy is returned so callers can iterate without the lock and cannot change the
            // store's set.
            return new LinkedHashSet<>(ids);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void reload() {
        lock.writeLock().lock();
        try {
            // If loadFromDisk throws, the assignment never happens and the previous set stays in
            // place.
            this.ids = loadFromDisk();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private Set<String> loadFromDisk() {
        // A missing file means no dismissals. A JSON null gives an empty set, and duplicate ids in
        // the file collapse into one entry.
        if (!Files.exists(path)) {
            return new LinkedHashSet<>();
        }
        try {
            List<String> loaded = MAPPER.readValue(path.toFile(), new TypeReference<List<String>>() {});
            LinkedHashSet<String> set = new LinkedHashSet<>();
            if (loaded != null) {
                for (String id : loaded) {
                    if (id != null && !id.isBlank()) {
                        set.add(id);
                    }
                }
            }
            return set;
        } catch (JacksonException e) {
            throw new IllegalStateException(
                    "Failed to read low-bitrate Deezer dismissals: " + path, e);
        }
    }

    private void persist() throws IOException {
        Files.createDirectories(path.getParent());
        List<String> payload = new ArrayList<>(ids);
        // The temporary file sits beside the target, so for x.json it is x.json.tmp, which keeps
        // the move on one filesystem as an atomic move requires.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        MAPPER.writeValue(tmp.toFile(), payload);
        try {
            // An atomic replace means readers never see half-written JSON; filesystems that refuse
            // atomic moves get a plain replace instead.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
