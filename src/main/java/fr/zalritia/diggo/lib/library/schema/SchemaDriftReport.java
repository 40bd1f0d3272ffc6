/*
 * Immutable result of comparing a library's live schema with an expected one, holding both DB
 * versions, both fingerprints and the per-table changes. The compact constructor normalizes null
 * lists and fingerprints. The factories build the no-drift case and a simulated mismatch.
 */
package fr.zalritia.diggo.lib.library.schema;

import java.util.List;

public record SchemaDriftReport(
        SchemaCheckResult result,
        int liveDbVersion,
        String expectedRekordboxVersion,
        boolean simulated,
        List<SchemaTableChange> tables,
        int expectedDbVersion,
        String expectedFingerprint,
        String liveFingerprint) {

    /**
     * Copies the table list so later edits to the caller's list do not show here; a null list
     * becomes empty.
     */
    public SchemaDriftReport {
        tables = tables == null ? List.of() : List.copyOf(tables);
        expectedFingerprint = expectedFingerprint == null ? "" : expectedFingerprint;
        liveFingerprint = liveFingerprint == null ? "" : liveFingerprint;
    }

    /**
     * Sets the live and expected DB versions both to dbVersion, with no table changes.
     */
    public static SchemaDriftReport ok(
            String expectedRekordboxVersion,
            int dbVersion,
            String expectedFingerprint,
            String liveFingerprint) {
        return new SchemaDriftReport(
                SchemaCheckResult.OK,
                dbVersion,
                expectedRekordboxVersion,
                false,
                List.of(),
                dbVersion,
                expectedFingerprint,
                liveFingerprint);
    }

    /**
     * Marks the report simulated and lists one placeholder change: column DriftProbe added to
     * djmdContent.
     */
    public static SchemaDriftReport simulated(
            String expectedRekordboxVersion,
            int dbVersion,
            String expectedFingerprint,
            String liveFingerprint) {
        return new SchemaDriftReport(
                SchemaCheckResult.FINGERPRINT_MISMATCH,
                dbVersion,
                expectedRekordboxVersion,
                true,
                List.of(SchemaTableChange.changed("djmdContent", List.of("DriftProbe"), List.of())),
                dbVersion,
                expectedFingerprint,
                liveFingerprint);
    }

    /**
     * True for both UNKNOWN_DB_VERSION and FINGERPRINT_MISMATCH.
     */
    public boolean drifted() {
        return result != SchemaCheckResult.OK;
    }
}
