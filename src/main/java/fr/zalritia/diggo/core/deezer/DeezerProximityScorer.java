package fr.zalritia.diggo.core.deezer;

import fr.zalritia.diggo.lib.model.Track;

import java.text.Normalizer;
import java.time.Duration;
import java.util.Locale;

/**
 * Proximity score between a local track and a Deezer candidate. Higher is closer. All comparisons
 * go through {@link #normalize}: case and diacritics are stripped.
 *
 * <p>
 * Weights: title +1000, stripped title +400, artist +1000, duration +1000 if exact, +400 if ±1 s,
 * +50 if ±3 s, album +400.
 */
public final class DeezerProximityScorer {

	/** Title identical after normalization. */
	public static final int TITLE_EXACT = 1000;

	/** Title stripped of the version suffix ({@code (...)} / {@code [...]}) identical between both sides. */
	public static final int TITLE_STRIPPED_EXACT = 400;

	/** Artist identical after normalization. */
	public static final int ARTIST_EXACT = 1000;

	/** Duration identical to the second. */
	public static final int DURATION_EXACT = 1000;

	/** Duration within ±1 s. */
	public static final int DURATION_WITHIN_1S = 400;

	/** Duration within ±3 s. */
	public static final int DURATION_WITHIN_3S = 50;

	/** Album identical after normalization. */
	public static final int ALBUM_EXACT = 400;

	private DeezerProximityScorer() {}

	/**
	 * Normalization used for every comparison: Unicode NFKD, diacritic removal, NFC, lower case,
	 * non-alphanumeric characters replaced by spaces, whitespace collapsing. {@code null} or blank
	 * yields an empty string.
	 */
	public static String normalize(String s) {
		// Blank input yields an empty string, and every score check requires a non-empty value, so
		// two missing fields never count as a match.
		if (s == null || s.isBlank()) {
			return "";
		}
		String decomposed = Normalizer.normalize(s, Normalizer.Form.NFKD);
		// NFKD splits accented letters into base plus combining mark, so removing \p{Mn} turns "é"
		// into "e".
		String stripped = decomposed.replaceAll("\\p{Mn}", "");
		String nfc = Normalizer.normalize(stripped, Normalizer.Form.NFC);
		String lower = nfc.toLowerCase(Locale.ROOT);
		// (?U) makes \p{Alnum} cover Unicode letters and digits, so non-Latin scripts are kept.
		String alphanum = lower.replaceAll("(?U)[^\\p{Alnum} ]", " ");
		return alphanum.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Strips everything from the first {@code (} or {@code [} onward, plus the whitespace before it,
	 * to allow matching a local title like {@code Halo (Live at …)} against a Deezer title {@code Halo}.
	 */
	public static String stripVersionMarkers(String rawTitle) {
		if (rawTitle == null) {
			return "";
		}
		// Everything from the first bracket is dropped, for example "Halo (Live) [Remaster]" gives
		// "Halo", and "(Intro)" gives an empty string.
		return rawTitle.replaceAll("\\s*[\\(\\[].*", "").trim();
	}

	/** Proximity score of the local track against the Deezer candidate. */
	public static int score(Track local, DeezerCandidate c) {
		int s = 0;

		String localTitle = normalize(local.title());
		String candTitle = normalize(c.title());
		// An exact title match also matches after stripping, so an identical title scores 1000 +
		// 400 = 1400.
		if (!localTitle.isEmpty() && localTitle.equals(candTitle)) {
			s += TITLE_EXACT;
		}
		String localBare = normalize(stripVersionMarkers(local.title()));
		String candBare = normalize(stripVersionMarkers(c.title()));
		if (!localBare.isEmpty() && localBare.equals(candBare)) {
			s += TITLE_STRIPPED_EXACT;
		}

		String localArtist = normalize(local.artist() != null ? local.artist().name() : null);
		String candArtist = normalize(c.artist());
		if (!localArtist.isEmpty() && localArtist.equals(candArtist)) {
			s += ARTIST_EXACT;
		}

		s += durationScore(local.length(), c.duration());

		String localAlbum = normalize(local.album() != null ? local.album().name() : null);
		if (!localAlbum.isEmpty() && localAlbum.equals(normalize(c.album()))) {
			s += ALBUM_EXACT;
		}
		return s;
	}

	static int durationScore(Duration local, Duration cand) {
		if (local == null || cand == null) {
			return 0;
		}
		// Seconds are truncated before subtracting, so 200.9 s against 200.1 s counts as exact.
		long delta = Math.abs(local.toSeconds() - cand.toSeconds());
		if (delta == 0) {
			return DURATION_EXACT;
		}
		if (delta <= 1) {
			return DURATION_WITHIN_1S;
		}
		if (delta <= 3) {
			return DURATION_WITHIN_3S;
		}
		return 0;
	}
}
