package fr.zalritia.diggo.lib.util;

import java.time.Duration;
import java.util.Locale;

/**
 * Shared {@code mm:ss} / {@code h:mm:ss} duration formatter. Returns the empty string for
 * {@code null}, zero, or negative durations.
 */
public final class DurationFormat {

    private DurationFormat() {
    }

    public static String format(Duration d) {
        if (d == null || d.isZero() || d.isNegative()) {
            return "";
        }
        // getSeconds drops the sub-second part, so 59.9 seconds prints as 0:59.
        long secs = d.getSeconds();
        // From one hour on, minutes are taken modulo 60: 3725 seconds gives 1:02:05.
        if (secs >= 3600) {
            return String.format("%d:%02d:%02d", secs / 3600, (secs % 3600) / 60, secs % 60);
        }
        return String.format("%d:%02d", secs / 60, secs % 60);
    }

    public static String formatMs(Long durationMs) {
        if (durationMs == null || durationMs <= 0) {
            return "";
        }
        return format(Duration.ofMillis(durationMs));
    }

    /**
     * Formats an elapsed wall-clock span for logs.
     * Negative values are clamped to {@code 0ms}.
     */
    public static String formatElapsed(long millis) {
        long ms = Math.max(0L, millis);
        if (ms < 1_000) {
            return ms + "ms";
        }
        if (ms < 60_000) {
            // Locale.ROOT keeps the decimal point a dot whatever the default locale is; 1500 ms
            // gives 1.5s.
            return String.format(Locale.ROOT, "%.1fs", ms / 1_000.0);
        }
        // Rounds to whole seconds before splitting, so 119600 ms gives 2m 00s instead of 1m 60s.
        long totalSeconds = Math.round(ms / 1_000.0);
        return String.format(Locale.ROOT, "%dm %02ds", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Formats a duration as hours and minutes.
     * Examples: {@code 12h 18m}, {@code 5h}, {@code 42m}. Empty for null, zero, or negative input.
     */
    public static String formatCompact(Duration d) {
        if (d == null || d.isZero() || d.isNegative()) {
            return "";
        }
        // toMinutes truncates, so a positive span under one minute gives "0m".
        long totalMinutes = d.toMinutes();
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        if (hours == 0) {
            return minutes + "m";
        }
        if (minutes == 0) {
            return hours + "h";
        }
        return hours + "h " + minutes + "m";
    }

    /** Track count plus compact total duration, e.g. {@code 40 · 12h 18m}. */
    public static String countAndDuration(int count, Duration duration) {
        String compact = formatCompact(duration);
        // An empty compact duration means null, zero or negative input, and only the count is
        // shown.
        if (compact.isEmpty()) {
            return Integer.toString(count);
        }
        return count + " \u00b7 " + compact;
    }
}
