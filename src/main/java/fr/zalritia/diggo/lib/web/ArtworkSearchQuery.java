package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Track;

/**
 * Pure mapping between a track's metadata and the artwork-search query text.
 *
 * <p>The default text is built from the metadata; the (possibly edited) text
 * is folded back into {@link Track#title()} / {@link Track#artist()} of a
 * copy of the track.
 *
 * <p>Stateless: the round-trip is the tested contract.
 */
public final class ArtworkSearchQuery {

    /** Separator between artist and title in the query text. */
    private static final String SEPARATOR = " - ";

    private ArtworkSearchQuery() {
    }

    /**
     * The default query text for {@code track}: {@code "artist - title"} when
     * an artist name is known, else the bare title.
     */
    public static String defaultText(Track track) {
        // Null parts become empty, so the result is never null. A track with an artist but no
        // title yields "artist - ".
        String title = track.title() == null ? "" : track.title().trim();
        String artist = (track.artist() == null || track.artist().name() == null)
                ? "" : track.artist().name().trim();
        return artist.isEmpty() ? title : artist + SEPARATOR + title;
    }

    /**
     * Folds the (possibly edited) query text back into a copy of {@code track}.
     *
     * <ul>
     *   <li>blank text → the track unchanged;</li>
     *   <li>text containing {@code " - "} → split at the FIRST occurrence:
     *       left is the artist, the rest (internal separators preserved) is
     *       the title;</li>
     *   <li>text without a separator → title as-is, artist cleared.</li>
     * </ul>
     */
    public static Track apply(Track track, String text) {
        if (text == null || text.isBlank()) {
            return track;
        }
        String trimmed = text.trim();
        // A separator at index 0 is not treated as a split. The whole text becomes the title and
        // the artist is cleared.
        int sep = trimmed.indexOf(SEPARATOR);
        Artist artist = null;
        String title = trimmed;
        if (sep > 0) {
            // The new artist has a null first component. Whatever that component held on the
            // original artist is not carried over.
            artist = new Artist(null, trimmed.substring(0, sep).trim());
            title = trimmed.substring(sep + SEPARATOR.length()).trim();
        }
        // Every field other than title and artist is copied from the original track. If the Track
        // record changes, this list must change with it.
        return new Track(track.id(), track.uuid(), title, track.filePath(),
                track.artworkPath(), artist, track.genre(), track.key(), track.bpm(),
                track.ratingStars(), track.length(), track.bitRate(), track.sampleRate(),
                track.comment(), track.dateAdded(), track.album(), track.year(),
                track.label(), track.fileSize());
    }
}
