package fr.zalritia.diggo.lib.stats;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.Locale;

/** One month column in a {@link ImportYearBucket}. */
public record ImportMonthCount(int year, int month, int count) {

    /** Short English month label (Jan, Feb, …). */
    public String label() {
        // The month must be 1–12; Month.of throws on any other value.
        return Month.of(month).getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
    }
}
