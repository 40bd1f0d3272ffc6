/*
 * A fixed set of external source identifiers, each carrying a lowercase string id.
 */
package fr.zalritia.diggo.lib.externalsource;

/** Identifiers for known external sources. */
public enum ExternalSourceId {
    URL("url"),
    DEEZER("deezer"),
    SPOTIFY("spotify"),
    YOUTUBE("youtube"),
    BANDCAMP("bandcamp"),
    DISCOGS("discogs"),
    MUSICBRAINZ("musicbrainz"),
    THEAUDIODB("theaudiodb"),
    SOUNDCLOUD("soundcloud");

    private final String id;
    ExternalSourceId(String id) { this.id = id; }
    /**
     * Returns the lowercase string, which differs from name(): DEEZER gives "deezer".
     */
    public String id() { return id; }
}
