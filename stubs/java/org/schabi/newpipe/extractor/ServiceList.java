/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor;

/** The services Diggo uses. */
public final class ServiceList {

    public static final StreamingService YouTube =
            new StreamingService(0, "YouTube", "https://www.youtube.com/results?search_query=");
    public static final StreamingService SoundCloud =
            new StreamingService(1, "SoundCloud", "https://api-v2.soundcloud.com/search/tracks?q=");
    public static final StreamingService Bandcamp =
            new StreamingService(4, "Bandcamp", "https://bandcamp.com/search?item_type=t&q=");

    private ServiceList() {
    }
}
