package fr.zalritia.diggo.lib.search;

import java.util.List;
import java.util.Optional;

/**
 * A DJ-style tempo range: a pitch percentage around an anchor BPM.
 *
 * <p>Encoded as the token value {@code "BPM~PCT"} (e.g. {@code "120~6"}).
 * The range is {@code [round(B*(1-p/100)), round(B*(1+p/100))]}; for example
 * 120 BPM at 6 % gives {@code [113, 127]}.
 */
public record TempoRange(int bpm, int percent, int min, int max) {

    /** The supported pitch percentages; {@code 0} is the exact BPM itself. */
    public static final List<Integer> PERCENTS = List.of(0, 6, 10, 16);

    /** Field name used for tempo ranges. */
    public static final String FIELD = "tempo";

    /**
     * Compute the {@code ±percent} range around a BPM value:
     * {@code round(B × (1 ∓ p/100))}.
     */
    public static TempoRange of(int bpm, int percent) {
        // Math.round rounds half up: 120 at 6% gives 112.8 → 113 and 127.2 → 127. The percent 0
        // gives min = max = bpm.
        long min = Math.round((double) bpm * (1 - percent / 100.0));
        long max = Math.round((double) bpm * (1 + percent / 100.0));
        return new TempoRange(bpm, percent, (int) min, (int) max);
    }

    /**
     * All ranges for a single BPM value, in {@link #PERCENTS} order.
     *
     * @return empty for {@code bpm <= 0} or NaN; otherwise one entry per percent,
     *         with the BPM rounded to the nearest integer
     */
    public static List<TempoRange> allFor(double bpm) {
        // The test is written as !(bpm > 0) so that NaN is rejected too.
        if (!(bpm > 0)) return List.of();
        // The anchor is rounded, not floored as the panel buckets do, so 127.6 is anchored at 128.
        int shown = (int) Math.round(bpm);
        return PERCENTS.stream().map(p -> of(shown, p)).toList();
    }

    /**
     * Parse a token value {@code "BPM~PCT"} ({@code "120~6"} → ±6 % around 120 BPM).
     * Returns empty for malformed input, non-numeric parts, a non-positive BPM,
     * or a percent outside {@link #PERCENTS}.
     */
    public static Optional<TempoRange> parse(String value) {
        if (value == null) return Optional.empty();
        String v = value.strip();
        int tilde = v.indexOf('~');
        // A tilde at index 0, meaning no BPM part, or no tilde at all, returns empty.
        if (tilde <= 0) return Optional.empty();
        try {
            int bpm = Integer.parseInt(v.substring(0, tilde).strip());
            int percent = Integer.parseInt(v.substring(tilde + 1).strip());
            if (bpm <= 0 || !PERCENTS.contains(percent)) return Optional.empty();
            return Optional.of(TempoRange.of(bpm, percent));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /** The token value encoding this range. */
    public String value() {
        return bpm + "~" + percent;
    }

    /** Lower bound for a range query: {@code min} widened down by 0.5. */
    public double lowerBound() {
        // With the 0.5 margin, fractional BPMs that round to min are included: min 113 accepts
        // 112.5 upward.
        return min - 0.5;
    }

    /** Upper bound for a range query: just below {@code max + 0.5}. */
    public double upperBound() {
        // nextDown makes the bound exclusive of max + 0.5 itself, so 127.5, which would round to
        // 128, is excluded.
        return Math.nextDown(max + 0.5);
    }
}
