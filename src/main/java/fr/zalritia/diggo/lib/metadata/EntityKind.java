package fr.zalritia.diggo.lib.metadata;

/** Kind of an auto-purged entity. */
public enum EntityKind {
    /**
     * These constants mirror the entity list in the AutoPurgeReport javadoc.
     */
    ARTIST,
    GENRE,
    ALBUM,
    LABEL
}
