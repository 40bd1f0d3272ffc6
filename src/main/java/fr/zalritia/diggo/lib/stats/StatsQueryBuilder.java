package fr.zalritia.diggo.lib.stats;

import fr.zalritia.diggo.lib.search.PanelFacetBuckets;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds query syntax targeting a single (field, value) combination.
 *
 * <p>Values are quoted with double quotes; embedded quotes in the value are escaped
 * with backslash.</p>
 */
public final class StatsQueryBuilder {

    private StatsQueryBuilder() {
    }

    /** Empty/null input produces {@code artist:""}. */
    public static String forArtist(String name) {
        return field("artist", name);
    }

    public static String forGenre(String name) {
        return field("genre", name);
    }

    public static String forAlbum(String name) {
        return field("album", name);
    }

    /** Title-field equality. */
    public static String forTitle(String name) {
        return field("title", name);
    }

    public static String forKey(String name) {
        return field("key", name);
    }

    /**
     * Query matching tracks whose key is outside the fixed Camelot set, such as non-Camelot
     * notation; tracks with no key are left out.
     */
    public static String forNonCamelotKey() {
        // Starts with an excluded empty key so tracks with no key are left out, then excludes each
        // Camelot key in turn; the terms are joined with spaces.
        return Stream.concat(
                Stream.of("-key:\"\""),
                CamelotWheel.KEYS.stream().map(k -> "-key:\"" + k + "\""))
            .collect(Collectors.joining(" "));
    }

    public static String forRating(int stars) {
        return "rating:" + stars;
    }

    /** Tracks with no embedded artwork. */
    public static String forNoArtwork() {
        return field("artwork", null);
    }

    /** Missing or non-positive years produce {@code year:0}. */
    public static String forYear(Integer year) {
        if (year == null || year <= 0) {
            return "year:0";
        }
        return "year:" + year;
    }

    public static String forDecade(int decadeStart) {
        // The range is inclusive at both ends, so decadeStart 1970 gives year:[1970 TO 1979].
        return "year:[" + decadeStart + " TO " + (decadeStart + 9) + "]";
    }

    public static String forImportYear(int year) {
        return "added:[" + year + "-01-01 TO " + year + "-12-31]";
    }

    public static String forImportMonth(int year, int month) {
        LocalDate first = LocalDate.of(year, month, 1);
        // atEndOfMonth accounts for month length and leap years, so 2024 and 2 give 2024-02-29; an
        // out-of-range month throws from LocalDate.of.
        LocalDate last = YearMonth.of(year, month).atEndOfMonth();
        return "added:[" + first + " TO " + last + "]";
    }

    public static String forNoImportDate() {
        return "added:\"\"";
    }

    /** Range query for a shared BPM bucket, looked up by id first and then by label. */
    public static String forBpmBucket(String bucketId) {
        if (bucketId == null) {
            return null;
        }
        // "Unknown" is checked before the id and label lookups and maps to the year:0-style zero
        // value bpm:0.
        if ("Unknown".equals(bucketId)) {
            return "bpm:0";
        }
        // Returns null when neither an id nor a label matches, the same as for a null id.
        return PanelFacetBuckets.bpmBucketById(bucketId)
            .or(() -> PanelFacetBuckets.BPM.stream().filter(b -> b.label().equals(bucketId)).findFirst())
            .map(PanelFacetBuckets.BpmBucket::rangeToken)
            .orElse(null);
    }

    private static String field(String f, String value) {
        // Null and blank values both become an empty quoted value, which is the query for a
        // missing field.
        if (value == null || value.isBlank()) {
            return f + ":\"\"";
        }
        // Only double quotes are escaped; a value like a"b becomes f:"a\"b".
        return f + ":\"" + value.replace("\"", "\\\"") + "\"";
    }
}
