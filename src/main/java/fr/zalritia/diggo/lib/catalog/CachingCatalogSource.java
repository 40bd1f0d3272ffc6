package fr.zalritia.diggo.lib.catalog;

import fr.zalritia.diggo.lib.cache.ThirdPartyMetadataCache;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Decorates a {@link CatalogSource} with a durable {@link ThirdPartyMetadataCache} on the playlist
 * path, so playlists are served from disk instead of being fetched from the source again.
 *
 * <p>Only playlist list, detail and page reads are cached; every other {@link CatalogSource} call
 * delegates straight through. All entries share the {@code "{id}-playlists"} cache source: one
 * {@code {"playlists": [...]}} list, one {@code CatalogPlaylistDetail} per playlist and one
 * {@code CatalogPlaylistPage} per requested window, each expiring after {@link #PLAYLIST_TTL}.
 *
 * <p>A failed cache read or write counts as a miss: the provider's freshly loaded value is served.
 */
public final class CachingCatalogSource implements CatalogSource {

    /** Lifetime of every cached playlist entry. */
    public static final Duration PLAYLIST_TTL = Duration.ofHours(1);

    private static final String PLAYLISTS_KEY = "playlists";

    private final CatalogSource delegate;
    private final ThirdPartyMetadataCache cache;
    private final String cacheSource;

    public CachingCatalogSource(CatalogSource delegate, ThirdPartyMetadataCache cache) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.cache = Objects.requireNonNull(cache, "cache");
        // The suffix keeps these entries in their own cache directory, apart from any other cache
        // source named after the same delegate id. It assumes the delegate id meets the source-id
        // pattern, or every read throws.
        this.cacheSource = delegate.id() + "-playlists";
    }

    @Override
    public String id() {
        return delegate.id();
    }

    @Override
    public String displayName() {
        return delegate.displayName();
    }

    @Override
    public String iconClass() {
        return delegate.iconClass();
    }

    @Override
    public List<CatalogPlaylist> listPlaylists() throws CatalogException {
        // The list is wrapped in a record because a bare generic List could not be rebuilt from a
        // Class token.
        return read(PLAYLISTS_KEY, PlaylistList.class, () -> new PlaylistList(delegate.listPlaylists()))
                .playlists();
    }

    @Override
    public CatalogPlaylistDetail playlistTracks(String playlistId) throws CatalogException {
        return read(playlistKey(playlistId), CatalogPlaylistDetail.class, () -> delegate.playlistTracks(playlistId));
    }

    @Override
    public boolean pagesRemotely(String playlistId) {
        return delegate.pagesRemotely(playlistId);
    }

    @Override
    public CatalogPlaylistPage playlistTrackPage(String playlistId, int offset, int limit) throws CatalogException {
        // Pages of one playlist live under key:page:offset:limit, the same playlistKey(playlistId)
        // prefix the detail entries live under — so invalidatePlaylist() expires both shapes at once.
        return read(
                playlistKey(playlistId) + ":page:" + offset + ":" + limit,
                CatalogPlaylistPage.class,
                () -> delegate.playlistTrackPage(playlistId, offset, limit));
    }

    @Override
    public String toDownloadUrl(String kind, String externalId) {
        return delegate.toDownloadUrl(kind, externalId);
    }

    @Override
    public boolean canDownload() {
        return delegate.canDownload();
    }

    @Override
    public Optional<String> previewStreamUrl(String rowId) throws CatalogException {
        return delegate.previewStreamUrl(rowId);
    }

    /** Drops every cached entry of this source: the playlist list and all playlist listings. */
    public void invalidatePlaylists() {
        cache.invalidateSource(cacheSource);
    }

    /** Drops every cached variant of one playlist: its detail entry and all of its paged entries. */
    public void invalidatePlaylist(String playlistId) {
        String prefix = playlistKey(playlistId);
        // Matching the exact key or the ":page:" prefix avoids catching another playlist whose id
        // merely starts with this one, such as "playlist:12" against "playlist:123".
        cache.invalidateWhere(cacheSource, id -> id.equals(prefix) || id.startsWith(prefix + ":page:"));
    }

    /**
     * Returns when the newest cached variant of this playlist — detail or page — was stored, when one
     * is still fresh.
     */
    public Optional<Instant> playlistCachedAt(String playlistId) {
        String prefix = playlistKey(playlistId);
        return cache.newestStoredAt(cacheSource, id -> id.equals(prefix) || id.startsWith(prefix + ":page:"));
    }

    /**
     * Re-queries one row's fresh source data and returns its non-blank preview URL, if any. After the
     * row is re-queried, every cached listing of this source is dropped so stale preview URLs are not
     * served from cache. A failure of the re-query propagates as a {@link CatalogException}.
     */
    public Optional<String> refreshPreview(String rowId) throws CatalogException {
        Optional<CatalogTrackRow> fresh = delegate.refreshedRow(rowId);
        // Invalidation runs only after the re-query succeeds; if refreshedRow throws, cached
        // listings are kept.
        invalidatePlaylists();
        return fresh.map(CatalogTrackRow::previewUrl)
                .filter(url -> url != null && !url.isBlank());
    }

    private static String playlistKey(String playlistId) {
        return "playlist:" + Objects.requireNonNull(playlistId, "playlistId");
    }

    /**
     * Cache lookup-or-load that treats the cache as non-authoritative: a {@link CatalogException} from
     * {@code call} still propagates (failures are never cached), and a failed cache read or write
     * serves the loaded value as a miss.
     */
    private <T> T read(String key, Class<T> type, Loader<T> call) throws CatalogException {
        try {
            return cache.getOrLoad(cacheSource, key, PLAYLIST_TTL, type, () -> load(call));
        } catch (Failed f) {
            throw f.cause;
        }
    }

    private static <T> T load(Loader<T> call) {
        try {
            return call.load();
        } catch (CatalogException e) {
            throw new Failed(e);
        }
    }

    @FunctionalInterface
    private interface Loader<T> {
        T load() throws CatalogException;
    }

    /** Tunnels a checked {@link CatalogException} out of the cache's supplier, which cannot throw it. */
    private static final class Failed extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * Held separately from getCause() so the rethrow keeps its exact checked type without a
         * cast; transient because Failed never leaves read.
         */
        private final transient CatalogException cause;

        Failed(CatalogException cause) {
            super(cause);
            this.cause = cause;
        }
    }

    /** Serialization shape of a cached playlist list. */
    public record PlaylistList(List<CatalogPlaylist> playlists) {}
}
