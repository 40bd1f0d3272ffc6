package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.metadata.HotCueGrid;
import fr.zalritia.diggo.lib.model.Cue;

import java.util.List;

/** Hot-cue grid helpers for the web pages, delegating to {@link HotCueGrid}. */
public final class CueGridFormatter {

	private CueGridFormatter() {
	}

	/** The hot-cue grid slots for the cue list. */
	public static List<String> hotCueSlots(List<Cue> cues) {
		// Pure delegation; the slot layout is defined in HotCueGrid.
		return HotCueGrid.slots(cues);
	}

	/** The hot-cue grid for the cue list, as a single string. */
	public static String hotCueGridString(List<Cue> cues) {
		return HotCueGrid.asString(cues);
	}
}
