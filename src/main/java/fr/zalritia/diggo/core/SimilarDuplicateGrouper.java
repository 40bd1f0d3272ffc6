package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.filter.SystemArtistFilter;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups tracks that likely refer to the same recording even when {@code Track.id()} differs,
 * using {@link SimilarTrackFinder} similarity rules on tracks sharing an artist key.
 */
public final class SimilarDuplicateGrouper {

    private SimilarDuplicateGrouper() {
    }

    /** Connected components of size &gt; 1, each with tracks ordered by {@link Track#id()}. */
    public static List<List<Track>> findGroups(List<Track> library) {
        return findGroups(library, DuplicateDismissalStore.get());
    }

    /**
     * Same as {@link #findGroups(List)} but pairs the user has dismissed are never linked
     * directly when building groups.
     */
    public static List<List<Track>> findGroups(List<Track> library, DuplicateDismissalView dismissals) {
        // Placeholder artists are removed before indexing, so indices below refer to this filtered
        // list, not to library.
        List<Track> tracks = SystemArtistFilter.excludePlaceholders(library);
        int n = tracks.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }

        Map<String, List<Integer>> byArtist = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            // A track with several artist keys joins several buckets, so a pair may be tested
            // again in another bucket. The find check at line 666 skips pairs that are already
            // joined.
            for (String artist : SimilarTrackFinder.artistKeys(tracks.get(i))) {
                byArtist.computeIfAbsent(artist, k -> new ArrayList<>()).add(i);
            }
        }

        for (List<Integer> bucket : byArtist.values()) {
            if (bucket.size() < 2) {
                continue;
            }
            for (int a = 0; a < bucket.size(); a++) {
                int i = bucket.get(a);
                Track left = tracks.get(i);
                for (int b = a + 1; b < bucket.size(); b++) {
                    int j = bucket.get(b);
                    // Pairs already in one component are skipped. Because components are
                    // transitive, a dismissed pair can still end up in the same group through a
                    // third track.
                    if (find(parent, i) == find(parent, j)) {
                        continue;
                    }
                    Track right = tracks.get(j);
                    if (SimilarTrackFinder.areSimilar(left, right)
                            && !dismissals.isDismissed(left.id(), right.id())) {
                        union(parent, i, j);
                    }
                }
            }
        }

        Map<Integer, List<Track>> grouped = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            grouped.computeIfAbsent(find(parent, i), k -> new ArrayList<>()).add(tracks.get(i));
        }

        // Groups are listed in the order of their root's first index, and the tracks in each group
        // are sorted by id.
        return grouped.values().stream()
                .filter(g -> g.size() > 1)
                .map(g -> g.stream().sorted(Comparator.comparing(Track::id)).toList())
                .toList();
    }

    /** Track ids in the same duplicate component as {@code trackId}, or empty if none. */
    public static List<String> groupIdsForTrack(List<Track> library, String trackId) {
        // Rebuilds every group on each call, reading dismissals from DuplicateDismissalStore, so
        // the cost is that of a full findGroups.
        return findGroups(library).stream()
                .filter(g -> g.stream().anyMatch(t -> t.id().equals(trackId)))
                .findFirst()
                .map(g -> g.stream().map(Track::id).toList())
                .orElse(List.of());
    }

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
