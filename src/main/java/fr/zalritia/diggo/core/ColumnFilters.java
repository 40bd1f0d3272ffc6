/*
 * Turns the library table's per-column filter text into QueryFacets and turns facets back into the
 * column labels. apply picks a parser by column; each parser drops items it cannot read instead of
 * failing, then hands the new values to copy, which builds a new QueryFacets and keeps the year
 * facets. Title, artist, duration and added values become include extra filters and leave that
 * field's exclusions alone. Genre, key and rating fill their own lists. Bpm splits into preset
 * buckets, bpm: tokens in the remainder and a missing flag. display reverses each mapping, and
 * activeCount counts the columns whose label is non-blank.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.search.PanelFacetBuckets;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Per-column filter semantics for the library table. Values are parsed from a filter input and
 * merged into the canonical {@link QueryFacets}. Range-shaped values (bpm/duration/added) are
 * emitted as the facet layer's numeric/date-range tokens.
 */
public final class ColumnFilters {

    /** Upper bounds for open-ended ranges ("120+", "3:00+"). */
    private static final int BPM_OPEN_MAX = 999;
    /**
     * 86400 seconds; durationDisplay shows any stored upper bound at or above this as open, so
     * "3:00+" is stored as [180 TO 86400] and shown again as "3:00+".
     */
    private static final int DURATION_OPEN_MAX = 86400;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ColumnFilters() {}

    /** Filterable columns of the library table. */
    public enum Column {
        /**
         * activeCount and fromId walk the constants in this order.
         */
        TITLE, ARTIST, GENRE, BPM, RATING, DURATION, KEY, ADDED, ARTWORK;

        /** Stable lowercase id. */
        public String id() {
            // Locale.ROOT keeps the id the same under locales with different case rules for
            // letters such as I.
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Strips the input and ignores case, so " Bpm " resolves to BPM; null or an unknown id
         * gives empty.
         */
        public static Optional<Column> fromId(String id) {
            if (id == null) {
                return Optional.empty();
            }
            for (Column c : values()) {
                if (c.id().equalsIgnoreCase(id.strip())) {
                    return Optional.of(c);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Applies the column's filter input to the facets, replacing the column's previous values.
     * A quoted empty genre entry and a "0" bpm entry map to the missing flags.
     */
    public static QueryFacets apply(QueryFacets facets, Column column, String input) {
        // Null is treated as empty text, and empty text clears every column: no items parse, so
        // each slot is replaced by an empty list, false, UNSET, or a remainder without bpm tokens.
        String text = input == null ? "" : input.strip();
        // A switch expression over the enum with no default, so a new Column constant fails to
        // compile until both apply and display handle it.
        return switch (column) {
            // Free text: replaces the column's include extras; exclusions are kept.
            case TITLE -> withExtras(facets, "title", textValues(text));
            case ARTIST -> withExtras(facets, "artist", textValues(text));
            case GENRE -> applyGenre(facets, text);
            case BPM -> applyBpm(facets, text);
            case RATING -> applyRating(facets, text);
            case DURATION -> withExtras(facets, "duration", durationValues(text));
            case KEY -> applyKey(facets, text);
            case ADDED -> withExtras(facets, "added", addedValues(text));
            case ARTWORK -> applyArtwork(facets, text);
        };
    }

    /** Display label for the column's current facet state, "" when unset. */
    public static String display(QueryFacets facets, Column column) {
        // Mirrors apply column by column, so a label typed back into apply should rebuild the same
        // facets.
        return switch (column) {
            case TITLE -> String.join(" | ", includeValues(facets, "title"));
            case ARTIST -> String.join(" | ", includeValues(facets, "artist"));
            case GENRE -> displayGenre(facets);
            case BPM -> displayBpm(facets);
            // Ratings are stored one per star, so an input of "3+" shows as "3, 4, 5".
            case RATING -> String.join(", ", facets.ratings().stream().map(String::valueOf).toList());
            case DURATION -> String.join(", ",
                    includeValues(facets, "duration").stream().map(ColumnFilters::durationDisplay).toList());
            case KEY -> String.join(", ", facets.keys());
            case ADDED -> String.join(", ",
                    includeValues(facets, "added").stream().map(ColumnFilters::addedDisplay).toList());
            case ARTWORK -> displayArtwork(facets);
        };
    }

    /**
     * The current facets as a URL query string, with a leading {@code q=} turned into
     * {@code fq=}.
     */
    public static String suggestScope(QueryFacets facets) {
        // For example "q=house" becomes "fq=house"; any other string is returned unchanged.
        String qs = facets.toUrlQueryString();
        return qs.startsWith("q=") ? "fq=" + qs.substring(2) : qs;
    }

    /** The number of columns with an active filter. */
    public static int activeCount(QueryFacets facets) {
        // Counting is based on the display label, so a genre filter that only sets the missing
        // flag does not count, because displayGenre shows nothing for it.
        int n = 0;
        for (Column c : Column.values()) {
            if (!display(facets, c).isBlank()) {
                n++;
            }
        }
        return n;
    }

    // --- tolerant parsers ---------------------------------------------------

    /** Pipe-separated free text → include values (stripped, unquoted). */
    private static List<String> textValues(String text) {
        // The split on pipes ignores quotes. For example ` Daft | "Punk" | Daft ` gives ["Daft",
        // "Punk"]; duplicates are case-sensitive and blank parts are dropped.
        List<String> out = new ArrayList<>();
        for (String part : text.split("\\|")) {
            String v = unquote(part.strip());
            if (!v.isBlank() && !out.contains(v)) {
                out.add(v);
            }
        }
        return out;
    }

    /** Values of the non-excluded extras of the given column field. */
    private static List<String> includeValues(QueryFacets f, String field) {
        // Excluded extras of the field are left out, so they never show in the column label.
        return f.extraFilters().stream()
                .filter(e -> e.field().equals(field) && !e.excluded())
                .map(QueryFacets.ExtraFilter::value)
                .toList();
    }

    /** Rebuilds the include extras of a column field from the given values. */
    private static QueryFacets withExtras(QueryFacets f, String field, List<String> values) {
        // Keeps extras of other fields and excluded extras of this field, and drops only this
        // field's include extras. The new values are appended after all kept extras, so their
        // position in the list can change.
        List<QueryFacets.ExtraFilter> extras = new ArrayList<>();
        for (QueryFacets.ExtraFilter e : f.extraFilters()) {
            if (!(e.field().equals(field) && !e.excluded())) {
                extras.add(e);
            }
        }
        for (String v : values) {
            extras.add(new QueryFacets.ExtraFilter(field, v, false));
        }
        return copy(f, f.genres(), f.keys(), f.bpmBuckets(), f.ratings(),
                f.missingGenre(), f.missingBpm(), f.artwork(), f.exclusions(), f.remainder(), extras);
    }

    // --- duration -----------------------------------------------------------

    /** Comma list of "1:00-2:00"/"90-120"/"1:00+" range items → duration include values. */
    private static List<String> durationValues(String text) {
        // For example "3:00-4:00, 90, 3:00+" gives "[180 TO 240]", "90" and "[180 TO 86400]";
        // unreadable items are skipped and repeated values are kept once.
        List<String> out = new ArrayList<>();
        for (String item : splitList(text, false)) {
            Integer[] range = numericItem(item, ColumnFilters::parseClock, DURATION_OPEN_MAX);
            if (range == null) {
                continue;
            }
            // A zero-width range is stored as a bare number, which intRange reads back as {n, n}.
            String v = range[0].equals(range[1])
                    ? String.valueOf(range[0])
                    : "[" + range[0] + " TO " + range[1] + "]";
            if (!out.contains(v)) {
                out.add(v);
            }
        }
        return out;
    }

    /** "3:45" (or plain seconds) → total seconds. */
    private static Integer parseClock(String raw) {
        // "3:45" gives 225 and "225" gives 225. "3:75" gives null because seconds must be 0 to 59,
        // and "1:2:3" gives null because "2:3" does not parse. Minutes have no upper limit.
        String s = raw.strip();
        try {
            int colon = s.indexOf(':');
            if (colon < 0) {
                int sec = Integer.parseInt(s);
                return sec < 0 ? null : sec;
            }
            int min = Integer.parseInt(s.substring(0, colon));
            int sec = Integer.parseInt(s.substring(colon + 1));
            return min >= 0 && sec >= 0 && sec <= 59 ? min * 60 + sec : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String clock(int seconds) {
        // Minutes are not folded into hours, so 3725 gives "62:05"; 65 gives "1:05".
        return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    /** Column-display form of a stored duration value: "3:45", "3:45+", "3:00-4:00". */
    private static String durationDisplay(String value) {
        // Values that are neither a number nor a bracketed range are shown exactly as stored.
        int[] r = intRange(value);
        if (r == null) {
            return value;
        }
        if (r[0] == r[1]) {
            return clock(r[0]);
        }
        return r[1] >= DURATION_OPEN_MAX ? clock(r[0]) + "+" : clock(r[0]) + "-" + clock(r[1]);
    }

    /** Parses a stored include value ("5", "[3 TO 9]") into {min,max}, or null. */
    private static int[] intRange(String value) {
        try {
            if (value.startsWith("[") && value.endsWith("]")) {
                // The limit of 2 and the case-insensitive TO with optional spaces split "[180 TO
                // 240]" into "180" and "240"; a missing TO leaves one part and gives null.
                String[] p = value.substring(1, value.length() - 1).split("(?i)\\s*TO\\s*", 2);
                if (p.length != 2) {
                    return null;
                }
                return new int[] {Integer.parseInt(p[0].strip()), Integer.parseInt(p[1].strip())};
            }
            int n = Integer.parseInt(value.strip());
            return new int[] {n, n};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One list item "a-b"/"a+"/"n" through {@code parser} → {min,max} ("+" ends at open). */
    private static Integer[] numericItem(String item, Function<String, Integer> parser,
            int open) {
        // With parseStars and an open value of 5: "3+" gives {3,5}, "5-3" gives {3,5}, "4" gives
        // {4,4}, and "x" or "" gives null.
        String s = item.strip();
        if (s.isEmpty()) {
            return null;
        }
        if (s.endsWith("+")) {
            Integer a = parser.apply(s.substring(0, s.length() - 1));
            return a == null ? null : new Integer[] {a, open};
        }
        // '-' searched from the second char, so a leading '-' is not taken as a range separator.
        int dash = s.indexOf('-', 1);
        if (dash > 0) {
            Integer a = parser.apply(s.substring(0, dash));
            Integer b = parser.apply(s.substring(dash + 1));
            // If either bound does not parse, the whole item is dropped; otherwise the bounds are
            // sorted so reversed ranges are accepted.
            return a == null || b == null ? null
                    : new Integer[] {Math.min(a, b), Math.max(a, b)};
        }
        Integer a = parser.apply(s);
        return a == null ? null : new Integer[] {a, a};
    }

    // --- added --------------------------------------------------------------

    /**
     * Comma list of date items ("2024-05-01..2024-12-31", "2024", "2024-05") → date include
     * values. Year/month items become a date range ("2024" → {@code [2024-01-01 TO 2024-12-31]});
     * only a single full date stays a bare date.
     */
    private static List<String> addedValues(String text) {
        // "2024" gives [2024-01-01 TO 2024-12-31] and "2024-02" gives [2024-02-01 TO 2024-02-29].
        // Unreadable items are skipped and repeated values are kept once.
        List<String> out = new ArrayList<>();
        for (String item : splitList(text, false)) {
            String s = item.strip();
            String v;
            // Ranges are checked first. An open end such as "2024.." has an empty bound, which
            // datePart rejects, so the item is dropped.
            int dots = s.indexOf("..");
            if (dots >= 0) {
                LocalDate a = datePart(s.substring(0, dots).strip(), true);
                LocalDate b = datePart(s.substring(dots + 2).strip(), false);
                if (a == null || b == null) {
                    continue;
                }
                // Each side is expanded for its position before the swap. For
                // "2024-12-31..2024-05", a is 2024-12-31 and b is 2024-05-31, so the result is
                // [2024-05-31 TO 2024-12-31].
                if (a.isAfter(b)) {
                    LocalDate t = a;
                    a = b;
                    b = t;
                }
                v = "[" + a + " TO " + b + "]";
            } else if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
                LocalDate d = datePart(s, true);
                if (d == null) {
                    continue;
                }
                // LocalDate prints in ISO yyyy-MM-dd form, so a valid date is stored exactly as
                // typed.
                v = d.toString();
            } else {
                // A year or a year-month expands to a range; any other shape makes datePart return
                // null and the item is skipped.
                LocalDate a = datePart(s, true);
                LocalDate b = datePart(s, false);
                if (a == null || b == null) {
                    continue;
                }
                v = "[" + a + " TO " + b + "]";
            }
            if (!out.contains(v)) {
                out.add(v);
            }
        }
        return out;
    }

    /** A date bound: yyyy → Jan 1 / Dec 31, yyyy-MM → first/last day, yyyy-MM-dd → itself. */
    private static LocalDate datePart(String s, boolean start) {
        // The catch covers the date-time exceptions thrown by YearMonth.parse and LocalDate.parse
        // for text such as "2024-13" or "2024-02-30", which turns those items into null.
        try {
            if (s.matches("\\d{4}")) {
                int y = Integer.parseInt(s);
                return start ? LocalDate.of(y, 1, 1)
                        : LocalDate.of(y, 12, 31);
            }
            if (s.matches("\\d{4}-\\d{2}")) {
                YearMonth ym = YearMonth.parse(s);
                return start ? ym.atDay(1) : ym.atEndOfMonth();
            }
            if (!s.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return null;
            }
            return LocalDate.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Column-display form: date ranges back to "from..to", single dates verbatim. */
    private static String addedDisplay(String value) {
        // "[2024-01-01 TO 2024-12-31]" shows as "2024-01-01..2024-12-31" and is not shortened back
        // to "2024".
        if (value.startsWith("[") && value.endsWith("]")) {
            String[] p = value.substring(1, value.length() - 1).split("(?i)\\s*TO\\s*", 2);
            if (p.length == 2) {
                return p[0].strip() + ".." + p[1].strip();
            }
        }
        return value;
    }

    // --- genre --------------------------------------------------------------

    /** Comma list → genre facets; a quoted empty entry ("") sets the missing flag. */
    private static QueryFacets applyGenre(QueryFacets f, String text) {
        List<String> genres = new ArrayList<>();
        // Starts false rather than from the current facets, so omitting "" clears the
        // missing-genre flag.
        boolean missing = false;
        // splitList keeps the quotes, so `"Drum, Bass", House` gives the two names "Drum, Bass"
        // and House.
        for (String item : splitList(text, false)) {
            String raw = item.strip();
            if (raw.isEmpty()) {
                continue;
            }
            String v = unquote(raw);
            // Both `""` and `" "` unquote to blank, and either one sets the missing-genre flag.
            if (v.isBlank()) {
                missing = true;
                continue;
            }
            // Duplicates are found ignoring case, and the first spelling is kept.
            if (genres.stream().noneMatch(g -> g.equalsIgnoreCase(v))) {
                genres.add(v);
            }
        }
        // The genre list is replaced completely; genre exclusions in f.exclusions() are kept.
        return copy(f, genres, f.keys(), f.bpmBuckets(), f.ratings(),
                missing, f.missingBpm(), f.artwork(), f.exclusions(), f.remainder(), f.extraFilters());
    }

    private static String displayGenre(QueryFacets f) {
        List<String> parts = new ArrayList<>();
        for (String g : f.genres()) {
            // Names that contain a comma are quoted again so the label splits the same way when
            // fed back into applyGenre. The missing flag is not shown.
            parts.add(g.contains(",") ? "\"" + g + "\"" : g);
        }
        return String.join(", ", parts);
    }

    /** Whether missing-genre is set and no genre is selected. */
    public static boolean missingGenreOnly(QueryFacets facets) {
        return facets.missingGenre() && facets.genres().isEmpty();
    }

    // --- key ----------------------------------------------------------------

    /** Comma/space list → key exact-value facets. */
    private static QueryFacets applyKey(QueryFacets f, String text) {
        // Whitespace also separates keys, and keys are uppercased before the set removes
        // duplicates. For example "8a, 9A 8A" gives ["8A", "9A"].
        Set<String> keys = new LinkedHashSet<>();
        for (String item : splitList(text, true)) {
            String k = unquote(item.strip()).toUpperCase(Locale.ROOT);
            if (!k.isBlank()) {
                keys.add(k);
            }
        }
        return copy(f, f.genres(), new ArrayList<>(keys), f.bpmBuckets(), f.ratings(),
                f.missingGenre(), f.missingBpm(), f.artwork(), f.exclusions(), f.remainder(), f.extraFilters());
    }

    // --- rating -------------------------------------------------------------

    /** Comma list of 0–5 stars / "3-5" / "3+" items → rating include facets. */
    private static QueryFacets applyRating(QueryFacets f, String text) {
        // Each range is expanded into single star values in the order they are added. For example
        // "5, 1-3" gives [5, 1, 2, 3]; unlike bpm, 0 here is a real star value.
        Set<Integer> ratings = new LinkedHashSet<>();
        for (String item : splitList(text, false)) {
            Integer[] r = numericItem(item, ColumnFilters::parseStars, 5);
            if (r == null) {
                continue;
            }
            for (int i = r[0]; i <= r[1]; i++) {
                ratings.add(i);
            }
        }
        return copy(f, f.genres(), f.keys(), f.bpmBuckets(), new ArrayList<>(ratings),
                f.missingGenre(), f.missingBpm(), f.artwork(), f.exclusions(), f.remainder(), f.extraFilters());
    }

    private static Integer parseStars(String raw) {
        try {
            int n = Integer.parseInt(raw.strip());
            // An item with any bound outside 0 to 5 is dropped whole, so "2-7" adds nothing.
            return n >= 0 && n <= 5 ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // --- bpm ----------------------------------------------------------------

    /** Comma list of "110-120"/"120+"/"0" items → preset buckets + remainder tokens/missing flag. */
    private static QueryFacets applyBpm(QueryFacets f, String text) {
        List<String> buckets = new ArrayList<>();
        List<String> customTokens = new ArrayList<>();
        boolean missing = false;
        for (String item : splitList(text, false)) {
            String s = item.strip();
            if (s.isEmpty()) {
                continue;
            }
            // Only the exact text "0" sets the missing flag; "0.0" is stored as the token bpm:0
            // and "0+" as a range.
            if (s.equals("0")) {
                missing = true;
                continue;
            }
            double[] r = bpmItem(s);
            if (r == null) {
                continue;
            }
            // A whole-number range with two different ends is first offered to the preset buckets.
            // Anything else becomes a remainder token: a single value, a fractional range, or a
            // range with no matching preset. For example "128" gives bpm:128 and "110.5-120" gives
            // bpm:[110.5 TO 120].
            boolean integral = isInt(r[0]) && isInt(r[1]);
            if (integral && r[0] != r[1]) {
                Optional<PanelFacetBuckets.BpmBucket> bucket =
                        PanelFacetBuckets.bpmBucketForRange((int) r[0], (int) r[1]);
                if (bucket.isPresent()) {
                    if (!buckets.contains(bucket.get().id())) {
                        buckets.add(bucket.get().id());
                    }
                    continue;
                }
            }
            String token = r[0] == r[1]
                    ? "bpm:" + num(r[0])
                    : "bpm:[" + num(r[0]) + " TO " + num(r[1]) + "]";
            if (!customTokens.contains(token)) {
                customTokens.add(token);
            }
        }
        // Replace all bpm:* tokens in the remainder.
        List<String> remainderTokens = new ArrayList<>();
        // The prefix check ignores case, so "BPM:120" is removed as well. Tokens that are not bpm
        // keep their order, and the new bpm tokens go at the end.
        for (String token : QueryFacets.tokenize(f.remainder())) {
            if (!token.toLowerCase(Locale.ROOT).startsWith("bpm:")) {
                remainderTokens.add(token);
            }
        }
        remainderTokens.addAll(customTokens);
        return copy(f, f.genres(), f.keys(), buckets, f.ratings(),
                f.missingGenre(), missing, f.artwork(), f.exclusions(),
                String.join(" ", remainderTokens), f.extraFilters());
    }

    /** "100-120"/"120+" → {min,max ("+" capped at the open max)} or null. */
    private static double[] bpmItem(String s) {
        // Double.parseDouble also reads forms such as "1e2", "NaN" and "Infinity"; valid then
        // rejects non-finite and negative values. For example "120+" gives {120, 999}.
        try {
            if (s.endsWith("+")) {
                double a = Double.parseDouble(s.substring(0, s.length() - 1).strip());
                return valid(a) ? new double[] {a, BPM_OPEN_MAX} : null;
            }
            // '-' searched from the second char, so a leading sign is not taken as a range separator.
            int dash = s.indexOf('-', 1);
            if (dash > 0) {
                double a = Double.parseDouble(s.substring(0, dash).strip());
                double b = Double.parseDouble(s.substring(dash + 1).strip());
                return valid(a) && valid(b) ? new double[] {Math.min(a, b), Math.max(a, b)} : null;
            }
            double a = Double.parseDouble(s);
            return valid(a) ? new double[] {a, a} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Rejects NaN, the infinities and negative values.
     */
    private static boolean valid(double d) {
        return Double.isFinite(d) && d >= 0;
    }

    /**
     * 120.0 counts as whole and 120.5 does not.
     */
    private static boolean isInt(double d) {
        return d == Math.rint(d);
    }

    /** Leanest exact rendering of a bpm number for a query token. */
    private static String num(double d) {
        // 120.0 prints as "120" and 120.5 as "120.5", so whole-number tokens carry no ".0".
        return isInt(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static String bpmRangeText(double min, double max) {
        if (min == max) {
            return num(min);
        }
        // An upper bound at or above 999 is shown as open, so {120, 999} shows as "120+".
        return max >= BPM_OPEN_MAX ? num(min) + "+" : num(min) + "-" + num(max);
    }

    /** Bpm column display: preset ranges ("110-120"), "0" for missing, then remainder bpm:* tokens. */
    private static String displayBpm(QueryFacets f) {
        List<String> parts = new ArrayList<>();
        // Bucket ids that bpmBucketById does not know are skipped silently. Labels appear in this
        // order: presets, then "0", then remainder tokens, whatever order they were typed in.
        for (String id : f.bpmBuckets()) {
            PanelFacetBuckets.bpmBucketById(id).ifPresent(
                    b -> parts.add(bpmRangeText(b.minInclusive(), b.maxInclusive())));
        }
        if (f.missingBpm()) {
            parts.add("0");
        }
        for (String token : QueryFacets.tokenize(f.remainder())) {
            if (!token.toLowerCase(Locale.ROOT).startsWith("bpm:")) {
                continue;
            }
            // Removes the four-character "bpm:" prefix, whatever its case.
            String value = unquote(token.substring(4));
            if (value.startsWith("[") && value.endsWith("]")) {
                String[] p = value.substring(1, value.length() - 1).split("(?i)\\s*TO\\s*", 2);
                // A range with no TO leaves one part, which throws an index error; that error and
                // any number that does not parse both fall back to showing the raw value.
                try {
                    parts.add(bpmRangeText(Double.parseDouble(p[0].strip()),
                            Double.parseDouble(p[1].strip())));
                    continue;
                } catch (RuntimeException ignored) {
                    // fall through to the raw token
                }
            }
            parts.add(value);
        }
        return String.join(", ", parts);
    }

    // --- artwork ------------------------------------------------------------

    /** Single-choice input word (or blank) → the artwork filter mode. */
    private static QueryFacets applyArtwork(QueryFacets f, String text) {
        // The words are matched ignoring case. Any other text, including empty, sets UNSET and so
        // clears the artwork filter.
        QueryFacets.ArtworkFilter artwork = switch (text.toLowerCase(Locale.ROOT)) {
            case "present", "with" -> QueryFacets.ArtworkFilter.PRESENT;
            case "missing", "without" -> QueryFacets.ArtworkFilter.MISSING;
            default -> QueryFacets.ArtworkFilter.UNSET;
        };
        // Clear any artwork exclusion too, or the include and exclude would contradict.
        QueryFacets.Exclusions ex = f.exclusions();
        // Every exclusion field is copied except artwork, which is reset to UNSET.
        QueryFacets.Exclusions cleared = new QueryFacets.Exclusions(ex.genres(), ex.keys(),
                ex.bpmBuckets(), ex.ratings(), ex.yearDecades(), ex.years(),
                ex.missingGenre(), ex.missingBpm(), ex.missingYear(), QueryFacets.ArtworkFilter.UNSET);
        return copy(f, f.genres(), f.keys(), f.bpmBuckets(), f.ratings(),
                f.missingGenre(), f.missingBpm(), artwork, cleared, f.remainder(), f.extraFilters());
    }

    private static String displayArtwork(QueryFacets f) {
        // Excluding missing artwork has the same effect as requiring it, and excluding present
        // artwork has the same effect as requiring none, so an exclusion alone still gives a
        // label.
        if (f.artwork() == QueryFacets.ArtworkFilter.PRESENT
                || f.exclusions().artwork() == QueryFacets.ArtworkFilter.MISSING) {
            return "present";
        }
        if (f.artwork() == QueryFacets.ArtworkFilter.MISSING
                || f.exclusions().artwork() == QueryFacets.ArtworkFilter.PRESENT) {
            return "missing";
        }
        return "";
    }

    // --- shared -------------------------------------------------------------

    /** Splits on commas outside quotes (and whitespace when {@code spaces}), keeping the quotes. */
    private static List<String> splitList(String text, boolean spaces) {
        // With spaces false, `a,"b,c", ,d` gives a, "b,c" with its quotes, " " and d. Callers
        // strip items and skip blank ones. An unbalanced quote makes the rest of the text one
        // item.
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                cur.append(c);
            } else if (!quoted && (c == ',' || (spaces && Character.isWhitespace(c)))) {
                if (!cur.isEmpty()) {
                    out.add(cur.toString());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (!cur.isEmpty()) {
            out.add(cur.toString());
        }
        return out;
    }

    private static String unquote(String s) {
        // Only a matching outer pair is removed, and the inside is then stripped, so `""` gives ""
        // while a lone `"` stays as it is.
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            return s.substring(1, s.length() - 1).strip();
        }
        return s;
    }

    /** Full-constructor copy with the given column slots replaced (year facets kept). */
    private static QueryFacets copy(QueryFacets f, List<String> genres, List<String> keys,
            List<String> bpmBuckets, List<Integer> ratings, boolean missingGenre,
            boolean missingBpm, QueryFacets.ArtworkFilter artwork, QueryFacets.Exclusions exclusions,
            String remainder, List<QueryFacets.ExtraFilter> extras) {
        // The year decades, years and missing-year flag always come from f. Note that the
        // constructor takes artwork, remainder, extras and exclusions in a different order from
        // copy's parameters.
        return new QueryFacets(genres, keys, bpmBuckets, ratings,
                f.yearDecades(), f.years(), missingGenre, missingBpm, f.missingYear(),
                artwork, remainder, extras, exclusions);
    }
}
