/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.util.List;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StandInDocuments;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import tools.jackson.databind.JsonNode;

/** The first result page of a search, read as a list document. */
public final class SearchInfo {

    private final String searchString;
    private final List<StreamInfoItem> relatedItems;
    private final Page nextPage;

    private SearchInfo(String searchString, List<StreamInfoItem> relatedItems, Page nextPage) {
        this.searchString = searchString;
        this.relatedItems = relatedItems;
        this.nextPage = nextPage;
    }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler query)
            throws ExtractionException, IOException {
        JsonNode doc = StandInDocuments.fetch(query.getUrl());
        // Only stream items are kept; NewPipeExtractor's search results are InfoItems that may
        // also be channels or playlists.
        return new SearchInfo(query.getSearchString(), List.copyOf(StandInDocuments.streamItems(doc)),
                StandInDocuments.nextPage(doc));
    }

    public static ListExtractor.InfoItemsPage<StreamInfoItem> getMoreItems(
            StreamingService service, SearchQueryHandler query, Page page) throws ExtractionException, IOException {
        if (!Page.isValid(page)) {
            throw new ExtractionException("No next page for " + query.getUrl());
        }
        JsonNode doc = StandInDocuments.fetch(page.getUrl());
        return new ListExtractor.InfoItemsPage<>(StandInDocuments.streamItems(doc), StandInDocuments.nextPage(doc));
    }

    public String getSearchString() {
        return searchString;
    }

    public List<StreamInfoItem> getRelatedItems() {
        return relatedItems;
    }

    public Page getNextPage() {
        return nextPage;
    }
}
