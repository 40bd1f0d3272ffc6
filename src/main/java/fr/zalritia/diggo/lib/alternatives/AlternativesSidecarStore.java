package fr.zalritia.diggo.lib.alternatives;

import fr.zalritia.diggo.lib.DiggoException;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Reads and writes {@link AlternativesSidecar} files inside the alternatives
 * cache directory.
 *
 * <p>The codec is written by hand over Jackson's tree model, so the on-disk
 * format is controlled explicitly.</p>
 *
 * <p>Each sidecar lives in a single flat file named
 * {@code <trackId> + ".alternatives.json"} directly under the cache directory.
 * The id is rejected if it carries a path separator or a {@code ..} segment,
 * so a sidecar can never escape the cache directory. Writes go through a
 * temporary file followed by an atomic move (falling back to a non-atomic
 * replace) so a crash mid-write never leaves a partial file behind.</p>
 *
 * <p>The store also reports each successful {@link #write} and
 * {@link #delete} to registered {@link Listener}s.</p>
 */
public final class AlternativesSidecarStore {

    /**
     * Observer notified after each successful mutation of the cache.
     *
     * <p>{@link #written} carries the track id and the sidecar that was just
     * persisted. {@link #deleted} reports that the track's sidecar file no
     * longer exists.</p>
     */
    public interface Listener {

        /**
         * Called after a sidecar has been written for {@code trackId}.
         *
         * @param trackId the identifier of the track.
         * @param sidecar the sidecar that was persisted.
         */
        void written(String trackId, AlternativesSidecar sidecar);

        /**
         * Called after the sidecar of {@code trackId} has been removed.
         *
         * @param trackId the identifier of the track whose sidecar was deleted.
         */
        void deleted(String trackId);
    }

    private static final Logger log = LoggerFactory.getLogger(AlternativesSidecarStore.class);

    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    /** Suffix of a sidecar file. */
    static final String SUFFIX = ".alternatives.json";

    private final Path root;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Serialises every mutation of the cache (write and delete) together with
     * its listener notification, so listeners observe changes in the same order
     * as the files.
     */
    private final Object changeLock = new Object();

    /**
     * Creates a store rooted at the cache directory.
     *
     * @param root the directory holding the flat sidecar files.
     */
    public AlternativesSidecarStore(Path root) {
        this.root = Objects.requireNonNull(root, "root");
    }

    /**
     * Returns the sidecar file path for a track, without checking existence.
     *
     * @param trackId the track id.
     * @return the sidecar file path inside the cache directory.
     */
    public Path file(String trackId) {
        return root.resolve(checkId(trackId) + SUFFIX);
    }

    /**
     * Atomically persists a sidecar, replacing any previous version.
     *
     * @param trackId the track id.
     * @param sidecar the sidecar to persist.
     * @return the sidecar file path.
     * @throws DiggoException if the file cannot be serialized or written.
     */
    public Path write(String trackId, AlternativesSidecar sidecar) {
        Objects.requireNonNull(sidecar, "sidecar");
        Path target = file(trackId);
        byte[] json;
        ObjectNode document = MAPPER.createObjectNode();
        document.put("schema", sidecar.schema());
        document.put("fetchedAt", sidecar.fetchedAt().toString());
        ObjectNode sources = document.putObject("sources");
        for (Map.Entry<String, AlternativesSidecar.SourceEntry> entry : sidecar.sources().entrySet()) {
            AlternativesSidecar.SourceEntry source = entry.getValue();
            ObjectNode node = sources.putObject(entry.getKey());
            node.put("state", source.state().name());
            // errorMessage may be null here. parseSource reads a missing or null message back as
            // "", so a null does not survive a round trip.
            node.put("errorMessage", source.errorMessage());
            node.put("fetchedAt", source.fetchedAt().toString());
            ArrayNode hits = node.putArray("hits");
            for (AlternativeHit hit : source.hits()) {
                ObjectNode hitNode = hits.addObject();
                AlternativeHitJson.write(hitNode, hit);
            }
        }
        try {
            json = MAPPER.writeValueAsBytes(document);
        } catch (JacksonException e) {
            throw new DiggoException("Could not serialize the alternatives of track " + trackId, e);
        }
        // The temp name starts with "tmp-" and ends in ".json" but not in the sidecar suffix, so
        // trackIds never lists it. It sits in the same directory as the target, so the move stays
        // on one filesystem.
        Path tmp = root.resolve("tmp-" + UUID.randomUUID() + ".json");
        try {
            // The directory is created lazily, on the first write. That is why trackIds and read
            // must cope with a missing root.
            Files.createDirectories(this.root);
            // The bytes are fully written before the lock is taken, so the slow I/O happens
            // outside changeLock and only the rename is serialised.
            Files.write(tmp, json);
            // The move and the listener notification run under changeLock so a
            // concurrent delete cannot interleave between them.
            synchronized (changeLock) {
                // If the move throws, the temp file is still present and the catch removes it.
                // Listeners are then not notified.
                moveReplacing(tmp, target);
                // Listener failures are swallowed inside notifyWritten, so a failing listener
                // never turns a persisted write into an exception.
                notifyWritten(trackId, sidecar);
            }
            return target;
        } catch (IOException e) {
            deleteQuietly(tmp);
            throw new DiggoException("Could not save the alternatives of track " + trackId, e);
        }
    }

    /**
     * Reads the sidecar of a track, if present.
     *
     * <p>A missing or corrupt sidecar is reported as absent (with a debug log).
     * Corruption is not repaired here; a subsequent write replaces the file
     * atomically.</p>
     *
     * @param trackId the track id.
     * @return the sidecar, or an empty Optional when it is missing or unreadable.
     */
    public Optional<AlternativesSidecar> read(String trackId) {
        Path file;
        try {
            // file() throws IllegalArgumentException for an empty or escaping id, and
            // NullPointerException for null. Only the former becomes an empty result; a null id
            // still throws.
            file = file(trackId);
        } catch (IllegalArgumentException e) {
            log.debug("Ignoring alternatives sidecar of an invalid track id: {}", e.getMessage());
            return Optional.empty();
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (NoSuchFileException e) {
            return Optional.empty();
        } catch (IOException e) {
            log.debug("Could not read alternatives sidecar {}: {}", file.getFileName(), e.toString());
            return Optional.empty();
        }
        try {
            // parse throws IllegalArgumentException, DateTimeParseException or JacksonException
            // (all runtime). Catching RuntimeException folds every corruption case into "absent".
            return Optional.of(parse(bytes));
        } catch (RuntimeException e) {
            log.debug("Ignoring corrupt alternatives sidecar {}: {}", file.getFileName(), e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Deletes the sidecar of a track, if present.
     *
     * @param trackId the track id.
     * @return {@code true} when a file was removed.
     */
    public boolean delete(String trackId) {
        try {
            // Same changeLock as write: the removal and its notification cannot be
            // observed out of order by a concurrent write.
            synchronized (changeLock) {
                // file() runs inside the try, so an invalid id is logged and reported as false
                // instead of thrown. A null id still throws, since NullPointerException is not
                // caught.
                boolean deleted = Files.deleteIfExists(file(trackId));
                if (deleted) {
                    notifyDeleted(trackId);
                }
                return deleted;
            }
        } catch (IOException | IllegalArgumentException e) {
            log.debug("Could not delete alternatives sidecar of track {}: {}", trackId, e.toString());
            return false;
        }
    }

    /**
     * Registers an observer notified after every successful cache mutation.
     *
     * @param listener the observer to add; {@code null} is rejected.
     */
    public void addListener(Listener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /**
     * Lists the cached track ids, best-effort: an empty list when the cache
     * directory is missing or unreadable.
     *
     * <p>Track ids are only known from the sidecar files currently on disk.
     * Names that would yield an unusable id (see {@link #file}) are skipped,
     * as well as temporary files of in-flight atomic writes.</p>
     *
     * @return the cached track ids, sorted, without the sidecar suffix.
     */
    public List<String> trackIds() {
        if (!Files.isDirectory(root)) {
            log.debug("Alternatives cache directory {} does not exist yet", root);
            return List.of();
        }
        try (Stream<Path> files = Files.list(root)) {
            // The suffix filter runs before the id check, so "a.alternatives.json" yields "a". A
            // name like "..x.alternatives.json" is dropped because its id contains "..".
            return files
                .filter(Files::isRegularFile)
                .map(p -> p.getFileName().toString())
                .filter(name -> name.endsWith(SUFFIX) && !name.startsWith("tmp-"))
                .map(name -> name.substring(0, name.length() - SUFFIX.length()))
                .filter(AlternativesSidecarStore::isUsableId)
                .sorted()
                .toList();
        } catch (IOException e) {
            log.debug("Could not list the alternatives cache {}: {}", root, e.toString());
            return List.of();
        }
    }

    private void notifyWritten(String trackId, AlternativesSidecar sidecar) {
        for (Listener listener : listeners) {
            try {
                listener.written(trackId, sidecar);
            } catch (RuntimeException e) {
                log.debug("Alternatives cache listener failed on write of {}: {}", trackId, e.toString());
            }
        }
    }

    private void notifyDeleted(String trackId) {
        for (Listener listener : listeners) {
            try {
                listener.deleted(trackId);
            } catch (RuntimeException e) {
                log.debug("Alternatives cache listener failed on delete of {}: {}", trackId, e.toString());
            }
        }
    }

    private static boolean isUsableId(String id) {
        try {
            checkId(id);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Returns the cache directory.
     *
     * @return the configured cache directory.
     */
    public Path root() {
        return root;
    }

    private static AlternativesSidecar parse(byte[] bytes) {
        JsonNode root = MAPPER.readTree(bytes);
        if (root == null || !root.isObject()) {
            throw new IllegalArgumentException("root is not an object");
        }
        JsonNode schemaNode = root.get("schema");
        // Only the integer 1 is accepted. A textual "1" or a float 1.0 fails isInt and the whole
        // file reads as absent.
        if (schemaNode == null || !schemaNode.isInt() || schemaNode.asInt() != 1) {
            throw new IllegalArgumentException("unsupported schema");
        }
        // A bad top-level fetchedAt fails the whole file. A bad per-source field only drops that
        // source.
        Instant fetchedAt = instant(root.get("fetchedAt"), "fetchedAt");
        Map<String, AlternativesSidecar.SourceEntry> sources = new LinkedHashMap<>();
        JsonNode sourcesNode = root.get("sources");
        if (sourcesNode != null && sourcesNode.isObject()) {
            for (Map.Entry<String, JsonNode> entry : sourcesNode.properties()) {
                try {
                    sources.put(entry.getKey(), parseSource(entry.getValue()));
                } catch (RuntimeException malformed) {
                    // A single malformed source must not mask the healthy siblings:
                    // skip it and keep reading the rest of the file.
                    log.debug("Skipping malformed alternatives source {}: {}", entry.getKey(), malformed.getMessage());
                }
            }
        }
        // The schema is always rewritten as 1, the only value parse accepts.
        return new AlternativesSidecar(1, fetchedAt, sources);
    }

    private static AlternativesSidecar.SourceEntry parseSource(JsonNode node) {
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("source is not an object");
        }
        JsonNode stateNode = node.get("state");
        if (stateNode == null || !stateNode.isTextual()) {
            throw new IllegalArgumentException("missing state");
        }
        // valueOf throws on an unknown state name. The caller catches that and skips just this
        // source.
        AlternativesResult.State state = AlternativesResult.State.valueOf(stateNode.asString());
        String errorMessage = AlternativeHitJson.optText(node, "errorMessage");
        Instant fetchedAt = instant(node.get("fetchedAt"), "fetchedAt");
        List<AlternativeHit> hits = new ArrayList<>();
        JsonNode hitsNode = node.get("hits");
        if (hitsNode != null && hitsNode.isArray()) {
            for (JsonNode hitNode : hitsNode) {
                try {
                    hits.add(AlternativeHitJson.parse(hitNode));
                } catch (RuntimeException malformed) {
                    // Skip the unreadable hit only: the sibling hits stay readable.
                    log.debug("Skipping malformed alternatives hit: {}", malformed.getMessage());
                }
            }
        }
        // A missing errorMessage field is read as an empty message.
        return new AlternativesSidecar.SourceEntry(state, errorMessage == null ? "" : errorMessage, fetchedAt, hits);
    }

    private static Instant instant(JsonNode node, String field) {
        if (node == null || !node.isTextual()) {
            throw new IllegalArgumentException("missing " + field);
        }
        return Instant.parse(node.asString());
    }

    /**
     * Rejects any track id that would escape the cache directory.
     *
     * @param trackId the track id to validate.
     * @return the validated track id.
     */
    private static String checkId(String trackId) {
        Objects.requireNonNull(trackId, "trackId");
        // Any ".." substring is rejected, including harmless names like "a..b", so that no "." or
        // ".." segment can slip through.
        if (trackId.isEmpty()
            || trackId.contains("/")
            || trackId.contains("\\")
            || trackId.contains("..")) {
            throw new IllegalArgumentException(
                "trackId must not contain a path separator or '..'"
            );
        }
        return trackId;
    }

    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Cache directory on a filesystem without atomic rename: fall back to
            // a non-atomic replace rather than failing the write.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.debug("Could not delete temporary alternatives file {}: {}",
                    file.getFileName(), e.toString());
        }
    }
}
