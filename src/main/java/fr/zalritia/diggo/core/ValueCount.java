package fr.zalritia.diggo.core;

/**
 * A single value sample (e.g. a genre of a playlist) and its {@code count} of tracks.
 * Pure data (no library/web types).
 */
public record ValueCount(String value, int count) {
}
