package fr.zalritia.diggo.core.cleaning;

/**
 * Kind of a {@link CleaningIssue}, identifying the fix it leads to.
 */
public enum CleaningActionKind {
    /** Informational issue: no fix. */
    NONE,

    // -- enrichment classes --

    /** Tracks without a title tag. */
    ENRICH_NO_TITLE,
    /** Tracks without an artist tag. */
    ENRICH_NO_ARTIST,
    /** Tracks without genre tags. */
    ENRICH_NO_GENRE,
    /** Tracks without a BPM. */
    ENRICH_NO_BPM,
    /** Tracks without a key, fixed by key analysis. */
    ANALYZE_NO_KEY,
    /** Tracks without a year tag. */
    ENRICH_NO_YEAR,
    /** Tracks without a rating. */
    NO_RATING,
    /** Tracks without an embedded artwork. */
    ENRICH_NO_ARTWORK,
    /** Tracks whose rename is blocked until they are enriched. */
    ENRICH_RENAME_BLOCKED,

    // -- correction classes --

    NORMALIZE_KEYS,
    /**
     * Correction class: renaming files.
     */
    RENAME,
    MANAGE_GENRES,
    NORMALIZE_GENRES,
    FIX_ARTISTS,

    // -- database / filesystem classes --

    MERGE_DUPLICATES,
    /**
     * Database/filesystem class: removing empty folders.
     */
    DELETE_EMPTY_FOLDERS,
    DELETE_EMPTY_PLAYLISTS,
    DELETE_ORPHAN_ARTISTS,
    /** Fix target: the orphan-file management page. */
    ORPHAN_FILES_PAGE,
    /** Fix target: the missing-file management page. */
    MISSING_FILES_PAGE,
    /** Fix target: the deleted-tracks management page. */
    DELETED_TRACKS_PAGE,
    /** A soft-deleted entity. */
    SOFT_DELETED_ENTITY,
    /** Fix target: an artwork scan. */
    SCAN_ARTWORK,
    /** Fix target: a duplicate scan. */
    SCAN_DUPLICATES,
    /** Fix target: the low-bitrate management page. */
    LOW_BITRATE_PAGE,
    /** Fix target: a tag scan. */
    SCAN_TAGS,
    /** Disk tags no longer match the index. */
    TAGS_OUT_OF_SYNC,
    /** File modifications queued in Pending Edits that never reached the audio files. */
    PENDING_FILE_EDITS
}
