/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor;

import java.util.List;

/** One entry of a list page (playlist, search). */
public class InfoItem {

    private final String url;
    private final String name;
    private final List<Image> thumbnails;

    public InfoItem(String url, String name, List<Image> thumbnails) {
        this.url = url;
        this.name = name;
        this.thumbnails = thumbnails == null ? List.of() : List.copyOf(thumbnails);
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }
}
