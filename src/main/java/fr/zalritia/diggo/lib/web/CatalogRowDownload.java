package fr.zalritia.diggo.lib.web;

/**
 * Whether a track row may show the Bandcamp track download: rows whose url is a Bandcamp track
 * download url, as judged by {@link AlternativeDownloadPolicy}.
 */
public final class CatalogRowDownload {

    private CatalogRowDownload() {}

    /** True when {@code url} is a Bandcamp track page. */
    public static boolean isBandcampTrackPage(String url) {
        // Delegates to the shared download policy with the "bandcamp" source so catalog rows and
        // other download entry points agree on which urls qualify.
        return AlternativeDownloadPolicy.isCatalogDownloadUrl("bandcamp", url);
    }
}
