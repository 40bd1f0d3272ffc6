/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/** The transport the extractor fetches every page through. */
public abstract class Downloader {

    /** A plain GET of {@code url}. */
    public Response get(String url) throws IOException, ReCaptchaException {
        return execute(new Request("GET", url, null, null));
    }

    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
