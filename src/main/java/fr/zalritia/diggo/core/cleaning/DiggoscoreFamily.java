/*
 * Groups cleaning actions into score families and splits those families into per-track metrics and
 * library-wide ones. of() maps an action or an issue to its family; null input and the NONE action
 * both fall into DB_HYGIENE.
 */
package fr.zalritia.diggo.core.cleaning;

/**
 * High-level Diggoscore metric families. Several {@link CleaningActionKind} can map to the same
 * family (e.g. merge/scan duplicates, key analysis/normalize keys).
 */
public enum DiggoscoreFamily {
    MISSING_FILES,
    TITLE,
    ARTIST,
    DUPLICATES,
    GENRE,
    BPM,
    KEY,
    YEAR,
    RATING,
    ARTWORK,
    AUDIO_QUALITY,
    GENRE_CONSISTENCY,
    ARTIST_CONSISTENCY,
    RELOCATION,
    FILESYSTEM_CLUTTER,
    DB_HYGIENE;

    /**
     * Eleven families are per-track and five are library-wide; the switch expression has no
     * default, so a new constant that is not listed here fails to compile.
     */
    public boolean isTrackLevel() {
        return switch (this) {
            case MISSING_FILES, TITLE, ARTIST, DUPLICATES,
                    GENRE, BPM, KEY, YEAR, RATING, ARTWORK, AUDIO_QUALITY -> true;
            case GENRE_CONSISTENCY, ARTIST_CONSISTENCY, RELOCATION, FILESYSTEM_CLUTTER, DB_HYGIENE -> false;
        };
    }

    public static DiggoscoreFamily of(CleaningActionKind action) {
        if (action == null) {
            return DB_HYGIENE;
        }
        // No default branch: every CleaningActionKind must appear, so a new kind is a compile
        // error until it is given a family here.
        return switch (action) {
            case MISSING_FILES_PAGE -> MISSING_FILES;
            case ENRICH_NO_TITLE -> TITLE;
            case ENRICH_NO_ARTIST -> ARTIST;
            case MERGE_DUPLICATES, SCAN_DUPLICATES -> DUPLICATES;
            case ENRICH_NO_GENRE -> GENRE;
            case ENRICH_NO_BPM -> BPM;
            case ANALYZE_NO_KEY, NORMALIZE_KEYS -> KEY;
            case ENRICH_NO_YEAR -> YEAR;
            case NO_RATING -> RATING;
            case ENRICH_NO_ARTWORK, SCAN_ARTWORK -> ARTWORK;
            case MANAGE_GENRES, NORMALIZE_GENRES -> GENRE_CONSISTENCY;
            case FIX_ARTISTS -> ARTIST_CONSISTENCY;
            case RENAME, ENRICH_RENAME_BLOCKED -> RELOCATION;
            case DELETE_EMPTY_FOLDERS, ORPHAN_FILES_PAGE -> FILESYSTEM_CLUTTER;
            case DELETE_EMPTY_PLAYLISTS, DELETE_ORPHAN_ARTISTS, DELETED_TRACKS_PAGE,
                    SOFT_DELETED_ENTITY, PENDING_FILE_EDITS, SCAN_TAGS, TAGS_OUT_OF_SYNC, NONE -> DB_HYGIENE;
            case LOW_BITRATE_PAGE -> AUDIO_QUALITY;
        };
    }

    public static DiggoscoreFamily of(CleaningIssue issue) {
        // A null issue also lands in DB_HYGIENE, matching the null-action case.
        return issue == null ? DB_HYGIENE : of(issue.action());
    }
}
