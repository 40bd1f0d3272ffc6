package fr.zalritia.diggo.lib.cache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Durable on-disk cache for third-party metadata, kept across restarts with a TTL.
 *
 * <p><strong>This cache is never a correctness gate.</strong> On a hit, {@link #getOrLoad} returns
 * the cached value without calling the loader; on a miss it calls the loader and, when the loader
 * returns a non-null value, persists it. Callers must treat a {@code null} return as "not
 * available" and proceed with their normal no-data flow.
 *
 * <p>Each source's metadata is kept in its own directory so it can be inspected, backed up or
 * cleared independently:
 *
 * <pre>
 * {root}/
 * └── {source}/
 *     └── {sha256(externalId)}.json
 * </pre>
 *
 * <p><strong>Entry contract:</strong> each entry records its source, external id, creation time and
 * expiry time plus the third-party payload. The entry file is renamed into place from a temporary
 * file in the same directory.
 *
 * <p><strong>Lifecycle:</strong> each entry carries its own expiry (written at store time); reads
 * honour it and delete expired or unreadable entries as they go. The default TTL is configured via
 * the {@value #TTL_DAYS_PROPERTY} system property (positive days; defaults to thirty days when unset
 * or invalid). {@link #invalidate(String, String)} drops a single entry and {@link #clear()} removes
 * every entry.
 */
public final class ThirdPartyMetadataCache {

    /** Default time-to-live for entries: thirty days. */
    public static final Duration DEFAULT_TTL = Duration.ofDays(30);

    /** System property overriding the default TTL, in (positive) days. */
    public static final String TTL_DAYS_PROPERTY = "diggo.metadataCache.ttlDays";

    private static final Logger log = LoggerFactory.getLogger(ThirdPartyMetadataCache.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();
    /**
     * Source ids become directory names, so restricting them to lower-case letters, digits and '-'
     * keeps them from holding separators or "..", and every entry stays one level under the root.
     */
    private static final Pattern SOURCE = Pattern.compile("[a-z0-9-]+");

    private final Path dir;
    private final Duration ttl;
    private final Clock clock;

    /**
     * Creates a third-party metadata cache rooted at {@code dir}, with its default TTL — the {@code
     * diggo.metadataCache.ttlDays} system property when set to a positive day count, otherwise
     * thirty days. The directory is created lazily, on the first store.
     *
     * @param dir cache root directory; must not be {@code null}
     */
    public ThirdPartyMetadataCache(Path dir) {
        this(dir, configuredTtl(), Clock.systemUTC());
    }

    /**
     * Creates a third-party metadata cache rooted at {@code dir} with an explicit default TTL and
     * clock. The directory is created lazily, on the first store.
     *
     * @param dir cache root directory; must not be {@code null}
     * @param ttl default time-to-live for stored entries; must be positive
     * @param clock time source used to stamp entries and decide expiry
     */
    public ThirdPartyMetadataCache(Path dir, Duration ttl, Clock clock) {
        this.dir = Objects.requireNonNull(dir, "dir");
        this.ttl = Objects.requireNonNull(ttl, "ttl");
        this.clock = Objects.requireNonNull(clock, "clock");
        // Zero is rejected along with negatives: an entry stored with a zero TTL would expire at
        // its own creation instant and never be served.
        if (ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("ttl must be positive");
        }
    }

    /**
     * Reads the configured default TTL: the {@value #TTL_DAYS_PROPERTY} system property when it parses
     * to a positive day count, otherwise {@link #DEFAULT_TTL}. A non-numeric value falls back to the
     * default with a warning; a non-positive one falls back silently.
     *
     * @return the default TTL used by {@link #ThirdPartyMetadataCache(Path)}
     */
    public static Duration configuredTtl() {
        String raw = System.getProperty(TTL_DAYS_PROPERTY);
        if (raw != null) {
            try {
                // Surrounding whitespace is tolerated, so " 7 " gives seven days. A value such as
                // "0" or "-3" parses but fails the check below, so it reaches the default without
                // a warning.
                int days = Integer.parseInt(raw.strip());
                if (days > 0) {
                    return Duration.ofDays(days);
                }
            } catch (NumberFormatException e) {
                log.warn("Ignoring invalid {}: {}", TTL_DAYS_PROPERTY, raw);
            }
        }
        return DEFAULT_TTL;
    }

    /**
     * Returns the payload for the entry when it is fresh, otherwise loads and persists it.
     *
     * <p>On a hit the {@code loader} is not called. On a miss the {@code loader} is called; if it
     * returns a non-null value the value is stored (best-effort) and returned, otherwise the {@code
     * null} is returned and nothing is stored. Expired and unreadable entries count as misses, and a
     * corrupt or partial entry file is deleted rather than surfaced as malformed JSON. The loader's own
     * exceptions propagate.
     *
     * @param source third-party source id, lower-case letters, digits and {@code -} only; must not be
     *     {@code null}
     * @param externalId lookup identity within the source; must not be {@code null} or blank
     * @param type payload class to deserialize
     * @param loader function computing the payload, called only on a cache miss
     * @param <T> payload type
     * @return fresh cache payload, newly loaded payload, or {@code null} when none is available
     */
    public <T> T getOrLoad(String source, String externalId, Class<T> type, Supplier<T> loader) {
        return getOrLoad(source, externalId, ttl, type, loader);
    }

    /**
     * {@link #getOrLoad(String, String, Class, Supplier)} honouring an explicit per-entry TTL instead
     * of the cache default. Same miss/store/expiry behaviour as the default-TTL variant; the TTL only
     * affects entries stored by this call.
     *
     * @param source third-party source id, lower-case letters, digits and {@code -} only; must not be
     *     {@code null}
     * @param externalId lookup identity within the source; must not be {@code null} or blank
     * @param entryTtl lifetime of a loaded payload; must be positive
     * @param type payload class to deserialize
     * @param loader function computing the payload, called only on a cache miss
     * @param <T> payload type
     * @return fresh cache payload, newly loaded payload, or {@code null} when none is available
     */
    public <T> T getOrLoad(String source, String externalId, Duration entryTtl, Class<T> type, Supplier<T> loader) {
        Objects.requireNonNull(entryTtl, "entryTtl");
        if (entryTtl.isNegative() || entryTtl.isZero()) {
            throw new IllegalArgumentException("entryTtl must be positive");
        }
        Path file = fileFor(source, externalId);
        // A null from read covers absent, expired and unreadable entries alike, so a payload
        // stored as JSON null also comes back as a miss and reloads each time.
        T cached = read(file, source, externalId, type);
        if (cached != null) {
            log.debug("Metadata cache hit {}:{}", source, externalId);
            return cached;
        }
        log.debug("Metadata cache miss {}:{}", source, externalId);
        T loaded = loader.get();
        // A null result is never written, so "not available" is retried on the next call rather
        // than pinned for a whole TTL.
        if (loaded != null) {
            write(file, source, externalId, loaded, entryTtl);
        }
        return loaded;
    }

    /**
     * Returns when this entry was created, when it is present and not yet expired. Used to age a cached
     * entry without exposing the payload; an expired or unreadable entry yields empty.
     *
     * @param source third-party source id, lower-case letters, digits and {@code -} only
     * @param externalId lookup identity within the source; must not be {@code null} or blank
     * @return creation timestamp for a fresh entry, otherwise empty
     */
    public Optional<Instant> storedAt(String source, String externalId) {
        Path file = fileFor(source, externalId);
        // Unlike read, this lookup never deletes an expired or corrupt file; it only reports
        // empty.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            JsonNode envelope = MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
            Instant expiresAt = Instant.parse(envelope.path("expiresAt").asString());
            // Expiry is exclusive: at exactly expiresAt the entry already counts as expired,
            // matching read.
            if (!clock.instant().isBefore(expiresAt)) {
                return Optional.empty();
            }
            return Optional.of(Instant.parse(envelope.path("createdAt").asString()));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Drops the entries of {@code source} whose stored external id matches {@code externalIdMatches}.
     * Unreadable entries are skipped.
     *
     * @param source third-party source id
     * @param externalIdMatches predicate over the stored external ids
     */
    public void invalidateWhere(String source, Predicate<String> externalIdMatches) {
        // The source is not checked against the source-id pattern here, unlike the per-entry
        // methods; a name that fails it can never have been written, so it just finds no
        // directory.
        Objects.requireNonNull(externalIdMatches, "externalIdMatches");
        Path sourceDir = dir.resolve(Objects.requireNonNull(source, "source"));
        if (!Files.isDirectory(sourceDir)) {
            return;
        }
        try (Stream<Path> files = Files.list(sourceDir)) {
            // The listing is copied up front so deleting entries during the loop does not disturb
            // the open directory stream.
            for (Path file : files.toList()) {
                if (!file.getFileName().toString().endsWith(".json")) {
                    continue; // in-flight .tmp files are never touched
                }
                try {
                    JsonNode envelope = MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
                    // Matching goes by the externalId stored inside the envelope, since file names
                    // are only hashes and cannot be matched by prefix.
                    if (externalIdMatches.test(envelope.path("externalId").asString())) {
                        Files.deleteIfExists(file);
                    }
                } catch (IOException | RuntimeException e) {
                    log.debug("Skipping unreadable metadata cache entry {}: {}", file, e.toString());
                }
            }
        } catch (IOException e) {
            log.warn("Could not scan metadata cache source {}: {}", source, e.toString());
        }
    }

    /**
     * Returns the newest creation time among the fresh entries of {@code source} whose stored external
     * id matches {@code externalIdMatches}, or empty when there is none.
     *
     * @param source third-party source id
     * @param externalIdMatches predicate over the stored external ids
     * @return newest creation timestamp of a matching fresh entry, otherwise empty
     */
    public Optional<Instant> newestStoredAt(String source, Predicate<String> externalIdMatches) {
        Objects.requireNonNull(externalIdMatches, "externalIdMatches");
        Path sourceDir = dir.resolve(Objects.requireNonNull(source, "source"));
        if (!Files.isDirectory(sourceDir)) {
            return Optional.empty();
        }
        Instant now = clock.instant();
        Instant newest = null;
        try (Stream<Path> files = Files.list(sourceDir)) {
            for (Path file : files.toList()) {
                if (!file.getFileName().toString().endsWith(".json")) {
                    continue;
                }
                try {
                    JsonNode envelope = MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
                    if (!externalIdMatches.test(envelope.path("externalId").asString())) {
                        continue;
                    }
                    Instant expiresAt = Instant.parse(envelope.path("expiresAt").asString());
                    Instant createdAt = Instant.parse(envelope.path("createdAt").asString());
                    // Expired matches are skipped without being deleted; only read removes expired
                    // files.
                    if (now.isBefore(expiresAt) && (newest == null || createdAt.isAfter(newest))) {
                        newest = createdAt;
                    }
                } catch (IOException | RuntimeException e) {
                    log.debug("Skipping unreadable metadata cache entry {}: {}", file, e.toString());
                }
            }
        } catch (IOException e) {
            // Unlike invalidateWhere, a scan failure here logs only at debug, because this is a
            // read whose empty result is harmless.
            log.debug("Could not scan metadata cache source {}: {}", source, e.toString());
        }
        return Optional.ofNullable(newest);
    }

    /**
     * Drops every entry of {@code source}, keeping its directory.
     *
     * @param source third-party source id
     */
    public void invalidateSource(String source) {
        Path sourceDir = dir.resolve(Objects.requireNonNull(source, "source"));
        if (!Files.isDirectory(sourceDir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(sourceDir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when its own delete is attempted.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                // The source directory itself is kept so a concurrent writer's createDirectories
                // and temp file creation still find it.
                if (!path.equals(sourceDir)) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException e) {
            log.warn("Could not clear metadata cache source {}: {}", source, e.toString());
        }
    }

    /**
     * Drops a single entry. Best-effort: a failure is logged, not thrown.
     *
     * @param source third-party source id, lower-case letters, digits and {@code -} only
     * @param externalId lookup identity within the source; must not be {@code null} or blank
     */
    public void invalidate(String source, String externalId) {
        try {
            Files.deleteIfExists(fileFor(source, externalId));
        } catch (IOException e) {
            log.warn("Could not drop metadata cache entry {}:{}: {}", source, externalId, e.toString());
        }
    }

    /**
     * Drops every cached entry. Best-effort: files that vanish concurrently are skipped.
     */
    public void clear() {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                // The root is kept; only its contents go, and it is recreated lazily anyway by the
                // next store.
                if (!path.equals(dir)) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException e) {
            log.warn("Could not clear the third-party metadata cache: {}", e.toString());
        }
    }

    /** Reads an entry, returning {@code null} on miss, expiry or any read/parse problem. */
    private <T> T read(Path file, String source, String externalId, Class<T> type) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            JsonNode envelope = MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
            Instant expiresAt = Instant.parse(envelope.path("expiresAt").asString());
            // Expired entries are deleted at read time so the directory does not keep growing with
            // dead files between clears.
            if (!clock.instant().isBefore(expiresAt)) {
                Files.deleteIfExists(file);
                return null;
            }
            // A payload that no longer maps to type throws here and takes the catch path, so a
            // changed payload shape turns into a miss and a reload.
            return MAPPER.treeToValue(envelope.path("payload"), type);
        } catch (IOException | RuntimeException e) {
            log.debug("Dropping unreadable metadata cache entry {}:{}: {}", source, externalId, e.toString());
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
                // best-effort cleanup
            }
            return null;
        }
    }

    /** Persists an entry atomically: content into a temp file in the source directory, then renamed. */
    private <T> void write(Path file, String source, String externalId, T value, Duration entryTtl) {
        try {
            // Directories are created on the first store, which is where the lazy creation
            // mentioned in the constructor happens.
            Files.createDirectories(file.getParent());
            Instant now = clock.instant();
            ObjectNode envelope = MAPPER.createObjectNode();
            envelope.put("source", source);
            envelope.put("externalId", externalId);
            envelope.put("createdAt", now.toString());
            envelope.put("expiresAt", now.plus(entryTtl).toString());
            envelope.set("payload", MAPPER.valueToTree(value));
            byte[] bytes = MAPPER.writeValueAsBytes(envelope);
            // The temp file sits in the target directory so the rename stays on one file system
            // and can be atomic; its .tmp suffix keeps the prefix scans from treating it as an
            // entry.
            Path tmp = Files.createTempFile(file.getParent(), "entry-", ".tmp");
            try {
                Files.write(tmp, bytes);
                moveReplacing(tmp, file);
            } finally {
                // On a failed write or move this removes the partial temp file; after a successful
                // move the path no longer exists.
                Files.deleteIfExists(tmp); // no-op once renamed
            }
        } catch (IOException | RuntimeException e) {
            // best-effort: a caching failure must never surface to the caller
            log.warn("Could not store metadata cache entry {}:{}: {}", source, externalId, e.toString());
        }
    }

    /** Atomically renames {@code source} over {@code target}, replacing an existing entry. */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Without atomic move support a reader may briefly see a partly replaced file; read
            // then deletes it as corrupt and reloads.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Entry file for {@code (source, externalId)}: {@code {dir}/{source}/{sha256(externalId)}.json}. */
    private Path fileFor(String source, String externalId) {
        Objects.requireNonNull(externalId, "externalId");
        if (source == null || !SOURCE.matcher(source).matches()) {
            throw new IllegalArgumentException("source must be lower-case letters, digits or '-'");
        }
        if (externalId.isBlank()) {
            throw new IllegalArgumentException("externalId must not be blank");
        }
        // Hashing the id gives a fixed-length file name that is safe on any file system whatever
        // characters the id holds; the id itself stays recoverable from the envelope.
        return dir.resolve(source).resolve(sha256Hex(externalId) + ".json");
    }

    private static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
