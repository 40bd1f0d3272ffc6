package fr.zalritia.diggo.lib.genre;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The identity under which genre labels are compared in the genre mappings: stripped, accents
 * removed, lower-cased with the root locale and inner whitespace collapsed, so "Électro  House",
 * "electro house" and " ELECTRO HOUSE " fold alike. Punctuation is kept, so "Hip-Hop" and
 * "Hip Hop" stay two labels.
 */
public final class GenreMappingFold {

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SPACES = Pattern.compile("\\s+");

    private GenreMappingFold() {
    }

    /**
     * Folds a genre label.
     *
     * @param label the label, possibly {@code null}
     * @return the folded form; {@code ""} for {@code null} or blank input
     */
    public static String fold(String label) {
        if (label == null || label.isBlank()) {
            return "";
        }
        // NFKD splits "É" into "E" plus a combining mark for MARKS to drop. It also maps
        // compatibility forms, such as full-width letters and ligatures, to plain ones.
        String decomposed = Normalizer.normalize(label.strip(), Normalizer.Form.NFKD);
        String noMarks = MARKS.matcher(decomposed).replaceAll("");
        // The root locale keeps case folding the same on every machine, whatever its default
        // language.
        return SPACES.matcher(noMarks.toLowerCase(Locale.ROOT)).replaceAll(" ");
    }
}
