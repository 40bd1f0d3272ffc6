/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor.stream;

import java.util.List;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;

/** A stream listed on a playlist or search page; duration in seconds, -1 when unknown. */
public final class StreamInfoItem extends InfoItem {

    private final String uploaderName;
    private final long duration;

    /**
     * Takes no serviceId or streamType, unlike NewPipeExtractor's constructor.
     */
    public StreamInfoItem(String url, String name, String uploaderName, long duration, List<Image> thumbnails) {
        super(url, name, thumbnails);
        this.uploaderName = uploaderName;
        this.duration = duration;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public long getDuration() {
        return duration;
    }
}
