package fr.zalritia.diggo.provider.bandcamp.search;

import java.io.IOException;

/**
 * Fetches a Bandcamp album/track page by absolute URL.
 */
public interface BandcampPageClient {

    /**
     * The retryAfter field holds the raw Retry-After header value, or null when the header is
     * absent.
     */
    record PageResponse(int status, String body, String retryAfter) {}

    PageResponse fetch(String url) throws IOException, InterruptedException;
}
