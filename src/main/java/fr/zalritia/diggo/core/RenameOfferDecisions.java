/*
 * Remembers which tracks have had their rename offer answered, stored as one JSON array of string
 * ids. An insertion-ordered set in memory mirrors the file; reads take the read lock, while mark,
 * clear and reload take the write lock. Each change is written out at once through a temp file and
 * a move. If the write fails, the in-memory set is restored and an IllegalStateException is
 * thrown, so memory keeps matching the file. A lazily created shared instance uses the default
 * path, and init replaces it with one bound to a given path.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Persisted set of track ids the user has already answered for a rename offer.
 */
public final class RenameOfferDecisions {

    private static final Logger log = LoggerFactory.getLogger(RenameOfferDecisions.class);

    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .build();

    /**
     * Volatile so the lock-free first read in get() sees a fully built instance.
     */
    private static volatile RenameOfferDecisions instance;

    private final Path path;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Guarded by lock; clear and reload replace the set rather than only changing it.
     */
    private Set<String> ids = new LinkedHashSet<>();

    public RenameOfferDecisions(Path path) {
        this.path = path;
        // Loads right away; a missing file starts empty.
        reload();
    }

    /**
     * Double-checked: reads without locking, and creates under the class lock only if the instance
     * is still null.
     */
    public static RenameOfferDecisions get() {
        RenameOfferDecisions local = instance;
        if (local == null) {
            synchronized (RenameOfferDecisions.class) {
                if (instance == null) {
                    instance = new RenameOfferDecisions(defaultPath());
                }
                local = instance;
            }
        }
        return local;
    }

    /**
     * Replaces any existing instance; references taken earlier keep pointing to the old object.
     */
    public static void init(Path path) {
        instance = new RenameOfferDecisions(path);
    }

    public static void resetForTests() {
        instance = null;
    }

    public static Path defaultPath() {
        return DiggoPaths.renameOfferDecisionsFile();
    }

    /**
     * Null or blank ids are never reported as decided.
     */
    public boolean isDecided(String trackId) {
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

    public void markDecided(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return;
        }
        lock.writeLock().lock();
        try {
            // A duplicate id leaves the set unchanged, and no write happens.
            if (!ids.add(trackId)) {
                return;
            }
            try {
                persist();
            } catch (IOException e) {
                // Rolls back the add so memory matches the file left unchanged by the failed
                // write.
                ids.remove(trackId);
                throw new IllegalStateException("Failed to save rename offer decisions: " + path, e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void clear() {
        lock.writeLock().lock();
        try {
            // Skips the write when there is nothing to clear.
            if (ids.isEmpty()) {
                return;
            }
            // The old contents are kept so a failed write can restore them.
            Set<String> previous = new LinkedHashSet<>(ids);
            ids = new LinkedHashSet<>();
            try {
                persist();
            } catch (IOException e) {
                ids = previous;
                throw new IllegalStateException("Failed to save rename offer decisions: " + path, e);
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

    public Set<String> decidedIds() {
        lock.readLock().lock();
        try {
            // Returns a copy, so later changes to the store are not reflected in it and changes to
            // it do not affect the store.
            return new LinkedHashSet<>(ids);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void reload() {
        lock.writeLock().lock();
        try {
            // Replaces the in-memory set with the file contents, discarding unsaved state.
            ids = loadFromDisk();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private Set<String> loadFromDisk() {
        if (!Files.exists(path)) {
            return new LinkedHashSet<>();
        }
        try {
            // A JSON null gives a null list; null or blank ids are dropped and duplicates
            // collapse.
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
            // A corrupt file is treated as empty, and the next persist replaces it.
            log.warn("Ignoring unreadable rename offer decisions file {}", path);
            log.debug("Unreadable rename offer decisions file {}", path, e);
            return new LinkedHashSet<>();
        }
    }

    private void persist() throws IOException {
        Files.createDirectories(path.getParent());
        List<String> payload = new ArrayList<>(ids);
        // The temp file sits beside the target, for example decisions.json becomes
        // decisions.json.tmp, so the move stays within one directory.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        MAPPER.writeValue(temp.toFile(), payload);
        try {
            // An atomic replace keeps readers from seeing a half-written file; filesystems without
            // atomic moves fall back to a plain replace.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
