package fr.zalritia.diggo.lib.library;

import fr.zalritia.diggo.lib.model.Cue;

import java.util.List;

/**
 * Cue points for one track.
 */
public interface CuePort {

    /**
     * Cue points of the track with this id.
     */
    List<Cue> cuesOf(String trackId);
}
