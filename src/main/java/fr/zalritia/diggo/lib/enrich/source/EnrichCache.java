package fr.zalritia.diggo.lib.enrich.source;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * File-based JSON cache for enrichment search results.
 *
 * <p>Cache files are stored in the cache directory with a 10-minute TTL.
 * Each entry is keyed by the SHA-1 hex digest of the query string.</p>
 */
public class EnrichCache {

    private static final Logger log = LoggerFactory.getLogger(EnrichCache.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /**
     * Age is measured from the file's last-modified time, so put renews an entry's lifetime by
     * rewriting it.
     */
    static final Duration TTL = Duration.ofMinutes(10);

    private final Path cacheDir;

    /**
     * Creates an {@code EnrichCache} using the default cache directory
     * ({@link DiggoPaths#enrichCacheDir()}).
     */
    public EnrichCache() {
        this(DiggoPaths.enrichCacheDir());
    }

    /**
     * Creates an {@code EnrichCache} that stores its files in {@code cacheDir}.
     *
     * @param cacheDir the root directory for cache files
     */
    public EnrichCache(Path cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Returns the cached candidate list for {@code cacheKey} when present and not expired.
     * Returns {@link Optional#empty()} on cache miss, TTL expiry, or parse error.
     *
     * @param cacheKey SHA-1 hex of the search query, produced by {@link #keyFor(String)}
     * @return cached candidates, or empty if absent/expired
     */
    public Optional<List<EnrichCandidate>> get(String cacheKey) {
        // The key becomes a file name, so it must only hold file-name characters. The hex output
        // of keyFor satisfies this.
        Path file = cacheDir.resolve(cacheKey + ".json");
        if (!Files.exists(file)) return Optional.empty();

        // Expired files are deleted when read, so stale entries disappear without a separate
        // sweep.
        if (isExpired(file)) {
            deleteEntry(cacheKey);
            return Optional.empty();
        }

        try {
            List<EnrichCandidate> candidates = MAPPER.readValue(file.toFile(),
                new TypeReference<List<EnrichCandidate>>() {});
            return Optional.of(candidates);
        } catch (Exception e) {
            // A corrupt file is left in place and keeps missing until it expires or is
            // overwritten.
            log.warn("Corrupt cache entry {}, ignoring", file, e);
            return Optional.empty();
        }
    }

    /**
     * Stores {@code candidates} in the cache under {@code cacheKey}.
     * I/O errors are logged and silently ignored (the cache is advisory).
     *
     * @param cacheKey   SHA-1 hex of the search query
     * @param candidates list of candidates to persist
     */
    public void put(String cacheKey, List<EnrichCandidate> candidates) {
        Path file = cacheDir.resolve(cacheKey + ".json");
        try {
            // The directory is created on first write, and get tolerates it not existing yet.
            Files.createDirectories(cacheDir);
            MAPPER.writeValue(file.toFile(), candidates);
        } catch (Exception e) {
            log.warn("Failed to write cache entry {}, ignoring", file, e);
        }
    }

    private boolean isExpired(Path file) {
        try {
            Instant modified = Files.getLastModifiedTime(file).toInstant();
            // An entry exactly TTL old is still valid. Only a strictly greater age expires it.
            return Duration.between(modified, Instant.now()).compareTo(TTL) > 0;
        } catch (IOException e) {
            log.warn("Cannot read last-modified time of {}, treating as expired", file, e);
            // An unreadable timestamp counts as expired, so the entry is deleted on the next get.
            return true;
        }
    }

    /**
     * Returns the cache root directory.
     *
     * @return the directory containing SHA-1 keyed JSON cache files
     */
    public Path cacheDir() {
        return cacheDir;
    }

    /**
     * Removes the cached candidate list for the given key, forcing the next
     * {@code search()} call to re-issue the HTTP request.
     *
     * @param cacheKey SHA-1 hex of the search query, produced by {@link #keyFor(String)}
     * @return {@code true} when an entry was deleted, {@code false} otherwise
     */
    public boolean deleteEntry(String cacheKey) {
        Path file = cacheDir.resolve(cacheKey + ".json");
        try {
            // Returns false when no file existed, so callers count only actual removals.
            return Files.deleteIfExists(file);
        } catch (IOException e) {
            log.warn("Failed to delete cache entry {}", file, e);
            return false;
        }
    }

    /**
     * Empties the cache directory of every JSON entry without touching the
     * directory itself. Returns the number of files processed without error.
     *
     * @return number of cache entries handled
     */
    public int clearAll() {
        if (!Files.isDirectory(cacheDir)) return 0;
        try (Stream<Path> stream = Files.list(cacheDir)) {
            AtomicInteger count = new AtomicInteger();
            // Only .json files are removed. Other files and subdirectories stay.
            stream.filter(p -> p.toString().endsWith(".json"))
                  .forEach(p -> {
                      try {
                          Files.deleteIfExists(p);
                          // A file is counted even if it had already gone, so the result counts
                          // calls without error rather than files removed.
                          count.incrementAndGet();
                      } catch (IOException ex) {
                          log.warn("Failed to delete {}", p, ex);
                      }
                  });
            return count.get();
        } catch (IOException e) {
            log.warn("Failed to list cache dir {}", cacheDir, e);
            return 0;
        }
    }

    /**
     * Returns a SHA-1 hex key for {@code query} (used as the cache file name stem).
     *
     * @param query raw query string (e.g. Deezer advanced search string)
     * @return lower-hex SHA-1 digest
     */
    public String keyFor(String query) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(query.getBytes(StandardCharsets.UTF_8));
            // SHA-1 yields 20 bytes, so every key is 40 lower-case hex characters.
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-1 not available", e);
        }
    }
}
