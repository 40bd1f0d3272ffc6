/*
 * Accepts a candidate duration within 2% of the reference, measured against the reference; a zero
 * reference matches only zero. E.g. 200s accepts 196 to 204s.
 */
package fr.zalritia.diggo.lib.download.match;

public final class DurationMatch {

    private static final double MAX_RELATIVE_DELTA = 0.02;

    private DurationMatch() {
    }

    public static boolean withinTolerance(int spotifySec, int candidateSec) {
        if (spotifySec == 0) {
            return candidateSec == 0;
        }
        double relative = Math.abs(spotifySec - candidateSec) / (double) spotifySec;
        return relative <= MAX_RELATIVE_DELTA;
    }
}
