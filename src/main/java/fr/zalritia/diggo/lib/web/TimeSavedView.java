package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.timesaved.TimeSavedWeek;

import java.util.ArrayList;
import java.util.List;

/**
 * Display helpers for the time-saved accounting: the dashboard card, the
 * celebratory-toast message and the onboarding bravo line. Durations carry
 * at most one decimal place.
 */
public final class TimeSavedView {

    private TimeSavedView() {}

    /** A [label, value] pair of the card breakdown. */
    public record Line(String label, String value) {}

    /**
     * A fully formatted card: the total, the per-action breakdown, and the
     * equivalent-titles line ({@code null} unless at least one title was earned).
     */
    public record Card(String total, List<Line> lines, String equivalent) {
        public Card {
            // A null list becomes empty and the copy keeps the caller from mutating the card
            // afterwards.
            lines = lines == null ? List.of() : List.copyOf(lines);
        }

        /** True when no action has been recorded yet. */
        public boolean empty() {
            return lines.isEmpty();
        }
    }

    /**
     * Formats an estimated duration in minutes: one decimal under 10 (zeros
     * dropped), rounded whole from 10 up.
     */
    public static String minutes(long seconds) {
        // Negative input is clamped to zero minutes.
        double minutes = Math.max(0, seconds) / 60.0;
        // At 10 minutes and above the value is rounded to whole minutes, so 630 seconds shows as
        // 11.
        if (minutes >= 10.0) {
            return Messages.t("time_saved.minutes",
                    formats().number(Math.round(minutes), 0));
        }
        // One decimal, but never "2,0 min": drop the separator and zero below 10 too.
        long tenths = Math.round(minutes * 10);
        // For example 125 seconds is 2.08 minutes, which rounds to 21 tenths and shows as 2.1; 120
        // seconds is 20 tenths and shows as 2.
        int decimals = (tenths % 10 == 0) ? 0 : 1;
        return Messages.t("time_saved.minutes",
                formats().number(tenths / 10.0, decimals));
    }

    /**
     * Short label: seconds under a minute, whole minutes above.
     */
    static String shortDuration(long seconds) {
        if (seconds < 60) {
            return Messages.t("time_saved.seconds",
                    formats().number(seconds, 0));
        }
        return Messages.t("time_saved.minutes",
                formats().number(Math.round(seconds / 60.0), 0));
    }

    /** Builds the card for one week: total, per-action lines and equivalent titles. */
    public static Card card(TimeSavedWeek week) {
        java.util.List<Line> lines = new java.util.ArrayList<>();
        for (TimeSavedWeek.Line line : week.lines()) {
            String key = "time_saved.action." + line.action().id()
                    + (line.count() == 1 ? ".one" : ".many");
            lines.add(new Line(Messages.t(key, String.valueOf(line.count())),
                    minutes(line.seconds())));
        }
        long titles = week.equivalentTitles();
        String equivalent = null;
        if (titles == 1) {
            equivalent = Messages.t("home.time_saved.equivalent.one");
        } else if (titles > 1) {
            equivalent = Messages.t("home.time_saved.equivalent.many", String.valueOf(titles));
        }
        return new Card(minutes(week.totalSeconds()), lines, equivalent);
    }

    /** The onboarding-bravo line. */
    public static String bravoLine() {
        return Messages.t("onboarding.bravo.time",
                shortDuration(100L),
                shortDuration(10L));
    }

    /** Celebratory-toast body for one request's gained seconds. */
    public static String toastMessage(long seconds) {
        return Messages.t("time_saved.toast", minutes(seconds));
    }

    private static DisplayFormats formats() {
        return DisplayFormats.current();
    }
}
