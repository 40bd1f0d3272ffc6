package fr.zalritia.diggo.core.deezer;

import java.util.List;

/**
 * Outcome of an audio replacement for the UI banner.
 *
 * @param bannerMessageKey i18n key of the confirmation banner
 * @param oldDurationSec duration of the local file before replacement, {@code null} if unknown
 * @param newDurationSec duration of the fetched file, {@code null} if unknown
 * @param durationGapSec signed gap new - old in seconds, {@code null} if one of the two durations is missing
 * @param warnings non-fatal warnings to display
 */
public record TrackAudioReplaceResult(String bannerMessageKey, Integer oldDurationSec, Integer newDurationSec, Integer durationGapSec, List<String> warnings) {

	/**
	 * Result without durations nor warnings.
	 */
	public TrackAudioReplaceResult(String bannerMessageKey) {
		// An empty list stands for no warnings, so callers never receive a null warnings list
		// through this constructor.
		this(bannerMessageKey, null, null, null, List.of());
	}
}
