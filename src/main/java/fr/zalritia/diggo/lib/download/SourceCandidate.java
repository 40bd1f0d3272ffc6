/*
 * Alternative source match for a row, with its own downloadable item.
 */
package fr.zalritia.diggo.lib.download;

public record SourceCandidate(
        String provider,
        String externalId,
        String title,
        String artist,
        Integer durationSeconds,
        String artworkUrl,
        String pageUrl,
        DownloadItem downloadItem
) {
}
