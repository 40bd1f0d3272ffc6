package fr.zalritia.diggo.lib.exchange;

/** Quel côté des métadonnées l'emporte. */
public enum MetadataSide {
    /** Garder mes valeurs. */
    MINE,
    /** Prendre celles du bundle. */
    BUNDLE
}
