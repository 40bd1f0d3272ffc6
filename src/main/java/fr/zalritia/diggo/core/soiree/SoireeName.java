package fr.zalritia.diggo.core.soiree;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A soirée's name: an optional ISO day plus a title, in the format
 * {@code "YYYY-MM-DD Title"}. The one parsing/formatting of that rule; this only reads
 * and writes container names.
 *
 * <p>A date alone ({@code YYYY-MM-DD}) is a valid name kept as-is. A month alone
 * ({@code YYYY-MM}) is a soirée on an unknown day of that month: the first day is only
 * a sort slot. An ISO date that is not a real day (2027-02-30) stays in the name as
 * written, with no accepted day. Anything else is a plain title.
 *
 * @param raw      the name as stored
 * @param date     the day to sort by, when the name carries one (a month-only name
 *                 parks its date on the first of that month)
 * @param title    the display title; the whole name when it carries no date
 * @param wholeMonth {@code true} for a month-only name: the day stored in {@link #date}
 *                 is unknown, not chosen
 */
public record SoireeName(String raw, Optional<LocalDate> date, String title, boolean wholeMonth) {

    /** Strict: {@code 2027-02-30} does not parse, so it keeps its text. */
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);

    /**
     * A leading ISO date, then a separator (middle dot, dash, underscore, colon or bar)
     * or whitespace, then the title.
     */
    private static final Pattern DATED =
            Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})(?:(?:\\s*[·\\-–—_:|]\\s*)|\\s+)(.+)$");
    /**
     * A full date with nothing after it; checked before DATED, which needs a title, so a bare date
     * keeps the whole text as its title.
     */
    private static final Pattern DATE_ONLY = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");

    /** A month-only name — the unknown day of the month — with nothing after it. */
    private static final Pattern MONTH_ONLY = Pattern.compile("^(\\d{4})-(\\d{2})$");
    /**
     * A month-only name followed by a title. The negative look-ahead on {@code -DD}
     * leaves a full ISO day to {@link #DATED}, so the two shapes never claim the same name.
     */
    private static final Pattern MONTH_DATED =
            Pattern.compile("^(\\d{4})-(\\d{2})(?!-\\d{2}(?:\\D|$))(?:(?:\\s*[·\\-–—_:|]\\s*)|\\s+)(.+)$");

    public SoireeName {
        raw = raw == null ? "" : raw;
        date = date == null ? Optional.empty() : date;
        title = title == null ? "" : title;
        // A month flag without a date means nothing, so it is dropped; lastDay() then returns
        // empty instead of widening a missing day.
        wholeMonth = wholeMonth && date.isPresent();
    }

    public SoireeName(String raw, Optional<LocalDate> date, String title) {
        this(raw, date, title, false);
    }

    /**
     * The last day the soirée covers: the day itself for a dated name, the last day of
     * the month for a month-only one, {@code Optional.empty()} with no date.
     */
    public Optional<LocalDate> lastDay() {
        // For a month-only name parked on 2027-02-01 this gives 2027-02-28, and 2028-02-29 in a
        // leap year.
        return wholeMonth ? date.map(d -> d.withDayOfMonth(d.lengthOfMonth())) : date;
    }

    /** Parses a stored container name. Tolerant: anything unreadable is a title. */
    public static SoireeName parse(String raw) {
        String name = normalize(raw);
        if (name.isEmpty()) return new SoireeName("", Optional.empty(), "");
        if (DATE_ONLY.matcher(name).matches()) {
            Optional<LocalDate> date = parseDateInput(name);
            return new SoireeName(name, date, name);
        }
        Matcher m = DATED.matcher(name);
        if (m.matches()) {
            // DATED accepts any four-two-two digits; an impossible day such as 2027-02-30 fails
            // here and falls through, ending up as a plain title.
            Optional<LocalDate> date = parseDateInput(m.group(1));
            String title = m.group(2).strip();
            if (date.isPresent() && !title.isEmpty()) {
                return new SoireeName(name, date, title);
            }
        }
        Matcher month = MONTH_ONLY.matcher(name);
        if (month.matches()) {
            Optional<LocalDate> first = firstOfMonth(month.group(1), month.group(2));
            // A month outside 1 to 12 gives no date, so text like 2027-13 ends as a plain title.
            if (first.isPresent()) return new SoireeName(name, first, name, true);
        }
        month = MONTH_DATED.matcher(name);
        if (month.matches()) {
            Optional<LocalDate> first = firstOfMonth(month.group(1), month.group(2));
            String title = month.group(3).strip();
            if (first.isPresent() && !title.isEmpty()) {
                return new SoireeName(name, first, title, true);
            }
        }
        // Every shape that fails lands here: the whole normalized name is the title, with no date.
        return new SoireeName(name, Optional.empty(), name);
    }

    private static Optional<LocalDate> firstOfMonth(String year, String month) {
        // Both groups are exactly digits from the pattern, so parsing cannot throw; four digits
        // keep the year within LocalDate's range.
        int m = Integer.parseInt(month);
        if (m < 1 || m > 12) return Optional.empty();
        return Optional.of(LocalDate.of(Integer.parseInt(year), m, 1));
    }

    /** Formats a soirée name: {@code "<date> <title>"}, or the bare title with no date. */
    public static String format(LocalDate date, String title) {
        String t = normalize(title);
        if (t.isEmpty()) throw new IllegalArgumentException("soirée name must not be blank");
        // The date is written with the same strict pattern parse reads, so a formatted name parses
        // back to the same day and title.
        return date == null ? t : ISO.format(date) + " " + t;
    }

    /** Parses an ISO date as typed or picked, tolerating surrounding whitespace. */
    public static Optional<LocalDate> parseDateInput(String input) {
        if (input == null || input.isBlank()) return Optional.empty();
        try {
            return Optional.of(LocalDate.parse(input.strip(), ISO));
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }

    /** The date as ISO text; empty when the name carries none. */
    public String isoDate() {
        return date.map(ISO::format).orElse("");
    }

    private static String normalize(String s) {
        if (s == null) return "";
        // NFC first, so a title typed with combining accents and one with precomposed letters
        // compare and store as the same text.
        return Normalizer.normalize(s, Normalizer.Form.NFC).strip();
    }
}
