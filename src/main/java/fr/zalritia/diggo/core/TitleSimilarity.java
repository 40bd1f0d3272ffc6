package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.util.EditDistance;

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
        // Lower-casing and NFD come first so accents stand apart as non-spacing marks, which the
        // loop drops ("Café" gives "cafe").
        String s = Normalizer.normalize(raw, Normalizer.Form.NFD).toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK) {
                sb.append(c);
            }
        }
        // Recomposing joins whatever combining sequences remain after the marks are gone.
        String folded = Normalizer.normalize(sb, Normalizer.Form.NFC);
        // Separator runs become single spaces, so word boundaries still count in the edit distance
        // ("AC/DC" gives "ac dc").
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
        return EditDistance.similarity(left, right);
    }

    /**
     * True when the file name stem {@code stem} carries {@code title}: the whole stem, or its
     * last {@code " - "} part (as in {@code "Artist - Title"}), is at least
     * {@value #MATCH_THRESHOLD} similar to the title.
     */
    public static boolean matches(String stem, String title) {
        // An empty title never matches, not even an empty stem.
        if (normalize(title).isEmpty() || stem == null) {
            return false;
        }
        if (ratio(stem, title) >= MATCH_THRESHOLD) {
            return true;
        }
        // The last " - " is used, so "01 - Artist - Song" compares "Song". The offset of 3 skips
        // the separator itself.
        int dash = stem.lastIndexOf(" - ");
        return dash >= 0 && ratio(stem.substring(dash + 3), title) >= MATCH_THRESHOLD;
    }
}
