package fr.zalritia.diggo.lib.stats;

/**
 * Number of tracks for one calendar year.
 */
public record YearCount(int year, int count) {}
