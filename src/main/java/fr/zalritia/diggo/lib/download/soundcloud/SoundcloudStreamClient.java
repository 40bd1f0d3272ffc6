package fr.zalritia.diggo.lib.download.soundcloud;

import fr.zalritia.diggo.lib.download.DownloadException;

import java.util.Optional;

/**
 * Resolves SoundCloud pages into tracks, sets and stream URLs. Implementations do blocking I/O and
 * report failures as {@link DownloadException}.
 */
public interface SoundcloudStreamClient {

    /** The track at {@code url}, with its downloadable streams and cover. */
    SoundcloudTrackSnapshot fetchTrack(String url) throws DownloadException;

    /** A stream URL for in-app preview of the track at {@code url}; empty when nothing is streamable. */
    Optional<String> previewStreamUrl(String url) throws DownloadException;

    /** The set at {@code url} and its tracks. */
    SoundcloudSetSnapshot fetchSet(String url) throws DownloadException;

    /** The page an {@code on.soundcloud.com} short link redirects to. */
    String resolveShortLink(String url) throws DownloadException;
}
