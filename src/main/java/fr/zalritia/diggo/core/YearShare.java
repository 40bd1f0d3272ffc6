package fr.zalritia.diggo.core;

/** One year's slice of the time-span distribution (for the mini bars). */
public record YearShare(int year, int count) {
}
