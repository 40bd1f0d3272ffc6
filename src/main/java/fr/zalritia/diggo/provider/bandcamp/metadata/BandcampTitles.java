package fr.zalritia.diggo.provider.bandcamp.metadata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bandcamp artist/title normalization. Label and compilation pages publish tracks under the
 * label's name with the real artist in the title ({@code "Artist - Title"}); splitting moves that
 * artist out of the title.
 */
public final class BandcampTitles {

    /** A hyphen, en dash or em dash with white space on both sides. */
    private static final Pattern SEPARATOR = Pattern.compile("\\s+[-\u2013\u2014]\\s+");

    private BandcampTitles() {
    }

    /**
     * The pair to show or write. Without {@code split}, or when the title carries no separator with
     * text on both sides, the pair comes back unchanged; otherwise the text before the separator is
     * the artist and the text after it the title. A title with more than one separator
     * ({@code "A - B - C"}) is ambiguous and kept as it is, so normalizing an already normalized
     * pair never changes it again.
     *
     * @param artist the band name or the artist tag, may be {@code null}
     * @param title the track title, may be {@code null}
     */
    public static NormalizedTitle normalize(String artist, String title, boolean split) {
        // Without splitting, or with no title, the pair is returned exactly as given, a null
        // artist included.
        if (!split || title == null) {
            return new NormalizedTitle(artist, title);
        }
        // find() stops at the first separator; the second find() below looks for another one after
        // it.
        Matcher m = SEPARATOR.matcher(title);
        if (!m.find()) {
            return new NormalizedTitle(artist, title);
        }
        // For "Foo  –  Bar", left is "Foo" and right is "Bar"; strip() trims white space the
        // separator match did not take.
        String left = title.substring(0, m.start()).strip();
        String right = title.substring(m.end()).strip();
        // "- Title" or "Artist -" is not an artist/title pair, and a second separator leaves the
        // split point in doubt.
        if (left.isEmpty() || right.isEmpty() || m.find()) {
            return new NormalizedTitle(artist, title);
        }
        return new NormalizedTitle(left, right);
    }
}
