/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** An audio-only stream; the bitrate is in kbit/s, -1 when unknown. */
public final class AudioStream extends Stream {

    private final int averageBitrate;

    public AudioStream(String content, MediaFormat format, DeliveryMethod deliveryMethod, int averageBitrate) {
        super(content, format, deliveryMethod);
        this.averageBitrate = averageBitrate;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }
}
