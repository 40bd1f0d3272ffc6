package fr.zalritia.diggo.lib.download.bandcamp;

import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.ResolveStep;

import java.util.List;
import java.util.function.Consumer;

/**
 * Expands a Bandcamp profile URL ({@code https://bandcamp.com/<user>}) into the items of its
 * collection.
 */
public interface BandcampProfiles {

    /**
     * One entry of a profile's collection.
     *
     * @param album true for an album, false for a single track.
     * @param title the entry's own title.
     * @param bandName the entry's band name.
     * @param url the entry's page URL.
     * @param albumTitle the album a track belongs to, when known.
     * @param durationSeconds the entry's duration, when known.
     * @param artUrl the entry's artwork URL, when known.
     */
    record Item(boolean album, String title, String bandName, String url, String albumTitle, Double durationSeconds,
            String artUrl) {
        /**
         * Convenience form for entries with no known album, duration or artwork; those three stay
         * null.
         */
        public Item(boolean album, String title, String bandName, String url) {
            this(album, title, bandName, url, null, null, null);
        }
    }

    /**
     * @param username the profile slug.
     * @param displayName the profile's display name.
     * @param items the collection's entries.
     */
    record Profile(String username, String displayName, List<Item> items) {}

    /** Reads {@code canonicalProfileUrl}'s collection, up to {@code maxItems} entries. */
    Profile collectionOf(String canonicalProfileUrl, int maxItems) throws DownloadException;

    /**
     * Same as {@link #collectionOf(String, int)} but may report live progress. The default ignores {@code
     * progress} and never emits, so simple/in-memory implementations need not override it.
     */
    default Profile collectionOf(String canonicalProfileUrl, int maxItems, Consumer<ResolveStep> progress)
            throws DownloadException {
        // Delegating drops progress entirely, so callers must not rely on receiving any step from
        // an implementation that does not override this.
        return collectionOf(canonicalProfileUrl, maxItems);
    }
}
