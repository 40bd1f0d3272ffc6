package fr.zalritia.diggo.lib.web;

/**
 * One row of a stats breakdown.
 *
 * @param label the display label
 * @param count tracks carrying it
 * @param query the drilldown query
 * @param missing whether it is missing
 */
public record StatRow(String label, int count, String query, boolean missing) {}
