package fr.zalritia.diggo.core.download;

/**
 * A possible match in the user's library for a track about to be downloaded.
 */
public record DuplicateCandidate(
        String trackId,
        String title,
        String artist,
        Integer durationSec,
        Integer year,
        String format,
        Integer bitrateKbps,
        int score,
        String coverUrl
) {
}
