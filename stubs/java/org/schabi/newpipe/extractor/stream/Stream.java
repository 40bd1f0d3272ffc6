/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** A media stream: its content URL, format and delivery method. */
public abstract class Stream {

    private final String content;
    private final MediaFormat format;
    private final DeliveryMethod deliveryMethod;

    protected Stream(String content, MediaFormat format, DeliveryMethod deliveryMethod) {
        this.content = content;
        this.format = format;
        this.deliveryMethod = deliveryMethod;
    }

    public String getContent() {
        return content;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }
}
