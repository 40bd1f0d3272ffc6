package fr.zalritia.diggo.core;

/**
 * A distinct genre name and the percentage share it covers.
 */
public record GenreShare(String name, double percent) {}
