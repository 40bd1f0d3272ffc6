package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.GenreDismissalView;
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
 * Persists the ignored-duplicate pairs on disk as JSON.
 *
 * <p>Multi-threaded access via {@link ReentrantReadWriteLock} (reads in parallel,
 * writes exclusive). Writes are atomic when the filesystem allows; if a write fails,
 * the in-memory change is rolled back.</p>
 */
public final class GenreDismissalStore implements GenreDismissalView {

    private static final ObjectMapper MAPPER =
            JsonMapper.builder().enable(SerializationFeature.INDENT_OUTPUT).build();

    /**
     * Created lazily on the first {@link #get()} unless {@link #init(Path)} set it first, so the
     * default file is read only when it is actually used.
     */
    private static volatile GenreDismissalStore instance;

    private final Path path;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private Set<DuplicatePairKey> pairs = new LinkedHashSet<>();

    public GenreDismissalStore(Path path) {
        this.path = path;
        reload();
    }

    public static GenreDismissalStore get() {
        GenreDismissalStore current = instance;
        if (current == null) {
            synchronized (GenreDismissalStore.class) {
                current = instance;
                if (current == null) {
                    current = new GenreDismissalStore(defaultPath());
                    instance = current;
                }
            }
        }
        return current;
    }

    /** Replaces the singleton with a fresh store bound to {@code path}. */
    public static void init(Path path) {
        GenreDismissalStore created = new GenreDismissalStore(path);
        synchronized (GenreDismissalStore.class) {
            instance = created;
        }
    }

    /** Resets the singleton to the default path. Tests only. */
    public static void resetForTests() {
        instance = new GenreDismissalStore(defaultPath());
    }

    public static Path defaultPath() {
        return DiggoPaths.genreDismissalsFile();
    }

    /** @return {@code true} if this pair has been ignored (order-independent) */
    @Override
    public boolean isDismissed(String id1, String id2) {
        lock.readLock().lock();
        try {
            return pairs.contains(DuplicatePairKey.of(id1, id2));
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Adds a pair to the ignore-list and persists it (atomic). */
    public void dismiss(String id1, String id2) {
        // A pair of an id with itself is ignored, as are null ids.
        if (id1 == null || id2 == null || id1.equals(id2)) {
            return;
        }
        dismissGroup(List.of(id1, id2));
    }

    /**
     * Ignores every <em>pair</em> of the group and persists once. No-op (and no write)
     * when the group has fewer than 2 distinct, non-blank members or when no pair is new.
     */
    public void dismissGroup(Collection<String> ids) {
        List<String> distinct = distinctIds(ids);
        if (distinct.size() < 2) {
            return;
        }
        lock.writeLock().lock();
        try {
            Set<DuplicatePairKey> added = new LinkedHashSet<>();
            for (int i = 0; i < distinct.size(); i++) {
                for (int j = i + 1; j < distinct.size(); j++) {
                    DuplicatePairKey key = DuplicatePairKey.of(distinct.get(i), distinct.get(j));
                    // Only newly added keys are tracked so a failed write removes exactly what
                    // this call added.
                    if (pairs.add(key)) {
                        added.add(key);
                    }
                }
            }
            if (added.isEmpty()) {
                // Returning inside try still releases the lock in the finally block.
                return; // nothing new: skip an identical atomic write
            }
            try {
                persist();
            } catch (IOException e) {
                // Removing the added keys restores the pre-call set, since pre-existing keys were
                // never in added.
                pairs.removeAll(added);
                throw new IllegalStateException("Failed to save genre dismissals: " + path, e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Order-preserving distinct, non-blank ids. */
    private static List<String> distinctIds(Collection<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String id : ids) {
            if (id != null && !id.isBlank()) {
                unique.add(id);
            }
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

    /** Empties the ignore-list (persisted). */
    public void clear() {
        lock.writeLock().lock();
        try {
            if (pairs.isEmpty()) {
                return;
            }
            Set<DuplicatePairKey> previous = pairs;
            // A fresh set replaces the old one, so previous can be restored intact on failure.
            pairs = new LinkedHashSet<>();
            try {
                persist();
            } catch (IOException e) {
                pairs = previous;
                throw new IllegalStateException("Failed to save genre dismissals: " + path, e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Re-reads the file to replace the in-memory list. */
    public void reload() {
        lock.writeLock().lock();
        try {
            // Replaces memory even if it dropped unsaved pairs; a malformed file throws and leaves
            // the old set.
            this.pairs = loadFromDisk();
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
                    // Entries that are not exactly two ids are skipped silently rather than
                    // failing the load.
                    if (pair != null && pair.size() == 2) {
                        loaded.add(DuplicatePairKey.of(pair.get(0), pair.get(1)));
                    }
                }
            }
            return loaded;
        } catch (JacksonException e) {
            // Unlike the text stores, malformed JSON is fatal; an I/O error reading the file is
            // not caught here.
            throw new IllegalStateException("Failed to read genre dismissals: " + path, e);
        }
    }

    /** Writes {@link #pairs} to disk, atomically when the filesystem allows. */
    private void persist() throws IOException {
        Files.createDirectories(path.getParent());
        List<List<String>> payload = pairs.stream()
                .map(key -> List.of(key.first(), key.second()))
                .toList();
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        MAPPER.writeValue(temp.toFile(), new DismissalsFile(payload));
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING); // fallback non-atomic FS
        }
    }

    /** JSON on-disk format: a pair list (each a 2-elements list). */
    private record DismissalsFile(List<List<String>> pairs) {}
}
