/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.StandInDocuments;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.DateWrapper;

import tools.jackson.databind.JsonNode;

/** A single stream (track, video) page. Duration in seconds, -1 when unknown. */
public final class StreamInfo {

    private final String id;
    private final String name;
    private final String url;
    private final String uploaderName;
    private final long duration;
    private final DateWrapper uploadDate;
    private final List<Image> thumbnails;
    private final List<AudioStream> audioStreams;

    private StreamInfo(String id, String name, String url, String uploaderName, long duration,
                       DateWrapper uploadDate, List<Image> thumbnails, List<AudioStream> audioStreams) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.uploaderName = uploaderName;
        this.duration = duration;
        this.uploadDate = uploadDate;
        this.thumbnails = thumbnails;
        this.audioStreams = audioStreams;
    }

    /**
     * The service argument is unused here: the page is read as a small JSON document fetched from
     * the URL itself, whereas NewPipeExtractor's StreamInfo.getInfo has the service build a stream
     * extractor for the URL and reads the site's own page.
     */
    public static StreamInfo getInfo(StreamingService service, String url) throws ExtractionException, IOException {
        JsonNode doc = StandInDocuments.fetch(url);
        List<AudioStream> streams = new ArrayList<>();
        JsonNode arr = doc.get("audioStreams");
        if (arr != null && arr.isArray()) {
            for (JsonNode s : arr) {
                String method = StandInDocuments.text(s, "deliveryMethod");
                DeliveryMethod delivery;
                try {
                    delivery = method == null ? DeliveryMethod.PROGRESSIVE_HTTP
                            : DeliveryMethod.valueOf(method.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw new ExtractionException("Unknown delivery method " + method + " in " + url, e);
                }
                streams.add(new AudioStream(StandInDocuments.text(s, "content"),
                        MediaFormat.find(StandInDocuments.text(s, "format")), delivery,
                        (int) StandInDocuments.number(s, "averageBitrate", -1)));
            }
        }
        String pageUrl = StandInDocuments.text(doc, "url");
        return new StreamInfo(StandInDocuments.text(doc, "id"), StandInDocuments.text(doc, "name"),
                pageUrl == null ? url : pageUrl, StandInDocuments.text(doc, "uploaderName"),
                StandInDocuments.number(doc, "duration", -1), StandInDocuments.date(doc, "uploadDate"),
                StandInDocuments.images(doc, "thumbnails"), List.copyOf(streams));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public long getDuration() {
        return duration;
    }

    public DateWrapper getUploadDate() {
        return uploadDate;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    /**
     * Only audio streams are read; NewPipeExtractor's StreamInfo also carries video and video-only
     * streams.
     */
    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
