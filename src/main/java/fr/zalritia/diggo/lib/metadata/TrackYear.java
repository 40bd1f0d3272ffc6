package fr.zalritia.diggo.lib.metadata;

import java.time.Year;

/// Recognition and validation of the release-year field on user input.
///
/// An empty value, `0` or blank means "keep the year as it stands". A plausible year lies between
/// [#MIN_YEAR] and the current year ([#maxYear]); anything else (non-numeric, negative or out of
/// range) is invalid.
public final class TrackYear {

    /// Lower bound of the plausible envelope (a typo guard, not a musicological claim).
    public static final int MIN_YEAR = 1860;

    /// Outcome of parsing a proposed year.
    public enum Parse {
        /// Empty / `0` / blank: "leave the track's own year as it stands".
        EMPTY,
        /// A plausible year.
        VALID,
        /// Non-numeric, negative or out of range.
        INVALID
    }

    /// Result of [#parse]: the outcome and the resolved year. For [Parse#EMPTY] and
    /// [Parse#INVALID] the year is `0`.
    ///
    /// @param parse the outcome
    /// @param year the resolved release year (only meaningful for [Parse#VALID])
    public record Parsed(Parse parse, int year) {

        /// "Leave the track's own year as it stands": empty / `0` / blank.
        public static Parsed empty() {
            // Year 0 is also the "keep as is" input, so EMPTY and INVALID are told apart by
            // parse(), never by year.
            return new Parsed(Parse.EMPTY, 0);
        }

        /// A plausible year.
        public static Parsed valid(int year) {
            return new Parsed(Parse.VALID, year);
        }

        /// Non-numeric, negative or out of range.
        public static Parsed invalid() {
            return new Parsed(Parse.INVALID, 0);
        }
    }

    private TrackYear() {}

    /// Upper bound of the plausible envelope: the current year of the runtime.
    ///
    /// @return the current year
    public static int maxYear() {
        // Read on every call, so the upper bound moves with the runtime clock and its default time
        // zone.
        return Year.now().getValue();
    }

    /// Whether `year` lies in the plausible release-year envelope [[#MIN_YEAR], [#maxYear]].
    ///
    /// @param year the candidate year
    /// @return true if `year` is plausible
    public static boolean isValid(int year) {
        // Both bounds are inclusive: 1860 and the current year are valid, 1859 and next year are
        // not.
        return year >= MIN_YEAR && year <= maxYear();
    }

    /// Recognizes the year behind a raw value.
    ///
    /// @param value the raw value (possibly null)
    /// @return a valid year, the "keep as is" marker, or an invalid marker
    public static Parsed parse(String value) {
        if (value == null) {
            // Null is read like blank: keep the existing year.
            return Parsed.empty();
        }
        String stripped = value.strip();
        // Only the exact text "0" after stripping counts as empty; "00" goes on to parseInt, gives
        // 0 and is then invalid.
        if (stripped.isEmpty() || "0".equals(stripped)) {
            return Parsed.empty();
        }
        int year;
        try {
            // parseInt accepts a leading sign, so "-5" and "+1999" parse here; range checking then
            // decides.
            year = Integer.parseInt(stripped);
        } catch (NumberFormatException e) {
            return Parsed.invalid();
        }
        // For example "1999" is valid, while "1800" or "abc" is invalid.
        return isValid(year) ? Parsed.valid(year) : Parsed.invalid();
    }
}
