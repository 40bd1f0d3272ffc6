package fr.zalritia.diggo.lib.alternatives;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing helpers for the alternatives searches: splitting a {@code "Artist - Title"} string into its
 * two parts.
 */
public final class AlternativeTitles {

    /** {@code "Artist - Title"} with either an ASCII or an en/em dash separator, both spaced. */
    private static final Pattern ARTIST_TITLE = Pattern.compile("^(.+?)\\s+[-\u2013\u2014]\\s+(.+)$");

    private AlternativeTitles() {
    }

    /**
     * The parts of a {@code "Artist - Title"} string: the artist is everything before the first
     * spaced dash (a dash glued to a word is kept), the title everything after it, both stripped of
     * surrounding whitespace.
     */
    public record ArtistTitle(String artist, String title) {
    }

    /**
     * Splits {@code rawTitle} into artist and title, or empty when there is no {@code "Artist - Title"}
     * separator (or either side ends up empty).
     */
    public static Optional<ArtistTitle> splitArtistTitle(String rawTitle) {
        if (rawTitle == null) {
            return Optional.empty();
        }
        // Stripping first lets the anchored pattern match input with leading or trailing blanks;
        // the lazy first group then stops at the first spaced dash, so "A - B - C" gives artist
        // "A" and title "B - C".
        Matcher m = ARTIST_TITLE.matcher(rawTitle.strip());
        if (!m.matches()) {
            return Optional.empty();
        }
        String artist = m.group(1).strip();
        String title = m.group(2).strip();
        // The separator needs whitespace on both sides, but a side can still be only dashes or
        // blanks after stripping, so both are checked again.
        if (artist.isEmpty() || title.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ArtistTitle(artist, title));
    }
}
