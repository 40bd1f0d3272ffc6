package fr.zalritia.diggo.lib.alternatives;

import fr.zalritia.diggo.lib.model.Track;

/**
 * One local alternative: a variant of a track found in the user's own library.
 *
 * <p>The {@link #track} is the candidate library variant; {@link #label} is
 * the detected version label, if any. {@link #longerThanCurrent} flags
 * candidates that are clearly longer than the current track.</p>
 */
public record LocalAlternative(Track track, VersionLabel label, boolean longerThanCurrent, int score,
                               Confidence confidence) {

    /**
     * How confident the match is: {@code SURE} or {@code POSSIBLE}.
     */
    public enum Confidence {
        /**
         * Declaration order is SURE then POSSIBLE; the finder lists sure alternatives first,
         * independently of this order.
         */
        SURE,
        POSSIBLE
    }
}
