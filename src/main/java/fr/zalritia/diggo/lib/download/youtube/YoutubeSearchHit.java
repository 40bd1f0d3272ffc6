package fr.zalritia.diggo.lib.download.youtube;

/**
 * One video of a YouTube search.
 *
 * @param durationSeconds null when unknown (live streams, missing data)
 * @param thumbnailUrl    the largest thumbnail, or null
 * @param pageUrl         the watch page
 */
public record YoutubeSearchHit(
        String videoId,
        String title,
        String uploader,
        Integer durationSeconds,
        String thumbnailUrl,
        String pageUrl
) {
}
