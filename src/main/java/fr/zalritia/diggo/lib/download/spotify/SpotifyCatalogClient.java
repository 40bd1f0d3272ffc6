package fr.zalritia.diggo.lib.download.spotify;

import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistDetail;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistPage;
import fr.zalritia.diggo.lib.download.DownloadException;

import java.util.List;

/**
 * Lit le catalogue Spotify (metadata).
 */
public interface SpotifyCatalogClient {

    SpotifyTrackRef getTrack(String id) throws DownloadException;

    SpotifyCollection getPlaylist(String playlistId) throws DownloadException;

    SpotifyCollection getAlbum(String albumId) throws DownloadException;

    /**
     * Playlists de l’utilisateur courant.
     *
     * @throws DownloadException si token ou API indisponibles
     */
    List<CatalogPlaylist> listCurrentUserPlaylists() throws DownloadException;

    /**
     * Métadonnées + liste de pistes pour une playlist (hors pagination lourde — même logique que
     * {@link #getPlaylist(String)}).
     * {@link HttpSpotifyCatalogClient#LIKED_SONGS_ID} est supporté via {@link #fetchLikedSongsPage}.
     *
     * @param playlistId identifiant Spotify de la playlist
     * @throws DownloadException si id absent, token ou API indisponibles
     */
    CatalogPlaylistDetail fetchPlaylistCatalog(String playlistId) throws DownloadException;

    /**
     * @param offset index de départ (nombre d’items déjà chargés)
     * @param limit nombre d’items demandés
     * @throws SpotifyScopeMissingException si HTTP 401/403 sur {@code /me/tracks}
     */
    default CatalogPlaylistPage fetchLikedSongsPage(int offset, int limit) throws DownloadException {
        throw new DownloadException("Liked songs not supported by this client");
    }
}
