package fr.zalritia.diggo.library.rekordbox.internal;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.internal.safety.BackupManager;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.library.rekordbox.RekordboxRunningException;
import fr.zalritia.diggo.library.rekordbox.internal.schema.SchemaGuard;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

/**
 * Manages a write-enabled JDBC connection to a Rekordbox SQLCipher database.
 *
 * <p>Enforces the safety protocol:
 * <ol>
 *   <li>Rekordbox must not be running</li>
 *   <li>Backup must have already been performed (via {@link BackupManager})</li>
 *   <li>Opens a write-enabled connection (NOT read-only)</li>
 *   <li>Begins a transaction — all modifications must be committed or rolled back</li>
 * </ol>
 *
 * <p>{@link #open(Path, BackupManager)} only verifies that a backup exists; it does not take one.
 *
 * <p>Usage pattern:
 * <pre>
 * try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
 *     // perform modifications
 *     session.commit();
 * }
 * </pre>
 */
public final class WriteSession implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(WriteSession.class);

    private final Connection conn;
    private final Path dbPath;
    private final Path backupPath;
    private boolean committed = false;
    private boolean closed = false;

    private WriteSession(Connection conn, Path dbPath, Path backupPath) {
        this.conn = conn;
        this.dbPath = dbPath;
        this.backupPath = backupPath;
    }

    /**
     * Opens a write session after verifying preconditions.
     *
     * <p>Backup must have been performed before calling this method.
     *
     * @param dbPath        path to the master.db file
     * @param backupManager backup manager (backup must already be done)
     * @return an open write session with an active transaction
     * @throws RekordboxRunningException   if Rekordbox DJ is running
     * @throws DiggoException if backup has not been performed yet
     */
    public static WriteSession open(Path dbPath, BackupManager backupManager) {
        DiggoLog.enter(log, "open", "db", dbPath);
        // Runs before every other check, so the guard refuses even when the application is not
        // running.
        ProdWriteGuard.refuseOsDefaultFromTests(dbPath);

        // 1. Check Rekordbox DJ is not running
        if (RekordboxProcessDetector.isRunning()) {
            DiggoLog.exit(log, "open", "rekordbox-running");
            throw new RekordboxRunningException();
        }

        // 2. Verify backup has been done
        if (!backupManager.isBackupDone()) {
            DiggoLog.exit(log, "open", "no-backup");
            throw new DiggoException(
                    "Startup backup not performed — call BackupManager.performStartupBackup() "
                    + "before opening a write session");
        }
        // Runs after the backup check and before any connection is opened, so a refused schema
        // leaves no open handle.
        SchemaGuard.assertWritesAllowed(dbPath);

        // Read after the isBackupDone check so the session records the backup that was just
        // verified.
        Path backupResult = backupManager.lastBackupPath();

        // 3. Open write connection
        try {
            Class.forName("org.sqlite.JDBC");

            Properties props = SQLiteMCSqlCipherConfig.getV4Defaults()
                    .withKey(CipherKeyProvider.getKey())
                    .build()
                    .toProperties();
            // Do NOT set read-only — write session

            String url = "jdbc:sqlite:" + dbPath.toAbsolutePath();
            // If BEGIN below fails, this connection is closed before the exception is
            // rethrown.
            Connection conn = DriverManager.getConnection(url, props);

            // Begin transaction
            try (Statement st = conn.createStatement()) {
                // EXCLUSIVE takes the write lock immediately, so a lock conflict fails here
                // instead of partway through the changes.
                st.execute("BEGIN EXCLUSIVE");
            } catch (SQLException e) {
                try {
                    conn.close();
                } catch (SQLException closeEx) {
                    e.addSuppressed(closeEx);
                }
                throw e;
            }

            log.debug("Opened writable session on {}", dbPath);
            DiggoLog.exit(log, "open", "session");
            // The stored path is absolute and normalized, while the URL above was only made
            // absolute.
            return new WriteSession(conn, dbPath.toAbsolutePath().normalize(), backupResult);

        } catch (ClassNotFoundException e) {
            DiggoLog.exit(log, "open", "error");
            throw new DiggoException("SQLite JDBC driver not found on classpath", e);
        } catch (SQLException e) {
            DiggoLog.exit(log, "open", "error");
            throw new DiggoException(
                    "Failed to open Rekordbox database for writing at " + dbPath + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Returns the underlying JDBC connection for modification operations.
     *
     * @return the write-enabled connection with an active transaction
     */
    public Connection connection() {
        return conn;
    }

    /**
     * Absolute path of the database opened by this session.
     */
    public Path dbPath() {
        return dbPath;
    }

    /**
     * Returns the backup path created before this write session.
     *
     * @return path to the backup of master.db
     */
    public Path backupPath() {
        return backupPath;
    }

    /**
     * Commits pending changes and starts a new transaction on the same connection.
     *
     * @throws DiggoException if the commit or new transaction fails
     */
    public void checkpoint() {
        // A closed session is silently ignored rather than reopened.
        if (closed) {
            return;
        }
        try {
            try (Statement st = conn.createStatement()) {
                // If COMMIT succeeds but BEGIN fails, the changes so far are committed, no
                // transaction is active, and close() will run ROLLBACK with nothing to undo.
                st.execute("COMMIT");
                st.execute("BEGIN EXCLUSIVE");
                // Reset so that close() rolls back work done after this checkpoint unless commit()
                // is called again.
                committed = false;
                log.debug("Transaction checkpointed — new transaction started");
            }
        } catch (SQLException e) {
            throw new DiggoException("Failed to checkpoint transaction: " + e.getMessage(), e);
        }
    }

    /**
     * Commits the current transaction.
     *
     * @throws DiggoException if the commit fails
     */
    public void commit() {
        // A second commit is a no-op; after commit no new transaction is started, so further
        // changes run in autocommit.
        if (committed || closed) {
            return;
        }
        DiggoLog.enter(log, "commit");
        try {
            try (Statement st = conn.createStatement()) {
                st.execute("COMMIT");
                committed = true;
                log.debug("Transaction committed");
                DiggoLog.exit(log, "commit", "ok");
            }
        } catch (SQLException e) {
            DiggoLog.exit(log, "commit", "error");
            throw new DiggoException("Failed to commit transaction: " + e.getMessage(), e);
        }
    }

    /**
     * Rolls back the current transaction (if not committed) and closes the connection.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set first so that a close that fails is never retried.
        closed = true;

        try {
            // Work left uncommitted, including work after a checkpoint, is discarded here.
            if (!committed) {
                try (Statement st = conn.createStatement()) {
                    st.execute("ROLLBACK");
                    log.debug("Transaction rolled back");
                }
            }
        } catch (SQLException e) {
            log.warn("Failed to rollback transaction: {}", e.getMessage());
        } finally {
            try {
                conn.close();
            } catch (SQLException e) {
                log.warn("Failed to close connection: {}", e.getMessage());
            }
        }
    }
}
