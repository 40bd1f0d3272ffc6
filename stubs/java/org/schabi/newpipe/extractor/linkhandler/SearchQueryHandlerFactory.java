/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Builds a service's search URL for a query. */
public final class SearchQueryHandlerFactory {

    private final String searchBase;

    public SearchQueryHandlerFactory(String searchBase) {
        this.searchBase = searchBase;
    }

    public SearchQueryHandler fromQuery(String query) {
        String q = query == null ? "" : query;
        return new SearchQueryHandler(q, searchBase + URLEncoder.encode(q, StandardCharsets.UTF_8));
    }
}
