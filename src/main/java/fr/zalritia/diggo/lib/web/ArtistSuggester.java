package fr.zalritia.diggo.lib.web;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Pure artist matcher for the command palette ("Artist" kind): ranks the
 * library's artists with the same word rules as {@link AppPageSuggester#words}.
 *
 * <p>Every query word must prefix a word of the artist's name; artists whose
 * FIRST word starts with the query's first word sort earlier, then by track
 * count.
 */
final class ArtistSuggester {

    /** One suggestion: the artist name and its track count. */
    record Match(String name, int tracks) {}

    private ArtistSuggester() {}

    /**
     * @param tracksByArtist artist name to track count
     * @param query          the user input; blank yields nothing
     * @param max            the cap on returned matches (≤ 0 yields nothing)
     * @return matches, prefix-of-first-word artists first, then most tracks first
     */
    static List<Match> suggest(Map<String, Integer> tracksByArtist, String query, int max) {
        List<String> tokens = AppPageSuggester.words(query);
        if (tokens.isEmpty() || max <= 0) {
            return List.of();
        }
        record Scored(Match match, boolean startsWithQuery) {}
        List<Scored> scored = new ArrayList<>();
        for (Map.Entry<String, Integer> artist : tracksByArtist.entrySet()) {
            List<String> words = AppPageSuggester.words(artist.getKey());
            // Names with no alphanumeric words are skipped, so they never match.
            if (words.isEmpty()) {
                continue;
            }
            boolean all = true;
            for (String token : tokens) {
                if (words.stream().noneMatch(w -> w.startsWith(token))) {
                    all = false;
                    break;
                }
            }
            if (all) {
                // Only the first query word is compared with the artist's first word. For example,
                // the query "da punk" against "Daft Punk" sets starts to true.
                boolean starts = words.get(0).startsWith(tokens.get(0));
                scored.add(new Scored(new Match(artist.getKey(), artist.getValue()), starts));
            }
        }
        // Matches whose first word starts with the query sort first, then those with more tracks.
        // Ties keep map iteration order.
        scored.sort(Comparator
                .comparing(Scored::startsWithQuery).reversed()
                .thenComparing(s -> s.match().tracks(), Comparator.reverseOrder()));
        return scored.stream().limit(max).map(Scored::match).toList();
    }
}
