package fr.zalritia.diggo.lib.metadata;

/**
 * Lightweight representation of a single genre for the metadata wizard.
 *
 * @param trackCount number of tracks in the library that reference this genre.
 *                   Used by {@link GenreStatsComputer} to flag genres with no
 *                   remaining track as orphans.
 */
public record GenreInfo(String id, String name, int trackCount) {
}
