package fr.zalritia.diggo.lib.library;

/**
 * Optional operations a {@link LibraryProvider} may support.
 */
public enum LibraryCapability {

    /**
     * Writing track metadata.
     */
    METADATA_WRITE,
    RENAME,
    ARTWORK,

    /** Duplicate detection / cleanup port. */
    DUPLICATES,

    /** Missing / broken file detection. */
    MISSING_FILES,

    /** Playlist or folder mutations. */
    PLAYLISTS,

    /** Cue points / memory cues. */
    CUES,

    /** MyTag management. */
    MY_TAGS,

    /**
     * Rows are flagged as deleted rather than removed.
     */
    SOFT_DELETE,

    /** Refuse to open when Rekordbox schema inspection fails. */
    SCHEMA_GUARD,

    /** Refuse to open while Rekordbox holds the DB lock. */
    PROCESS_LOCK,

    DB_HYGIENE,
    TAG_SYNC
}
