package fr.zalritia.diggo.core.deezer;

import java.time.Duration;

/**
 * A Deezer track encountered during the alternative search. It carries the Deezer identity, the
 * fields used by the proximity scoring, the URL to open the track in a browser, and the URLs for
 * the audio preview and the cover.
 */
public record DeezerCandidate(String deezerTrackId, String title, String artist, String album, Duration duration, String pageUrl, String previewUrl, String coverUrl) {}
