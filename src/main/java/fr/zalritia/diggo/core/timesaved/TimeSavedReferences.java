package fr.zalritia.diggo.core.timesaved;

/**
 * The reference durations behind the "time saved" counter, in seconds.
 *
 * <p><strong>These values are approximations, stated as such.</strong> Each figure depicts
 * what the manual gesture takes.
 */
public final class TimeSavedReferences {

    /** What completing one title by hand in Rekordbox takes. */
    public static final long ONE_TITLE_IN_REKORDBOX_SECONDS = 100L;

    /** What completing one title in Diggo takes. */
    public static final long ONE_TITLE_IN_DIGGO_SECONDS = 10L;

    /** Hunting down and fetching a file by hand. */
    public static final long FILE_FOUND_SECONDS = 120L;

    /** A duplicate pair reviewed by hand, two rows side by side then one erased. */
    public static final long DUPLICATE_MERGED_SECONDS = 120L;

    /** A file renamed by hand. */
    public static final long FILE_RENAMED_SECONDS = 20L;

    /** Exporting a soirée, opening Rekordbox and importing it by hand. */
    public static final long SOIREE_CREATED_SECONDS = 180L;

    /** Adding a playlist, deselecting the others and running the export once more. */
    public static final long PLAYLIST_ADDED_TO_SOIREE_SECONDS = 60L;

    /** Fetching, unpacking and importing a folder shared by someone else. */
    public static final long SOIREE_RECEIVED_SECONDS = 300L;

    /** Threshold of a big gain. */
    public static final long BIG_GAIN_SECONDS = 300L;

    /**
     * Average time a title costs, about 4.5 minutes. Divisor of the equivalent titles of the
     * weekly report.
     */
    public static final long AVERAGE_TITLE_SECONDS = 270L;

    /** Below this amount of saved time, no projection is attempted. */
    public static final long EQUIVALENT_FROM_SECONDS = 180L;

    /** How long recorded gestures are kept, in days. */
    public static final int RETENTION_DAYS = 56;

    /**
     * Holds constants only; never instantiated.
     */
    private TimeSavedReferences() {
    }

    /** Seconds saved by one occurrence of {@code action}. */
    public static long secondsSaved(TimeSavedAction action) {
        // The switch covers every constant with no default, so a new action fails to compile until
        // it is given a value here.
        return switch (action) {
            // The gain is the difference between the two ways, 100 − 10 = 90 seconds per title.
            case TITLE_COMPLETED -> ONE_TITLE_IN_REKORDBOX_SECONDS - ONE_TITLE_IN_DIGGO_SECONDS;
            case FILE_FOUND -> FILE_FOUND_SECONDS;
            case DUPLICATE_MERGED -> DUPLICATE_MERGED_SECONDS;
            case FILE_RENAMED -> FILE_RENAMED_SECONDS;
            case SOIREE_CREATED -> SOIREE_CREATED_SECONDS;
            case PLAYLIST_ADDED_TO_SOIREE -> PLAYLIST_ADDED_TO_SOIREE_SECONDS;
            case SOIREE_RECEIVED -> SOIREE_RECEIVED_SECONDS;
        };
    }
}
