package fr.zalritia.diggo.lib.pending;

import fr.zalritia.diggo.lib.enrich.id3.TagValues;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Journal of metadata edits saved in file tags only, waiting for the library
 * database to catch up (for instance until Rekordbox re-reads the tags). One
 * {@link PendingEdit} per (track, field); a later file-only edit of the same field
 * keeps the first base, since the database still holds it. Entries are removed
 * once the database holds the value.
 *
 * <p>The process-wide journal is {@link #current()}: in memory until the web
 * server {@link #bind binds} the one persisted at {@link #forDefaultLocation()}.
 */
public final class PendingFileEdits {

    private static final Logger log = LoggerFactory.getLogger(PendingFileEdits.class);

    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .build();

    /**
     * Starts as a memory-only journal. Volatile so that a journal installed by bind is seen by
     * every thread that calls current().
     */
    private static volatile PendingFileEdits current = new PendingFileEdits(null);

    /** Persisted file, or {@code null} for a journal kept in memory only. */
    private final Path file;
    /** track id → field → edit, in recording order. Guarded by {@code this}. */
    private final Map<String, Map<MetadataField, PendingEdit>> edits = new LinkedHashMap<>();

    /**
     * The file is loaded in the constructor, before the journal can be bound or shared.
     */
    PendingFileEdits(Path file) {
        this.file = file;
        if (file != null) {
            load();
        }
    }

    /** The process-wide journal. */
    public static PendingFileEdits current() {
        return current;
    }

    /** Makes {@code journal} the process-wide one and returns the one it replaces. */
    public static PendingFileEdits bind(PendingFileEdits journal) {
        PendingFileEdits previous = current;
        // Rejecting null keeps current() from ever returning null.
        current = Objects.requireNonNull(journal, "journal");
        return previous;
    }

    /** The journal persisted in the user's data folder ({@link DiggoPaths#pendingFileEditsFile()}). */
    public static PendingFileEdits forDefaultLocation() {
        return new PendingFileEdits(DiggoPaths.pendingFileEditsFile());
    }

    /**
     * True when two values of {@code field} are the same once normalised as tags compare them
     * (trimmed, NFC, blank as unset, BPM rounded); a non-numeric BPM compares as text.
     */
    public static boolean sameValue(MetadataField field, String a, String b) {
        return Objects.equals(canonical(field, a), canonical(field, b));
    }

    /**
     * Records that {@code value} was saved in the file for {@code field} while the database held
     * {@code base}. An entry already waiting for that field keeps its base.
     */
    public synchronized void record(String trackId, MetadataField field, String base, String value, Instant at) {
        // A LinkedHashMap keeps a field at the position of its first recording. Replacing its
        // value later does not move it.
        Map<MetadataField, PendingEdit> byField = edits.computeIfAbsent(trackId, k -> new LinkedHashMap<>());
        PendingEdit previous = byField.get(field);
        // Example: the database holds "A", the file gets "B", then "C". The entry becomes base
        // "A", value "C", since the database still holds "A".
        String keptBase = previous != null ? previous.base() : base;
        byField.put(field, new PendingEdit(trackId, field, keptBase, value, at));
        // Saving inside the lock serialises file writes, and each one holds a consistent snapshot.
        // Every change rewrites the whole file.
        save();
    }

    /** Drops the entry of {@code field} for the track, if any. */
    public synchronized void remove(String trackId, MetadataField field) {
        Map<MetadataField, PendingEdit> byField = edits.get(trackId);
        // Removing an absent entry writes nothing.
        if (byField == null || byField.remove(field) == null) {
            return;
        }
        // Empty per-track maps are dropped, so trackIds() and trackCount() count only tracks that
        // still have edits.
        if (byField.isEmpty()) {
            edits.remove(trackId);
        }
        save();
    }

    /** The edits waiting for the track, in recording order (empty when none). */
    public synchronized List<PendingEdit> of(String trackId) {
        Map<MetadataField, PendingEdit> byField = edits.get(trackId);
        return byField == null ? List.of() : List.copyOf(byField.values());
    }

    /** Ids of the tracks with at least one waiting edit (a copy, safe to iterate while removing). */
    public synchronized List<String> trackIds() {
        return List.copyOf(edits.keySet());
    }

    /** How many tracks have at least one waiting edit. */
    public synchronized int trackCount() {
        return edits.size();
    }

    private static String canonical(MetadataField field, String raw) {
        try {
            // Each side falls back on its own. A numeric BPM compared with a non-numeric one is
            // therefore normalised in two different ways.
            return TagValues.normalize(field, raw);
        } catch (NumberFormatException e) {
            return TagValues.normalize(MetadataField.TITLE, raw);
        }
    }

    private void load() {
        // A missing file means an empty journal, not an error.
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            List<PendingEdit> loaded = MAPPER.readValue(file.toFile(), new TypeReference<List<PendingEdit>>() {});
            // A file holding the JSON literal null reads back as null.
            if (loaded == null) {
                return;
            }
            for (PendingEdit e : loaded) {
                // Records without a track or field are dropped. A later record for the same track
                // and field replaces an earlier one.
                if (e != null && e.trackId() != null && e.field() != null) {
                    edits.computeIfAbsent(e.trackId(), k -> new LinkedHashMap<>()).put(e.field(), e);
                }
            }
        } catch (JacksonException e) {
            // An unreadable file leaves the journal empty, and the next save overwrites it.
            log.warn("Ignoring unreadable pending file edits {}", file);
            log.debug("Unreadable pending file edits {}", file, e);
        }
    }

    /** Writes the journal through a temporary file; a failure is logged, memory stays authoritative. */
    private void save() {
        // A memory-only journal never touches disk.
        if (file == null) {
            return;
        }
        List<PendingEdit> all = new ArrayList<>();
        edits.values().forEach(byField -> all.addAll(byField.values()));
        try {
            Files.createDirectories(file.getParent());
            // The temporary file sits beside the target so the move stays on one file system. A
            // crash during writing leaves the previous file intact.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            MAPPER.writeValue(temp.toFile(), all);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Where an atomic move is unavailable, a plain replace is used. A crash during
                // that move can lose the file.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | JacksonException e) {
            // Memory keeps the change, and the next successful save writes the whole journal
            // again.
            log.warn("Could not save pending file edits to {}: {}", file, e.toString());
        }
    }
}
