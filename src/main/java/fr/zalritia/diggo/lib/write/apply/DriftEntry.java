package fr.zalritia.diggo.lib.write.apply;

/**
 * One difference between a plan (or an applied report) and the live state:
 * the track, the {@link Kind} of drift, and the {@code expected} and
 * {@code actual} paths as far as each is known ({@code null} otherwise).
 */
public record DriftEntry(String trackId,
                         String uuid,
                         Kind kind,
                         String expected,
                         String actual) {

    /** What no longer matches. */
    public enum Kind {
        /** The track is no longer in the library. */
        ROW_MISSING,
        /** The library records the track at another path than the plan expects. */
        FOLDERPATH_CHANGED,
        /** The file to move is not on disk. */
        SOURCE_MISSING,
        /** A file already sits where the move would put the track. */
        TARGET_EXISTS
    }
}
