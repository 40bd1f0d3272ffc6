package fr.zalritia.diggo.library.rekordbox.internal;

import fr.zalritia.diggo.lib.DiggoException;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

/**
 * Opens a read-only JDBC connection to a Rekordbox SQLCipher database.
 *
 * <p>Uses the sqlite-jdbc driver with the SQLCipher v4 default parameters.
 */
public final class RekordboxConnection {

    private static final Logger log = LoggerFactory.getLogger(RekordboxConnection.class);

    private RekordboxConnection() {}

    /**
     * Opens a read-only JDBC connection to the given Rekordbox database.
     *
     * @param dbPath path to the master.db file
     * @return an open, read-only {@link Connection}
     */
    public static Connection open(Path dbPath) {
        // Only a warning here, not a refusal: reads are allowed while the application is open,
        // unlike WriteSession.open, which throws.
        warnIfRekordboxRunning();

        String hexKey = CipherKeyProvider.getKey();

        try {
            Class.forName("org.sqlite.JDBC");

            // The key and cipher parameters go into connection properties, so the driver decrypts
            // on open with SQLCipher v4 defaults.
            SQLiteConfig sqliteConfig =
                    SQLiteMCSqlCipherConfig.getV4Defaults()
                            .withKey(hexKey)
                            .build();

            // Set on the config before toProperties(), so the flag is carried in the properties
            // passed to getConnection.
            sqliteConfig.setReadOnly(true);
            Properties props = sqliteConfig.toProperties();

            String url = "jdbc:sqlite:" + dbPath.toAbsolutePath();
            Connection conn = DriverManager.getConnection(url, props);

            // Verify the key works by running a lightweight query
            try (Statement st = conn.createStatement()) {
                // Opening with a wrong key does not fail by itself; the first read of a page does,
                // so this query makes a bad key surface here as an SQLException.
                st.execute("SELECT count(*) FROM sqlite_master");
            }

            log.debug("Opened Rekordbox database: {}", dbPath);
            return conn;
        } catch (ClassNotFoundException e) {
            throw new DiggoException("SQLite JDBC driver not found on classpath", e);
        } catch (SQLException e) {
            throw new DiggoException(
                    "Failed to open Rekordbox database at " + dbPath + ": " + e.getMessage(), e);
        }
    }

    private static void warnIfRekordboxRunning() {
        // Uses the cached check so repeated opens within the TTL do not rescan every OS process.
        if (RekordboxProcessDetector.isRunningCached()) {
            log.warn("Rekordbox appears to be running. The database may change during reading.");
        }
    }
}
