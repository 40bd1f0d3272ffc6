package fr.zalritia.diggo.core.tagsync;

import fr.zalritia.diggo.lib.model.Track;

/**
 * A collection track whose tags could not be read.
 *
 * @param track  the track, with whatever metadata the indexation filled in
 * @param reason short, human-readable cause
 */
public record UnreadableTrack(Track track, String reason) {
}
