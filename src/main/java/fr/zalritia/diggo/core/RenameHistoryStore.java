/*
 * Keeps rename-apply reports as JSON files named "apply-" plus a local timestamp in one directory,
 * and holds at most five of them. save deletes the oldest files by modification time before
 * writing the new one. list reads the files back newest first, taking only the finish time and the
 * number of applied moves from each. Both rely on the same listFiles ordering, so any file that
 * matches the name pattern counts toward the limit.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.write.apply.MoveReport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * On-disk ring of {@link MoveReport} JSON exports (keep last 5).
 */
public class RenameHistoryStore {

    private static final int MAX_ENTRIES = 5;
    /**
     * Second precision in the system time zone; two saves within the same second get a numeric
     * suffix further down.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneId.systemDefault());

    private final Path historyDir;

    public RenameHistoryStore(Path historyDir) {
        this.historyDir = historyDir;
    }

    public static RenameHistoryStore defaultStore() {
        return new RenameHistoryStore(DiggoPaths.renamesDir());
    }

    public Path historyDir() {
        return historyDir;
    }

    /** Persists {@code report} and prunes older entries beyond {@value #MAX_ENTRIES}. */
    public void save(MoveReport report) {
        try {
            Files.createDirectories(historyDir);
            // Files come oldest first; trimming down to four before writing means, for example,
            // that 7 existing files lose 3 and the new one makes 5.
            List<Path> existing = listFiles();
            while (existing.size() >= MAX_ENTRIES) {
                Files.deleteIfExists(existing.remove(0));
            }
            // Falls back to the current time when the report has no finish time.
            Instant ts = report.finishedAt() != null ? report.finishedAt() : Instant.now();
            String base = "apply-" + TIMESTAMP.format(ts);
            Path out = historyDir.resolve(base + ".json");
            // Collisions get "-1", "-2" and so on appended, so an earlier file is never
            // overwritten.
            int seq = 0;
            while (Files.exists(out)) {
                seq++;
                out = historyDir.resolve(base + "-" + seq + ".json");
            }
            report.writeJson(out);
        } catch (IOException e) {
            // I/O failures from creating the directory, pruning or writing surface as unchecked
            // exceptions.
            throw new UncheckedIOException("Failed to save rename history", e);
        }
    }

    /** Most recent entries first. */
    public List<RenameHistoryEntry> list() {
        List<Path> files = listFiles();
        List<RenameHistoryEntry> entries = new ArrayList<>();
        // Walks the oldest-first list backwards to return the newest entries first.
        for (int i = files.size() - 1; i >= 0; i--) {
            entries.add(parse(files.get(i)));
        }
        return List.copyOf(entries);
    }

    private List<Path> listFiles() {
        // A missing directory means no history; nothing is created here.
        if (!Files.exists(historyDir)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(historyDir)) {
            // Only names starting with "apply-" and ending in ".json" count; other files in the
            // directory are ignored.
            return stream.filter(p -> p.getFileName().toString().startsWith("apply-")
                            && p.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparingLong(p -> {
                        try {
                            return Files.getLastModifiedTime(p).toMillis();
                        } catch (IOException e) {
                            // A file whose modification time cannot be read sorts as oldest, so it
                            // is pruned first.
                            return 0L;
                        }
                    }))
                    .collect(Collectors.toCollection(ArrayList::new));
        } catch (IOException e) {
            // A listing failure is treated as an empty history, so save then prunes nothing.
            return List.of();
        }
    }

    private RenameHistoryEntry parse(Path f) {
        try {
            ObjectMapper mapper = JsonMapper.builder().build();
            JsonNode root = mapper.readTree(f.toFile());
            // A missing finishedAt field falls back to the epoch.
            Instant appliedAt = Instant.parse(root.path("finishedAt").asText(Instant.EPOCH.toString()));
            // Counts the elements of the "applied" array; a missing field yields 0.
            int moveCount = root.path("applied").size();
            return new RenameHistoryEntry(f, appliedAt, moveCount);
        } catch (JacksonException e) {
            // Unparseable JSON yields an entry with epoch time and zero moves instead of failing
            // the whole listing.
            return new RenameHistoryEntry(f, Instant.EPOCH, 0);
        }
    }
}
