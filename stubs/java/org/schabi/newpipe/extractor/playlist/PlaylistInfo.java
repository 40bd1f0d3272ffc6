/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor.playlist;

import java.io.IOException;
import java.util.List;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StandInDocuments;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import tools.jackson.databind.JsonNode;

/** A playlist (album, set) page: its first items and the page after them. */
public final class PlaylistInfo {

    private final String name;
    private final String uploaderName;
    private final List<StreamInfoItem> relatedItems;
    private final Page nextPage;

    private PlaylistInfo(String name, String uploaderName, List<StreamInfoItem> relatedItems, Page nextPage) {
        this.name = name;
        this.uploaderName = uploaderName;
        this.relatedItems = relatedItems;
        this.nextPage = nextPage;
    }

    public static PlaylistInfo getInfo(StreamingService service, String url) throws ExtractionException, IOException {
        JsonNode doc = StandInDocuments.fetch(url);
        return new PlaylistInfo(StandInDocuments.text(doc, "name"), StandInDocuments.text(doc, "uploaderName"),
                List.copyOf(StandInDocuments.streamItems(doc)), StandInDocuments.nextPage(doc));
    }

    /** Fetches the page {@code page} names; {@code url} is the playlist the page belongs to. */
    public static ListExtractor.InfoItemsPage<StreamInfoItem> getMoreItems(StreamingService service, String url, Page page)
            throws ExtractionException, IOException {
        if (!Page.isValid(page)) {
            throw new ExtractionException("No next page for " + url);
        }
        JsonNode doc = StandInDocuments.fetch(page.getUrl());
        return new ListExtractor.InfoItemsPage<>(StandInDocuments.streamItems(doc), StandInDocuments.nextPage(doc));
    }

    public String getName() {
        return name;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public List<StreamInfoItem> getRelatedItems() {
        return relatedItems;
    }

    public Page getNextPage() {
        return nextPage;
    }
}
