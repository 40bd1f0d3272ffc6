package fr.zalritia.diggo.lib.search;

/**
 * A facet value and its document count.
 *
 * @param value value label
 * @param count document count
 */
public record FacetBucket(String value, int count) {}
