package fr.zalritia.diggo.provider.bandcamp.collection;

import java.io.IOException;

/**
 * The two collection API calls the provider needs, raw: the caller resolved the
 * cookie before the call and reports whatever Bandcamp answered. Kept apart
 * from the JDK implementation so the whole index/translation logic can be tested
 * against canned answers.
 */
public interface BandcampCollectionClient {

    /** GET {@code /api/fan/2/collection_summary}. */
    Response summary(String cookie) throws IOException, InterruptedException;

    /**
     * POST {@code /api/fancollection/1/collection_items}: one page of the
     * collection, newest first.
     *
     * @param fanId the fan whose collection is read (from {@link #summary})
     * @param olderThanToken paging cursor handed out by the previous page, or a
     *        {@code "<epoch>::a::"} token for the first (most recent) page
     * @param count page size
     */
    Response items(String cookie, long fanId, String olderThanToken, int count) throws IOException, InterruptedException;

    /**
     * The bare facts of one answer, with the HTTP status intact so saturation
     * and auth failures stay classifiable by the caller.
     *
     * @param retryAfter the {@code Retry-After} header, when present
     */
    record Response(int status, String body, String retryAfter) {
    }
}
