/*
 * Outcome of a schema check; only OK counts as not drifted in SchemaDriftReport.
 */
package fr.zalritia.diggo.lib.library.schema;

public enum SchemaCheckResult {
    OK,
    UNKNOWN_DB_VERSION,
    FINGERPRINT_MISMATCH
}
