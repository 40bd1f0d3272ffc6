/*
 * Holds five purge switches as plain mutable booleans, all set to true by the no-argument
 * constructor, so any switch a caller never sets stays enabled. PurgeSettingsPolicies.toPolicy
 * reads the four orphan switches, and it builds a fresh instance when handed null.
 */
package fr.zalritia.diggo.lib.settings;

/**
 * Diggo settings: {@code purge} — which unused objects are removed (orphan artists, genres,
 * albums, labels and empty playlists). Every purge is enabled by default.
 */
public class PurgeSettings {

    /**
     * PurgeSettingsPolicies.toPolicy maps ARTIST to orphanArtists, GENRE to orphanGenres, ALBUM to
     * orphanAlbums and LABEL to orphanLabels.
     */
    private boolean orphanArtists;
    private boolean orphanGenres;
    private boolean orphanAlbums;
    private boolean orphanLabels;
    private boolean emptyPlaylists;

    /** Builds with every purge enabled. */
    public PurgeSettings() {
        // The defaults are set here because a boolean field declared without an initializer would
        // start false.
        this.orphanArtists = true;
        this.orphanGenres = true;
        this.orphanAlbums = true;
        this.orphanLabels = true;
        emptyPlaylists = true;
    }

    public boolean isOrphanArtists() {
        return orphanArtists;
    }

    public void setOrphanArtists(boolean orphanArtists) {
        this.orphanArtists = orphanArtists;
    }

    public boolean isOrphanGenres() {
        return orphanGenres;
    }

    public void setOrphanGenres(boolean orphanGenres) {
        this.orphanGenres = orphanGenres;
    }

    public boolean isOrphanAlbums() {
        return orphanAlbums;
    }

    public void setOrphanAlbums(boolean orphanAlbums) {
        this.orphanAlbums = orphanAlbums;
    }

    public boolean isOrphanLabels() {
        return orphanLabels;
    }

    public void setOrphanLabels(boolean orphanLabels) {
        this.orphanLabels = orphanLabels;
    }

    public boolean isEmptyPlaylists() {
        return emptyPlaylists;
    }

    public void setEmptyPlaylists(boolean emptyPlaylists) {
        this.emptyPlaylists = emptyPlaylists;
    }
}
