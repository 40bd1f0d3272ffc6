/*
 * Holds one shared snapshot of a Deezer audio replacement: begin starts it, report copies each
 * AudioReplaceProgress step, finishSuccess or finishFailure closes it, and clear resets it to
 * idle.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.deezer.AudioReplaceProgress;

/** In-memory progress of a Deezer audio replacement. */
public final class DeezerReplaceProgressStore {

	public record Progress(
			String phase,
			int index,
			int total,
			String title,
			String error) {

		static Progress idle() {
			return new Progress("idle", 0, 0, null, null);
		}
	}

	private static final DeezerReplaceProgressStore INSTANCE = new DeezerReplaceProgressStore();

	/**
	 * Replaced whole and never mutated, so readers on other threads see a consistent snapshot.
	 */
	private volatile Progress progress = Progress.idle();

	private DeezerReplaceProgressStore() {
	}

	public static DeezerReplaceProgressStore get() {
		return INSTANCE;
	}

	public Progress progress() {
		return progress;
	}

	/**
	 * Starts at step 0 of 3 until the first report supplies real counts.
	 */
	public void begin(String title) {
		progress = new Progress("downloading", 0, 3, title, null);
	}

	public void report(AudioReplaceProgress p) {
		if (p == null) {
			return;
		}
		progress = new Progress(p.phase(), p.index(), p.total(), p.title(), null);
	}

	public void finishSuccess() {
		Progress prev = progress;
		// Sets index to the last total so every step reads done, e.g. 3 of 3.
		progress = new Progress("done", prev != null ? prev.total() : 3,
				prev != null ? prev.total() : 3, prev != null ? prev.title() : null, null);
	}

	public void finishFailure(String error) {
		Progress prev = progress;
		progress = new Progress("failed",
				prev != null ? prev.index() : 0,
				prev != null ? prev.total() : 3,
				prev != null ? prev.title() : null,
				error);
	}

	public void clear() {
		progress = Progress.idle();
	}
}
