/*
 * Resets BPM, KeyID, Rating, Commnt and GenreID on every djmdContent row of an encrypted SQLite
 * database. strip checks that the file exists, then requireTestDatabase resolves its real path and
 * accepts it only under the real java.io.tmpdir or /tmp. Only after that does strip open the
 * connection with SQLCipher v4 defaults and run one UPDATE with no WHERE clause. main turns
 * refusals into exit status 1.
 */
package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.library.rekordbox.internal.CipherKeyProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sqlite.SQLiteConfig;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

/**
 * Strips BPM, Key, Rating, Comment and GenreID from every
 * {@code djmdContent} row of a test database.
 *
 * <p>Only databases under the system temp dir are accepted.</p>
 */
public final class EssentiaScenarioBuilder {

    private EssentiaScenarioBuilder() {}

    /**
     * @return number of djmdContent rows updated.
     */
    public static int strip(Path dbPath) throws Exception {
        Objects.requireNonNull(dbPath, "dbPath");
        // Checked before requireTestDatabase because toRealPath throws an IOException for a path
        // that does not exist, which would replace this clearer message.
        if (!Files.isRegularFile(dbPath)) {
            throw new IllegalArgumentException("master.db missing: " + dbPath);
        }
        requireTestDatabase(dbPath);
        Class.forName("org.sqlite.JDBC");
        SQLiteConfig cfg = SQLiteMCSqlCipherConfig.getV4Defaults()
                .withKey(CipherKeyProvider.getKey())
                .build();
        try (Connection conn = DriverManager.getConnection(
                "jdbc:sqlite:" + dbPath.toAbsolutePath(), cfg.toProperties());
             Statement st = conn.createStatement()) {
            // With no WHERE clause the returned count covers every row, including soft-deleted and
            // non-local ones; a table of 250 rows returns 250.
            return st.executeUpdate(
                    "UPDATE djmdContent SET BPM = 0, KeyID = NULL, Rating = 0, Commnt = NULL, GenreID = NULL");
        }
    }

    static void requireTestDatabase(Path dbPath) throws IOException {
        // Resolving symlinks first means a link under the temp dir that points at a database
        // elsewhere is judged by where that database really lives.
        Path real = dbPath.toRealPath();
        for (Path root : testRoots()) {
            if (real.startsWith(root)) {
                return;
            }
        }
        throw new IllegalArgumentException("Refusing to modify " + dbPath
                + ": this scenario only runs on a test database under the system temp dir");
    }

    private static List<Path> testRoots() throws IOException {
        List<Path> roots = new ArrayList<>();
        // The roots are resolved too, so a temp dir that is itself a symlink still matches the
        // resolved database path.
        roots.add(Path.of(System.getProperty("java.io.tmpdir")).toRealPath());
        Path tmp = Path.of("/tmp");
        if (Files.isDirectory(tmp)) {
            roots.add(tmp.toRealPath());
        }
        return roots;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: EssentiaScenarioBuilder <sandbox master.db>");
            System.exit(2);
        }
        // Only IllegalArgumentException is caught; I/O and SQL failures escape main with a stack
        // trace.
        try {
            int rows = strip(Path.of(args[0]));
            System.out.println("Essentia scenario ready:");
            System.out.println("  db=" + args[0]);
            System.out.println("  tracks stripped (BPM, key, rating, comment, genre)=" + rows);
        } catch (IllegalArgumentException e) {
            System.err.println("❌ " + e.getMessage());
            System.exit(1);
        }
    }
}
