package fr.zalritia.diggo.core;

/**
 * A relative-volume bar for the musical-age histogram: the absolute {@code count},
 * its bar length {@code barPercent} on a 0-100 scale, and the {@code label} shown
 * below the bar.
 */
public record YearBar(String label, int count, double barPercent) {
}
