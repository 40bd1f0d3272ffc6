package fr.zalritia.diggo.lib.mir;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stores raw MIR analysis sidecar files under {@code cache/mir}, keyed by track id
 * ({@code {trackId}.json}).
 *
 * <p>Style sidecars (schema 1) live in the same directory under a distinct compound key,
 * {@code {trackId}.{backendId}.json}, so analyses of different backends for the same track
 * coexist instead of overwriting each other.
 */
public final class MirSidecarStore {

    private static final Logger log = LoggerFactory.getLogger(MirSidecarStore.class);
    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    private final Path mirRoot;

    public MirSidecarStore() {
        this(DiggoPaths.cacheDir().resolve("mir"));
    }

    public MirSidecarStore(Path mirRoot) {
        this.mirRoot = Objects.requireNonNull(mirRoot, "mirRoot");
    }

    /** Writes raw runner JSON to a temporary file under the mir cache and returns the temp path. */
    public Path writeTemp(byte[] json) {
        Objects.requireNonNull(json, "json");
        try {
            Files.createDirectories(mirRoot);
            // A random name keeps concurrent writers from sharing a temp file, and the ".json"
            // suffix never ends in ".<backendId>.json" for a real backend, so hasStyles does not
            // count it unless a backend id is itself a UUID-like tail.
            Path temp = mirRoot.resolve("tmp-" + UUID.randomUUID() + ".json");
            Files.write(temp, json);
            return temp;
        } catch (IOException e) {
            throw new DiggoException("Could not save temporary MIR analysis.", e);
        }
    }

    /** Moves a temp sidecar to {@code <mirRoot>/<trackId>.json}, atomically when supported. Returns the final path. */
    public Path persist(Path tempJson, String trackId) {
        Objects.requireNonNull(tempJson, "tempJson");
        Objects.requireNonNull(trackId, "trackId");
        // The trackId is not passed through checkId here, unlike stylesFile, so a value containing
        // a separator or ".." resolves outside mirRoot.
        Path target = mirRoot.resolve(trackId + ".json");
        try {
            Files.createDirectories(mirRoot);
            // On failure the temp file is left behind, unlike in writeStyles, which deletes it.
            moveReplacing(tempJson, target);
            return target;
        } catch (IOException e) {
            throw new DiggoException("Could not save MIR analysis.", e);
        }
    }

    /** {@code <mirRoot>/<trackId>.<backendId>.json} — the styles sidecar of one backend. */
    public Path stylesFile(String trackId, String backendId) {
        return mirRoot.resolve(checkId(trackId, "trackId") + "." + checkId(backendId, "backendId") + ".json");
    }

    /** Writes a schema-1 styles sidecar — same temp-then-move as {@link #persist}. */
    public Path writeStyles(String trackId, String backendId, StyleSidecar sidecar) {
        Objects.requireNonNull(sidecar, "sidecar");
        Path target = stylesFile(trackId, backendId);
        ObjectNode root = MAPPER.createObjectNode();
        root.put("schema", sidecar.schema());
        root.put("modelSha256", sidecar.modelSha256());
        root.put("analysedAt", sidecar.analysedAt().toString());
        ArrayNode styles = root.putArray("styles");
        // The cap is applied again here so a sidecar built through the canonical constructor,
        // which does not limit its list, still never stores more than MAX_STYLES entries.
        for (StyleSuggestion s : sidecar.styles().stream().limit(StyleSidecar.MAX_STYLES).toList()) {
            ObjectNode node = styles.addObject();
            node.put("parent", s.parent());
            node.put("style", s.style());
            node.put("activation", s.activation());
        }
        // Writing an empty "heads" object keeps the file layout stable for schema 1; the reader
        // ignores this key and always rebuilds an empty map.
        root.putObject("heads"); // reserved — present and empty

        byte[] json;
        try {
            json = MAPPER.writeValueAsBytes(root);
        } catch (JacksonException e) {
            throw new DiggoException("Could not serialize styles analysis.", e);
        }
        // Serializing before creating the temp file means a serialization failure leaves no file
        // on disk.
        Path temp = writeTemp(json);
        try {
            // Readers see either the previous sidecar or the complete new one when the move is
            // atomic; in the fallback a reader may briefly see no file or a partial one.
            moveReplacing(temp, target);
            return target;
        } catch (IOException e) {
            deleteQuietly(temp);
            throw new DiggoException("Could not save styles analysis.", e);
        }
    }

    /**
     * The styles sidecar of one backend, or empty when absent, when its model hash does not
     * match {@code expectedModelSha256}, or when its schema-1 layout is invalid (logged at
     * debug level).
     */
    public Optional<StyleSidecar> readStyles(String trackId, String backendId, String expectedModelSha256) {
        return readSidecar(trackId, backendId, expectedModelSha256);
    }

    /**
     * The styles sidecar of one backend, whatever model produced it. The sidecar keeps the
     * model hash so the caller can flag stale results.
     */
    public Optional<StyleSidecar> readStylesAnyModel(String trackId, String backendId) {
        return readSidecar(trackId, backendId, null);
    }

    /**
     * A null expected hash skips the model check. Every failure, whether a missing file, an I/O
     * error or invalid content, collapses to empty, so callers cannot tell them apart.
     */
    private Optional<StyleSidecar> readSidecar(String trackId, String backendId, String expectedModelSha256) {
        Path file = stylesFile(trackId, backendId);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (NoSuchFileException e) {
            return Optional.empty();
        } catch (IOException e) {
            log.debug("Could not read styles sidecar {}: {}", file.getFileName(), e.toString());
            return Optional.empty();
        }
        try {
            return Optional.of(parseStyles(bytes, expectedModelSha256));
        } catch (RuntimeException e) {
            log.debug("Ignoring corrupt styles sidecar {}: {}", file.getFileName(), e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Whether any styles sidecar of {@code backendId} exists, whichever track it belongs to.
     * A plain directory listing; contents and model compatibility are validated by
     * {@link #readStyles}.
     */
    public boolean hasStyles(String backendId) {
        // Validation also keeps glob metacharacters out of the path sense, but "*" or "?" inside a
        // backendId would still widen the listing pattern.
        checkId(backendId, "backendId");
        if (!Files.isDirectory(mirRoot)) {
            return false;
        }
        // The glob also matches a file of another backend whose id ends with ".<backendId>", e.g.
        // "x.b" when asked for "b".
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(mirRoot, "*." + backendId + ".json")) {
            for (Path candidate : stream) {
                if (Files.isRegularFile(candidate)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            log.debug("Could not list styles sidecars of {}: {}", backendId, e.toString());
            return false;
        }
    }

    // --- Style sidecar serialization --------------------------------------------------------

    private static StyleSidecar parseStyles(byte[] bytes, String expectedModelSha256) {
        JsonNode root = MAPPER.readTree(bytes);
        if (root == null || !root.isObject()) {
            throw new IllegalArgumentException("root is not an object");
        }
        JsonNode schema = root.get("schema");
        // isInt rejects 1.0 and "1"; only an integral JSON number equal to SCHEMA is accepted.
        if (schema == null || !schema.isInt() || schema.asInt() != StyleSidecar.SCHEMA) {
            throw new IllegalArgumentException("unsupported schema");
        }
        JsonNode sha = root.get("modelSha256");
        if (sha == null || !sha.isTextual()) {
            throw new IllegalArgumentException("missing model sha");
        }
        if (expectedModelSha256 != null && !sha.asText().equals(expectedModelSha256)) {
            throw new IllegalArgumentException("model sha mismatch");
        }
        JsonNode at = root.get("analysedAt");
        if (at == null || !at.isTextual()) {
            throw new IllegalArgumentException("missing analysedAt");
        }
        // An unparseable timestamp throws DateTimeParseException, which the caller treats as a
        // corrupt sidecar.
        Instant analysedAt = Instant.parse(at.asText());
        List<StyleSuggestion> styles = new ArrayList<>();
        JsonNode styleArray = root.get("styles");
        if (styleArray == null || !styleArray.isArray()) {
            throw new IllegalArgumentException("styles is not an array");
        }
        // Entry order is kept as stored, and no cap is re-applied on read, so a hand-edited file
        // may yield more than MAX_STYLES suggestions.
        for (JsonNode node : styleArray) {
            JsonNode parent = node.get("parent");
            JsonNode style = node.get("style");
            JsonNode activation = node.get("activation");
            if (parent == null || !parent.isTextual()
                    || style == null || !style.isTextual()
                    || activation == null || !activation.isNumber()) {
                continue; // an entry of an unknown shape is skipped, not fatal
            }
            try {
                styles.add(new StyleSuggestion(parent.asText(), style.asText(), activation.asDouble()));
            } catch (IllegalArgumentException ignored) {
                // non-finite activation or blank label: drop the entry, keep the sidecar
            }
        }
        Map<String, Object> heads = Map.of(); // reserved for future heads — empty in v1
        return new StyleSidecar(StyleSidecar.SCHEMA, sha.asText(), analysedAt, styles, heads);
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.debug("Could not delete temporary styles file {}: {}", file.getFileName(), e.toString());
        }
    }

    /**
     * This rejects only path escapes and the empty string; whitespace and other characters pass
     * and become part of the file name.
     */
    private static String checkId(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isEmpty() || value.contains("/") || value.contains("\\") || value.contains("..")) {
            throw new IllegalArgumentException(name + " must not contain a path separator or '..'");
        }
        return value;
    }

    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            // REPLACE_EXISTING lets a fresh analysis overwrite a stale one; without it a second
            // persist would fail.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // This fallback is not atomic and can fail part-way across file systems.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
