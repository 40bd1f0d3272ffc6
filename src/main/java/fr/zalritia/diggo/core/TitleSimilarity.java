package fr.zalritia.diggo.core;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Loose comparison of track titles (and artist names) as they appear in tags and
 * file names: case, accents, punctuation and spacing are ignored, and the
 * similarity of two texts is one minus their edit distance over the longer length.
 */
public final class TitleSimilarity {

    /** Similarity from which a file name counts as carrying a title. */
    static final double MATCH_THRESHOLD = 0.85;

    private TitleSimilarity() {
    }

    /**
     * Comparison form of a text: NFC, lower case, accents stripped, every run of
     * non-alphanumeric characters turned into one space, trimmed. {@code null} gives "".
     */
    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String s = Normalizer.normalize(raw, Normalizer.Form.NFD).toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK) {
                sb.append(c);
            }
        }
        String folded = Normalizer.normalize(sb, Normalizer.Form.NFC);
        return folded.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * Similarity of the two normalized texts in [0, 1]: 1 for equal texts, 0 when either is
     * empty.
     */
    public static double ratio(String a, String b) {
        String left = normalize(a);
        String right = normalize(b);
        if (left.isEmpty() || right.isEmpty()) {
            return 0.0;
        }
        if (left.equals(right)) {
            return 1.0;
        }
        int longer = Math.max(left.length(), right.length());
        return 1.0 - (double) levenshtein(left, right) / longer;
    }

    /**
     * True when the file name stem {@code stem} carries {@code title}: the whole stem, or its
     * last {@code " - "} part (as in {@code "Artist - Title"}), is at least
     * {@value #MATCH_THRESHOLD} similar to the title.
     */
    public static boolean matches(String stem, String title) {
        if (normalize(title).isEmpty() || stem == null) {
            return false;
        }
        if (ratio(stem, title) >= MATCH_THRESHOLD) {
            return true;
        }
        int dash = stem.lastIndexOf(" - ");
        return dash >= 0 && ratio(stem.substring(dash + 3), title) >= MATCH_THRESHOLD;
    }

    private static int levenshtein(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] swap = prev;
            prev = cur;
            cur = swap;
        }
        return prev[b.length()];
    }
}
