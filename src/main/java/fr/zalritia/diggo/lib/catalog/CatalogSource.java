package fr.zalritia.diggo.lib.catalog;

import java.util.List;
import java.util.Optional;

/**
 * An external music-catalog source a user can browse to expand or complete a local library.
 *
 * <p>A source is only responsible for catalog reads and for building download URLs for its rows.
 */
public interface CatalogSource {

    /** Stable source kind. */
    String id();

    /** Human-facing source name for menus and panels. */
    String displayName();

    /** Icon class shown for the source. */
    String iconClass();

    /**
     * Returns the first level of the source: playlists or equivalent overviews.
     *
     * @throws CatalogException when the source cannot be read
     */
    List<CatalogPlaylist> listPlaylists() throws CatalogException;

    /**
     * Returns one first-level item and its complete track list.
     *
     * @param playlistId source-scoped identifier of a first-level item
     * @throws CatalogException when the source cannot be read
     */
    CatalogPlaylistDetail playlistTracks(String playlistId) throws CatalogException;

    /**
     * Whether {@code playlistId} pages its tracks through {@link #playlistTrackPage}. The default
     * answers {@code false}.
     *
     * @param playlistId source-scoped raw (unscoped) identifier
     * @return {@code true} when {@link #playlistTrackPage} serves the playlist a window at a time
     */
    default boolean pagesRemotely(String playlistId) {
        return false;
    }

    /**
     * Returns one window of a paged playlist's tracks. The default implementation throws: a source
     * pages only the playlists whose {@link #pagesRemotely} answers {@code true}.
     *
     * @param playlistId source-scoped raw (unscoped) identifier
     * @param offset window start
     * @param limit window size
     * @return the window and the overview it belongs to
     * @throws CatalogException when the source cannot be read or does not page the playlist
     */
    default CatalogPlaylistPage playlistTrackPage(String playlistId, int offset, int limit) throws CatalogException {
        // Callers should check pagesRemotely first; a source that overrides one method should
        // override both.
        throw new CatalogException("Playlist " + playlistId + " is not paged by the source");
    }

    /**
     * Re-queries one row's metadata from the source — chiefly a fresh {@link
     * CatalogTrackRow#previewUrl()} — bypassing any listing cache. The default re-reads nothing and
     * returns empty.
     *
     * @param rowId external id of the row to refresh
     * @throws CatalogException when the source cannot be read
     */
    default Optional<CatalogTrackRow> refreshedRow(String rowId) throws CatalogException {
        // With this default, CachingCatalogSource.refreshPreview still drops the cached listings
        // but returns empty.
        return Optional.empty();
    }

    /**
     * Builds a download URL for a row kind/id pair.
     *
     * @param kind row kind, e.g. {@code track}
     * @param externalId source-owned row id
     * @return the download URL
     */
    String toDownloadUrl(String kind, String externalId);

    /**
     * Whether this source can feed downloads directly. The default answers {@code false}.
     *
     * @return {@code true} when rows of this source can be downloaded
     */
    default boolean canDownload() {
        return false;
    }

    /**
     * Resolves the row's preview stream URL for playback.
     *
     * @param rowId external id of the previewable row
     * @return a URL the player can fetch, or empty when none is known
     * @throws CatalogException when the stream host cannot be read
     */
    default Optional<String> previewStreamUrl(String rowId) throws CatalogException {
        return Optional.empty();
    }
}
