package fr.zalritia.diggo.provider.bandcamp.search;

import java.io.IOException;

/**
 * Thrown when Bandcamp serves its anti-bot "Client Challenge" page
 * instead of the requested JSON/HTML.
 */
public class BandcampChallengeException extends IOException {
    public BandcampChallengeException() {
        // Being an IOException, callers that handle plain I/O failures also catch this unless they
        // catch it first.
        super("Bandcamp served its Client Challenge instead of search results");
    }
}
