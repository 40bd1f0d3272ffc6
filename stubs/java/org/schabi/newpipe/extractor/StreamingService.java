/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;

/**
 * One streaming site. Its search URL is {@code <searchBase><encoded query>}; the base can be
 * pointed at another host with the system property {@code newpipe.<name lower-case>.searchBase}.
 */
public final class StreamingService {

    private final int serviceId;
    private final String name;
    private final String defaultSearchBase;

    StreamingService(int serviceId, String name, String defaultSearchBase) {
        this.serviceId = serviceId;
        this.name = name;
        this.defaultSearchBase = defaultSearchBase;
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getName() {
        return name;
    }

    public SearchQueryHandlerFactory getSearchQHFactory() {
        // The system property override is this stub's own; NewPipeExtractor has none.
        String base = System.getProperty(
                "newpipe." + name.toLowerCase(java.util.Locale.ROOT) + ".searchBase", defaultSearchBase);
        return new SearchQueryHandlerFactory(base);
    }

    @Override
    public String toString() {
        return serviceId + ":" + name;
    }
}
