package fr.zalritia.diggo.lib.exchange;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Title comparison used when matching the tracks of an imported soirée bundle against the
 * library: two titles match when they are equal once Unicode-normalised, stripped of accents,
 * lower-cased and with whitespace runs collapsed. A {@code null} title matches only another
 * {@code null} (or blank) title.
 */
public final class TitleMatcher {

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SPACES = Pattern.compile("\\s+");

    private TitleMatcher() {
    }

    /**
     * Whether the library title and the bundle title name the same track.
     *
     * @param libraryTitle title of the library track, possibly {@code null}
     * @param bundleTitle  title carried by the bundle, possibly {@code null}
     */
    public static boolean matches(String libraryTitle, String bundleTitle) {
        return normalize(libraryTitle).equals(normalize(bundleTitle));
    }

    private static String normalize(String title) {
        if (title == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(title.strip(), Normalizer.Form.NFKD);
        String noMarks = MARKS.matcher(decomposed).replaceAll("");
        return SPACES.matcher(noMarks.toLowerCase(Locale.ROOT)).replaceAll(" ");
    }
}
