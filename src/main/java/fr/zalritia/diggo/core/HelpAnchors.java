package fr.zalritia.diggo.core;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stable anchor ids for Help headings: the heading text lower-cased, accents folded, every run of
 * other characters turned into one hyphen ("Choose a template" gives {@code choose-a-template}).
 */
public final class HelpAnchors {

    private HelpAnchors() {
    }

    /** The base anchor of one heading text; {@code section} when nothing usable is left. */
    public static String slug(String text) {
        String folded = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
        // Edge hyphens are trimmed ("  Setup!" gives "setup"). A heading of non-Latin letters only
        // falls back to "section".
        String slug = folded.replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+|-+$)", "");
        return slug.isEmpty() ? "section" : slug;
    }

    /**
     * Hands out the anchors of one document in heading order. A repeated heading gets a numbered
     * suffix ({@code setup}, {@code setup-2}, …), so every id in a page is unique and the same
     * document always yields the same ids.
     */
    public static final class Generator {

        /**
         * One generator serves one document in heading order. The HashMap is not synchronized.
         */
        private final Map<String, Integer> seen = new HashMap<>();

        public String next(String headingText) {
            String base = slug(headingText);
            // The second "Setup" counts 2 and gets "setup-2"; the first keeps the bare slug.
            int count = seen.merge(base, 1, Integer::sum);
            return count == 1 ? base : base + "-" + count;
        }
    }
}
