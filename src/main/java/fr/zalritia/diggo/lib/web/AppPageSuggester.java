package fr.zalritia.diggo.lib.web;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Pure fuzzy matcher for the command palette's navigation entries.
 *
 * <p>Stateless, so the matching rules are testable in plain Java.
 */
final class AppPageSuggester {

    /** A navigable page or settings anchor: target URL plus searchable text. */
    record Entry(String id, String path, String label, String keywords) {}

    private AppPageSuggester() {}

    /**
     * Suggests the entries worth offering for {@code query}, best first, at most
     * {@code max}. Every query word must match the entry — as a prefix of any
     * word of the label (full weight) or any word of the keyword haystack
     * (when the label didn't already cover the word). An empty/blank query
     * yields nothing.
     *
     * @param query the user input; diacritics are folded, case ignored
     * @param max   the cap on returned entries (≤ 0 yields nothing)
     * @return matching entries, most label matches first, then catalogue order
     */
    static List<Entry> suggest(List<Entry> entries, String query, int max) {
        List<String> tokens = words(query);
        // A query that yields no words, such as punctuation only, returns nothing just as a blank
        // query does.
        if (tokens.isEmpty() || max <= 0) {
            return List.of();
        }
        // Only label hits add weight. A word matched only by keywords still qualifies the entry
        // but does not raise its rank.
        record Scored(Entry entry, int labelMatches) {}
        List<Scored> scored = new ArrayList<>();
        for (Entry entry : entries) {
            List<String> labelWords = words(entry.label());
            List<String> keywordWords = words(entry.keywords());
            int labelMatches = 0;
            boolean all = true;
            for (String token : tokens) {
                // A word found in the label is not checked against the keywords as well.
                if (startsAny(labelWords, token)) {
                    labelMatches++;
                } else if (!startsAny(keywordWords, token)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                scored.add(new Scored(entry, labelMatches));
            }
        }
        // List.sort is stable, so entries with equal label matches keep their catalogue order.
        scored.sort(Comparator.comparingInt(Scored::labelMatches).reversed());
        return scored.stream().limit(max).map(Scored::entry).toList();
    }

    private static boolean startsAny(List<String> words, String token) {
        for (String word : words) {
            if (word.startsWith(token)) {
                return true;
            }
        }
        return false;
    }

    /** Lowercased, diacritic-folded words split at any non-alphanumeric run. */
    static List<String> words(String text) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        String folded = Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>();
        // Splitting can leave a leading empty string, for example when the text starts with
        // punctuation, and that string is dropped here.
        for (String w : folded.split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        return words;
    }
}
