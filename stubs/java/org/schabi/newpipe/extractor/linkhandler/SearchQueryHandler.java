/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor.linkhandler;

/** A search query and the URL of its first result page. */
public final class SearchQueryHandler {

    private final String searchString;
    private final String url;

    public SearchQueryHandler(String searchString, String url) {
        this.searchString = searchString;
        this.url = url;
    }

    public String getSearchString() {
        return searchString;
    }

    public String getUrl() {
        return url;
    }
}
