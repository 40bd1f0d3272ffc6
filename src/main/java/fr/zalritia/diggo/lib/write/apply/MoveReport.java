/*
 * Holds the outcome of one rename apply and round-trips it through a JSON manifest. writeJson
 * builds a tree field by field: the header, then the applied moves, the failures and a drift
 * section, written indented. readJson parses that tree and refuses anything whose version is not 1
 * or whose kind differs. It then rebuilds the records through the text, path and instant helpers,
 * which turn absent or JSON-null fields into null. The manifest's own path is never written;
 * readJson fills appliedManifest with the path it was given.
 */
package fr.zalritia.diggo.lib.write.apply;

import fr.zalritia.diggo.lib.DiggoException;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Result of applying a {@code MovePlan}: the moves carried out ({@link #applied}),
 * the move that failed, if any ({@link #failed}), the preflight {@link #driftCheck},
 * the timing and batch size, and where the report, an undo manifest and the
 * database backup live (each {@code null} when there is none).
 *
 * <p>Persisted as JSON by {@link #writeJson} ({@code kind: "diggo-rename-report"},
 * {@code version: 1}) so that the rename history can list it and an undo can
 * {@link #readJson read it back}.
 */
public record MoveReport(Path appliedManifest,
                         Path undoManifest,
                         Path backupPath,
                         Instant startedAt,
                         Instant finishedAt,
                         int batchSize,
                         List<AppliedMove> applied,
                         List<ApplyFailure> failed,
                         DriftCheck driftCheck) {

    /**
     * Written on every manifest and required on read, so another JSON file with a matching version
     * is still refused.
     */
    private static final String KIND = "diggo-rename-report";

    /** True when no move failed. */
    public boolean isFullSuccess() {
        // Drift entries are not looked at, so a report with drift but no failed move still counts
        // as a full success.
        return failed.isEmpty();
    }

    /** Writes the report as a JSON manifest at {@code out}. */
    public void writeJson(Path out) {
        ObjectMapper mapper = JsonMapper.builder().enable(SerializationFeature.INDENT_OUTPUT).build();
        ObjectNode root = mapper.createObjectNode();
        root.put("version", 1);
        root.put("kind", KIND);
        putPath(root, "undoManifest", undoManifest);
        putPath(root, "backupPath", backupPath);
        // Instant.toString gives the ISO-8601 form that Instant.parse in instant() reads back; a
        // missing timestamp is written as JSON null.
        root.put("startedAt", startedAt != null ? startedAt.toString() : null);
        root.put("finishedAt", finishedAt != null ? finishedAt.toString() : null);
        root.put("batchSize", batchSize);

        ArrayNode appliedNode = root.putArray("applied");
        for (AppliedMove m : applied) {
            ObjectNode n = appliedNode.addObject();
            n.put("trackId", m.trackId());
            n.put("uuid", m.uuid());
            // Unlike failures, applied moves write source and target without a null check, so
            // every AppliedMove needs both paths here.
            n.put("source", m.source().toString());
            n.put("target", m.target().toString());
            n.put("originalFolderPath", m.originalFolderPath());
            n.put("originalUsn", m.originalUsn());
        }
        ArrayNode failedNode = root.putArray("failed");
        for (ApplyFailure f : failed) {
            ObjectNode n = failedNode.addObject();
            n.put("trackId", f.trackId());
            putPath(n, "source", f.source());
            putPath(n, "target", f.target());
            // Stored by constant name and read back with valueOf, so renaming a Phase constant
            // makes older reports unreadable.
            n.put("phase", f.phase().name());
            n.put("message", f.message());
        }
        ObjectNode drift = root.putObject("drift");
        // With no drift check, the section is still written with checked 0 and an empty entries
        // array.
        drift.put("checked", driftCheck != null ? driftCheck.checked() : 0);
        ArrayNode entries = drift.putArray("entries");
        if (driftCheck != null) {
            for (DriftEntry e : driftCheck.entries()) {
                ObjectNode n = entries.addObject();
                n.put("trackId", e.trackId());
                n.put("uuid", e.uuid());
                n.put("kind", e.kind().name());
                n.put("expected", e.expected());
                n.put("actual", e.actual());
            }
        }
        try {
            // Jackson failures are rethrown as DiggoException naming the output path.
            mapper.writeValue(out.toFile(), root);
        } catch (JacksonException e) {
            throw new DiggoException("Failed to write rename report to " + out + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads a report written by {@link #writeJson}; its {@link #appliedManifest} is
     * {@code manifest} itself.
     *
     * @throws DiggoException on unreadable JSON or a wrong version/kind
     */
    public static MoveReport readJson(Path manifest) {
        JsonNode root;
        try {
            root = JsonMapper.builder().build().readTree(manifest.toFile());
        } catch (JacksonException e) {
            throw new DiggoException("Failed to read rename report at " + manifest + ": " + e.getMessage(), e);
        }
        // A missing version reads as -1 and is rejected, rather than passing as 0.
        int version = root.path("version").asInt(-1);
        if (version != 1 || !KIND.equals(root.path("kind").asText(""))) {
            throw new DiggoException("Not a rename report (version " + version + ", kind \""
                    + root.path("kind").asText("") + "\"): " + manifest);
        }
        List<AppliedMove> applied = new ArrayList<>();
        // path() on an absent array yields a missing node that iterates as empty, so a report
        // without applied gives an empty list.
        for (JsonNode n : root.path("applied")) {
            applied.add(new AppliedMove(text(n, "trackId"), text(n, "uuid"),
                    Path.of(n.path("source").asText()), Path.of(n.path("target").asText()),
                    text(n, "originalFolderPath"), n.path("originalUsn").asInt(0)));
        }
        List<ApplyFailure> failed = new ArrayList<>();
        for (JsonNode n : root.path("failed")) {
            // A missing phase falls back to FILE_MOVE; an unknown name makes valueOf throw
            // IllegalArgumentException.
            failed.add(new ApplyFailure(text(n, "trackId"), path(n, "source"), path(n, "target"),
                    ApplyFailure.Phase.valueOf(n.path("phase").asText(ApplyFailure.Phase.FILE_MOVE.name())),
                    text(n, "message")));
        }
        List<DriftEntry> entries = new ArrayList<>();
        JsonNode drift = root.path("drift");
        for (JsonNode n : drift.path("entries")) {
            // Kind has no fallback: a missing kind reads as an empty string, which valueOf rejects
            // with IllegalArgumentException.
            entries.add(new DriftEntry(text(n, "trackId"), text(n, "uuid"),
                    DriftEntry.Kind.valueOf(n.path("kind").asText()), text(n, "expected"), text(n, "actual")));
        }
        // When drift.checked is absent, checked defaults to the number of applied moves; a report
        // with 3 applied moves and no count reads back with checked 3.
        return new MoveReport(manifest, path(root, "undoManifest"), path(root, "backupPath"),
                instant(root, "startedAt"), instant(root, "finishedAt"), root.path("batchSize").asInt(0),
                List.copyOf(applied), List.copyOf(failed),
                new DriftCheck(entries, drift.path("checked").asInt(applied.size())));
    }

    private static void putPath(ObjectNode n, String field, Path value) {
        n.put(field, value != null ? value.toString() : null);
    }

    private static String text(JsonNode n, String field) {
        JsonNode v = n.get(field);
        // An explicit JSON null counts as absent, so fields that putPath or put wrote as null come
        // back as Java null.
        return v != null && !v.isNull() ? v.asText() : null;
    }

    private static Path path(JsonNode n, String field) {
        String s = text(n, field);
        return s != null ? Path.of(s) : null;
    }

    private static Instant instant(JsonNode n, String field) {
        String s = text(n, field);
        return s != null ? Instant.parse(s) : null;
    }
}
