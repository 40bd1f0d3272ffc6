package fr.zalritia.diggo.lib.enrich.source;

import java.io.IOException;

/**
 * Fetch seam for the SoundCloud web search used by {@link SoundcloudWebSource}.
 */
public interface SoundcloudSearchClient {

    /** Raw response as seen by the source. */
    record SearchResponse(int status, String body, String retryAfter) {
    }

    /**
     * Issues one SoundCloud track search.
     *
     * @param query     free-text query
     * @param limit     maximum number of results
     * @return the HTTP status, body and the {@code Retry-After} value
     * @throws IOException        on network failure
     * @throws InterruptedException if interrupted
     */
    SearchResponse searchTracks(String query, int limit) throws IOException, InterruptedException;
}
