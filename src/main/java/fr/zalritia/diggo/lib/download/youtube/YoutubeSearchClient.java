package fr.zalritia.diggo.lib.download.youtube;

import fr.zalritia.diggo.lib.download.DownloadException;

import java.util.List;

/** Searches YouTube videos. */
@FunctionalInterface
public interface YoutubeSearchClient {

    /**
     * @param query free text
     * @param limit the largest number of hits returned
     * @return the hits, best first
     * @throws DownloadException when the search cannot be run; a message starting with
     *         {@code "YouTube blocked"} means YouTube refuses further searches for now
     */
    List<YoutubeSearchHit> search(String query, int limit) throws DownloadException;
}
