package fr.zalritia.diggo.lib.download.bandcamp;

/**
 * Minimal view of a Bandcamp track: enough to tag and name the downloaded file, without leaking
 * the upstream library's types across module boundaries.
 */
public record BandcampTrackSnapshot(
		String trackId,
		String pageUrl,
		String title,
		String bandName,
		String albumName,
		Long durationSeconds,
		Integer year,
		String streamUrl,
		byte[] coverArtBytes
) {}
