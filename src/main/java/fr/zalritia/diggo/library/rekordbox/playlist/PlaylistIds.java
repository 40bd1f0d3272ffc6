/*
 * Helpers for djmdPlaylist IDs: a hyphen test tells UUID-style IDs apart, and newNumericId picks
 * random numeric IDs until one is not already in the table.
 */
package fr.zalritia.diggo.library.rekordbox.playlist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/** Helpers for playlist primary key formats. */
public final class PlaylistIds {

    private PlaylistIds() {
    }

    public static boolean isUuidShaped(String id) {
        // Any string with at least one hyphen passes, and null is rejected.
        return id != null && id.indexOf('-') >= 0;
    }

    public static String newNumericId(Connection conn) throws SQLException {
        Objects.requireNonNull(conn, "conn");
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < 64; attempt++) {
            // The bound is exclusive, so values run from 1 to 4294967295 and fit in 32 unsigned
            // bits.
            long value = rnd.nextLong(1L, 0x1_0000_0000L);
            String id = Long.toString(value);
            if (!exists(conn, id)) {
                return id;
            }
        }
        // Reached only after 64 draws that all hit existing IDs.
        throw new SQLException("Could not allocate a unique numeric djmdPlaylist ID");
    }

    private static boolean exists(Connection conn, String id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM djmdPlaylist WHERE ID = ? LIMIT 1")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
}
