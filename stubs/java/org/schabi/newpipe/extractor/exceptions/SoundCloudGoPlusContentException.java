/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor.exceptions;

/** The track is for SoundCloud Go+ subscribers only. */
public class SoundCloudGoPlusContentException extends ContentNotAvailableException {

    public SoundCloudGoPlusContentException(String message) {
        super(message);
    }
}
