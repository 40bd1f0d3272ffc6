package fr.zalritia.diggo.lib.exchange;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * L'instantané des titres d'une playlist exportée, sous
 * {@code {playlistId}.json} dans le dossier des instantanés — le référentiel
 * du diff des passes suivantes (les suppressions de l'expéditeur). Un
 * élément par titre (l'identité est le sha256).
 */
public final class BundleSnapshot {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private BundleSnapshot() {
    }

    /**
     * @return l'instantané enregistré, vide s'il n'existe pas encore
     *         (première passe)
     * @throws IOException if snapshot file cannot be read
     */
    public static List<BundleSnapshotEntry> load(String playlistId) throws IOException {
        return load(playlistId, DiggoPaths.bundleSnapshotsDir());
    }

    /**
     * The file name is the playlist id plus ".json" with no escaping, so the id must be usable as
     * a file name within snapshotDir.
     */
    public static List<BundleSnapshotEntry> load(String playlistId, Path snapshotDir) throws IOException {
        Path file = snapshotDir.resolve(playlistId + ".json");
        // A missing file means a first pass: no previous snapshot, so computeRemovals then reports
        // nothing removed.
        if (!Files.exists(file)) {
            return List.of();
        }
        return MAPPER.readValue(file.toFile(), new TypeReference<List<BundleSnapshotEntry>>() {
        });
    }

    /**
     * Sauvegarde l'instantané de la playlist.
     *
     * @throws IOException if the write fails
     */
    public static void save(String playlistId, List<BundleSnapshotEntry> entries) throws IOException {
        save(playlistId, entries, DiggoPaths.bundleSnapshotsDir());
    }

    static void save(String playlistId, List<BundleSnapshotEntry> entries, Path snapshotDir)
            throws IOException {
        // The directory is created on first save; later saves overwrite the whole file.
        Files.createDirectories(snapshotDir);
        MAPPER.writeValue(snapshotDir.resolve(playlistId + ".json").toFile(), entries);
    }

    /**
     * Les suppressions à embarquer dans la passe qui part : titres de
     * l'instantané précédent qui n'apparaissent plus dans la construction
     * courante. Comparaison en multiensemble — chaque exemplaire d'un sha256
     * en trop dans l'instantané précédent est déclaré supprimé.
     *
     * @param previous l'instantané de la construction précédente
     * @param current  l'instantané de la construction courante
     * @return les titres supprimés, dans l'ordre de l'instantané précédent
     */
    public static List<BundleRemoval> computeRemovals(List<BundleSnapshotEntry> previous,
                                                      List<BundleSnapshotEntry> current) {
        // Example: previous [A, A, B], current [A] gives counts {A=1}; the first A is matched, the
        // second A and B are reported removed.
        Map<String, Long> currentCounts = current.stream()
                .collect(Collectors.groupingBy(BundleSnapshotEntry::sha256, Collectors.counting()));
        Map<String, Long> consumed = new HashMap<>();
        List<BundleRemoval> removals = new ArrayList<>();
        for (BundleSnapshotEntry e : previous) {
            long available = currentCounts.getOrDefault(e.sha256(), 0L);
            long used = consumed.getOrDefault(e.sha256(), 0L);
            // Each current copy of a sha256 can match only one previous copy, so duplicates are
            // compared as a multiset and not just by presence.
            if (used < available) {
                consumed.merge(e.sha256(), 1L, Long::sum);
            } else {
                removals.add(new BundleRemoval(e.sha256(), e.title(), e.artist()));
            }
        }
        // Order follows previous; an empty previous always gives an empty result, and sha256s
        // present only in current are never listed.
        return removals;
    }
}
