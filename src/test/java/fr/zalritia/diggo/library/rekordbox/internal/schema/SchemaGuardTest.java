/*
 * Checks that the schema guard accepts a database built from the reference DDL. It also checks
 * that the guard reports drift, whether forced through a static switch or caused by an added
 * column, and that it describes the change per table.
 */
package fr.zalritia.diggo.library.rekordbox.internal.schema;

import fr.zalritia.diggo.lib.library.schema.SchemaCheckResult;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SchemaGuardTest {

  @TempDir Path dir;

  @AfterEach
  void reset() {
    // The simulate-drift switch is static, so it is cleared after each test to keep it from
    // reaching the others.
    SchemaGuard.resetForTests();
  }

  @Test
  void databaseFromTheSchemaFileMatchesTheManifestAndSimulatedDriftIsReported() throws Exception {
    Path db = RekordboxTestDb.create(dir.resolve("master.db"));

    assertEquals(SchemaCheckResult.OK, SchemaGuard.check(db));
    assertFalse(SchemaGuard.isDrifted(db));
    SchemaGuard.setSimulateDrift(true);
    assertTrue(SchemaGuard.isDrifted(db));
    assertTrue(SchemaGuard.needsAcknowledgement(db, false));
  }

  @Test
  void addedColumnIsDriftAndDescribedPerTable() throws Exception {
    Path db = RekordboxTestDb.create(dir.resolve("master.db"));
    try (Connection conn = RekordboxTestDb.open(db); Statement st = conn.createStatement()) {
      // One extra column is enough to change the fingerprint; describe then lists it under its
      // table.
      st.execute("ALTER TABLE djmdGenre ADD COLUMN Extra INTEGER");
    }

    assertEquals(SchemaCheckResult.FINGERPRINT_MISMATCH, SchemaGuard.check(db));
    var report = SchemaGuard.describe(db);
    var change = report.tables().stream().filter(c -> c.table().equals("djmdGenre")).findFirst().orElseThrow();
    assertEquals(java.util.List.of("Extra"), change.addedColumns());
  }
}
