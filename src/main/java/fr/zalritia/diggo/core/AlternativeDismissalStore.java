/*
 * Keeps the user's dismissed pairs of ids in memory as a set of order-normalized pairs, and saves
 * them to a JSON file as an array of two-element arrays. A read-write lock guards the set: lookups
 * take the read lock, and every change takes the write lock. Each change updates the set first,
 * then persist() rewrites the whole file. If that write fails, the change is undone in memory and
 * an IllegalStateException is thrown, so memory matches the last file written. The constructor and
 * reload() fill the set from disk. get() lazily builds one shared instance on the default file,
 * and init(path) replaces it.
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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Persists user-initiated dismissals of alternative suggestions as unordered id pairs in a
 * JSON file. A pair is discarded when one of its local sides disappears from the collection.
 */
public final class AlternativeDismissalStore {

    /**
     * Used only when the file on disk cannot be parsed.
     */
    private static final Logger log = LoggerFactory.getLogger(AlternativeDismissalStore.class);
    /**
     * Shared by loading and saving; indented output keeps the file readable by hand.
     */
    private static final ObjectMapper MAPPER =
            JsonMapper.builder().enable(SerializationFeature.INDENT_OUTPUT).build();

    /**
     * Volatile so that a thread reading it outside the lock in get() sees a fully constructed
     * store.
     */
    private static volatile AlternativeDismissalStore instance;

    private final Path path;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Replaced wholesale by reload() and clear(), so it is read or assigned only under the lock;
     * insertion order is also the order written to the file.
     */
    private Set<Pair> pairs;

    public AlternativeDismissalStore(Path path) {
        this.path = path;
        this.pairs = new LinkedHashSet<>();
        // A missing file leaves the set empty; an unparsable one is logged and also gives an empty
        // set.
        reload();
    }

    public static AlternativeDismissalStore get() {
        // The field is read once into a local so the fast path costs a single volatile read; the
        // second null check under the class lock stops two threads from both building a store.
        AlternativeDismissalStore local = instance;
        if (local == null) {
            synchronized (AlternativeDismissalStore.class) {
                if (instance == null) {
                    instance = new AlternativeDismissalStore(DiggoPaths.alternativeDismissalsFile());
                }
                local = instance;
            }
        }
        return local;
    }

    public static void init(Path path) {
        instance = new AlternativeDismissalStore(path);
    }

    public static void resetForTests() {
        instance = null;
    }

    /** Records the pair as dismissed (unordered); false if already present or invalid. */
    public boolean add(String first, String second) {
        // Invalid input (null, blank or identical ids) returns false without taking the lock or
        // touching the disk.
        Pair pair = Pair.of(first, second);
        if (pair == null) {
            return false;
        }
        lock.writeLock().lock();
        try {
            if (!pairs.add(pair)) {
                return false;
            }
            // Rolls back the in-memory addition if saving fails, so a later successful save does
            // not write a pair the caller was told had failed.
            try {
                persist();
            } catch (IOException e) {
                pairs.remove(pair);
                throw new IllegalStateException("Failed to save alternative dismissals: " + path, e);
            }
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Forgets a previously recorded dismissal; false when it was not recorded. */
    public boolean remove(String first, String second) {
        // Order of the arguments does not matter: remove("b", "a") finds the pair stored by
        // add("a", "b").
        Pair pair = Pair.of(first, second);
        if (pair == null) {
            return false;
        }
        lock.writeLock().lock();
        try {
            if (!pairs.remove(pair)) {
                return false;
            }
            try {
                persist();
            } catch (IOException e) {
                pairs.add(pair);
                throw new IllegalStateException("Failed to save alternative dismissals: " + path, e);
            }
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Answers from memory only; the file is not reread.
     */
    public boolean isDismissed(String first, String second) {
        Pair pair = Pair.of(first, second);
        if (pair == null) {
            return false;
        }
        lock.readLock().lock();
        try {
            return pairs.contains(pair);
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Ids dismissed together with {@code id}. */
    public Set<String> dismissedFor(String id) {
        // A blank or null id gives an immutable empty set; otherwise the result is a new mutable
        // set. Example: with pairs (a,b) and (a,c), dismissedFor("a") returns {b, c}.
        if (id == null || id.isBlank()) {
            return Set.of();
        }
        lock.readLock().lock();
        try {
            Set<String> others = new LinkedHashSet<>();
            for (Pair pair : pairs) {
                if (pair.first().equals(id)) {
                    others.add(pair.second());
                } else if (pair.second().equals(id)) {
                    others.add(pair.first());
                }
            }
            return others;
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Drops every dismissal involving {@code id}, on either side, and returns how many. */
    public int removeAllFor(String id) {
        if (id == null || id.isBlank()) {
            return 0;
        }
        lock.writeLock().lock();
        try {
            // Matches are gathered before removal because removing from the set while iterating it
            // would throw ConcurrentModificationException.
            Set<Pair> involved = new LinkedHashSet<>();
            for (Pair pair : pairs) {
                if (pair.first().equals(id) || pair.second().equals(id)) {
                    involved.add(pair);
                }
            }
            if (involved.isEmpty()) {
                return 0;
            }
            pairs.removeAll(involved);
            try {
                persist();
            } catch (IOException e) {
                // Re-added pairs return at the end of the set's iteration order, so a rolled-back
                // removal can reorder the pairs in memory.
                pairs.addAll(involved);
                throw new IllegalStateException("Failed to save alternative dismissals: " + path, e);
            }
            return involved.size();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void clear() {
        lock.writeLock().lock();
        try {
            if (pairs.isEmpty()) {
                return;
            }
            // The old set is swapped out rather than cleared, so it can be restored intact if the
            // save fails.
            Set<Pair> previous = pairs;
            pairs = new LinkedHashSet<>();
            try {
                persist();
            } catch (IOException e) {
                pairs = previous;
                throw new IllegalStateException("Failed to save alternative dismissals: " + path, e);
            }
        } finally {
            lock.writeLock().unlock();
        }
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
     * Deletes the dismissals having a local track id side for which {@code localIdExists}
     * is false, keeping the others; returns how many were removed.
     */
    public int purgeMissing(Predicate<String> localIdExists) {
        lock.writeLock().lock();
        try {
            Set<Pair> obsolete = new LinkedHashSet<>();
            for (Pair pair : pairs) {
                if (isObsolete(pair, localIdExists)) {
                    obsolete.add(pair);
                }
            }
            if (obsolete.isEmpty()) {
                return 0;
            }
            pairs.removeAll(obsolete);
            try {
                persist();
            } catch (IOException e) {
                pairs.addAll(obsolete);
                throw new IllegalStateException("Failed to save alternative dismissals: " + path, e);
            }
            return obsolete.size();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Convenience overload for callers that already hold the ids as a collection. */
    public int purgeObsolete(Collection<String> knownTrackIds) {
        // An empty collection returns 0 and purges nothing; without this check every pair with a
        // local side would count as obsolete.
        if (knownTrackIds == null || knownTrackIds.isEmpty()) {
            return 0;
        }
        // Copied into a HashSet so that each membership test in the purge loop is a hash lookup.
        Set<String> known = new HashSet<>(knownTrackIds);
        return purgeMissing(known::contains);
    }

    private static boolean isObsolete(Pair pair, Predicate<String> localIdExists) {
        // Ids containing ':' are not local track ids and never make a pair obsolete;
        // only a missing local side does.
        return (isLocal(pair.first()) && !localIdExists.test(pair.first()))
                || (isLocal(pair.second()) && !localIdExists.test(pair.second()));
    }

    /**
     * Any id containing ':' counts as non-local, whatever its other characters.
     */
    private static boolean isLocal(String id) {
        return !id.contains(":");
    }

    /**
     * Discards any in-memory state that was never saved.
     */
    public void reload() {
        lock.writeLock().lock();
        try {
            pairs = loadFromDisk();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Duplicates in the file collapse because pairs are normalized before they are added. Entries
     * that are not exactly two elements, or that Pair.of rejects, are skipped silently.
     */
    private Set<Pair> loadFromDisk() {
        Set<Pair> loaded = new LinkedHashSet<>();
        if (!Files.exists(path)) {
            return loaded;
        }
        try {
            List<List<String>> entries = MAPPER.readValue(
                    path.toFile(), new TypeReference<List<List<String>>>() {});
            // Jackson yields null when the file's content is the JSON literal null.
            if (entries == null) {
                return loaded;
            }
            for (List<String> entry : entries) {
                if (entry == null || entry.size() != 2) {
                    continue;
                }
                Pair pair = Pair.of(entry.get(0), entry.get(1));
                if (pair != null) {
                    loaded.add(pair);
                }
            }
            return loaded;
        } catch (JacksonException e) {
            // An unreadable file is treated as empty; the next save overwrites it.
            log.warn("Ignoring unreadable alternative dismissals file {}", path);
            // The stack trace goes only to debug level, so a corrupt file produces a single
            // warning line.
            log.debug("Alternative dismissals parse error", e);
            return new LinkedHashSet<>();
        }
    }

    private void persist() throws IOException {
        Files.createDirectories(path.getParent());
        List<List<String>> payload = new ArrayList<>(pairs.size());
        for (Pair pair : pairs) {
            payload.add(List.of(pair.first(), pair.second()));
        }
        // Writes to a sibling temp file and then moves it over the target, so a failed write
        // leaves the previous file in place; keeping the temp file in the same directory keeps the
        // move on one filesystem.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        MAPPER.writeValue(temp.toFile(), payload);
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // On filesystems without atomic moves, falls back to a plain replace, which does not
            // have that guarantee.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The invariant first <= second (String.compareTo) makes record equality unordered. Example:
     * of("b", "a") builds Pair("a", "b").
     */
    private record Pair(String first, String second) {

        static Pair of(String x, String y) {
            if (x == null || y == null || x.isBlank() || y.isBlank() || x.equals(y)) {
                return null;
            }
            // The comparison is case-sensitive and by UTF-16 code unit, so "B" sorts before "a".
            return x.compareTo(y) <= 0 ? new Pair(x, y) : new Pair(y, x);
        }
    }
}
