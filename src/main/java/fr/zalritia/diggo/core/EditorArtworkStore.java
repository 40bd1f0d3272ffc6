package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.artwork.CoverImage;
import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Short-lived cache of cover art staged in the editor before it is embedded in the file.
 */
public final class EditorArtworkStore {

    private static final Logger log = LoggerFactory.getLogger(EditorArtworkStore.class);

    /** An id, when present, is the UUID handed out by {@link #put}; anything else is rejected. */
    private static final Pattern ID_PATTERN = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    private final Path dir;
    private final Clock clock;
    private final long maxTotalBytes;

    /** Largest accepted input (bytes), checked before decoding. Above this: rejected, not resized. */
    public static final int MAX_INPUT_BYTES = 2 * 1024 * 1024;

    /** How long a stored cover stays available. */
    public static final Duration TTL = Duration.ofHours(24);

    /** Total cache cap evicted on write: the oldest files go first. */
    public static final long MAX_TOTAL_BYTES = 50L * 1024 * 1024;

    /** Store rooted at {@link #defaultDir()}, using the real system clock and size budget. */
    public EditorArtworkStore() {
        this(defaultDir());
    }

    /** Test/caller constructor: real system clock, real size budget. */
    public EditorArtworkStore(Path dir) {
        this(dir, Clock.systemUTC(), MAX_TOTAL_BYTES);
    }

    /**
     * Package-private seam for tests: a controllable {@link Clock} fast-forwards TTL expiry and a
     * smaller {@code maxTotalBytes} exercises the size-cap eviction path.
     */
    EditorArtworkStore(Path dir, Clock clock, long maxTotalBytes) {
        this.dir = dir;
        this.clock = clock;
        this.maxTotalBytes = maxTotalBytes;
    }

    /**
     * Cache directory. The {@code diggo.editorArtwork.dir} system property wins; otherwise
     * {@code editor-artwork} under the application cache directory.
     */
    public static Path defaultDir() {
        String override = System.getProperty("diggo.editorArtwork.dir");
        if (override != null && !override.isBlank()) {
            return Path.of(override);
        }
        return DiggoPaths.cacheDir().resolve("editor-artwork");
    }

    /**
     * Stores {@code raw} as a square JPEG and returns its id (a bare UUID). Sweeps the cache
     * right away so this new entry is itself subject to the TTL/size cap.
     *
     * @throws RejectedException when {@code raw} is empty, larger than {@link #MAX_INPUT_BYTES},
     *         or not an image.
     */
    public synchronized String put(byte[] raw) {
        if (raw == null || raw.length == 0) {
            throw new RejectedException(RejectedException.Reason.EMPTY, "Empty image", null);
        }
        // The size is checked before decoding so oversized input is never decoded.
        if (raw.length > MAX_INPUT_BYTES) {
            throw new RejectedException(RejectedException.Reason.TOO_LARGE, "Image is too large", null);
        }
        byte[] jpeg;
        try {
            jpeg = CoverImage.toSquareJpeg(raw);
        } catch (IOException | RuntimeException e) {
            throw new RejectedException(RejectedException.Reason.UNDECODABLE, "Image cannot be decoded", e);
        }

        // Write into a temporary file first, then move it into place: a concurrent get()
        // must never read a half-written cover.
        String id = UUID.randomUUID().toString();
        Path tmpFile = dir.resolve(id + ".tmp");
        Path target = dir.resolve(id + ".jpg");
        try {
            Files.createDirectories(dir);
            Files.write(tmpFile, jpeg);
            try {
                // The first attempt has no REPLACE_EXISTING; the target name is a fresh UUID.
                Files.move(tmpFile, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmpFile, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            try {
                Files.deleteIfExists(tmpFile);
            } catch (IOException ignored) {
                // Best-effort cleanup only.
                log.debug("Could not delete temporary cover {}", tmpFile, ignored);
            }
            throw new DiggoException("Could not store the cover", e);
        }
        log.debug("Stored editor cover {} ({} bytes)", id, jpeg.length);
        // The sweep runs after the write, so the new file counts toward the cap. Being the newest,
        // it is evicted last.
        sweep();
        return id;
    }

    /**
     * JPEG bytes for {@code id}. Empty on any unknown, expired, or malformed {@code id};
     * checks the id shape before touching the filesystem.
     */
    public Optional<byte[]> get(String id) {
        if (id == null || !ID_PATTERN.matcher(id).matches()) {
            return Optional.empty();
        }
        // Only the .jpg is read; a leftover .tmp is never returned.
        Path file = dir.resolve(id + ".jpg");
        try {
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            // Expiry is also checked on read, so a file past TTL is not served before the next
            // sweep.
            if (isExpired(file)) {
                deleteQuietly(file);
                return Optional.empty();
            }
            return Optional.of(Files.readAllBytes(file));
        } catch (IOException e) {
            log.debug("Could not read editor cover {}", id, e);
            return Optional.empty();
        }
    }

    // ── internals ──────────────────────────────────────────────────────────────────────────────

    private boolean isExpired(Path file) throws IOException {
        Instant modified = Files.getLastModifiedTime(file).toInstant();
        // Age is taken from the file's modification time. With TTL of 24 h, a file modified 25 h
        // before clock.instant() is expired.
        return modified.isBefore(clock.instant().minus(TTL));
    }

    /** Best-effort delete; reports success so {@link #sweep()} only counts what it really removed. */
    private static boolean deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
            // Returns true even when the file was already gone.
            return true;
        } catch (IOException e) {
            log.debug("Could not delete {}", file, e);
            return false;
        }
    }

    private List<Path> regularFiles() throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Filtering by isRegularFile includes .tmp files, so a concurrent put's temp file
            // could be swept.
            return s.filter(Files::isRegularFile).toList();
        }
    }

    /**
     * Evicts the cache down to the TTL and then, among what survives, the size cap (oldest first).
     * A no-op when the directory does not exist yet.
     */
    public synchronized void sweep() {
        if (!Files.isDirectory(dir)) {
            return;
        }
        int removed = 0;
        try {
            // 1. TTL pass — drops everything older than the TTL outright.
            var remaining = new ArrayList<Path>();
            // Expired files are deleted whether or not the size budget is exceeded.
            for (Path f : regularFiles()) {
                if (isExpired(f)) {
                    if (deleteQuietly(f)) {
                        removed++;
                    }
                } else {
                    remaining.add(f);
                }
            }

            // 2. Size pass — if the survivors still exceed the budget, evict the oldest until it
            //    fits. File sizes quantify, modification times decide who goes first.
            long total = 0;
            for (Path f : remaining) {
                total += Files.size(f);
            }
            remaining.sort(Comparator.comparing(f -> {
                try {
                    return Files.getLastModifiedTime(f);
                } catch (IOException e) {
                    // An unreadable modification time sorts as the oldest, so that file is evicted
                    // first.
                    return FileTime.fromMillis(0);
                }
            }));
            for (Path f : remaining) {
                if (total <= maxTotalBytes) {
                    break;
                }
                // Size is read just before delete. An IOException here ends the whole pass, and
                // the next sweep resumes it.
                long size = Files.size(f);
                if (deleteQuietly(f)) {
                    // Only a successful delete lowers total, so a file that can't be deleted
                    // doesn't make the cache look smaller than it is.
                    total -= size;
                    removed++;
                }
            }
        } catch (IOException e) {
            // Best-effort: a failed sweep never aborts the write that triggered it, and any
            // leftover file is caught by the next pass.
            log.debug("Editor cover sweep failed", e);
        }
        log.debug("Editor cover sweep removed {} file(s)", removed);
    }

    public synchronized void wipe() {
        // With Instant.MAX as the cutoff, every regular file is deleted.
        wipeBefore(Instant.MAX);
    }

    /** Deletes the covers last modified before {@code cutoff}. */
    public synchronized void wipeBefore(Instant cutoff) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try {
            for (Path f : regularFiles()) {
                // The cutoff is exclusive: a file modified exactly at cutoff is kept.
                if (Files.getLastModifiedTime(f).toInstant().isBefore(cutoff)) {
                    deleteQuietly(f);
                }
            }
        } catch (IOException e) {
            log.debug("Editor cover wipe failed", e);
        }
    }

    /** Why {@link #put} refused a payload. */
    public static final class RejectedException extends IllegalArgumentException {
        /** What about the payload triggered the rejection. */
        public enum Reason { EMPTY, TOO_LARGE, UNDECODABLE }

        private final Reason reason;

        RejectedException(Reason reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }

        public Reason reason() {
            return reason;
        }
    }
}
