/*
 * Decides whether writes to a Rekordbox SQLite database may proceed by comparing its schema
 * fingerprint with a reference resolved for its DBVersion. check opens the database once per
 * normalized path and caches OK, UNKNOWN_DB_VERSION or FINGERPRINT_MISMATCH. isDrifted,
 * needsAcknowledgement and assertWritesAllowed combine that result with process-wide flags for CLI
 * ignore, simulated drift and the user's decision. describe reopens the database to build a report
 * with per-table differences. All state is static and shared by every thread, and changing a
 * reference invalidates the cache.
 */
package fr.zalritia.diggo.library.rekordbox.internal.schema;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.SchemaDriftException;
import fr.zalritia.diggo.lib.internal.ProjectVersion;
import fr.zalritia.diggo.lib.library.schema.SchemaCheckResult;
import fr.zalritia.diggo.lib.library.schema.SchemaDriftDecision;
import fr.zalritia.diggo.lib.library.schema.SchemaDriftReport;
import fr.zalritia.diggo.library.rekordbox.internal.RekordboxConnection;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies the open Rekordbox database matches a pinned schema reference before writes.
 */
public final class SchemaGuard {

  private static final Logger log = LoggerFactory.getLogger(SchemaGuard.class);

  /**
   * This version's manifest supplies the tested version, the expected DBVersion and the expected
   * DDL when no reference resolves for the live DBVersion.
   */
  private static final int FALLBACK_DB_VERSION = 6000;
  /**
   * Results are keyed by absolute normalized path, so different spellings of the same path share
   * an entry. If checkUncached throws, computeIfAbsent stores nothing and the next call retries.
   */
  private static final Map<Path, SchemaCheckResult> CACHE = new ConcurrentHashMap<>();
  /**
   * resolveReference prefers referenceOverride, then these per-path entries, then the classpath
   * manifest for the live DBVersion.
   */
  private static final Map<Path, SchemaReference> REGISTERED_REFERENCES = new ConcurrentHashMap<>();

  private static volatile SchemaReference referenceOverride;
  private static volatile boolean ignoreSchemaDrift;
  /**
   * Records that ignoring came from setIgnoreSchemaDrift, so resetAcknowledgement keeps it while
   * clearing a web acknowledgement.
   */
  private static volatile boolean cliIgnore;
  private static volatile boolean simulateDrift;

  /** Drift acknowledgement — process-lifetime, not persisted. */
  private static volatile SchemaDriftDecision decision = SchemaDriftDecision.UNDECIDED;

  private SchemaGuard() {}

  /** Check without throwing; caches result per database path. */
  public static SchemaCheckResult check(Path dbPath) {
    Path absolute = dbPath.toAbsolutePath().normalize();
    return CACHE.computeIfAbsent(absolute, SchemaGuard::checkUncached);
  }

  /** True when drift is detected (including unknown DBVersion) or simulated for UI/API testing. */
  public static boolean isDrifted(Path dbPath) {
    // simulateDrift is read live, not cached, so toggling it applies at once. UNKNOWN_DB_VERSION
    // counts as drift.
    return simulateDrift || check(dbPath) != SchemaCheckResult.OK;
  }

  public static boolean isIgnored() {
    return ignoreSchemaDrift || decision == SchemaDriftDecision.IGNORE;
  }

  /** Enable bypass via CLI/env (startup-time). The web flow uses {@link #acknowledgeIgnore()}. */
  public static void setIgnoreSchemaDrift(boolean ignore) {
    ignoreSchemaDrift = ignore;
    cliIgnore = ignore;
  }

  /**
   * Demo/testing helper: report drift even when live schema matches the reference, so the
   * acknowledgement flow is driveable against any healthy library.
   */
  public static void setSimulateDrift(boolean simulate) {
    simulateDrift = simulate;
  }

  public static boolean isSimulateDrift() {
    return simulateDrift;
  }

  /** The currently recorded (process-lifetime) acknowledgement decision. */
  public static SchemaDriftDecision decision() {
    return decision;
  }

  /** Rekordbox version tested for the fallback DBVersion. */
  public static String testedVersion() {
    return rekordboxVersionTested(FALLBACK_DB_VERSION);
  }

  /**
   * True only when a modal must be shown: real drift (or simulated drift) on an open library, and
   * the user has not already acknowledged in this process. The demo library never prompts.
   */
  public static boolean needsAcknowledgement(Path dbPath, boolean demoLibrary) {
    // The order matters. A recorded decision or the demo library ends prompting, then simulated
    // drift forces a prompt even under a CLI ignore, then an ignore suppresses it, and only after
    // that is the database checked.
    if (decision != SchemaDriftDecision.UNDECIDED) {
      return false;
    }
    if (demoLibrary) {
      return false;
    }
    if (simulateDrift) {
      return true;
    }
    if (ignoreSchemaDrift) {
      return false;
    }
    return check(dbPath) != SchemaCheckResult.OK;
  }

  /** Record the user's "ignore the risk" acceptance for the rest of the process. */
  public static void acknowledgeIgnore() {
    // Setting both fields lets isIgnored and assertWritesAllowed pass. cliIgnore stays false, so
    // resetAcknowledgement can undo this.
    decision = SchemaDriftDecision.IGNORE;
    ignoreSchemaDrift = true;
  }

  /** Record the user's "keep the library read-only" choice for the rest of the process. */
  public static void acknowledgeReadOnly() {
    decision = SchemaDriftDecision.READ_ONLY;
  }

  /** Clear the recorded acknowledgement; a CLI ignore stays in effect. */
  public static void resetAcknowledgement() {
    decision = SchemaDriftDecision.UNDECIDED;
    if (!cliIgnore) {
      ignoreSchemaDrift = false;
    }
  }

  /** Structured drift report for the UI/API; expensive details only on the drift path. */
  public static SchemaDriftReport describe(Path dbPath) {
    Path absolute = dbPath.toAbsolutePath().normalize();
    // The cached check runs first, and the per-table DDL diff is built only when its result is not
    // OK. With no resolved reference the expected fingerprint is empty, and the expected DBVersion
    // and tested version come from the fallback manifest.
    SchemaCheckResult result = check(absolute);
    try (Connection conn = RekordboxConnection.open(absolute)) {
      int dbVersion = readDbVersion(conn);
      SchemaReference reference = resolveReference(absolute, dbVersion);
      String liveFingerprint = SchemaFingerprint.compute(conn);
      int expectedDbVersion = reference != null ? reference.dbVersion() : FALLBACK_DB_VERSION;
      String expectedFingerprint = reference != null ? reference.fingerprintSha256() : "";
      String tested = reference != null ? reference.rekordboxVersionTested()
          : rekordboxVersionTested(expectedDbVersion);
      if (result == SchemaCheckResult.OK) {
        return simulateDrift
            ? SchemaDriftReport.simulated(tested, dbVersion, expectedFingerprint, liveFingerprint)
            : SchemaDriftReport.ok(tested, dbVersion, expectedFingerprint, liveFingerprint);
      }
      Map<String, String> live = SchemaFingerprint.ddlByTable(conn);
      Map<String, String> expected = SchemaReferenceDdl.loadOrFallback(dbVersion, FALLBACK_DB_VERSION);
      return new SchemaDriftReport(
          result,
          dbVersion,
          tested,
          simulateDrift,
          SchemaDiff.diff(expected, live),
          expectedDbVersion,
          expectedFingerprint,
          liveFingerprint);
    } catch (SQLException e) {
      // An SQLException from opening or reading the database is wrapped with the path.
      throw new DiggoException("Failed to describe schema drift for " + absolute, e);
    }
  }

  /** Override the expected reference for every database. */
  public static void setReferenceOverride(SchemaReference reference) {
    referenceOverride = reference;
    // An override affects every database, so all cached results are dropped.
    CACHE.clear();
  }

  /** Register a reference for a specific database path. */
  public static void registerReference(Path dbPath, SchemaReference reference) {
    Path absolute = dbPath.toAbsolutePath().normalize();
    SchemaReference previous = REGISTERED_REFERENCES.put(absolute, reference);
    // Only this path's entry is dropped, and only when the reference changed, so re-registering an
    // equal reference keeps the cached check.
    if (!Objects.equals(previous, reference)) {
      CACHE.remove(absolute);
    }
  }

  /** Resets all state and caches between tests. */
  public static void resetForTests() {
    referenceOverride = null;
    ignoreSchemaDrift = false;
    cliIgnore = false;
    simulateDrift = false;
    decision = SchemaDriftDecision.UNDECIDED;
    CACHE.clear();
    REGISTERED_REFERENCES.clear();
  }

  /** Throws if drift exists and neither CLI ignore nor in-process ignore is active, or read-only was chosen. */
  public static void assertWritesAllowed(Path dbPath) {
    // READ_ONLY is checked first so that it blocks writes on a drifted database even under a CLI
    // ignore. After that, any ignore lets writes through; otherwise drift blocks them, e.g.
    // FINGERPRINT_MISMATCH with decision UNDECIDED.
    if (decision == SchemaDriftDecision.READ_ONLY && isDrifted(dbPath)) {
      throw blocked();
    }
    if (ignoreSchemaDrift || decision == SchemaDriftDecision.IGNORE) {
      return;
    }
    if (isDrifted(dbPath)) {
      throw blocked();
    }
  }

  private static SchemaDriftException blocked() {
    return new SchemaDriftException(
        "Database schema drift detected — writes are blocked. "
            + "Accept the risk from the schema warning, or pass --ignore-schema-drift.");
  }

  private static SchemaCheckResult checkUncached(Path absolute) {
    // Each check opens its own connection, which try-with-resources closes. Without a reference
    // the fingerprint is never computed. The stored fingerprint is compared ignoring case, so
    // upper- and lower-case hex digests match.
    try (Connection conn = RekordboxConnection.open(absolute)) {
      int dbVersion = readDbVersion(conn);
      SchemaReference reference = resolveReference(absolute, dbVersion);
      if (reference == null) {
        warnDrift(absolute, dbVersion, null, SchemaCheckResult.UNKNOWN_DB_VERSION, null);
        return SchemaCheckResult.UNKNOWN_DB_VERSION;
      }
      String liveFingerprint = SchemaFingerprint.compute(conn);
      if (!reference.fingerprintSha256().equalsIgnoreCase(liveFingerprint)) {
        warnDrift(absolute, dbVersion, reference, SchemaCheckResult.FINGERPRINT_MISMATCH, liveFingerprint);
        return SchemaCheckResult.FINGERPRINT_MISMATCH;
      }
      log.info("Cohérence du schéma Rekordbox vérifiée ✅. Version {} testée sur Rekordbox {}.",
          ProjectVersion.get(), reference.rekordboxVersionTested());
      return SchemaCheckResult.OK;
    } catch (DiggoException e) {
      throw e;
    } catch (Exception e) {
      throw new DiggoException("Schema check failed for " + absolute, e);
    }
  }

  /**
   * Reads the tested Rekordbox version from the manifest for dbVersion. If that throws a
   * RuntimeException it uses the FALLBACK_DB_VERSION manifest instead, and a failure there
   * propagates.
   */
  private static String rekordboxVersionTested(int dbVersion) {
    try {
      return SchemaReference.loadFromClasspath(SchemaReference.manifestPathForDbVersion(dbVersion))
          .rekordboxVersionTested();
    } catch (RuntimeException e) {
      return SchemaReference.loadFromClasspath(
              SchemaReference.manifestPathForDbVersion(FALLBACK_DB_VERSION))
          .rekordboxVersionTested();
    }
  }

  /**
   * A manifest that fails with DiggoException means there is no supported reference, which
   * checkUncached reports as UNKNOWN_DB_VERSION.
   */
  private static SchemaReference resolveReference(Path absolute, int dbVersion) {
    if (referenceOverride != null) {
      return referenceOverride;
    }
    SchemaReference registered = REGISTERED_REFERENCES.get(absolute);
    if (registered != null) {
      return registered;
    }
    String manifestPath = SchemaReference.manifestPathForDbVersion(dbVersion);
    try {
      return SchemaReference.loadFromClasspath(manifestPath);
    } catch (DiggoException e) {
      return null;
    }
  }

  private static int readDbVersion(Connection conn) throws SQLException {
    // Only the first djmdProperty row is read. An empty table is an error, not a default version.
    try (Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT DBVersion FROM djmdProperty LIMIT 1")) {
      if (!rs.next()) {
        throw new DiggoException("djmdProperty row missing — cannot read DBVersion");
      }
      return rs.getInt("DBVersion");
    }
  }

  private static void warnDrift(
      Path dbPath, int dbVersion, SchemaReference reference, SchemaCheckResult result, String liveFingerprint) {
    // The switch covers every SchemaCheckResult constant, and OK gives an empty detail. The
    // warning fills its placeholders with the detail, then the path.
    String detail =
        switch (result) {
          case UNKNOWN_DB_VERSION ->
              "DBVersion=" + dbVersion + " (no supported manifest on classpath)";
          case FINGERPRINT_MISMATCH ->
              "DBVersion="
                  + dbVersion
                  + " fingerprint mismatch (expected "
                  + (reference != null ? reference.fingerprintSha256() : "?")
                  + ", got "
                  + liveFingerprint
                  + ")";
          case OK -> "";
        };
    log.warn(
        "\n\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557\n"
            + "\u2551  REKORDBOX DATABASE SCHEMA DRIFT DETECTED                    \u2551\n"
            + "\u2551  {} {}\n"
            + "\u2551  Reads are allowed. WRITES ARE BLOCKED until acknowledged.   \u2551\n"
            + "\u2551  The web UI asks the user to keep the library read-only      \u2551\n"
            + "\u2551  or accept the corruption risk for this process only.        \u2551\n"
            + "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d\n",
        detail,
        dbPath);
  }
}
