package fr.zalritia.diggo.lib.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes {@link GenreStats} from the library's genre list: orphans and
 * groups of similar genres. A pair present in the dismissal view
 * <b>never connects</b>.
 */
public class GenreStatsComputer {

    private final GenreSimilarityDetector detector = new GenreSimilarityDetector();

    /**
     * Compute genre stats for the given library without any dismissal
     * ({@link GenreDismissalView#NONE}).
     *
     * @param genres full set of genres present in the library, with
     *               {@link GenreInfo#trackCount()} already computed
     */
    public GenreStats compute(List<GenreInfo> genres) {
        return compute(genres, GenreDismissalView.NONE);
    }

    /**
     * Compute genre stats for the given library, respecting a
     * "not-the-same" dismissal {@link GenreDismissalView view}: a dismissed
     * pair never connects, no matter how close its names are.
     *
     * @param genres     full set of genres present in the library, with
     *                   {@link GenreInfo#trackCount()} already computed
     * @param dismissals read-only view of the genre dismissals
     *                   ({@code null} or {@link GenreDismissalView#NONE} = no
     *                   dismissal ⇒ identical to {@link #compute(List)})
     */
    public GenreStats compute(List<GenreInfo> genres, GenreDismissalView dismissals) {
        // A null view is normalised here so connectedComponents never has to check for null.
        GenreDismissalView view = dismissals == null ? GenreDismissalView.NONE : dismissals;
        List<GenreRecord> records = new ArrayList<>();
        int orphanCount = 0;

        // Compute components first (needed for the similarGroupId per record):
        // group similar names, then split each group into connected components
        // of genres whose pairs are not dismissed.
        List<String> names = genres.stream().map(GenreInfo::name).toList();
        // Grouping works on names. Genres that share a name are split back out through byName
        // below.
        List<Set<String>> nameGroups = detector.detectGroups(names);

        // Map name → list of candidates (could be >1 if two genres share the
        // same name). Insertion order preserved.
        Map<String, List<GenreInfo>> byName = new LinkedHashMap<>();
        for (GenreInfo g : genres) {
            // Duplicate names keep every genre, so two genres with one name can end up in the same
            // group.
            byName.computeIfAbsent(g.name(), k -> new ArrayList<>()).add(g);
        }

        List<Set<String>> similarGroups = new ArrayList<>();
        Map<String, Integer> idToGroupId = new HashMap<>();
        int groupId = 0;
        for (Set<String> nameGroup : nameGroups) {
            // Expand each name into the genres carrying it.
            List<GenreInfo> members = new ArrayList<>();
            for (String name : nameGroup) {
                List<GenreInfo> infos = byName.get(name);
                if (infos != null) {
                    members.addAll(infos);
                }
            }
            // A component is formed by non-dismissed links that can be followed in a chain. A
            // dismissed pair therefore still joins when a third genre links to both.
            for (Set<GenreInfo> component : connectedComponents(members, view)) {
                // A component of one member is not a similarity, so that genre keeps group id -1.
                if (component.size() < 2) {
                    continue;
                }
                // A set of names: two same-named genres in one component produce a single name in
                // the group.
                Set<String> namesInGroup = new LinkedHashSet<>();
                for (GenreInfo group : component) {
                    namesInGroup.add(group.name());
                    // Group ids are assigned only to kept components and stay in step with the
                    // index in similarGroups.
                    idToGroupId.put(group.id(), groupId);
                }
                similarGroups.add(namesInGroup);
                groupId++;
            }
        }

        for (GenreInfo genre : genres) {
            boolean isOrphan = genre.trackCount() == 0;
            if (isOrphan) {
                orphanCount++;
            }
            // Orphan status and similarity are independent; a genre can be both.
            int simGroupId = idToGroupId.getOrDefault(genre.id(), -1);
            records.add(new GenreRecord(genre.id(), genre.name(), genre.trackCount(), isOrphan, simGroupId));
        }

        return new GenreStats(records, orphanCount, similarGroups, genres.size());
    }

    /**
     * Undirected connected components of a graph over {@code members}: two
     * members are linked iff their pair is NOT in {@code dismissals}.
     */
    private static List<Set<GenreInfo>> connectedComponents(List<GenreInfo> members,
                                                            GenreDismissalView dismissals) {
        int n = members.size();
        if (n == 0) {
            return List.of();
        }
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        // Every pair is checked, which is O(n²) calls to isDismissed per name group.
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (!dismissals.isDismissed(members.get(i).id(), members.get(j).id())) {
                    union(parent, i, j);
                }
            }
        }
        // Components are keyed by root in first-seen order, so their order follows the member
        // order.
        Map<Integer, Set<GenreInfo>> components = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            int root = find(parent, i);
            components.computeIfAbsent(root, k -> new LinkedHashSet<>()).add(members.get(i));
        }
        return new ArrayList<>(components.values());
    }

    private static int find(int[] parent, int i) {
        // Recursive lookup with path compression.
        if (parent[i] != i) {
            // Recursion depth is bounded by the length of the tree, which is at most the group
            // size before compression.
            parent[i] = find(parent, parent[i]);
        }
        return parent[i];
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        if (ra != rb) {
            // The second root is attached under the first without ranking; correctness does not
            // depend on balance.
            parent[rb] = ra;
        }
    }
}
