package fr.zalritia.diggo.lib.download;

/**
 * One track entry resolved from a playlist URL, ready to be downloaded.
 *
 * @param payload engine-specific handle
 */
public record DownloadItem(
        String externalId,
        String title,
        String artist,
        String sourceUrl,
        String suggestedFileName,
        String payload
) {
}
