package fr.zalritia.diggo.lib.metadata;

import fr.zalritia.diggo.lib.search.FoldedStringIndex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Finds genre names that are spelled variants of one another ("Hip-Hop", "hip hop", "HipHop",
 * "Hip Hopp"). Names are first {@linkplain #preprocess preprocessed}; two names are similar when
 * their preprocessed forms are equal or within the {@link FuzzyEditBudget} of the shorter one.
 * Groups are the connected components of that similarity relation.
 */
public class GenreSimilarityDetector {

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    /**
     * Spaces, hyphens and other punctuation all vanish, so "Hip-Hop", "hip hop" and "HipHop" all
     * give "hiphop".
     */
    private static final Pattern NON_ALNUM = Pattern.compile("[^\\p{L}\\p{N}]+");

    /**
     * The comparison form of a genre name: accents removed, lower-cased, {@code &} read as
     * "and", and every character that is not a letter or digit dropped. {@code null} gives "".
     */
    public String preprocess(String name) {
        if (name == null || name.isBlank()) {
            return "";
        }
        String decomposed = Normalizer.normalize(name.strip(), Normalizer.Form.NFKD);
        String folded = MARKS.matcher(decomposed).replaceAll("").toLowerCase(Locale.ROOT);
        // Replaced before punctuation is dropped, so "R&B" and "R and B" both give "randb".
        folded = folded.replace("&", " and ");
        return NON_ALNUM.matcher(folded).replaceAll("");
    }

    /**
     * Groups of similar names. Each group holds the names of at least two entries of
     * {@code names}; a name listed twice forms a group with itself. Names that preprocess to
     * nothing never group. Groups follow the order of their first name in the input.
     *
     * @param names genre names, possibly with duplicates
     * @return the groups, each a set of names in input order
     */
    public List<Set<String>> detectGroups(List<String> names) {
        // Fewer than two names can form no group.
        if (names == null || names.size() < 2) {
            return List.of();
        }
        List<FoldedStringIndex.Entry> entries = new ArrayList<>(names.size());
        List<String> folded = new ArrayList<>(names.size());
        for (int i = 0; i < names.size(); i++) {
            String f = preprocess(names.get(i));
            folded.add(f);
            // The entry id is the list index as text; it is parsed back to an index when
            // neighbours are collected.
            entries.add(new FoldedStringIndex.Entry(Integer.toString(i), f));
        }
        int n = names.size();
        List<Set<Integer>> neighbours = new ArrayList<>(n);
        try (FoldedStringIndex index = new FoldedStringIndex(entries)) {
            for (int i = 0; i < n; i++) {
                Set<Integer> near = new HashSet<>();
                String f = folded.get(i);
                // A name that preprocesses to nothing gets no neighbours. Since joining needs both
                // directions, it never joins anyone.
                if (!f.isEmpty()) {
                    // The results include i itself and every other entry with the same
                    // preprocessed form, so duplicates always find each other.
                    for (String id : index.fuzzyIds(f, FuzzyEditBudget.maxEdits(f.length()))) {
                        near.add(Integer.parseInt(id));
                    }
                }
                neighbours.add(near);
            }
        } catch (IOException e) {
            // Index failures surface unchecked; a partially built neighbour list is never used.
            throw new UncheckedIOException("Unable to build the genre similarity index", e);
        }

        // Union-find over entry indexes: parent[i] == i marks a root.
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        for (int i = 0; i < n; i++) {
            for (int j : neighbours.get(i)) {
                // Each side searched with its own budget, so requiring both directions keeps the
                // budget of the shorter name: "tech" never joins "techno".
                if (j != i && neighbours.get(j).contains(i)) {
                    union(parent, i, j);
                }
            }
        }
        Map<Integer, List<Integer>> components = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            if (!folded.get(i).isEmpty()) {
                // Components are keyed by root in a LinkedHashMap filled in index order. Each
                // group therefore sits at the position of its first input name.
                components.computeIfAbsent(find(parent, i), k -> new ArrayList<>()).add(i);
            }
        }
        List<Set<String>> groups = new ArrayList<>();
        for (List<Integer> members : components.values()) {
            // members counts entries, not distinct names, so a name listed twice yields a group
            // whose set holds just that one string.
            if (members.size() < 2) {
                continue;
            }
            Set<String> group = new LinkedHashSet<>();
            for (int i : members) {
                group.add(names.get(i));
            }
            groups.add(group);
        }
        return groups;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each step points a node at its grandparent, which shortens later
            // finds.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        if (ra != rb) {
            // b's root is hung under a's root; there is no ranking, so trees can grow deep before
            // halving flattens them.
            parent[rb] = ra;
        }
    }
}
