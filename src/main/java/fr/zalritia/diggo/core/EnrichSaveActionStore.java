package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Persists the session-level {@link EnrichSaveAction} on disk in a plain text file
 * holding the action name.
 *
 * <p>Reads go through {@code lock.readLock()} (concurrent), writes through
 * {@code lock.writeLock()} (serialized) followed by an atomic persist (tmp file +
 * {@code ATOMIC_MOVE} when supported). If the write fails, the previous in-memory value
 * is restored.</p>
 */
public final class EnrichSaveActionStore {

    private static volatile EnrichSaveActionStore instance;

    private final Path path;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private EnrichSaveAction action;

    public EnrichSaveActionStore(Path path) {
        this.path = path;
        // Loaded once here; later edits to the file by other processes are not seen by this
        // instance.
        this.action = loadFromDisk();
    }

    /** Lazy singleton backed by {@link DiggoPaths#enrichSaveActionFile()}. */
    public static EnrichSaveActionStore get() {
        // Racy check-then-set: two first callers may each build a store; the last assignment wins
        // and the loser's instance is dropped, each having read the file once.
        EnrichSaveActionStore local = instance;
        if (local == null) {
            local = new EnrichSaveActionStore(defaultPath());
            instance = local;
        }
        return local;
    }

    /** Replaces the singleton with a fresh store bound to {@code path}. */
    public static void init(Path path) {
        instance = new EnrichSaveActionStore(path);
    }

    /** Resets the singleton to the default path. Tests only. */
    public static void resetForTests() {
        instance = new EnrichSaveActionStore(defaultPath());
    }

    public static Path defaultPath() {
        return DiggoPaths.enrichSaveActionFile();
    }

    /** Returns the current session action ({@link EnrichSaveAction#SAVE} by default). */
    public EnrichSaveAction current() {
        lock.readLock().lock();
        try {
            return action;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Persists {@code next} as the session action. A {@code null} value is treated as
     * {@link EnrichSaveAction#SAVE}.
     *
     * @throws IllegalStateException if the atomic write fails
     */
    public void set(EnrichSaveAction next) {
        // Normalized before taking the lock so callers can rely on current() never returning null
        // after a set.
        EnrichSaveAction value = next == null ? EnrichSaveAction.SAVE : next;
        lock.writeLock().lock();
        try {
            EnrichSaveAction previous = action;
            // The field is updated before persist because persist writes the field, not a
            // parameter.
            action = value;
            try {
                persist();
            } catch (IOException e) {
                // Rollback keeps memory and disk in agreement when the write throws; the lock is
                // still held, so no reader sees the transient value.
                action = previous;
                throw new IllegalStateException("Failed to save enrich save action: " + path, e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private EnrichSaveAction loadFromDisk() {
        // Missing file is the default state, not an error: the session starts on SAVE.
        if (!Files.exists(path)) {
            return EnrichSaveAction.SAVE;
        }
        try {
            String raw = Files.readString(path, StandardCharsets.UTF_8);
            return EnrichSaveAction.parse(raw);
        } catch (IOException e) {
            return EnrichSaveAction.SAVE;
        }
    }

    private void persist() throws IOException {
        // getParent() must be non-null, so the path needs a parent directory component.
        Files.createDirectories(path.getParent());
        // The temp file sits beside the target so the move stays on one filesystem, which
        // ATOMIC_MOVE requires.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temp, action.name() + "\n", StandardCharsets.UTF_8);
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Fallback replace is not atomic: a crash in between may leave the target missing or
            // partial.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
