package fr.zalritia.diggo.lib.download.bandcamp;

import fr.zalritia.diggo.lib.download.DownloadException;

/**
 * Resolves a Bandcamp item URL into the artist/title/stream URL/cover art details the downloader
 * needs.
 *
 * <p>Implementations perform blocking I/O.
 */
public interface BandcampStreamClient {

    /**
     * @param url a {@link fr.zalritia.diggo.lib.download.bandcamp.BandcampUrlSupport track} URL
     * @return the track's metadata and a directly-downloadable stream URL
     * @throws fr.zalritia.diggo.lib.download.DownloadException when the URL cannot be resolved
     */
    BandcampTrackSnapshot fetchTrack(String url) throws DownloadException;

    /**
     * Resolves an album (or any other playlist-shaped Bandcamp page) into its ordered track list.
     *
     * @param url a {@link fr.zalritia.diggo.lib.download.bandcamp.BandcampUrlSupport album} URL
     * @return the album and its member tracks, in playlist order
     * @throws fr.zalritia.diggo.lib.download.DownloadException when the URL cannot be resolved
     */
    BandcampAlbumSnapshot fetchAlbum(String url) throws DownloadException;

}
