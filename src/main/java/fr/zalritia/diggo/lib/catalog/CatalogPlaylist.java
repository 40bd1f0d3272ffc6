package fr.zalritia.diggo.lib.catalog;

/**
 * A playlist or album exposed by an external catalog source.
 *
 * @param id stable source identifier, scoped by the owning source
 * @param name user-facing playlist name
 * @param trackCount number of tracks reported by the source
 * @param durationMs total duration in milliseconds, or {@code null} when the source did not report
 *     one
 * @param artworkUrl url of the playlist artwork, or {@code null} when absent
 * @param pageUrl page of the playlist on the source site, or {@code null} when the source exposes
 *     none
 */
public record CatalogPlaylist(
        String id, String name, int trackCount, Long durationMs, String artworkUrl, String pageUrl) {}
