package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the enrichment <strong>source filter</strong> on disk: the set of hidden
 * source ids.
 *
 * <p>The file is read once when the store is created; a missing file means no hidden
 * source. Multi-threaded access via {@link ReentrantReadWriteLock}; if a write fails,
 * the previous in-memory value is restored.</p>
 */
public final class EnrichSourceFilterStore {

    private static final Logger log = LoggerFactory.getLogger(EnrichSourceFilterStore.class);

    private static volatile EnrichSourceFilterStore instance;

    private final Path path;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** Hidden source ids, normalized (trimmed + lowercase). */
    private Set<String> hidden;

    public EnrichSourceFilterStore(Path path) {
        this.path = path;
        this.hidden = loadFromDisk();
    }

    /** Lazy singleton backed by {@link DiggoPaths#enrichSourceFilterFile()}. */
    public static EnrichSourceFilterStore get() {
        // Same unsynchronized lazy init as the other stores: concurrent first calls may build two
        // instances, the last write wins.
        EnrichSourceFilterStore local = instance;
        if (local == null) {
            local = new EnrichSourceFilterStore(defaultPath());
            instance = local;
        }
        return local;
    }

    /** Replaces the singleton with a fresh store bound to {@code path}. */
    public static void init(Path path) {
        instance = new EnrichSourceFilterStore(path);
    }

    /** Resets the singleton to the default path. Tests only. */
    public static void resetForTests() {
        instance = new EnrichSourceFilterStore(defaultPath());
    }

    public static Path defaultPath() {
        return DiggoPaths.enrichSourceFilterFile();
    }

    /**
     * Hidden source ids (absent or empty file = no hidden source).
     *
     * @return unmodifiable set of normalized ids
     */
    public Set<String> hidden() {
        lock.readLock().lock();
        try {
            // Safe to hand out without copying: normalize always returns an unmodifiable set and
            // writes swap the reference rather than mutating it.
            return hidden;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Replaces the hidden set entirely and persists it atomically.
     *
     * @throws IllegalStateException if the atomic write fails
     */
    public void setHidden(Collection<String> ids) {
        // Normalized outside the lock; it touches no shared state. For example, [" Foo", "foo",
        // "", null] becomes {"foo"}.
        Set<String> value = normalize(ids);
        lock.writeLock().lock();
        try {
            Set<String> previous = hidden;
            // Assigned before persist, which serializes the field; restored below on failure so
            // memory never diverges from disk.
            hidden = value;
            try {
                persist();
            } catch (IOException e) {
                hidden = previous;
                throw new IllegalStateException("Failed to save enrich source filter: " + path, e);
            }
            // Logged only after a successful write; a failed write throws before reaching this
            // line.
            log.debug("Enrich source filter saved: {} hidden source(s)", value.size());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Trims, lowercases, removes empties/duplicates. */
    private static Set<String> normalize(Collection<String> ids) {
        // LinkedHashSet keeps first-seen order, so the file lists ids in the order given.
        Set<String> out = new LinkedHashSet<>();
        if (ids != null) {
            for (String id : ids) {
                if (id == null) {
                    continue;
                }
                // Locale.ROOT avoids locale-specific case rules, so the same id folds identically
                // on every machine.
                String n = id.trim().toLowerCase(Locale.ROOT);
                if (!n.isEmpty()) {
                    out.add(n);
                }
            }
        }
        return Collections.unmodifiableSet(out);
    }

    private Set<String> loadFromDisk() {
        if (!Files.exists(path)) {
            return Collections.emptySet();
        }
        try {
            // File contents go through the same normalize, so hand-edited blank or mixed-case
            // lines are tolerated.
            return normalize(Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Unreadable file: treated as no hidden source.
            return Collections.emptySet();
        }
    }

    /** Persists {@link #hidden} to disk (one source id per line, atomic when supported). */
    private void persist() throws IOException {
        Files.createDirectories(path.getParent());
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        StringBuilder sb = new StringBuilder();
        for (String id : hidden) {
            // One id per line with a trailing newline; an empty set writes an empty file, which
            // reloads as no hidden source.
            sb.append(id).append('\n');
        }
        Files.writeString(temp, sb.toString(), StandardCharsets.UTF_8);
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
