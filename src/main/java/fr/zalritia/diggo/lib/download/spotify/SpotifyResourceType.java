package fr.zalritia.diggo.lib.download.spotify;

public enum SpotifyResourceType {
    /**
     * A single-track URL.
     */
    TRACK,
    /** A playlist URL. */
    PLAYLIST,
    /** An album URL. */
    ALBUM
}
