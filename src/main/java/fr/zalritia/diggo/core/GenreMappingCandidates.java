package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.genre.GenreMappingEntry;
import fr.zalritia.diggo.lib.genre.GenreMappingFold;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure, deterministic suggestion ranking for the genre mapping: the Diggo genres that
 * could ground a given source label.
 *
 * <p>Ranking is a token-overlap heuristic (no I/O):</p>
 * <ol>
 *   <li><strong>token</strong> — the Diggo genre shares tokens with the label ;</li>
 *   <li><strong>neighbour</strong> — the Diggo genre already maps another label
 *       sharing a token.</li>
 * </ol>
 * <p>Genres and labels with the same fold as the label are excluded ; results are
 * ordered by reason, then decreasing token overlap, then fold.</p>
 */
public final class GenreMappingCandidates {

    private static final String TOKEN = "token";
    private static final String NEIGHBOUR = "neighbour";

    private GenreMappingCandidates() {}

    /**
     * One suggested Diggo genre.
     *
     * @param genre the suggested Diggo genre
     * @param reason why it is suggested: {@code "token"} or {@code "neighbour"}
     * @param via for {@code "token"} the first shared token of the label, for
     *            {@code "neighbour"} the neighbouring source label
     */
    public record Candidate(String genre, String reason, String via) {}

    /** Best reason found for one candidate genre, with its strength (shared tokens). */
    private record Scored(String genre, String reason, String via, int shared) {}

    /**
     * Ranks Diggo genre candidates for {@code label}.
     *
     * @param label the source label to map
     * @param entries the existing mapping entries
     * @param max maximum number of candidates returned
     * @return the best candidates, best first (deterministic)
     */
    public static List<Candidate> near(String label, Collection<GenreMappingEntry> entries, int max) {
        Set<String> labelTokens = tokens(label);
        // A label with no token of two or more characters yields nothing; for example "a-b" has
        // none.
        if (labelTokens.isEmpty() || max <= 0 || entries == null) {
            return List.of();
        }
        String labelFold = GenreMappingFold.fold(label);

        Map<String, Scored> pool = new LinkedHashMap<>();
        for (GenreMappingEntry e : entries) {
            if (e == null || e.diggoGenre() == null) {
                continue;
            }
            String genre = e.diggoGenre().trim();
            // A genre folding to the label itself would suggest mapping the label to itself.
            if (genre.isEmpty() || GenreMappingFold.fold(genre).equals(labelFold)) {
                continue;
            }
            // Reason 1: token overlap with the label being mapped.
            Set<String> shared = intersection(labelTokens, tokens(genre));
            if (!shared.isEmpty()) {
                offer(pool, new Scored(genre, TOKEN, firstIn(labelTokens, shared), shared.size()));
            }
            // Reason 2: another label already mapped to this genre shares a token.
            String sourceLabel = e.sourceLabel() == null ? "" : e.sourceLabel().trim();
            // Here continue only skips the neighbour check; the token candidate above is already
            // offered.
            if (GenreMappingFold.fold(sourceLabel).equals(labelFold)) {
                continue;
            }
            Set<String> neighbourShared = intersection(labelTokens, tokens(sourceLabel));
            if (!neighbourShared.isEmpty()) {
                offer(pool, new Scored(genre, NEIGHBOUR, sourceLabel, neighbourShared.size()));
            }
        }

        List<Scored> ranked = new ArrayList<>(pool.values());
        // Token reasons rank before neighbour ones, then larger overlap, then fold for a
        // deterministic order.
        ranked.sort(Comparator.comparingInt((Scored s) -> TOKEN.equals(s.reason()) ? 0 : 1)
                .thenComparing(Scored::shared, Comparator.reverseOrder())
                .thenComparing(s -> GenreMappingFold.fold(s.genre())));

        List<Candidate> result = new ArrayList<>();
        for (Scored s : ranked.subList(0, Math.min(max, ranked.size()))) {
            result.add(new Candidate(s.genre(), s.reason(), s.via()));
        }
        return List.copyOf(result);
    }

    /** Keeps the strongest reason per candidate: token beats neighbour, then overlap size. */
    private static void offer(Map<String, Scored> pool, Scored candidate) {
        // Keyed by fold, so case or accent variants of one genre merge into a single candidate
        // keeping the first spelling.
        String key = GenreMappingFold.fold(candidate.genre());
        Scored existing = pool.get(key);
        if (existing == null) {
            pool.put(key, candidate);
            return;
        }
        boolean tokenOverNeighbour = TOKEN.equals(candidate.reason()) && NEIGHBOUR.equals(existing.reason());
        boolean moreShared =
                candidate.reason().equals(existing.reason()) && candidate.shared() > existing.shared();
        // Ties keep the earlier candidate, so the first entry in iteration order wins.
        if (tokenOverNeighbour || moreShared) {
            pool.put(key, candidate);
        }
    }

    /** The meaningful tokens of a label: folded, split, tokens shorter than 2 dropped. */
    static Set<String> tokens(String s) {
        Set<String> tokens = new LinkedHashSet<>();
        if (s == null) {
            return tokens;
        }
        // Splits on any run of non-letter, non-digit characters: "hip-hop/rap" gives hip, hop,
        // rap.
        for (String part : GenreMappingFold.fold(s).split("[^\\p{L}\\p{N}]+")) {
            if (part.length() >= 2) {
                tokens.add(part);
            }
        }
        return tokens;
    }

    private static Set<String> intersection(Set<String> a, Set<String> b) {
        // Copies a so the order of label tokens is kept and the input is not changed.
        Set<String> common = new LinkedHashSet<>(a);
        common.retainAll(b);
        return common;
    }

    /** First token of {@code ordered} that is in {@code wanted} (deterministic {@code via}). */
    private static String firstIn(Set<String> ordered, Set<String> wanted) {
        for (String t : ordered) {
            if (wanted.contains(t)) {
                return t;
            }
        }
        return "";
    }
}
