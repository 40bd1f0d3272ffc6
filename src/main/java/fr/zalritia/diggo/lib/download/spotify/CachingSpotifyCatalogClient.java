package fr.zalritia.diggo.lib.download.spotify;

import fr.zalritia.diggo.lib.cache.ThirdPartyMetadataCache;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistDetail;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistPage;

import java.util.List;
import java.util.Objects;

/**
 * Decorator around a {@link SpotifyCatalogClient} that caches per-track
 * responses via {@link ThirdPartyMetadataCache}, keyed by the Spotify track ID.
 *
 * <p>Collections (playlists and albums), user playlists and liked songs
 * bypass the cache and go straight to the delegate.
 */
public final class CachingSpotifyCatalogClient implements SpotifyCatalogClient {

    /**
     * Namespace that keeps Spotify entries apart from other sources' entries in the shared cache.
     */
    static final String SOURCE = "spotify";

    private final SpotifyCatalogClient delegate;

    private final ThirdPartyMetadataCache cache;

    /**
     * Wrap the given delegate with cache-first {@code getTrack} dispatch.
     *
     * @param delegate inner client, must not be null
     * @param cache    shared metadata cache, must not be null
     */
    public CachingSpotifyCatalogClient(SpotifyCatalogClient delegate, ThirdPartyMetadataCache cache) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.cache = Objects.requireNonNull(cache, "cache");
    }

    @Override
    public SpotifyTrackRef getTrack(String id) {
        // Only this lookup is cached. The id is used as given, so ids that differ only in case or
        // surrounding whitespace get separate entries.
        return cache.getOrLoad(SOURCE, "track:" + id, SpotifyTrackRef.class, () -> delegate.getTrack(id));
    }

    @Override
    public SpotifyCollection getPlaylist(String playlistId) {
        // Not cached: this call and the ones below always reach the delegate.
        return delegate.getPlaylist(playlistId);
    }

    @Override
    public SpotifyCollection getAlbum(String albumId) {
        return delegate.getAlbum(albumId);
    }

    @Override
    public List<CatalogPlaylist> listCurrentUserPlaylists() {
        return delegate.listCurrentUserPlaylists();
    }

    @Override
    public CatalogPlaylistDetail fetchPlaylistCatalog(String playlistId) {
        return delegate.fetchPlaylistCatalog(playlistId);
    }

    @Override
    public CatalogPlaylistPage fetchLikedSongsPage(int offset, int limit) {
        return delegate.fetchLikedSongsPage(offset, limit);
    }
}
