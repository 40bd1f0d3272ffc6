package fr.zalritia.diggo.core;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * In-memory buffer of recent Diggo log entries.
 *
 * <p>Bounded by its capacity; when full, the oldest entry below INFO is dropped first. When no such
 * entry remains, an incoming entry below INFO is discarded, while an INFO-or-above entry evicts the
 * oldest entry.
 *
 * <p>There is intentionally no persistence: the buffer lives only as long as the process.
 */
public final class InMemoryLogBuffer {

    /** Capacity of the process-wide {@link #get()} buffer. */
    public static final int DEFAULT_CAPACITY = 2000;
    /** Ordinal of INFO in {@link #levelOrdinal(String)}: eviction floor. */
    private static final int INFO_ORDINAL = 2;

    /**
     * Structured HTTP fields of a request-completion (access log) entry. Any field may be
     * {@code null}.
     *
     * @param status   HTTP status
     * @param method   HTTP method
     * @param duration request duration
     * @param target   request target
     */
    public record HttpFields(String status, String method, String duration, String target) {
    }

    /**
     * One log entry as appended into the buffer.
     *
     * @param timestamp when the event was emitted
     * @param level     level name
     * @param logger    originating logger
     * @param message   the logger's own message
     * @param formatted the fully formatted line
     * @param http      structured HTTP fields for request-completion entries, {@code null} otherwise
     */
    public record LogEntry(Instant timestamp, String level, String logger, String message, String formatted,
                           HttpFields http) {
        public LogEntry(Instant timestamp, String level, String logger, String message, String formatted) {
            this(timestamp, level, logger, message, formatted, null);
        }

        /**
         * The part of {@link #formatted} before the message, or empty when {@link #formatted} does not
         * end with the message.
         */
        public String prefix() {
            // A message that occurs in the middle of formatted gives no prefix. An empty message
            // makes the whole formatted line the prefix.
            return formatted.endsWith(message)
                    ? formatted.substring(0, formatted.length() - message.length()) : "";
        }
    }

    // Oldest entry first; the size cap is enforced in append().
    private final Deque<LogEntry> entries = new ArrayDeque<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final int capacity;

    public InMemoryLogBuffer(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be >= 1");
        }
        this.capacity = capacity;
    }

    /** Process-wide buffer. */
    private static final InMemoryLogBuffer SHARED =
            new InMemoryLogBuffer(DEFAULT_CAPACITY);

    public static InMemoryLogBuffer get() {
        return SHARED;
    }

    public void append(LogEntry entry) {
        lock.writeLock().lock();
        try {
            // Eviction happens only once the buffer is full, so the size never exceeds the
            // capacity.
            if (entries.size() >= capacity && !makeRoom(entry)) {
                return;
            }
            entries.addLast(entry);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Trims one entry before a full buffer accepts {@code incoming}. The oldest entry below INFO is
     * the first eviction candidate. If there is none and the incoming entry is below INFO, it is
     * dropped (return {@code false}); otherwise the oldest entry is evicted.
     */
    private boolean makeRoom(LogEntry incoming) {
        // This is a linear scan from the oldest entry and removes at most one entry per append. A
        // buffer full of INFO entries scans everything on each append.
        Iterator<LogEntry> it = entries.iterator();
        while (it.hasNext()) {
            LogEntry existing = it.next();
            if (levelOrdinal(existing.level()) < INFO_ORDINAL) {
                it.remove();
                return true;
            }
        }
        // Only INFO-or-above entries remain: an incoming entry below INFO is dropped.
        if (levelOrdinal(incoming.level()) < INFO_ORDINAL) {
            return false;
        }
        entries.removeFirst();
        return true;
    }

    /** Snapshot of every retained entry, oldest first. Empty when nothing has been logged yet. */
    public List<LogEntry> snapshot() {
        return snapshot(null);
    }

    /**
     * Snapshot of retained entries at or above {@code minLevel}, oldest first. A blank or unknown
     * {@code minLevel} returns everything.
     */
    public List<LogEntry> snapshot(String minLevel) {
        // The level is resolved outside the lock because levelOrdinal reads no shared state.
        int minOrdinal = levelOrdinal(minLevel);
        lock.readLock().lock();
        try {
            List<LogEntry> out = new ArrayList<>(entries.size());
            for (LogEntry e : entries) {
                if (e != null && levelOrdinal(e.level()) >= minOrdinal) {
                    out.add(e);
                }
            }
            // The returned list is a new copy, so callers can iterate it without holding the lock.
            return out;
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Empties the buffer. */
    public void clear() {
        lock.writeLock().lock();
        try {
            entries.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Maps a level name to its ordinal; blank or unknown falls to TRACE (0). */
    static int levelOrdinal(String level) {
        if (level == null || level.isBlank()) {
            return 0;
        }
        // Level names are matched case-insensitively and with surrounding spaces trimmed, using
        // Locale.ROOT so the default locale cannot change them.
        return switch (level.trim().toUpperCase(Locale.ROOT)) {
            case "TRACE" -> 0;
            case "DEBUG" -> 1;
            case "INFO" -> 2;
            case "WARN" -> 3;
            case "ERROR" -> 4;
            case "FATAL" -> 5;
            case "OFF" -> 6;
            default -> 0;
        };
    }
}
