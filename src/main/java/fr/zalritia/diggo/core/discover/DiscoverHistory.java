/*
 * Keeps at most ten recent Discover searches as JSON files in one directory, each named after a
 * truncated SHA-256 of the normalized query. save turns per-source results into a versioned
 * document, writes it to a temporary file, moves it over the target and then prunes the oldest
 * files. list and load read the files back through read. Any file that fails to parse is deleted
 * by discard rather than reported. Ordering and pruning both depend on the savedAt value taken
 * from the injected clock. save is synchronized while list and load are not.
 */
package fr.zalritia.diggo.core.discover;

import fr.zalritia.diggo.lib.alternatives.AlternativeHit;
import fr.zalritia.diggo.lib.alternatives.AlternativeHitJson;
import fr.zalritia.diggo.lib.logging.DiggoLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Persistance privée, protégée et bornée des recherches « Découvrir ».
 *
 * <p>Chaque requête est identifiée par le hash SHA-256 tronqué de sa forme normalisée, ce qui évite
 * d'écrire le texte saisi dans le nom de fichier. Le contenu versionné contient l'ensemble des hits
 * utiles à la prévisualisation moteur, avec un statut explicite par source afin de distinguer une
 * liste vide volontaire d'un échec.</p>
 */
public final class DiscoverHistory {

    /** Nombre maximal de recherches conservées. */
    public static final int MAX_ENTRIES = 10;

    /**
     * read rejects any file whose schema field is not exactly this integer, so changing the value
     * causes every existing file to be discarded on its next read.
     */
    static final int SCHEMA = 1;
    static final String SUFFIX = ".discover.json";
    /**
     * Temporary files end with the same SUFFIX, so this prefix is what lets historyFiles skip
     * half-written files.
     */
    private static final String TMP_PREFIX = "tmp-";
    private static final Logger log = LoggerFactory.getLogger(DiscoverHistory.class);
    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    /** Résumé d'une recherche mémorisée. Le hash/le nom du fichier restent strictement interne. */
    public record Entry(String query, Instant savedAt) {
    }

    /** Recherche mémorisée, exploitable par l'API. */
    public record Stored(String query,
                         Instant savedAt,
                         Map<String, List<AlternativeHit>> hitsBySource) {
    }

    /**
     * The directory may not exist yet; save creates it, and historyFiles treats its absence as an
     * empty history.
     */
    private final Path dir;
    private final Clock clock;

    public DiscoverHistory(Path dir, Clock clock) {
        this.dir = Objects.requireNonNull(dir);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Liste les recherches conservées. Un filtre vide est une simple liste ; sinon, la sous-chaîne est
     * appliquée à la forme canonique des requêtes mémorisées.
     */
    public List<Entry> list(String filterText) {
        // An empty normalized filter skips filtering entirely, so every readable entry is listed.
        DiggoLog.enter(log, "list");
        String filter = DiscoverSearchService.normalize(filterText);
        List<Entry> out = new ArrayList<>();
        for (Path file : historyFiles()) {
            try {
                Stored stored = read(file);
                // Matching runs on the normalized stored query, so any difference that normalize
                // removes does not prevent a match.
                if (!filter.isEmpty()
                        && !DiscoverSearchService.normalize(stored.query()).contains(filter)) {
                    continue;
                }
                out.add(new Entry(stored.query(), stored.savedAt()));
            } catch (IOException | RuntimeException e) {
                // A corrupt or unparseable file is deleted here and the loop moves on, so one bad
                // entry never empties the whole list.
                discard(file, e);
            }
        }
        // The newest entries come first and the list is cut to MAX_ENTRIES; for example, 13
        // readable files left behind by a failed prune yield 10 entries. copyOf detaches the
        // result from the subList view.
        out.sort(Comparator.comparing(Entry::savedAt).reversed());
        List<Entry> limited = out.subList(0, Math.min(MAX_ENTRIES, out.size()));
        DiggoLog.exit(log, "list", limited.size());
        return List.copyOf(limited);
    }

    /** Charge uniquement une correspondance exacte sur la requête normalisée. */
    public Optional<Stored> load(String query) {
        DiggoLog.enter(log, "load");
        String normalized = DiscoverSearchService.normalize(query);
        if (normalized.isEmpty()) {
            return Optional.empty();
        }
        // The entry is located by hashing the normalized query, never by scanning the directory.
        Path file = dir.resolve(fileName(normalized));
        if (!Files.isRegularFile(file)) {
            log.debug("Discover history: no entry for a {} char query", normalized.length());
            return Optional.empty();
        }
        try {
            Stored stored = read(file);
            // The file name holds only 128 bits of the hash, so the stored query is normalized
            // again and compared; a mismatch counts as a miss and the file is kept.
            if (!DiscoverSearchService.normalize(stored.query()).equals(normalized)) {
                return Optional.empty();
            }
            log.debug("Discover history: entry found for a {} char query", normalized.length());
            return Optional.of(stored);
        } catch (IOException | RuntimeException e) {
            discard(file, e);
            return Optional.empty();
        } finally {
            // The exit is logged only on paths that reach the read, because the two earlier
            // returns sit outside the try.
            DiggoLog.exit(log, "load", "done");
        }
    }

    /**
     * Enregistre une recherche atomiquement puis applique le plafond. Les sources en erreur ne
     * sont jamais écrites ; si aucune source n'a de résultat OK, aucun fichier n'est créé.
     */
    public synchronized boolean save(String query,
                                     Map<String, DiscoverSearchService.SourceResult> results) {
        DiggoLog.enter(log, "save");
        long start = System.nanoTime();
        String normalized = DiscoverSearchService.normalize(query);
        // Normalized queries shorter than two characters, and null results, return false without
        // touching disk.
        if (normalized.length() < 2 || results == null) {
            return false;
        }
        Instant now = clock.instant();
        ObjectNode root = MAPPER.createObjectNode();
        root.put("schema", SCHEMA);
        // The trimmed text as typed is what gets stored; the normalized form is used only for the
        // hash and for comparisons.
        root.put("query", query.trim());
        root.put("savedAt", now.toString());
        ObjectNode sources = root.putObject("sources");
        int okSources = 0;
        int hitCount = 0;
        for (DiscoverSearchService.SourceResult result : results.values()) {
            // ERROR sources are left out completely, which is why read accepts only the OK and
            // EMPTY states.
            if (result.status() == DiscoverSearchService.Status.ERROR) {
                continue;
            }
            ObjectNode source = sources.putObject(result.sourceId());
            source.put("state", result.status().name());
            ArrayNode hits = source.putArray("hits");
            // An EMPTY source is written with an empty hits array, which records a deliberate
            // empty result; only OK sources add hits and count toward okSources.
            if (result.status() == DiscoverSearchService.Status.OK) {
                okSources++;
                for (DiscoverSearchService.DiscoverHit hit : result.hits()) {
                    hitCount++;
                    AlternativeHitJson.write(hits.addObject(), withoutPreview(hit.hit()));
                }
            }
        }
        // When every source is EMPTY or ERROR, okSources stays 0 and nothing is written.
        if (okSources == 0) {
            DiggoLog.exit(log, "save", false);
            return false;
        }

        Path target = dir.resolve(fileName(normalized));
        // The randomly named temp file is written in full first, so the target name never points
        // at a partial document.
        Path tmp = dir.resolve(TMP_PREFIX + UUID.randomUUID() + SUFFIX);
        try {
            Files.createDirectories(dir);
            Files.write(tmp, MAPPER.writeValueAsBytes(root));
            // An existing entry for the same normalized query is overwritten, which refreshes its
            // savedAt.
            moveReplacing(tmp, target);
            // Pruning runs after the move so the new entry is counted; being stamped with the
            // current instant, it normally sorts first and survives.
            int pruned = prune();
            long ms = (System.nanoTime() - start) / 1_000_000L;
            DiggoLog.info(log, DiggoLog.Kind.INDEX,
                    "Discover history: search saved ({} source(s), {} hit(s)) in {} ms, "
                            + "{} older removed",
                    okSources, hitCount, ms, pruned);
            DiggoLog.exit(log, "save", true);
            return true;
        } catch (IOException | RuntimeException e) {
            log.debug("Discover history: could not save: {}", e.getClass().getSimpleName());
            deleteQuietly(tmp);
            DiggoLog.exit(log, "save", false);
            return false;
        }
    }

    /** Garde uniquement les dix plus récentes. */
    private int prune() {
        // Every file is read again to obtain savedAt, so corrupt files are deleted here as a side
        // effect.
        List<Path> files = historyFiles();
        List<Map.Entry<Path, Instant>> dated = new ArrayList<>();
        for (Path file : files) {
            try {
                dated.add(Map.entry(file, read(file).savedAt()));
            } catch (IOException | RuntimeException e) {
                discard(file, e);
            }
        }
        // The sort is newest first, and every index from MAX_ENTRIES onward is deleted; with 12
        // files, indices 10 and 11 go and 2 is returned.
        dated.sort(Map.Entry.<Path, Instant>comparingByValue().reversed());
        int pruned = 0;
        for (int i = MAX_ENTRIES; i < dated.size(); i++) {
            deleteQuietly(dated.get(i).getKey());
            pruned++;
        }
        if (pruned > 0) {
            log.debug("Discover history: {} older entr(y/ies) removed", pruned);
        }
        return pruned;
    }

    private List<Path> historyFiles() {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // Files are kept only if they end with SUFFIX and lack TMP_PREFIX; a listing failure
        // yields an empty list instead of an error.
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> {
                String name = p.getFileName().toString();
                return name.endsWith(SUFFIX) && !name.startsWith(TMP_PREFIX);
            }).toList();
        } catch (IOException e) {
            log.debug("Discover history: could not list the directory: {}",
                    e.getClass().getSimpleName());
            return List.of();
        }
    }

    /**
     * Every structural problem surfaces as a RuntimeException (IllegalArgumentException here, or a
     * parse error from Instant.parse), which callers catch and pass to discard.
     */
    private static Stored read(Path file) throws IOException {
        JsonNode root = MAPPER.readTree(Files.readAllBytes(file));
        if (root == null || !root.isObject()) {
            throw new IllegalArgumentException("root is not an object");
        }
        JsonNode schema = root.get("schema");
        if (schema == null || !schema.isInt() || schema.asInt() != SCHEMA) {
            throw new IllegalArgumentException("unsupported schema");
        }
        String query = textOf(root, "query");
        Instant savedAt = Instant.parse(textOf(root, "savedAt"));
        JsonNode sourceNodes = root.get("sources");
        if (sourceNodes == null || !sourceNodes.isObject()) {
            throw new IllegalArgumentException("missing sources");
        }
        // A LinkedHashMap keeps sources in document order, which is the order in which save wrote
        // them.
        Map<String, List<AlternativeHit>> hitsBySource = new LinkedHashMap<>();
        for (var source : sourceNodes.properties()) {
            String state = textOf(source.getValue(), "state");
            if (!state.equals(DiscoverSearchService.Status.OK.name())
                    && !state.equals(DiscoverSearchService.Status.EMPTY.name())) {
                throw new IllegalArgumentException("unsupported state");
            }
            JsonNode hitNodes = source.getValue().get("hits");
            if (hitNodes == null || !hitNodes.isArray()) {
                throw new IllegalArgumentException("missing hits");
            }
            List<AlternativeHit> hits = new ArrayList<>();
            for (JsonNode hitNode : hitNodes) {
                hits.add(AlternativeHitJson.parse(hitNode));
            }
            hitsBySource.put(source.getKey(), List.copyOf(hits));
        }
        return new Stored(query, savedAt, hitsBySource);
    }

    /**
     * The field must exist and be a JSON string; a number or null is rejected like a missing
     * field.
     */
    private static String textOf(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || !value.isTextual()) {
            throw new IllegalArgumentException("missing " + field);
        }
        return value.asString();
    }

    private static void discard(Path file, Exception cause) {
        log.debug("Discover history: unreadable entry {} removed ({})",
                file.getFileName(), cause.getClass().getSimpleName());
        deleteQuietly(file);
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.debug("Discover history: could not delete {}", file.getFileName());
        }
    }

    /**
     * The atomic move is tried first; on file systems that do not support it, this falls back to a
     * plain replacing move.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String fileName(String normalized) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(normalized.getBytes(StandardCharsets.UTF_8));
            // The name uses 32 hex characters, the first 16 bytes of the digest, so the query text
            // never appears on disk as a file name.
            return HexFormat.of().formatHex(digest).substring(0, 32) + SUFFIX;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * Every field is copied by position except the ninth, which is passed as null so no preview
     * URL is persisted.
     */
    private static AlternativeHit withoutPreview(AlternativeHit hit) {
        // Recopie explicite du hit sans son URL de prévisualisation.
        return new AlternativeHit(hit.source(), hit.externalId(), hit.title(), hit.artist(),
                hit.durationSec(), hit.versionLabel(), hit.url(), hit.offers(),
                null, hit.coverUrl(), hit.score(), hit.year(), hit.confidence(), hit.sameTrack());
    }
}
