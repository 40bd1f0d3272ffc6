package fr.zalritia.diggo.core.timesaved;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Reads and writes the time saved file.
 *
 * <p>The file is rewritten whole at each change (atomic rename), never appended to.
 *
 * <p>A missing or unreadable file reads as "nothing counted yet": the counter restarts from
 * zero. Shared instance under {@link #get()}; {@link #init(Path)} lets a test or an embedder
 * place it at another file.
 */
public final class TimeSavedStore {

    /** System property overriding the default file. */
    public static final String FILE_PROPERTY = "diggo.timeSaved.file";

    private static final Logger log = LoggerFactory.getLogger(TimeSavedStore.class);

    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .build();

    private static final int VERSION = 1;

    /**
     * Volatile so that the double-checked creation in get() publishes a fully built store to other
     * threads.
     */
    private static volatile TimeSavedStore instance;

    private final Path path;

    /** The shared store, at its default place, created on first use. */
    public static TimeSavedStore get() {
        TimeSavedStore current = instance;
        if (current == null) {
            synchronized (TimeSavedStore.class) {
                current = instance;
                if (current == null) {
                    current = new TimeSavedStore(defaultPath());
                    instance = current;
                }
            }
        }
        return current;
    }

    /** Shared store used at another path than the default one. */
    public static void init(Path file) {
        // Replaces any instance already handed out; callers holding the old one keep using the old
        // file.
        instance = new TimeSavedStore(file);
    }

    /** Tests only: forget any instance ever created. */
    public static void resetForTests() {
        instance = null;
    }

    private static Path defaultPath() {
        String override = System.getProperty(FILE_PROPERTY);
        if (override != null && !override.isBlank()) {
            // A blank property falls back to the default file rather than producing an empty path.
            return Path.of(override.strip());
        }
        return DiggoPaths.timeSavedFile();
    }

    public TimeSavedStore(Path path) {
        this.path = path;
    }

    public Path path() {
        return path;
    }

    /** The persisted entries, empty when the file is missing or unreadable — never an error. */
    public List<TimeSavedEntry> load() {
        // A directory or a missing path reads as no entries, not as an error.
        if (!Files.isRegularFile(path)) {
            return List.of();
        }
        try {
            JsonNode root = MAPPER.readTree(path.toFile());
            JsonNode entries = root == null ? null : root.get("entries");
            if (entries == null || !entries.isArray()) {
                log.warn("Time saved file {} has no entries; starting again from zero", path);
                return List.of();
            }
            List<TimeSavedEntry> out = new ArrayList<>();
            for (JsonNode node : entries) {
                // A malformed entry is dropped on its own; the others still load.
                parse(node).ifPresent(out::add);
            }
            // The list returned cannot be modified; callers wanting to add must copy it.
            return List.copyOf(out);
        } catch (RuntimeException e) {
            log.warn("Ignoring unreadable time saved file {}; starting again from zero", path);
            log.debug("Time saved file parse error", e);
            return List.of();
        }
    }

    /** Rewrites the whole file, via an atomic rename. */
    public void save(List<TimeSavedEntry> entries) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        ObjectNode root = MAPPER.createObjectNode();
        root.put("version", VERSION);
        ArrayNode array = root.putArray("entries");
        for (TimeSavedEntry e : entries) {
            ObjectNode node = array.addObject();
            node.put("at", e.at().toString());
            node.put("action", e.action().id());
            node.put("count", e.count());
            node.put("seconds", e.seconds());
        }
        // The temporary file sits next to the target so the rename stays on the same file system,
        // which an atomic move needs.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            MAPPER.writeValue(temp.toFile(), root);
            try {
                Files.move(temp, path,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain replace where the file system refuses an atomic move.
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (JacksonException e) {
            throw new IOException("Could not write " + path, e);
        } finally {
            // After a successful move the temporary file is already gone; this only clears what a
            // failed write left.
            Files.deleteIfExists(temp);
        }
    }

    /** An entry that cannot be read back whole is skipped. */
    private static Optional<TimeSavedEntry> parse(JsonNode node) {
        if (node == null || !node.isObject()) {
            return Optional.empty();
        }
        JsonNode at = node.get("at");
        JsonNode action = node.get("action");
        JsonNode count = node.get("count");
        JsonNode seconds = node.get("seconds");
        if (at == null || action == null || count == null || seconds == null
                || !count.isIntegralNumber() || !seconds.isIntegralNumber()) {
            return Optional.empty();
        }
        Optional<TimeSavedAction> parsed = TimeSavedAction.fromId(action.asString());
        // Zero or negative counts and negative seconds are rejected, matching the rule that an
        // entry counts at least one occurrence.
        if (parsed.isEmpty() || count.asInt() <= 0 || seconds.asLong() < 0) {
            return Optional.empty();
        }
        try {
            return Optional.of(new TimeSavedEntry(Instant.parse(at.asString()),
                    parsed.get(), count.asInt(), seconds.asLong()));
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }
}
