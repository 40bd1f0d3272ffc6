package fr.zalritia.diggo.core.deezer;

/**
 * Progress of the audio replacement: the UI switches its label on the phase (and shows the x/N
 * counter), without knowing the underlying steps.
 *
 * @param phase one of {@link #PHASE_DOWNLOADING}, {@link #PHASE_ARTWORK}, {@link #PHASE_METADATA}
 * @param index the 1-based index of the current step
 * @param total the total number of steps (3)
 * @param title title of the track in progress
 */
public record AudioReplaceProgress(String phase, int index, int total, String title) {

	/** Downloading phase. */
	public static final String PHASE_DOWNLOADING = "downloading";

	/** Artwork phase. */
	public static final String PHASE_ARTWORK = "artwork";

	/** Metadata phase. */
	public static final String PHASE_METADATA = "metadata";

	/** Number of steps of the pipeline (download, artwork, metadata). */
	public static final int TOTAL_STEPS = 3;

	/**
	 * Step indexes are 1-based and fixed per phase, so the UI shows 1/3, 2/3 and 3/3 in that
	 * order.
	 */
	public static AudioReplaceProgress downloading(String title) {
		return new AudioReplaceProgress(PHASE_DOWNLOADING, 1, TOTAL_STEPS, title);
	}

	public static AudioReplaceProgress artwork(String title) {
		return new AudioReplaceProgress(PHASE_ARTWORK, 2, TOTAL_STEPS, title);
	}

	/**
	 * The metadata step is always the last one, and its index equals TOTAL_STEPS.
	 */
	public static AudioReplaceProgress metadata(String title) {
		return new AudioReplaceProgress(PHASE_METADATA, 3, TOTAL_STEPS, title);
	}
}
