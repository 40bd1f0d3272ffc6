package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;
import fr.zalritia.diggo.core.readiness.PlaylistReadinessService;
import fr.zalritia.diggo.lib.settings.DiggoscoreSettings;

import java.util.List;

/**
 * View-model for the settings page "important criteria" checkboxes.
 *
 * <ul>
 *     <li>{@link #titleRows} — the track-level families
 *         ({@link PlaylistReadinessService#TRACK_LEVEL_FAMILIES}).</li>
 *     <li>{@link #libraryRows} — the library-level families ({@link #LIBRARY_FAMILIES}).</li>
 * </ul>
 *
 * @param titleRows track-level rows
 * @param libraryRows library-level rows
 */
public record ImportantCriteriaView(List<ImportantCriteriaView.Row> titleRows,
                                    List<ImportantCriteriaView.Row> libraryRows) {

    /** Ordered library-level families shown in the library rows. */
    static final List<DiggoscoreFamily> LIBRARY_FAMILIES = List.of(
            DiggoscoreFamily.GENRE_CONSISTENCY,
            DiggoscoreFamily.ARTIST_CONSISTENCY,
            DiggoscoreFamily.RELOCATION,
            DiggoscoreFamily.FILESYSTEM_CLUTTER,
            DiggoscoreFamily.DB_HYGIENE);

    public ImportantCriteriaView {
        // The lists are copied so the record stays immutable; a null list fails here.
        titleRows = List.copyOf(titleRows);
        libraryRows = List.copyOf(libraryRows);
    }

    /**
     * One checkbox row.
     *
     * @param family family represented by the row
     * @param formName form field name bound to the checkbox
     * @param labelKey UI catalogue key for the visible label
     * @param checked whether the row is currently included
     */
    public record Row(DiggoscoreFamily family, String formName, String labelKey, boolean checked) {
    }

    /**
     * Builds the current rows from the Diggoscore settings, via {@link DiggoscoreInclusion#from}.
     */
    public static ImportantCriteriaView of(final DiggoscoreSettings settings) {
        final DiggoscoreInclusion inc = DiggoscoreInclusion.from(settings);
        return new ImportantCriteriaView(
                PlaylistReadinessService.TRACK_LEVEL_FAMILIES.stream()
                        .map(family -> row(family, inc)).toList(),
                LIBRARY_FAMILIES.stream().map(family -> row(family, inc)).toList());
    }

    private static Row row(final DiggoscoreFamily family, final DiggoscoreInclusion inc) {
        return new Row(family, formName(family), labelKey(family), inc.includes(family));
    }

    /** Maps a family to its form field name. */
    public static String formName(final DiggoscoreFamily family) {
        // Exhaustive switch over the enum: adding a family fails compilation until it gets a form
        // name.
        return "diggoscore." + switch (family) {
            case MISSING_FILES -> "missingFiles";
            case TITLE -> "title";
            case ARTIST -> "artist";
            case DUPLICATES -> "duplicates";
            case GENRE -> "genre";
            case BPM -> "bpm";
            case KEY -> "key";
            case YEAR -> "year";
            case RATING -> "rating";
            case ARTWORK -> "artwork";
            case GENRE_CONSISTENCY -> "genreConsistency";
            case ARTIST_CONSISTENCY -> "artistConsistency";
            case RELOCATION -> "relocation";
            case FILESYSTEM_CLUTTER -> "filesystemClutter";
            case DB_HYGIENE -> "dbHygiene";
            case AUDIO_QUALITY -> "audioQuality";
        };
    }

    /** Maps a family to its settings-page label key. */
    public static String labelKey(final DiggoscoreFamily family) {
        // TITLE maps to "criterion.title", unlike the other leaves, so its key is
        // "settings.diggoscore.criterion.title".
        final String leaf = switch (family) {
            case MISSING_FILES -> "missing_files";
            case TITLE -> "criterion.title";
            case ARTIST -> "artist";
            case DUPLICATES -> "duplicates";
            case GENRE -> "genre";
            case BPM -> "bpm";
            case KEY -> "key";
            case YEAR -> "year";
            case RATING -> "rating";
            case ARTWORK -> "artwork";
            case GENRE_CONSISTENCY -> "genre_consistency";
            case ARTIST_CONSISTENCY -> "artist_consistency";
            case RELOCATION -> "relocation";
            case FILESYSTEM_CLUTTER -> "filesystem_clutter";
            case DB_HYGIENE -> "db_hygiene";
            case AUDIO_QUALITY -> "audio_quality";
        };
        return "settings.diggoscore." + leaf;
    }
}
