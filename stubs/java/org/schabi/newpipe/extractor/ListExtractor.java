/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor;

import java.util.List;

/** Holder of the page type that list fetches return. */
public final class ListExtractor {

    /**
     * Only a holder here; NewPipeExtractor's ListExtractor is an abstract extractor class.
     */
    private ListExtractor() {
    }

    /** One page of items and the page after it (invalid when there is none). */
    public static final class InfoItemsPage<T extends InfoItem> {

        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items == null ? List.of() : List.copyOf(items);
            this.nextPage = nextPage;
        }

        public List<T> getItems() {
            return items;
        }

        public Page getNextPage() {
            return nextPage;
        }

        public boolean hasNextPage() {
            return Page.isValid(nextPage);
        }
    }
}
