/*
 * Possible recorded responses to schema drift: none yet, read-only, or ignore.
 */
package fr.zalritia.diggo.lib.library.schema;

public enum SchemaDriftDecision {
    UNDECIDED,
    READ_ONLY,
    IGNORE
}
