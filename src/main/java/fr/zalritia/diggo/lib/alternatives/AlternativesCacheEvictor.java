package fr.zalritia.diggo.lib.alternatives;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Keeps the alternatives cache directory - one {@code <trackId>.alternatives.json} per library track,
 * plus transient {@code tmp-*} files from interrupted writes - bounded.
 *
 * <p>The bound is a percentage of the usable disk space of the directory's file store. When the
 * total size exceeds the cap, the oldest files are deleted first, never one modified within
 * {@link #RECENT} of the reference instant. Stale {@code tmp-*} files (older than
 * {@link #TMP_STALE}) are always cleaned.
 *
 * <p>Deleting an alternatives sidecar only forces a re-query; {@link #RECENT} keeps the freshly
 * written ones safe.
 */
public final class AlternativesCacheEvictor {

    private static final Logger log = LoggerFactory.getLogger(AlternativesCacheEvictor.class);
    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    /** Files modified less than this long ago are never evicted (a write just happened). */
    public static final Duration RECENT = Duration.ofSeconds(10);

    /** Leftover atomic-write temporaries ({@code tmp-*}) older than this are cleaned on sight. */
    public static final Duration TMP_STALE = Duration.ofHours(1);

    /** Lower bound of the cap - small disks never shrink the cache below 50 MB. */
    public static final long MIN_CAP_BYTES = 50L * 1024 * 1024;

    /** Result of one eviction pass. */
    public record Result(int deletedFiles, long freedBytes) {
    }

    private AlternativesCacheEvictor() {
    }

    /**
     * The absolute byte cap: {@code usableSpaceBytes * percent / 100}, {@code percent} clamped to
     * [1, 50], with a {@link #MIN_CAP_BYTES} floor so tiny disks keep a usable cache.
     */
    public static long capBytes(long usableSpaceBytes, int percent) {
        // A percent outside [1, 50] is pulled back in, so 0 acts as 1 and 80 acts as 50.
        int clamped = Math.max(1, Math.min(50, percent));
        // Example: 200 GB usable at 10% gives a 20 GB cap, while 100 MB at 10% gives 10 MB, which
        // is raised to the 50 MB floor. The multiplication happens before the division, so small
        // disks do not round down to zero.
        return Math.max(MIN_CAP_BYTES, usableSpaceBytes * clamped / 100);
    }

    /**
     * The currently usable space of the nearest existing ancestor of {@code dir} (the cache directory
     * itself may not exist yet) - {@code 0} when it cannot be read, which keeps the floor cap in that
     * case.
     */
    public static long usableSpace(Path dir) {
        Path existing = dir.toAbsolutePath();
        // Walking up to the nearest existing ancestor lets a cache directory that was never
        // created still report the free space of the disk it will live on.
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        if (existing == null) {
            return 0L;
        }
        try {
            return Files.getFileStore(existing).getUsableSpace();
        } catch (IOException e) {
            log.debug("Could not read the usable space of {}: {}", existing, e.toString());
            return 0L;
        }
    }

    /**
     * Enforces {@code capBytes} on {@code dir} (cleans stale {@code tmp-*} files first, then deletes
     * the oldest {@code <trackId>.alternatives.json} until the total size fits). A missing or empty
     * directory, or an unreadable listing, is a no-op - the cache never breaks the search.
     *
     * @param dir the alternatives-cache directory
     * @param capBytes the byte cap to enforce
     * @param now the reference instant ({@link #RECENT} / {@link #TMP_STALE} are measured against it)
     * @return what was deleted
     */
    public static Result evict(Path dir, long capBytes, Instant now) {
        return evict(dir, capBytes, now, trackId -> { });
    }

    /**
     * {@link #evict(Path, long, Instant)} with a deletion hook: {@code onDeleted} is called with the
     * trackId of every alternatives sidecar removed to fit the cap. The hook does NOT fire for stale
     * {@code tmp-*} cleanups.
     */
    public static Result evict(Path dir, long capBytes, Instant now, Consumer<String> onDeleted) {
        if (!Files.isDirectory(dir)) {
            return new Result(0, 0L);
        }
        List<Candidate> candidates = new ArrayList<>();
        List<Candidate> staleTemporaries = new ArrayList<>();
        long total = 0L;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                // Temporaries count toward nothing. They are not added to the total and never go
                // through the cap loop; only their age decides whether they are removed.
                if (name.startsWith("tmp-")) {
                    Candidate temporary = Candidate.of(file);
                    // A temporary that could not be stat'ed carries the EPOCH time, so it always
                    // looks stale and gets removed.
                    if (Duration.between(temporary.modified(), now).compareTo(TMP_STALE) > 0) {
                        staleTemporaries.add(temporary);
                    }
                    continue;
                }
                if (!name.endsWith(".alternatives.json")) {
                    continue;
                }
                Candidate candidate = Candidate.of(file);
                candidates.add(candidate);
                total += candidate.size();
            }
        } catch (IOException e) {
            log.debug("Could not list the alternatives cache {}: {}", dir, e.toString());
            return new Result(0, 0L);
        }
        int deleted = 0;
        long freed = 0L;
        // Temporaries are removed even when the cache already fits under the cap, and their freed
        // bytes are still reported.
        for (Candidate temporary : staleTemporaries) {
            if (remove(temporary.file())) {
                deleted++;
                freed += temporary.size();
            }
        }
        // The total only counts sidecars, so removing temporaries never decides whether sidecars
        // get evicted.
        if (total <= capBytes) {
            return new Result(deleted, freed);
        }
        // Oldest first: the in-sidecar fetchedAt when readable, else the file's modification time.
        List<Ranked> ranked = candidates.stream()
                .map(candidate -> new Ranked(candidate, fetchedAtOrModified(candidate)))
                .sorted(Comparator.comparing(Ranked::sortKey))
                .toList();
        for (Ranked entry : ranked) {
            if (total <= capBytes) {
                break;
            }
            Candidate candidate = entry.candidate();
            // The check uses abs(), so a modification time in the future (clock skew) also counts
            // as recent and is skipped. Skipped files stay in the total, so the pass can finish
            // still above the cap.
            if (Duration.between(candidate.modified(), now).abs().compareTo(RECENT) <= 0) {
                continue;
            }
            // A failed or racing delete leaves the total unchanged and moves on to the next oldest
            // file.
            if (!remove(candidate.file())) {
                continue;
            }
            total -= candidate.size();
            freed += candidate.size();
            deleted++;
            // The hook fires only after a successful delete, which lets listeners such as an index
            // drop the track.
            onDeleted.accept(trackIdOf(candidate.file()));
        }
        return new Result(deleted, freed);
    }

    /** Strips the {@code .alternatives.json} suffix, leaving the trackId. */
    private static String trackIdOf(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.length() - ".alternatives.json".length());
    }

    private static boolean remove(Path file) {
        try {
            // A file that is already gone returns false, so it is neither counted nor reported to
            // the hook.
            return Files.deleteIfExists(file);
        } catch (IOException e) {
            log.debug("Could not evict alternatives file {}: {}", file.getFileName(), e.toString());
            return false;
        }
    }

    /** A directory entry with the stats read once (size + mtime) instead of twice (sort + eviction). */
    private record Candidate(Path file, long size, Instant modified) {
        static Candidate of(Path file) {
            long size = 0L;
            Instant modified = Instant.EPOCH;
            try {
                // If stat fails, size 0 and EPOCH are used. Such a file sorts oldest, but freeing
                // it does not lower the total.
                size = Files.size(file);
                modified = Files.getLastModifiedTime(file).toInstant();
            } catch (IOException e) {
                log.debug("Could not stat alternatives file {}: {}", file.getFileName(), e.toString());
            }
            return new Candidate(file, size, modified);
        }
    }

    /** A candidate with its best-effort age key (in-sidecar fetchedAt when readable, else mtime). */
    private record Ranked(Candidate candidate, Instant sortKey) {
    }

    private static Instant fetchedAtOrModified(Candidate candidate) {
        Instant fetchedAt = fetchedAtOrNull(candidate.file());
        return fetchedAt == null ? candidate.modified() : fetchedAt;
    }

    /** No schema binding - just the top-level {@code fetchedAt} ISO-8601 field, or {@code null}. */
    private static Instant fetchedAtOrNull(Path file) {
        try {
            // The whole sidecar is read once for each candidate, and only when the cap is
            // exceeded.
            JsonNode root = MAPPER.readTree(Files.readAllBytes(file));
            JsonNode fetchedAt = root == null ? null : root.get("fetchedAt");
            return fetchedAt != null && fetchedAt.isTextual() ? Instant.parse(fetchedAt.asString()) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
