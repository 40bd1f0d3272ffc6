package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.Artist;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups library artists that likely refer to the same person or act by comparing display names
 * and {@linkplain ArtistNameSimilarity normalized keys}.
 *
 * <p>Fuzzy matching is split into two passes: an O(N) exact-key pass that clusters identical
 * {@linkplain ArtistNameSimilarity#normalize normalized} names ({@link ArtistCluster.Confidence#HIGH}),
 * and a pairwise {@link ArtistNameSimilarity#matches} pass restricted to the remaining artists
 * ({@link ArtistCluster.Confidence#MEDIUM} / {@link ArtistCluster.Confidence#LOW}). Pairwise matching
 * is additionally bucketed by a short {@linkplain #blockKey block prefix} so it runs in roughly
 * O(N + Σ|bucket|²) instead of the naive O(N²) over the whole library.
 */
public final class SimilarArtistGrouper {

    /** Length of the normalized-name prefix used to bucket strings before pairwise matching. */
    static final int FUZZY_BLOCK_PREFIX = 4;

    private SimilarArtistGrouper() {
    }

    /**
     * Convenience overload with no progress reporting that reads dismissals from
     * ArtistDismissalStore.
     */
    public static List<ArtistCluster> findGroups(List<Artist> artists, Map<String, Integer> trackCountByArtistId) {
        return findGroups(artists, trackCountByArtistId, ProgressListener.NONE, ArtistDismissalStore.get());
    }

    /**
     * Same as {@link #findGroups(List, Map)} but pairs the user has dismissed are never linked
     * directly when building clusters.
     */
    public static List<ArtistCluster> findGroups(List<Artist> artists,
                                                 Map<String, Integer> trackCountByArtistId,
                                                 ArtistDismissalView dismissals) {
        return findGroups(artists, trackCountByArtistId, ProgressListener.NONE, dismissals);
    }

    /**
     * Reports coarse progress while detecting duplicate artist groups
     * (see {@link #findGroups(List, Map, ProgressListener)}).
     */
    @FunctionalInterface
    public interface ProgressListener {
        ProgressListener NONE = (phase, index, total) -> {
        };

        /**
         * @param phase {@code "key"} (exact-key pass), {@code "fuzzy"} (pairwise pass) or
         *              {@code "article"} (leading-article pass)
         * @param index number of items processed so far within {@code phase}
         * @param total  total number of items for {@code phase}
         */
        void onProgress(String phase, int index, int total);
    }

    public static List<ArtistCluster> findGroups(List<Artist> artists,
                                                 Map<String, Integer> trackCountByArtistId,
                                                 ProgressListener listener) {
        return findGroups(artists, trackCountByArtistId, listener, ArtistDismissalStore.get());
    }

    /**
     * Runs three passes in a fixed order: exact key, then fuzzy, then leading article. Pass 2 only
     * sees artists that pass 1 left ungrouped, and pass 3 folds its matches into clusters the
     * first two passes already produced. Artists with zero tracks, or with no entry in the count
     * map, are dropped before any pass runs.
     */
    public static List<ArtistCluster> findGroups(List<Artist> artists,
                                                 Map<String, Integer> trackCountByArtistId,
                                                 ProgressListener listener,
                                                 ArtistDismissalView dismissals) {
        // Null listener or null dismissals fall back to no-op views, so the passes below never
        // need null checks.
        ProgressListener progress = listener != null ? listener : ProgressListener.NONE;
        ArtistDismissalView skipped = dismissals != null ? dismissals : ArtistDismissalView.NONE;
        // Ignore artists without any track.
        List<Artist> eligible = artists.stream()
                .filter(a -> trackCountByArtistId.getOrDefault(a.id(), 0) >= 1)
                .toList();
        String[] folded = new String[eligible.size()];
        for (int i = 0; i < eligible.size(); i++) {
            folded[i] = ArtistNameSimilarity.normalize(eligible.get(i).name());
        }
        List<ArtistCluster> result = new ArrayList<>();
        boolean[] grouped = new boolean[eligible.size()];

        // Pass 1 — exact normalized-key clusters (HIGH). Group artists sharing a folded key via the
        // connected components of the non-dismissed pairs, so dismissed pairs are never linked directly.
        progress.onProgress("key", 0, Math.max(eligible.size(), 1));
        // LinkedHashMap keeps the first-seen order of keys, so the clusters come out in a stable
        // order that follows the input list.
        Map<String, List<Integer>> byKey = new LinkedHashMap<>();
        for (int i = 0; i < eligible.size(); i++) {
            byKey.computeIfAbsent(folded[i], k -> new ArrayList<>()).add(i);
        }
        for (List<Integer> indices : byKey.values()) {
            if (indices.size() < 2) {
                continue;
            }
            // One key can yield several clusters: if A–B is dismissed but C links to both, all
            // three end up in one component. A and B are only kept apart when nothing else
            // connects them.
            for (List<Integer> component : connectedComponents(eligible, indices, skipped)) {
                result.add(cluster(eligible, trackCountByArtistId, component, ArtistCluster.Confidence.HIGH));
                // The grouped flags keep every artist placed here out of the fuzzy pass, so an
                // artist never appears in both a HIGH and a MEDIUM/LOW cluster.
                component.forEach(i -> grouped[i] = true);
            }
        }
        progress.onProgress("key", eligible.size(), Math.max(eligible.size(), 1));

        // Pass 2 — fuzzy clusters (MEDIUM/LOW) over the still-ungrouped artists, bucketed by prefix.
        Map<String, List<Integer>> byBlock = new LinkedHashMap<>();
        for (int i = 0; i < eligible.size(); i++) {
            if (grouped[i]) {
                continue;
            }
            // Folded names of five characters or fewer skip fuzzy matching entirely. Short names
            // produce too many near matches, and such artists can only be grouped by an exact key.
            if (folded[i].length() <= 5) {
                continue;
            }
            byBlock.computeIfAbsent(blockKey(folded[i]), k -> new ArrayList<>()).add(i);
        }
        int fuzzySeen = 0;
        // Singleton buckets count toward the total and are added to fuzzySeen at line 125, so the
        // progress count still reaches the total even though those artists are never compared.
        int fuzzyTotal = Math.max(byBlock.values().stream().mapToInt(List::size).sum(), 1);
        // Reports about 50 times over the pass. For example, a total of 1000 gives a step of 20,
        // and a total under 50 gives a step of 1.
        int fuzzyStep = Math.max(1, fuzzyTotal / 50);
        boolean[] fuzzyGrouped = new boolean[eligible.size()];
        for (List<Integer> bucket : byBlock.values()) {
            if (bucket.size() < 2) {
                fuzzySeen += bucket.size();
                continue;
            }
            // The grouping is greedy: each ungrouped artist collects every later ungrouped match
            // in the bucket. Matching is not made transitive, so the result depends on bucket
            // order and a cluster can hold two artists that do not match each other directly.
            for (int a = 0; a < bucket.size(); a++) {
                fuzzySeen++;
                if (fuzzySeen % fuzzyStep == 0 || fuzzySeen == fuzzyTotal) {
                    progress.onProgress("fuzzy", fuzzySeen, fuzzyTotal);
                }
                int leftIdx = bucket.get(a);
                // fuzzyGrouped is separate from grouped because pass 1 artists never reach these
                // buckets; it only tracks who was claimed earlier within this pass.
                if (fuzzyGrouped[leftIdx]) {
                    continue;
                }
                List<Integer> cluster = new ArrayList<>();
                cluster.add(leftIdx);
                Artist left = eligible.get(leftIdx);
                for (int b = a + 1; b < bucket.size(); b++) {
                    int j = bucket.get(b);
                    if (fuzzyGrouped[j]) {
                        continue;
                    }
                    if (ArtistNameSimilarity.matches(left.name(), eligible.get(j).name()) && !skipped.isDismissed(left.id(), eligible.get(j).id())) {
                        cluster.add(j);
                        fuzzyGrouped[j] = true;
                    }
                }
                if (cluster.size() >= 2) {
                    // The left artist is marked only when a cluster actually forms. An unmatched
                    // artist stays available to be picked up as a right-hand match later.
                    fuzzyGrouped[leftIdx] = true;
                    List<ArtistCluster.Variant> variants = variants(eligible, trackCountByArtistId, cluster);
                    // This compares every ordered pair, both (a,b) and (b,a), so its cost is
                    // quadratic in cluster size. orElse(1.0) cannot be reached because a cluster
                    // here has at least two variants.
                    double minRatio = variants.stream()
                            .flatMap(v1 -> variants.stream()
                                    .filter(v2 -> !v1.artist().id().equals(v2.artist().id()))
                                    .map(v2 -> ArtistNameSimilarity.ratio(v1.artist().name(), v2.artist().name())))
                            .mapToDouble(Double::doubleValue)
                            .min()
                            .orElse(1.0);
                    // The weakest pair decides: below the ratio threshold the cluster is marked LOW.
                    ArtistCluster.Confidence conf = minRatio >= 0.92
                            ? ArtistCluster.Confidence.MEDIUM
                            : ArtistCluster.Confidence.LOW;
                    result.add(new ArtistCluster(variants, conf));
                }
            }
        }
        progress.onProgress("fuzzy", fuzzyTotal, fuzzyTotal);
        // Pass 3 — leading-article variants ("The Doors" / "Doors"), bucketed by the
        // article-stripped key so names with distinct folded keys can still be grouped.
        applyLeadingArticlePass(eligible, folded, trackCountByArtistId, skipped, result, progress);
        // Returns an unmodifiable copy, so callers cannot change the internal list.
        return List.copyOf(result);
    }

    /**
     * Groups artists sharing an {@linkplain ArtistNameSimilarity#articleKey article-stripped key}.
     * A bucket of ≥ 2 artists is split into connected components of the non-dismissed pairs, as
     * in pass 1. Components whose folded keys are all equal were already handled (HIGH) by pass 1
     * and are skipped. Each remaining component is merged with any cluster(s) it already touches
     * into one cluster, so a row never holds the same artist twice.
     */
    private static void applyLeadingArticlePass(List<Artist> eligible, String[] folded,
                                                Map<String, Integer> trackCountByArtistId,
                                                ArtistDismissalView skipped, List<ArtistCluster> result,
                                                ProgressListener progress) {
        // Maps artist ids back to eligible indices so that variants from existing clusters can be
        // merged by index.
        Map<String, Integer> indexById = new HashMap<>();
        Map<String, List<Integer>> byArticle = new LinkedHashMap<>();
        for (int i = 0; i < eligible.size(); i++) {
            indexById.put(eligible.get(i).id(), i);
            String key = ArtistNameSimilarity.articleKey(eligible.get(i).name());
            // Same rule as the fuzzy pass: article-stripped keys of five characters or fewer are
            // not bucketed.
            if (key.length() > 5) {
                byArticle.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
            }
        }
        // Progress here counts buckets, not artists, unlike the fuzzy pass.
        int articleTotal = Math.max(byArticle.size(), 1);
        int articleStep = Math.max(1, articleTotal / 50);
        int articleSeen = 0;
        progress.onProgress("article", 0, articleTotal);
        for (List<Integer> bucket : byArticle.values()) {
            articleSeen++;
            if (articleSeen % articleStep == 0 || articleSeen == articleTotal) {
                progress.onProgress("article", articleSeen, articleTotal);
            }
            if (bucket.size() < 2) {
                continue;
            }
            for (List<Integer> component : connectedComponents(eligible, bucket, skipped)) {
                // If every member shares one folded key, pass 1 already produced this exact
                // cluster as HIGH, and merging again would downgrade it to MEDIUM.
                if (component.size() < 2 || sameFoldedKey(folded, component)) {
                    continue;
                }
                mergeArticleComponent(eligible, trackCountByArtistId, indexById, component, result);
            }
        }
        progress.onProgress("article", articleTotal, articleTotal);
    }

    /**
     * The component is non-empty here because callers only pass components of size two or more.
     */
    private static boolean sameFoldedKey(String[] folded, List<Integer> component) {
        String first = folded[component.get(0)];
        for (int i = 1; i < component.size(); i++) {
            if (!first.equals(folded[component.get(i)])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a leading-article {@code component} to {@code result}, first folding in any existing
     * cluster(s) it touches so each artist lands in exactly one merged row. The merged cluster
     * takes {@link ArtistCluster.Confidence#MEDIUM} confidence, or
     * {@link ArtistCluster.Confidence#LOW} if any folded-in cluster was LOW.
     */
    private static void mergeArticleComponent(List<Artist> eligible, Map<String, Integer> trackCountByArtistId,
                                              Map<String, Integer> indexById, List<Integer> component,
                                              List<ArtistCluster> result) {
        // LinkedHashSet removes duplicates when several component members fall in the same
        // existing cluster, so that cluster is folded in only once.
        Set<ArtistCluster> existing = new LinkedHashSet<>();
        for (int idx : component) {
            ArtistCluster found = clusterContaining(result, eligible.get(idx).id());
            if (found != null) {
                existing.add(found);
            }
        }
        List<Integer> union = new ArrayList<>(component);
        Set<Integer> seen = new HashSet<>(component);
        for (ArtistCluster cluster : existing) {
            for (ArtistCluster.Variant variant : cluster.variants()) {
                Integer i = indexById.get(variant.artist().id());
                // seen.add stops an artist that is both in the component and in an existing
                // cluster from being added twice.
                if (i != null && seen.add(i)) {
                    union.add(i);
                }
            }
        }
        // Any merge touching a HIGH cluster is lowered to MEDIUM, because the article link is
        // weaker than an exact key match.
        ArtistCluster.Confidence conf = ArtistCluster.Confidence.MEDIUM;
        for (ArtistCluster cluster : existing) {
            if (cluster.confidence() == ArtistCluster.Confidence.LOW) {
                conf = ArtistCluster.Confidence.LOW;
            }
        }
        // This removes by equality on ArtistCluster and runs before the add, so the merged row
        // replaces the rows it absorbed instead of sitting beside them.
        result.removeAll(existing);
        result.add(cluster(eligible, trackCountByArtistId, union, conf));
    }

    /**
     * Linear scan over the result, so the article pass costs roughly O(component × clusters).
     * Returns the first match, relying on each artist appearing in at most one cluster.
     */
    private static ArtistCluster clusterContaining(List<ArtistCluster> result, String artistId) {
        for (ArtistCluster cluster : result) {
            if (cluster.variants().stream().anyMatch(v -> v.artist().id().equals(artistId))) {
                return cluster;
            }
        }
        return null;
    }

    private static ArtistCluster cluster(List<Artist> eligible, Map<String, Integer> trackCountByArtistId,
                                         List<Integer> indices, ArtistCluster.Confidence confidence) {
        return new ArtistCluster(variants(eligible, trackCountByArtistId, indices), confidence);
    }

    private static List<ArtistCluster.Variant> variants(List<Artist> eligible,
                                                        Map<String, Integer> trackCountByArtistId,
                                                        List<Integer> indices) {
        // Variants are sorted by descending track count. The sort is stable, so ties keep their
        // index order.
        return indices.stream()
                .map(i -> {
                    Artist art = eligible.get(i);
                    return new ArtistCluster.Variant(art, trackCountByArtistId.getOrDefault(art.id(), 0));
                })
                .sorted(Comparator.comparingInt(ArtistCluster.Variant::trackCount).reversed())
                .toList();
    }

    /** Short normalized prefix used as a pairwise-matching block. */
    static String blockKey(String folded) {
        // Names shorter than the prefix use the whole name as the key. The fuzzy pass only passes
        // names longer than five characters, so in that pass the key is always four characters.
        int n = Math.min(FUZZY_BLOCK_PREFIX, folded.length());
        return folded.substring(0, n);
    }

    /**
     * Union-find clustering on a bucket of candidate artists, excluding dismissed pairs. Returns
     * only the connected components of size ≥ 2 (a component of one is not a duplicate group).
     * {@code indices} are indices into {@code eligible}.
     */
    private static List<List<Integer>> connectedComponents(List<Artist> eligible, List<Integer> indices,
                                                           ArtistDismissalView skipped) {
        int n = indices.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        for (int a = 0; a < n; a++) {
            Artist left = eligible.get(indices.get(a));
            for (int b = a + 1; b < n; b++) {
                Artist right = eligible.get(indices.get(b));
                if (skipped.isDismissed(left.id(), right.id())) {
                    continue;
                }
                union(parent, a, b);
            }
        }
        Map<Integer, List<Integer>> components = new LinkedHashMap<>();
        for (int a = 0; a < n; a++) {
            components.computeIfAbsent(find(parent, a), k -> new ArrayList<>()).add(indices.get(a));
        }
        return components.values().stream()
                .filter(c -> c.size() >= 2)
                .toList();
    }

    /**
     * Path halving: each step points a node at its grandparent, which keeps later lookups short.
     */
    private static int find(int[] parent, int x) {
        while (parent[x] != x) {
            parent[x] = parent[parent[x]];
            x = parent[x];
        }
        return x;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        if (ra != rb) {
            parent[rb] = ra;
        }
    }
}
