/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor.localization;

import java.time.OffsetDateTime;

/** A date read from a page. */
public final class DateWrapper {

    private final OffsetDateTime date;

    public DateWrapper(OffsetDateTime date) {
        this.date = date;
    }

    public OffsetDateTime offsetDateTime() {
        return date;
    }
}
