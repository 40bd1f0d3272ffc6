package fr.zalritia.diggo.provider.bandcamp.collection;

/**
 * One owned item of the collection: an album or a single track purchased (or
 * collected) by the fan.
 *
 * @param key Bandcamp sale key, {@code <type><id>} (eg {@code a123} or
 *        {@code t456}): the join between the list and the URL index
 * @param type {@code a} (album) or {@code t} (track), null when undeclared
 * @param title item title (the track title for tracks)
 * @param bandName the artist, full name
 * @param albumTitle the parent album of a track
 * @param label the tagged label, null when untagged
 * @param itemUrl the item page url
 * @param artUrl cover art url
 * @param purchased the date string as Bandcamp gives it, eg {@code 08 Apr 2012}
 *        (not ISO)
 * @param durationSeconds featured track length, null when absent
 */
public record CollectionItem(String key, String type, String title, String bandName, String albumTitle, String label, String itemUrl, String artUrl, String purchased, Double durationSeconds) {

    /**
     * False when type is null, as is isAlbum, so an undeclared item is neither.
     */
    public boolean isTrack() {
        return "t".equals(type);
    }

    public boolean isAlbum() {
        return "a".equals(type);
    }
}
