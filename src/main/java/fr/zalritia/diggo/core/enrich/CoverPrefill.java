package fr.zalritia.diggo.core.enrich;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a proposal's values into {@link Change changes} against the track's current library tags.
 * <p>
 * Only non-blank values of a handful of searchable columns are kept, cleaned, and compared
 * case-insensitively with the tag's current value. {@link #asMap} reduces the changes to a
 * {@code field → value} map.
 */
public final class CoverPrefill {

    /** The columns considered, in display order. */
    public static final List<String> FIELDS =
            List.of("title", "artist", "genre", "year", "album", "label");

    /** First four-digit year in a value — often stored as "YYYY" or "YYYY-MM-DD". */
    private static final Pattern YEAR = Pattern.compile("(\\d{4})");

    private CoverPrefill() {
    }

    /** A proposed value for a column, with the tag's current value it would replace. */
    public record Change(String field, String original, String value) {
    }

    /**
     * Per-column changes from the library tags to the proposal's values.
     *
     * @param library  the track's current tags (field → value; may contain other keys or blanks)
     * @param proposal the proposed values (title/artist/album/year/…)
     * @param genreMap maps a proposed genre to its canonical spelling, or null to keep genres as proposed
     * @return the changes to apply (blank fields skipped), in column order
     */
    public static List<Change> of(Map<String, String> library, Map<String, String> proposal,
                                  Function<String, Optional<String>> genreMap) {
        if (proposal == null) {
            return List.of();
        }
        List<Change> out = new ArrayList<>();
        for (String field : FIELDS) {
            String value = clean(proposal.get(field));
            if (value.isEmpty()) {
                continue;
            }
            if ("year".equals(field)) {
                Matcher m = YEAR.matcher(value);
                if (!m.find()) {
                    // A year with no four-digit run, such as "95", produces no change at all.
                    continue; // no four-digit year anywhere — drop it.
                }
                // "2003-05-12" becomes "2003"; only the first four-digit run is used.
                value = m.group(1);
            } else if ("genre".equals(field) && genreMap != null) {
                // Keep the proposed genre when the mapping yields nothing usable.
                value = genreMap.apply(value).map(String::strip).filter(g -> !g.isEmpty()).orElse(value);
            }
            // A null library map makes every non-blank proposed value a change.
            String original = library == null ? "" : clean(library.get(field));
            // A stored "0" year is a placeholder, not a real tag value.
            if ("year".equals(field) && "0".equals(original)) {
                original = "";
            }
            // Comparison is case-insensitive only, so "Rock" over "rock" yields no change, while
            // extra inner spaces still do.
            if (value.equalsIgnoreCase(original)) {
                continue; // no effective change.
            }
            out.add(new Change(field, original, value));
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    /**
     * Changes → {@code { field : value }} map, in the changes' order.
     *
     * @param changes the changes to convert; null yields an empty map
     */
    public static Map<String, String> asMap(List<Change> changes) {
        Map<String, String> out = new LinkedHashMap<>();
        if (changes == null) {
            return out;
        }
        for (Change c : changes) {
            // A field appearing twice would keep its last value, but of() yields each field at
            // most once.
            out.put(c.field(), c.value());
        }
        return out;
    }

    private static String clean(String s) {
        return s == null ? "" : s.strip();
    }
}
