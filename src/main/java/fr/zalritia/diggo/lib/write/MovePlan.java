package fr.zalritia.diggo.lib.write;

import fr.zalritia.diggo.lib.DiggoException;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * A reviewable plan of file moves: the {@link MoveOperation}s, the tracks
 * {@link SkippedTrack skipped} and why, and {@link Collision}s — targets
 * claimed by more than one track or already occupied on disk. It is
 * persisted by {@link #writeJson} and {@link #readJson read back} later;
 * collisions and skips are recorded, never resolved.
 */
public record MovePlan(String template,
                       Path root,
                       Instant generatedAt,
                       List<MoveOperation> moves,
                       List<SkippedTrack> skipped,
                       List<Collision> collisions) {

    /**
     * Keeps only the moves whose trackId is in {@code allowedTrackIds},
     * moving the excess into {@link #skipped skipped}
     * ({@link SkipReason#OVER_SYNC_QUOTA}), appended after the existing skips.
     * Collisions are re-filtered: an excluded mover vanishes from its
     * collision, and a collision is kept only while a kept mover still
     * targets it.
     */
    public MovePlan restrictedTo(Collection<String> allowedTrackIds) {
        // Copied into a HashSet so each membership test is constant time; duplicate ids in the
        // argument are harmless.
        Set<String> allowed = new HashSet<>(allowedTrackIds);
        List<MoveOperation> kept = new ArrayList<>();
        List<MoveOperation> dropped = new ArrayList<>();
        for (MoveOperation op : moves) {
            (allowed.contains(op.trackId()) ? kept : dropped).add(op);
        }
        // Existing skips come first and quota skips follow in move order, so a plan restricted
        // twice never loses its earlier reasons.
        List<SkippedTrack> newSkipped = new ArrayList<>(skipped);
        for (MoveOperation op : dropped) {
            newSkipped.add(new SkippedTrack(op.trackId(), op.title(),
                    SkipReason.OVER_SYNC_QUOTA, "free Rekordbox sync allowance used up"));
        }
        List<Collision> newCollisions = new ArrayList<>();
        for (Collision collision : collisions) {
            List<String> remaining = new ArrayList<>();
            for (String id : collision.trackIds()) {
                // Only an excluded mover bound for THIS target leaves its
                // collision; a pre-existing occupant stays on any target.
                boolean droppedMoverOfThisTarget = dropped.stream().anyMatch(mover ->
                        mover.trackId().equals(id) && mover.target().equals(collision.target()));
                if (!droppedMoverOfThisTarget) {
                    remaining.add(id);
                }
            }
            // Keep the cluster while a kept mover still targets it and it
            // still names two or more tracks, or when it was a single mover
            // onto an existing file to begin with.
            boolean hasKeptMover = kept.stream().anyMatch(mover ->
                    mover.target().equals(collision.target()) && remaining.contains(mover.trackId()));
            // Example: movers A and B onto one target, with B excluded, leaves [A], so the
            // collision is gone. A lone mover onto an existing file started with size one and is
            // kept while it is still allowed.
            if (hasKeptMover && (remaining.size() > 1 || collision.trackIds().size() == 1)) {
                newCollisions.add(new Collision(collision.target(), List.copyOf(remaining)));
            }
        }
        // Every list is copied, so the restricted plan shares no mutable state with the caller.
        return new MovePlan(template, root, generatedAt, List.copyOf(kept),
                List.copyOf(newSkipped), List.copyOf(newCollisions));
    }

    /** True iff the plan has no collisions. */
    public boolean isClean() {
        return collisions.isEmpty();
    }

    /**
     * Collisions are not counted separately, because every colliding track is already in moves.
     */
    public int totalTracksConsidered() {
        return moves.size() + skipped.size();
    }

    /** Counts of skipped tracks, one entry per {@link SkipReason}. */
    public Map<SkipReason, Long> skipsByReason() {
        return skipped.stream().collect(Collectors.groupingBy(SkippedTrack::reason, Collectors.counting()));
    }

    /**
     * Serializes the plan to a JSON manifest at {@code out}
     * ({@code kind: "diggo-rename-plan"}, {@code version: 1}): summary counts,
     * then the move / skipped / collision arrays. Read back by {@link #readJson}.
     */
    public void writeJson(Path out) {
        // ISO text is written for dates, but generatedAt is stored by its own toString, which
        // Instant.parse reads back in readJson.
        ObjectMapper mapper = JsonMapper.builder()
                .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
                .enable(SerializationFeature.INDENT_OUTPUT)
                .build();
        ObjectNode root = mapper.createObjectNode();
        // readJson rejects any manifest whose version is not 1 or whose kind differs, so a change
        // to either marker must be made in both methods.
        root.put("version", 1);
        root.put("kind", "diggo-rename-plan");
        root.put("template", template);
        root.put("root", this.root.toString());
        root.put("generatedAt", generatedAt.toString());

        ObjectNode summary = root.putObject("summary");
        summary.put("total", totalTracksConsidered());
        summary.put("planned", moves.size());
        summary.put("skipped", skipped.size());
        summary.put("collisions", collisions.size());

        ArrayNode movesNode = root.putArray("moves");
        for (MoveOperation op : moves) {
            ObjectNode n = movesNode.addObject();
            n.put("trackId", op.trackId());
            n.put("uuid", op.uuid());
            n.put("source", op.source().toString());
            n.put("target", op.target().toString());
            // Null title and artist are left out instead of written as JSON null; optionalText
            // maps both shapes back to null.
            if (op.title() != null) n.put("title", op.title());
            if (op.artist() != null) n.put("artist", op.artist());
        }

        ArrayNode skippedNode = root.putArray("skipped");
        for (SkippedTrack s : skipped) {
            ObjectNode n = skippedNode.addObject();
            n.put("trackId", s.trackId());
            // A null title or detail is written as JSON null, and readJson's asText turns it into
            // a string rather than null, so a round trip is not exact.
            n.put("title", s.title());
            n.put("reason", s.reason().name());
            n.put("detail", s.detail());
        }

        ArrayNode collisionsNode = root.putArray("collisions");
        for (Collision c : collisions) {
            ObjectNode n = collisionsNode.addObject();
            n.put("target", c.target().toString());
            ArrayNode ids = n.putArray("trackIds");
            c.trackIds().forEach(ids::add);
        }

        try {
            // Only JacksonException is wrapped; a failure writing the file surfaces through
            // Jackson's own exception.
            mapper.writeValue(out.toFile(), root);
        } catch (JacksonException e) {
            throw new DiggoException(
                    "Failed to write manifest to " + out + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads a manifest previously produced by {@link #writeJson} back into a plan,
     * validating the {@code version} and {@code kind} markers.
     *
     * @throws fr.zalritia.diggo.lib.DiggoException on unreadable JSON or wrong version/kind
     */
    public static MovePlan readJson(Path manifest) {
        ObjectMapper mapper = JsonMapper.builder()
                .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS).build();
        JsonNode root;
        try {
            root = mapper.readTree(manifest.toFile());
        } catch (JacksonException e) {
            throw new DiggoException(
                    "Failed to read manifest at " + manifest + ": " + e.getMessage(), e);
        }
        // A missing or non-numeric version reads as -1 and fails the check with a clear message.
        int version = root.path("version").asInt(-1);
        if (version != 1) {
            throw new DiggoException("Unsupported manifest version " + version
                    + " (expected 1) in " + manifest);
        }
        String kind = root.path("kind").asText("");
        if (!"diggo-rename-plan".equals(kind)) {
            throw new DiggoException("Unexpected manifest kind \"" + kind
                    + "\" (expected \"diggo-rename-plan\") in " + manifest);
        }

        String template = root.path("template").asText();
        Path planRoot = Path.of(root.path("root").asText());
        Instant generated = Instant.parse(root.path("generatedAt").asText());

        List<MoveOperation> moves = new ArrayList<>();
        // A missing array reads as an empty one, since path() yields a missing node that iterates
        // over nothing.
        for (JsonNode n : root.path("moves")) {
            moves.add(new MoveOperation(n.path("trackId").asText(), n.path("uuid").asText(),
                    Path.of(n.path("source").asText()), Path.of(n.path("target").asText()),
                    optionalText(n, "title"), optionalText(n, "artist")));
        }
        List<SkippedTrack> skipped = new ArrayList<>();
        for (JsonNode n : root.path("skipped")) {
            skipped.add(new SkippedTrack(n.path("trackId").asText(), n.path("title").asText(),
                    SkipReason.valueOf(n.path("reason").asText()), n.path("detail").asText()));
        }
        List<Collision> collisions = new ArrayList<>();
        for (JsonNode n : root.path("collisions")) {
            List<String> ids = new ArrayList<>();
            for (JsonNode id : n.path("trackIds")) {
                ids.add(id.asText());
            }
            collisions.add(new Collision(Path.of(n.path("target").asText()), ids));
        }
        // Lists read back stay mutable, unlike those from MovePlanner.plan or restrictedTo.
        return new MovePlan(template, planRoot, generated, moves, skipped, collisions);
    }

    private static String optionalText(JsonNode n, String field) {
        JsonNode v = n.get(field);
        // A null JSON value, an absent field and a missing node all become null.
        return (v != null && !v.isNull() && !v.isMissingNode()) ? v.asText() : null;
    }
}
