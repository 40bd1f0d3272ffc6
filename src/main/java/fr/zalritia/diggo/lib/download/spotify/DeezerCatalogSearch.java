package fr.zalritia.diggo.lib.download.spotify;

import fr.zalritia.diggo.lib.download.SourceCandidate;

import java.util.List;

/**
 * Minimal surface diggo needs from Deezer's catalog search.
 *
 * <p>Implementations: {@link HttpDeezerCatalogSearch} is the HTTP client and
 * {@link CachingDeezerCatalogSearch} wraps it with a cache.
 */
public interface DeezerCatalogSearch {

    /**
     * Search Deezer's catalog for a track.
     *
     * @param artist free-text artist name. May be {@code null} or blank.
     * @param title  free-text track title. May be {@code null} or blank.
     * @return the candidates from Deezer, in Deezer's own order;
     * {@code List.of()} when both inputs are blank or nothing was found
     */
    List<SourceCandidate> search(String artist, String title);
}
