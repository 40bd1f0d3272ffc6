package fr.zalritia.diggo.provider.bandcamp.search;

import java.io.IOException;

/**
 * Fetches a Bandcamp search response for a single query.
 */
public interface BandcampSearchClient {

    /** @param retryAfter the raw {@code Retry-After} header value, or null when absent */
    record SearchResponse(int status, String body, String retryAfter) {}

    /**
     * The query is passed raw; encoding it is left to the implementation.
     */
    SearchResponse search(String query) throws IOException, InterruptedException;
}
