package fr.zalritia.diggo.lib.write;

/**
 * Why a track got no {@link MoveOperation} in a {@link MovePlan}. The
 * declaration order is the order in which the review screen groups skips.
 */
public enum SkipReason {
    /** Rekordbox placeholder track (artist "rekordbox"). */
    SYSTEM_ARTIST,
    /** The track's location is not a local file (streaming URI, remote path, none). */
    NON_FILE_PATH,
    /** The audio file is not on disk. */
    MISSING_SOURCE,
    /** The template needs an artist and the track has none. */
    MISSING_ARTIST,
    /** The template needs a genre (or an unlisted field) the track lacks. */
    MISSING_GENRE,
    /** The template needs a BPM and the track has none. */
    MISSING_BPM,
    /** The template needs a key and the track has none. */
    MISSING_KEY,
    /** The file already sits at the path the template renders. */
    ALREADY_AT_TARGET,
    /** Left out because the free Rekordbox sync allowance is used up. */
    OVER_SYNC_QUOTA
}
