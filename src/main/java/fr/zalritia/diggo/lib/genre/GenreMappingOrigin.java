package fr.zalritia.diggo.lib.genre;

/**
 * Provenance of a {@link GenreMappingEntry}.
 */
public enum GenreMappingOrigin {

    /** Shipped with diggo in {@code genre-mapping-defaults.yaml}. */
    DEFAULT,

    /** Supplied by the user. */
    USER,

    /** Discovered rather than curated or user-supplied. */
    DISCOVERED
}
