/*
 * Keeps an in-memory set of dismissed track pairs mirrored in a JSON file, behind one process-wide
 * instance that get() creates lazily and init() can replace. Reads take the read lock;
 * dismissGroup(), clear() and reload() take the write lock. Each change rewrites the whole file
 * through a temporary sibling and a move. If that write fails, the in-memory set is restored
 * before throwing, so memory never holds changes the file lacks.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Persists track pairs the user dismissed as duplicates, stored as a JSON file.
 */
public final class DuplicateDismissalStore implements DuplicateDismissalView {

    /**
     * Indented output keeps the saved file readable by hand.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .build();

    /**
     * Created lazily by get() on the default file unless init() points the store elsewhere first.
     * volatile makes a swap by init() visible to every thread.
     */
    private static volatile DuplicateDismissalStore instance;

    private final Path path;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * reload() and clear() replace this set wholesale, so it is reassigned under the write lock
     * and cannot be final.
     */
    private Set<DuplicatePairKey> pairs = new LinkedHashSet<>();

    public DuplicateDismissalStore(Path path) {
        this.path = path;
        // Reads the file during construction: a missing file starts empty, and an unreadable one
        // makes the constructor throw.
        reload();
    }

    public static DuplicateDismissalStore get() {
        DuplicateDismissalStore s = instance;
        // Double-checked locking: the fast path reads the volatile field once, and the second
        // check under the class lock stops two threads from each building a store and reading the
        // file.
        if (s == null) {
            synchronized (DuplicateDismissalStore.class) {
                s = instance;
                if (s == null) {
                    s = new DuplicateDismissalStore(defaultPath());
                    instance = s;
                }
            }
        }
        return s;
    }

    public static void init(Path path) {
        synchronized (DuplicateDismissalStore.class) {
            // Callers holding the previous instance keep its own set and path; only later get()
            // calls see the new one.
            instance = new DuplicateDismissalStore(path);
        }
    }

    public static void resetForTests() {
        instance = new DuplicateDismissalStore(defaultPath());
    }

    public static Path defaultPath() {
        return DiggoPaths.duplicateDismissalsFile();
    }

    @Override
    public boolean isDismissed(String id1, String id2) {
        lock.readLock().lock();
        try {
            // The key is built with the same DuplicatePairKey.of used on write, so lookups match
            // however the stored keys were formed.
            return pairs.contains(DuplicatePairKey.of(id1, id2));
        } finally {
            lock.readLock().unlock();
        }
    }

    public void dismiss(String id1, String id2) {
        // Null ids, or a track paired with itself, are ignored rather than stored.
        if (id1 == null || id2 == null || id1.equals(id2)) {
            return;
        }
        dismissGroup(List.of(id1, id2));
    }

    /**
     * Records every unordered pair among {@code ids} as dismissed. Fewer than two distinct
     * non-blank ids is a no-op.
     */
    public void dismissGroup(Collection<String> ids) {
        List<String> distinct = distinctIds(ids);
        if (distinct.size() < 2) {
            return;
        }
        lock.writeLock().lock();
        try {
            Set<DuplicatePairKey> added = new LinkedHashSet<>();
            // Builds every pair i<j once: ids [a, b, c] give (a,b), (a,c) and (b,c), so n ids
            // yield n(n-1)/2 keys.
            for (int i = 0; i < distinct.size(); i++) {
                for (int j = i + 1; j < distinct.size(); j++) {
                    DuplicatePairKey key = DuplicatePairKey.of(distinct.get(i), distinct.get(j));
                    // Only keys not already present are tracked, so a rollback removes just this
                    // call's additions and leaves earlier dismissals intact.
                    if (pairs.add(key)) added.add(key);
                }
            }
            if (added.isEmpty()) {
                return; // Nothing new (already dismissed): skip the rewrite.
            }
            try {
                persist();
            } catch (IOException e) {
                pairs.removeAll(added);
                throw new IllegalStateException("Failed to save duplicate dismissals: " + path, e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private static List<String> distinctIds(Collection<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String id : ids) {
            // Drops null and blank ids and collapses repeats, keeping first-seen order.
            if (id != null && !id.isBlank()) unique.add(id);
        }
        return new ArrayList<>(unique);
    }

    public int size() {
        lock.readLock().lock();
        try {
            return pairs.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Forgets every dismissal; restores the previous set if saving fails.
     */
    public void clear() {
        lock.writeLock().lock();
        try {
            if (pairs.isEmpty()) {
                return;
            }
            // Swaps in a new set instead of clearing in place, so the old set can be put back if
            // the write fails.
            Set<DuplicatePairKey> previous = pairs;
            pairs = new LinkedHashSet<>();
            try {
                persist();
            } catch (IOException e) {
                pairs = previous;
                throw new IllegalStateException("Failed to save duplicate dismissals: " + path, e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void reload() {
        lock.writeLock().lock();
        try {
            pairs = loadFromDisk();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private Set<DuplicatePairKey> loadFromDisk() {
        if (!Files.exists(path)) {
            return new LinkedHashSet<>();
        }
        try {
            DismissalsFile file = MAPPER.readValue(path.toFile(), DismissalsFile.class);
            Set<DuplicatePairKey> loaded = new LinkedHashSet<>();
            if (file.pairs() != null) {
                for (List<String> pair : file.pairs()) {
                    // Skips entries that are null or don't hold exactly two ids; a null pairs list
                    // yields an empty set.
                    if (pair != null && pair.size() == 2) {
                        loaded.add(DuplicatePairKey.of(pair.get(0), pair.get(1)));
                    }
                }
            }
            return loaded;
        } catch (JacksonException e) {
            // A parse failure propagates, including out of the constructor and so out of get()
            // or init().
            throw new IllegalStateException("Failed to read duplicate dismissals: " + path, e);
        }
    }

    private void persist() throws IOException {
        Files.createDirectories(path.getParent());
        List<List<String>> payload = pairs.stream()
                .map(key -> List.of(key.first(), key.second()))
                .toList();
        // Writes to a sibling ".tmp" file first, so the real file is only replaced by a complete
        // write.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        MAPPER.writeValue(temp.toFile(), new DismissalsFile(payload));
        try {
            Files.move(temp, path,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replacing move when the file system can't move atomically.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private record DismissalsFile(List<List<String>> pairs) {
    }
}
