package fr.zalritia.diggo.core;

/**
 * One entry in a multi-column sort chain.
 *
 * @param field the column to sort by
 * @param dir   the sort direction within this key
 */
public record SortKey(SortField field, SortDir dir) { }
