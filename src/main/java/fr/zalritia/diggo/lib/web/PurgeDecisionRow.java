package fr.zalritia.diggo.lib.web;

/**
 * One row of the purge decision summary.
 *
 * <p>{@code clearUrl} is the endpoint of the row's clear action; {@code confirmMessage} is the
 * confirmation text shown for that action.
 */
public record PurgeDecisionRow(String label, int count, String clearUrl, String confirmMessage) {}
