package fr.zalritia.diggo.lib.alternatives;

import fr.zalritia.diggo.lib.model.Track;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The search-query variants a marketplace "Find alternatives" source runs for a track, derived
 * from the artist + bare title: the base query, then the base query followed by "Extended",
 * "Club Mix" and "Remix".
 */
public final class AlternativeSearchQueries {
    // Everything from the first opening parenthesis or bracket onwards.
    private static final Pattern VERSION_SUFFIX = Pattern.compile("\\s*[\\(\\[].*");

    private AlternativeSearchQueries() {}

    public static List<String> variants(Track track) {
        // Double quotes are stripped, so they cannot change how the provider parses the query.
        String artist = sanitize(track.artist() != null ? track.artist().name() : "");
        String bareTitle = bareTitle(track.title());
        // Trimming covers a missing artist or an empty title, leaving no stray space.
        String base = (artist + " " + bareTitle).trim();
        // The base query comes first; each suffix variant reuses it exactly.
        return List.of(base, base + " Extended", base + " Club Mix", base + " Remix");
    }

    /** The title without its bracketed suffix and without double quotes. */
    private static String bareTitle(String rawTitle) {
        if (rawTitle == null) {
            return "";
        }
        // Everything from the first bracket onward is cut, for example "Song (Extended Mix)"
        // becomes "Song".
        return VERSION_SUFFIX.matcher(rawTitle).replaceAll("").trim().replace("\"", "");
    }

    private static String sanitize(String part) {
        return part != null ? part.replace("\"", "") : "";
    }
}
