package fr.zalritia.diggo.lib.web;

import java.time.Duration;

/**
 * The age of the catalog results cache, in the single unit chosen by the granularity rule
 * {@code <1min → seconds, <1h → minutes, <1d → hours, otherwise days}.
 *
 * @param unit  the unit the age is expressed in
 * @param value the age expressed in {@code unit}
 */
public record CatalogCacheAge(Unit unit, long value) {

    /** The four granularity-rule units. */
    public enum Unit {
        SECONDS,
        MINUTES,
        HOURS,
        DAYS
    }

    /** Converts an age into its single-unit representation; a negative age counts as zero. */
    public static CatalogCacheAge of(Duration age) {
        // A negative age, such as from a clock moved backwards, reports as zero seconds.
        if (age.isNegative()) {
            age = Duration.ZERO;
        }
        // Each conversion truncates: 59 s gives 59 SECONDS, 90 s gives 1 MINUTES, 119 min gives 1
        // HOURS and 47 h gives 1 DAYS.
        if (age.compareTo(Duration.ofMinutes(1)) < 0) {
            return new CatalogCacheAge(Unit.SECONDS, age.toSeconds());
        }
        if (age.compareTo(Duration.ofHours(1)) < 0) {
            return new CatalogCacheAge(Unit.MINUTES, age.toMinutes());
        }
        if (age.compareTo(Duration.ofDays(1)) < 0) {
            return new CatalogCacheAge(Unit.HOURS, age.toHours());
        }
        return new CatalogCacheAge(Unit.DAYS, age.toDays());
    }
}
