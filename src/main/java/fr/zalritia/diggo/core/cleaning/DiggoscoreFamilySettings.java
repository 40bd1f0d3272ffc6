/*
 * Reads and writes the per-family on/off flags of a DiggoscoreSettings object, with one settings
 * property for each DiggoscoreFamily constant. Both methods switch on family and then call into
 * settings, so a null value for either argument throws a NullPointerException.
 */
package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.lib.settings.DiggoscoreSettings;

/**
 * Bridges persisted {@link DiggoscoreSettings} flags to the central {@link DiggoscoreFamily} enum.
 */
public final class DiggoscoreFamilySettings {

    private DiggoscoreFamilySettings() {
    }

    /**
     * DiggoscoreInclusion.from calls this to turn stored settings into a family filter.
     */
    public static boolean isIncluded(DiggoscoreSettings settings, DiggoscoreFamily family) {
        // A switch expression with no default: a new family must get a branch here or the code
        // does not compile.
        return switch (family) {
            case MISSING_FILES -> settings.isMissingFiles();
            case TITLE -> settings.isTitle();
            case ARTIST -> settings.isArtist();
            case DUPLICATES -> settings.isDuplicates();
            case GENRE -> settings.isGenre();
            case BPM -> settings.isBpm();
            case KEY -> settings.isKey();
            case YEAR -> settings.isYear();
            case RATING -> settings.isRating();
            case ARTWORK -> settings.isArtwork();
            case AUDIO_QUALITY -> settings.isAudioQuality();
            case GENRE_CONSISTENCY -> settings.isGenreConsistency();
            case ARTIST_CONSISTENCY -> settings.isArtistConsistency();
            case RELOCATION -> settings.isRelocation();
            case FILESYSTEM_CLUTTER -> settings.isFilesystemClutter();
            case DB_HYGIENE -> settings.isDbHygiene();
        };
    }

    public static void setIncluded(DiggoscoreSettings settings, DiggoscoreFamily family, boolean included) {
        // Unlike isIncluded, this is a switch statement, which the compiler does not require to
        // cover every constant. A family with no branch here is left unchanged without any error,
        // so keep the two methods in step when adding families.
        switch (family) {
            case MISSING_FILES -> settings.setMissingFiles(included);
            case TITLE -> settings.setTitle(included);
            case ARTIST -> settings.setArtist(included);
            case DUPLICATES -> settings.setDuplicates(included);
            case GENRE -> settings.setGenre(included);
            case BPM -> settings.setBpm(included);
            case KEY -> settings.setKey(included);
            case YEAR -> settings.setYear(included);
            case RATING -> settings.setRating(included);
            case ARTWORK -> settings.setArtwork(included);
            case AUDIO_QUALITY -> settings.setAudioQuality(included);
            case GENRE_CONSISTENCY -> settings.setGenreConsistency(included);
            case ARTIST_CONSISTENCY -> settings.setArtistConsistency(included);
            case RELOCATION -> settings.setRelocation(included);
            case FILESYSTEM_CLUTTER -> settings.setFilesystemClutter(included);
            case DB_HYGIENE -> settings.setDbHygiene(included);
        }
    }
}
