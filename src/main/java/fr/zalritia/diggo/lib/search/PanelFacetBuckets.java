package fr.zalritia.diggo.lib.search;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * DJ-oriented facet panel buckets and their query tokens: BPM buckets, year
 * decades, rating labels and the explicit "missing value" buckets for genre,
 * BPM and year.
 */
public final class PanelFacetBuckets {

    private PanelFacetBuckets() {
        // Utility — no instances.
    }

    // ---------------------------------------------------------------------
    // BPM buckets
    // ---------------------------------------------------------------------

    /** A single BPM bucket: range of integer BPM values, inclusive. */
    public record BpmBucket(String id, String label, int minInclusive, int maxInclusive) {
        /** Range-query token: {@code bpm:[min TO max]}. */
        public String rangeToken() {
            // Produces, for example, "bpm:[120 TO 129]" for the 120-130 bucket.
            return "bpm:[" + minInclusive + " TO " + maxInclusive + "]";
        }
    }

    /** Ordered BPM buckets, 10 BPM wide (last one open-ended up to 999), inclusive. */
    public static final List<BpmBucket> BPM = List.of(
            new BpmBucket("lt80",    "< 80",    0,  79),
            new BpmBucket("80-90",   "80 – 90", 80, 89),
            new BpmBucket("90-100",  "90 – 100", 90, 99),
            new BpmBucket("100-110", "100 – 110", 100, 109),
            new BpmBucket("110-120", "110 – 120", 110, 119),
            new BpmBucket("120-130", "120 – 130", 120, 129),
            new BpmBucket("130-140", "130 – 140", 130, 139),
            new BpmBucket("140-150", "140 – 150", 140, 149),
            new BpmBucket("150+",    "150+",     150, 999)
    );

    /** Stable facet label for the "no genre" bucket. */
    public static final String MISSING_GENRE_LABEL = "No genre";

    /** Stable facet label for the "no BPM" bucket. */
    public static final String MISSING_BPM_LABEL = "No BPM";

    /** Stable facet label for the "no year" bucket. */
    public static final String MISSING_YEAR_LABEL = "No year";

    /** Canonical token for the missing-genre bucket on a {@code genre} facet row. */
    public static String missingGenreToken() {
        // The missing-genre bucket is written as an empty quoted phrase on genre, not as a
        // "$missing" value.
        return "genre:\"\"";
    }

    /** Canonical token for the missing-BPM bucket on a {@code bpm} facet row. */
    public static String missingBpmToken() {
        // The BPM and year missing tokens match the value 0, which is the numeric value a track
        // without one is expected to carry.
        return "bpm:0";
    }

    /** Canonical token for the missing-year bucket on a {@code year} facet row. */
    public static String missingYearToken() {
        return "year:0";
    }

    /** Find the bucket matching {@code id}, case-sensitive; empty if none. */
    public static Optional<BpmBucket> bpmBucketById(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        // Ids are compared case-sensitively here, so "LT80" finds nothing unless normalizeId is
        // applied and the id is lowercase.
        return BPM.stream().filter(b -> b.id().equals(id)).findFirst();
    }

    /**
     * Map a floating BPM to its bucket using the floored integer value, or empty
     * when out of range ({@code <= 0} or above the last bucket).
     */
    public static Optional<BpmBucket> bpmBucketForValue(double bpm) {
        // Zero, negative values and NaN return empty; NaN <= 0 is false, but NaN floors to 0 as an
        // int and then matches no bucket.
        if (bpm <= 0) {
            return Optional.empty();
        }
        // The value is floored, not rounded, so 119.9 lands in 110-120 and 1000.0 falls beyond 999
        // and returns empty.
        int rounded = (int) Math.floor(bpm);
        for (BpmBucket b : BPM) {
            if (rounded >= b.minInclusive() && rounded <= b.maxInclusive()) {
                return Optional.of(b);
            }
        }
        return Optional.empty();
    }

    /** Find the bucket whose range matches {@code [min TO max]} exactly, or empty. */
    public static Optional<BpmBucket> bpmBucketForRange(int minInclusive, int maxInclusive) {
        return BPM.stream()
                .filter(b -> b.minInclusive() == minInclusive && b.maxInclusive() == maxInclusive)
                .findFirst();
    }

    // ---------------------------------------------------------------------
    // Year decades (panel)
    // ---------------------------------------------------------------------

    /** Label for the decade starting at {@code decadeStart}: {@code "1990s"} for 1990. */
    public static String decadeLabel(int decadeStart) {
        return decadeStart + "s";
    }

    /** Resolve the decade start year (multiple of 10) for a given year. */
    public static int decadeStart(int year) {
        // Integer division truncates toward zero, so 1999 gives 1990. A negative year gives a
        // value above it, for example -5 gives 0.
        return (year / 10) * 10;
    }

    /** Range token for the decade: {@code year:[DECADE TO DECADE+9]}. */
    public static String decadeRangeToken(int decadeStart) {
        return "year:[" + decadeStart + " TO " + (decadeStart + 9) + "]";
    }

    /** Token for a single year: {@code year:YYYY}. */
    public static String yearToken(int year) {
        return "year:" + year;
    }

    /** Parse a decade label like {@code "1990s"} into its start year, or empty. */
    public static Optional<Integer> parseDecadeLabel(String label) {
        if (label == null || !label.endsWith("s")) {
            return Optional.empty();
        }
        try {
            // Only a trailing "s" is stripped, so "1995s" parses to 1995 even though that is not a
            // decade start, and "s" alone yields empty.
            return Optional.of(Integer.parseInt(label.substring(0, label.length() - 1)));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    // ---------------------------------------------------------------------
    // Rating labels (for the panel)
    // ---------------------------------------------------------------------

    /** Rating labels in descending order ({@code 5 stars} first). */
    public static List<String> ratingLabels() {
        return List.of("5 stars", "4 stars", "3 stars", "2 stars", "1 star", "0 star");
    }

    /** Resolve the rating-line label for a discrete star value. */
    public static String ratingLabel(int stars) {
        if (stars == 1) return "1 star";
        if (stars == 0) return "0 star";
        // Values outside 0..5 are not clamped here, so 7 gives "7 stars"; clampRating must be
        // called first if needed.
        return stars + " stars";
    }

    /** Clamp a star value to the range 0..5. */
    public static int clampRating(int stars) {
        return Math.max(0, Math.min(5, stars));
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    /** @return the BPM bucket ids, in bucket order. */
    public static List<String> bpmBucketIds() {
        return BPM.stream().map(BpmBucket::id).toList();
    }

    /** Lowercase the given id; {@code null} becomes the empty string. */
    public static String normalizeId(String id) {
        // The root locale keeps lowercasing the same whatever the default locale is, for example
        // for "I" under Turkish.
        return id == null ? "" : id.toLowerCase(Locale.ROOT);
    }
}
