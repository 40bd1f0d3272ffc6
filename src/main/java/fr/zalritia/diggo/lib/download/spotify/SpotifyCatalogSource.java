/*
 * Exposes the Spotify client as a CatalogSource: DownloadException failures become
 * CatalogException, and a missing liked-songs scope becomes CatalogReconnectException so the
 * caller can ask the user to reconnect. listPlaylists puts a synthetic Liked Songs entry in front
 * of the user's playlists. pagesRemotely marks that entry as paged through playlistTrackPage,
 * while other playlists are loaded in one call through playlistTracks. Download ability is decided
 * by two suppliers given at construction.
 */
package fr.zalritia.diggo.lib.download.spotify;

import fr.zalritia.diggo.lib.catalog.CatalogException;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistDetail;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistPage;
import fr.zalritia.diggo.lib.catalog.CatalogReconnectException;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.download.DownloadException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link CatalogSource} Spotify Web API.
 */
public final class SpotifyCatalogSource implements CatalogSource {

    private static final Logger log = LoggerFactory.getLogger(SpotifyCatalogSource.class);
    /**
     * Same link the client uses for its synthetic liked-songs playlist; it is returned both in
     * listings and as the download URL for that id.
     */
    private static final String LIKED_SONGS_PAGE_URL =
            "https://open.spotify.com/collection/tracks";

    private final SpotifyCatalogClient client;
    private final BooleanSupplier downloadActive;
    private final BooleanSupplier peerReady;

    public SpotifyCatalogSource(SpotifyCatalogClient client) {
        // With both suppliers returning false, canDownload is always false for sources built this
        // way.
        this(client, () -> false, () -> false);
    }

    public SpotifyCatalogSource(
            SpotifyCatalogClient client,
            BooleanSupplier downloadActive,
            BooleanSupplier peerReady) {
        this.client = Objects.requireNonNull(client);
        this.downloadActive = Objects.requireNonNull(downloadActive);
        this.peerReady = Objects.requireNonNull(peerReady);
    }

    @Override
    public boolean canDownload() {
        // Downloads are offered only when a download is active and the peer is ready at the moment
        // of the call.
        return downloadActive.getAsBoolean() && peerReady.getAsBoolean();
    }

    @Override
    public String id() {
        return "spotify";
    }

    @Override
    public String displayName() {
        return "Spotify";
    }

    @Override
    public String iconClass() {
        return "fa-brands fa-spotify";
    }

    @Override
    public List<CatalogPlaylist> listPlaylists() {
        List<CatalogPlaylist> playlists;
        try {
            playlists = client.listCurrentUserPlaylists();
        } catch (DownloadException e) {
            // Failing to list playlists fails the whole call, unlike the liked-songs count below.
            throw new CatalogException(e.getMessage(), e);
        }
        int likedCount = -1;
        try {
            // A one-item request is enough to read the reported total; any failure leaves the
            // count at -1 and the listing continues.
            likedCount = client.fetchLikedSongsPage(0, 1).total();
        } catch (SpotifyScopeMissingException e) {
            log.debug("Spotify liked songs: scope missing, reconnect needed");
        } catch (DownloadException e) {
            log.debug("Spotify liked songs unavailable: {}", e.getMessage());
        }
        List<CatalogPlaylist> result = new ArrayList<>(playlists.size() + 1);
        // The Liked Songs entry is always placed first, even when its count is unknown.
        result.add(new CatalogPlaylist(
                HttpSpotifyCatalogClient.LIKED_SONGS_ID,
                "Liked Songs",
                likedCount,
                null,
                null,
                LIKED_SONGS_PAGE_URL));
        result.addAll(playlists);
        return result;
    }

    @Override
    public CatalogPlaylistDetail playlistTracks(String playlistId) {
        try {
            // The id must match the liked-songs id exactly here; the first page of at most 50
            // tracks is returned.
            if (HttpSpotifyCatalogClient.LIKED_SONGS_ID.equals(playlistId)) {
                CatalogPlaylistPage page = client.fetchLikedSongsPage(
                        0, HttpSpotifyCatalogClient.LIKED_SONGS_MAX_PER_CALL);
                return new CatalogPlaylistDetail(page.playlist(), page.tracks());
            }
            return client.fetchPlaylistCatalog(playlistId);
        } catch (SpotifyScopeMissingException e) {
            throw new CatalogReconnectException(e.getMessage(), e);
        } catch (DownloadException e) {
            throw new CatalogException(e.getMessage(), e);
        }
    }

    @Override
    public boolean pagesRemotely(String playlistId) {
        // Only the liked-songs entry pages through the API; other playlists are returned whole by
        // playlistTracks.
        return HttpSpotifyCatalogClient.LIKED_SONGS_ID.equals(playlistId);
    }

    @Override
    public CatalogPlaylistPage playlistTrackPage(String playlistId, int offset, int limit) {
        try {
            // playlistId is not passed on, so every call is served from the liked-songs endpoint.
            return client.fetchLikedSongsPage(offset, limit);
        } catch (SpotifyScopeMissingException e) {
            throw new CatalogReconnectException(e.getMessage(), e);
        } catch (DownloadException e) {
            throw new CatalogException(e.getMessage(), e);
        }
    }

    @Override
    public String toDownloadUrl(String kind, String externalId) {
        if (kind == null || externalId == null || externalId.isBlank()) {
            throw new IllegalArgumentException("kind and externalId required");
        }
        // Kind is matched after trimming and lowercasing in the root locale, so " Track " is
        // accepted.
        String k = kind.strip().toLowerCase(Locale.ROOT);
        if (!k.equals("playlist") && !k.equals("track")) {
            throw new IllegalArgumentException("unsupported kind: " + kind);
        }
        // The liked-songs id has no playlist page of its own, so its collection page is returned
        // instead.
        if (k.equals("playlist") && HttpSpotifyCatalogClient.LIKED_SONGS_ID.equals(externalId.strip())) {
            return LIKED_SONGS_PAGE_URL;
        }
        return "https://open.spotify.com/" + k + "/" + externalId.strip();
    }
}
