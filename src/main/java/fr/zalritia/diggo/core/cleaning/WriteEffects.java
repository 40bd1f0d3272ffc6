package fr.zalritia.diggo.core.cleaning;

/**
 * Which kinds of state a write may have affected.
 *
 * @param artwork    artwork may have changed.
 * @param filesystem files may have moved on disk.
 * @param similarity similarity-related data may have changed.
 */
public record WriteEffects(boolean artwork, boolean filesystem, boolean similarity) {

    /** No effect at all. */
    public static final WriteEffects NONE = new WriteEffects(false, false, false);

    /** Every effect. */
    public static final WriteEffects ALL = new WriteEffects(true, true, true);

    /** True when any effect is set. */
    public boolean any() {
        return artwork || filesystem || similarity;
    }

    /**
     * Effects of an enrich run: artwork from applied artwork or renames, the
     * filesystem from renames, and similarity from applied metadata.
     */
    public static WriteEffects fromEnrich(boolean metadataApplied,
                                          boolean artworkApplied,
                                          boolean renameApplied) {
        // A rename moves files, and artwork paths move with them, so renames also mark artwork as
        // changed.
        return new WriteEffects(artworkApplied || renameApplied,
                renameApplied,
                metadataApplied);
    }
}
