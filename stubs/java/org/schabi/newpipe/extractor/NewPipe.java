/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

/** Global extractor state: the transport every fetch goes through. */
public final class NewPipe {

    private static volatile Downloader downloader;

    private NewPipe() {
    }

    public static void init(Downloader d) {
        downloader = d;
    }

    public static Downloader getDownloader() {
        return downloader;
    }
}
