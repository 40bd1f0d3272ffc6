package fr.zalritia.diggo.lib.web;

import java.util.Map;

/**
 * Recomputes the genre-dependent view state of a page from the current library after a change.
 */
@FunctionalInterface
public interface GenreRecompute {
    /**
     * @param genre the surface's current genre filter.
     * @param from the old value of the edit the caller just applied.
     * @param to the new value of the edit the caller just applied.
     * @return a map with the values to render.
     */
    Map<String, Object> recompute(String genre, String from, String to);
}
