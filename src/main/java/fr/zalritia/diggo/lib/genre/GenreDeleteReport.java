package fr.zalritia.diggo.lib.genre;

/**
 * Outcome of deleting a genre.
 *
 * @param genreId          id of the genre that was removed
 * @param tracksAffected   number of tracks affected by the removal
 */
public record GenreDeleteReport(String genreId, int tracksAffected) {}
