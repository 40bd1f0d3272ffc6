package fr.zalritia.diggo.core.deezer;

/**
 * Sorting mode of the alternative search dialog.
 *
 * <ul>
 * <li>{@link #VERSIONS} — other versions of the same title, ranked by version keywords
 * (+100 "extended", +80 "club mix", +60 "remix") and duration; tiebreaker on {@code id}.</li>
 * <li>{@link #QUALITY} — the most similar candidates: proximity scoring, score desc, tiebreaker
 * on {@code id}.</li>
 * </ul>
 */
public enum FindMode {

	/**
	 * Other versions of the same title: scoring promoting the extended versions.
	 */
	VERSIONS,

	/**
	 * Proximity scoring (title/artist/album/duration), score desc, tiebreaker on {@code id}.
	 */
	QUALITY
}
