/*
 * A settings bean for the diggoscore section: sixteen boolean flags, one per score family, each
 * starting true and read and set through its own accessor pair, plus anyFamilyIncluded, which
 * combines them. The settings writer keeps any bean property that has both a getter and a setter,
 * and the "is" getters qualify, so each flag is saved under its field name, for example
 * diggoscore.missingFiles: true. Since anyFamilyIncluded has no setter, it is never saved.
 */
package fr.zalritia.diggo.lib.settings;

/**
 * Diggo settings: {@code diggoscore} — which score families count towards the Diggoscore. One
 * flag per {@code DiggoscoreFamily}; every family counts by default.
 */
public class DiggoscoreSettings {

    /**
     * Each flag starts as true, so a settings file that omits a family still counts it, and a
     * fresh bean has all sixteen families counted.
     */
    private boolean missingFiles = true;
    private boolean title = true;
    private boolean artist = true;
    private boolean duplicates = true;
    private boolean genre = true;
    private boolean bpm = true;
    private boolean key = true;
    private boolean year = true;
    private boolean rating = true;
    private boolean artwork = true;
    private boolean audioQuality = true;
    private boolean genreConsistency = true;
    private boolean artistConsistency = true;
    private boolean relocation = true;
    private boolean filesystemClutter = true;
    private boolean dbHygiene = true;

    /**
     * The "is" prefix with a matching setX lets bean introspection pair the two as one property;
     * renaming only one of them would drop the flag from the saved file.
     */
    public boolean isMissingFiles() {
        return missingFiles;
    }

    public void setMissingFiles(boolean missingFiles) {
        this.missingFiles = missingFiles;
    }

    public boolean isTitle() {
        return title;
    }

    public void setTitle(boolean title) {
        this.title = title;
    }

    public boolean isArtist() {
        return artist;
    }

    public void setArtist(boolean artist) {
        this.artist = artist;
    }

    public boolean isDuplicates() {
        return duplicates;
    }

    public void setDuplicates(boolean duplicates) {
        this.duplicates = duplicates;
    }

    public boolean isGenre() {
        return genre;
    }

    public void setGenre(boolean genre) {
        this.genre = genre;
    }

    public boolean isBpm() {
        return bpm;
    }

    public void setBpm(boolean bpm) {
        this.bpm = bpm;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public boolean isYear() {
        return year;
    }

    public void setYear(boolean year) {
        this.year = year;
    }

    public boolean isRating() {
        return rating;
    }

    public void setRating(boolean rating) {
        this.rating = rating;
    }

    public boolean isArtwork() {
        return artwork;
    }

    public void setArtwork(boolean artwork) {
        this.artwork = artwork;
    }

    public boolean isAudioQuality() {
        return audioQuality;
    }

    public void setAudioQuality(boolean audioQuality) {
        this.audioQuality = audioQuality;
    }

    public boolean isGenreConsistency() {
        return genreConsistency;
    }

    public void setGenreConsistency(boolean genreConsistency) {
        this.genreConsistency = genreConsistency;
    }

    public boolean isArtistConsistency() {
        return artistConsistency;
    }

    public void setArtistConsistency(boolean artistConsistency) {
        this.artistConsistency = artistConsistency;
    }

    public boolean isRelocation() {
        return relocation;
    }

    public void setRelocation(boolean relocation) {
        this.relocation = relocation;
    }

    public boolean isFilesystemClutter() {
        return filesystemClutter;
    }

    public void setFilesystemClutter(boolean filesystemClutter) {
        this.filesystemClutter = filesystemClutter;
    }

    public boolean isDbHygiene() {
        return dbHygiene;
    }

    /**
     * The last flag; any family added here also needs a getter, a setter and a term in
     * anyFamilyIncluded.
     */
    public void setDbHygiene(boolean dbHygiene) {
        this.dbHygiene = dbHygiene;
    }

    /** True when at least one family counts towards the score. */
    public boolean anyFamilyIncluded() {
        // Returns false only when all sixteen flags are false; switching off fifteen still returns
        // true, because dbHygiene or whichever flag is left on makes the OR true.
        return missingFiles
                || title
                || artist
                || duplicates
                || genre
                || bpm
                || key
                || year
                || rating
                || artwork
                || audioQuality
                || genreConsistency
                || artistConsistency
                || relocation
                || filesystemClutter
                || dbHygiene;
    }
}
