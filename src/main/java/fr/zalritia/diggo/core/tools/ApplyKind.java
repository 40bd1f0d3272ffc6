package fr.zalritia.diggo.core.tools;

/**
 * Which kind of write a preview token authorises. A token issued for one
 * kind is rejected when it is consumed as another.
 */
public enum ApplyKind {
    /**
     * The token store compares kinds by identity, so adding a constant never lets an existing
     * token match a different kind.
     */
    METADATA,
    ENRICH,
    MERGE,
    RENAME,
    PLAYLIST_ADD,
    PLAYLIST_CREATE
}
