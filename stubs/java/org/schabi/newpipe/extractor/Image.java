/*
 * Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor), which Maven Central does not serve.
 * Only the members Diggo calls. Pages are fetched through the Downloader given to NewPipe.init and
 * read as small JSON documents (see StandInDocuments); nothing is canned.
 */
package org.schabi.newpipe.extractor;

/** A thumbnail; a negative size means unknown. */
public final class Image {

    private final String url;
    private final int height;
    private final int width;

    public Image(String url, int height, int width) {
        this.url = url;
        this.height = height;
        this.width = width;
    }

    public String getUrl() {
        return url;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
