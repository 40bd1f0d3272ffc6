package fr.zalritia.diggo.lib.download.soundcloud;

import java.util.List;

/**
 * A SoundCloud track reduced to what the downloader needs: identity, tags, the progressive audio
 * streams and the cover.
 *
 * @param durationSeconds null when unknown
 * @param year            upload year, null when unknown
 * @param candidates      directly downloadable streams
 * @param coverArtBytes   the largest thumbnail, null when none could be fetched
 */
public record SoundcloudTrackSnapshot(
        String trackId,
        String pageUrl,
        String title,
        String uploader,
        Long durationSeconds,
        Integer year,
        List<SoundcloudAudioCandidate> candidates,
        byte[] coverArtBytes
) {
    /**
     * Null candidates become an empty list. List.copyOf gives an unmodifiable copy, so later
     * changes to the caller's list are not seen, and it throws on a null element.
     */
    public SoundcloudTrackSnapshot {
        candidates = candidates == null ? List.of() : List.copyOf(candidates);
    }
}
