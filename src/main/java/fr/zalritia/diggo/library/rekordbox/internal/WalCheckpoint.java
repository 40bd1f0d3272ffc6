/*
 * Opens a writable SQLCipher connection with the v4 defaults and the shared key, runs a TRUNCATE
 * checkpoint, and logs the counters it reports. Every step sits inside one try, so any failure,
 * including the guard throwing, becomes a warning and the caller carries on.
 */
package fr.zalritia.diggo.library.rekordbox.internal;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

/**
 * Forces SQLCipher WAL pages into the main database file.
 */
public final class WalCheckpoint {

    private static final Logger log = LoggerFactory.getLogger(WalCheckpoint.class);

    private WalCheckpoint() {
    }

    /**
     * Best-effort {@code wal_checkpoint(TRUNCATE)} on a writable connection. Failures are logged
     * and do not fail the caller.
     */
    public static void truncate(Path dbPath) {
        try {
            ProdWriteGuard.refuseOsDefaultFromTests(dbPath);
            Class.forName("org.sqlite.JDBC");
            // Unlike the read-only connection, this config is left writable, since a checkpoint
            // writes pages into the main file and truncates the WAL.
            Properties props = SQLiteMCSqlCipherConfig.getV4Defaults()
                    .withKey(CipherKeyProvider.getKey())
                    .build()
                    .toProperties();
            String url = "jdbc:sqlite:" + dbPath.toAbsolutePath();
            try (Connection conn = DriverManager.getConnection(url, props);
                 Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("PRAGMA wal_checkpoint(TRUNCATE)")) {
                    if (rs.next()) {
                        // SQLite returns one row: a busy flag, the frame count in the WAL, and the
                        // frames copied back.
                        int busy = rs.getInt(1);
                        int logFrames = rs.getInt(2);
                        int checkpointed = rs.getInt(3);
                        // A non-zero busy flag means the checkpoint could not finish, for example
                        // while another connection holds a lock.
                        if (busy != 0) {
                            log.warn("WAL checkpoint did not finish for {} (busy={}, log={}, checkpointed={})",
                                    dbPath, busy, logFrames, checkpointed);
                        } else if (log.isDebugEnabled()) {
                            log.debug("WAL checkpoint truncate on {} (log={}, checkpointed={})",
                                    dbPath, logFrames, checkpointed);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            log.warn("Failed to checkpoint WAL for {}: {}", dbPath, e.getMessage());
        }
    }
}
