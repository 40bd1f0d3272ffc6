package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.util.EditDistance;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Comparison of artist names for the similar-artist clusters: case, accents, spacing and
 * punctuation are ignored and "&amp;" reads as "and", so "Simon &amp; Garfunkel", "simon and
 * garfunkel" and "Simon-and-Garfunkel" share one {@linkplain #normalize key}. Names that differ by a
 * few letters are {@linkplain #matches close}; a leading article ("The Doors") can be set aside
 * with {@link #articleKey}.
 */
public final class ArtistNameSimilarity {

    /** Similarity from which two names count as the same artist. */
    static final double MATCH_THRESHOLD = 0.85;

    /** Leading (or ", The"-style trailing) articles set aside by {@link #articleKey}. */
    private static final Set<String> ARTICLES = Set.of("the", "a", "an", "le", "la", "les", "los", "las", "el",
            "die", "der", "das");

    private ArtistNameSimilarity() {
    }

    /** The exact-match key of a name: folded words joined without separators. {@code null} gives "". */
    public static String normalize(String name) {
        // Words are joined without separators, so "Simon Garfunkel" and "SimonGarfunkel" share the
        // key "simongarfunkel".
        return String.join("", words(name));
    }

    /**
     * The key of a name without its article: "The Doors", "Doors, The" and "Doors" all give
     * "doors". A name made of an article alone keeps it.
     */
    public static String articleKey(String name) {
        List<String> words = new ArrayList<>(words(name));
        // The size check keeps a name that is only an article, such as "The", as "the".
        if (words.size() > 1 && ARTICLES.contains(words.getFirst())) {
            words.removeFirst();
        } else if (words.size() > 1 && ARTICLES.contains(words.getLast()) && name.contains(",")) {
            words.removeLast();
        }
        return String.join("", words);
    }

    /** Similarity of the two keys in [0, 1]: one minus their edit distance over the longer length. */
    public static double ratio(String a, String b) {
        String left = normalize(a);
        String right = normalize(b);
        // Two blank names score 0, never 1, so they are not paired as the same artist.
        if (left.isEmpty() || right.isEmpty()) {
            return 0.0;
        }
        if (left.equals(right)) {
            return 1.0;
        }
        return EditDistance.similarity(left, right);
    }

    /** True when the two names are at least {@value #MATCH_THRESHOLD} similar. */
    public static boolean matches(String a, String b) {
        return ratio(a, b) >= MATCH_THRESHOLD;
    }

    private static List<String> words(String name) {
        if (name == null || name.isBlank()) {
            return List.of();
        }
        String decomposed = Normalizer.normalize(name, Normalizer.Form.NFKD);
        // NFKD splits accented letters and compatibility forms before the marks are dropped
        // ("Beyoncé" gives "beyonce"). The spaces around "and" make "Simon&Garfunkel" yield three
        // words.
        String folded = decomposed.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replace("&", " and ");
        // A leading separator produces an empty first piece, which the filter drops.
        return Arrays.stream(folded.split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toList();
    }
}
