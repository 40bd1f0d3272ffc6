/*
 * Categories a write names when asking a WriteGate for permission.
 */
package fr.zalritia.diggo.lib.library;

/** Library-write categories. */
public enum WriteKind {
    TITLE,
    HYGIENE,
    LIBRARY,
    FREE
}
