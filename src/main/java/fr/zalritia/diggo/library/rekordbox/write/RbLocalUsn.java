package fr.zalritia.diggo.library.rekordbox.write;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * {@code rb_local_usn} helpers for an allowed set of djmd* tables.
 */
public final class RbLocalUsn {

    /**
     * The table name is concatenated into SQL, so only names in this fixed set are accepted.
     */
    private static final Set<String> ALLOWED_TABLES = Set.of(
            "djmdContent",
            "djmdCue",
            "djmdPlaylist",
            "djmdSongPlaylist",
            "djmdArtist",
            "djmdGenre",
            "djmdAlbum",
            "djmdLabel",
            "djmdMyTag",
            "djmdSongMyTag"
    );

    private RbLocalUsn() {}

    /** Max {@code rb_local_usn} for {@code table}, or {@code 0} when no rows have a USN. */
    public static int max(Connection conn, String table) throws SQLException {
        requireAllowed(table);
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COALESCE(MAX(rb_local_usn), 0) FROM " + table);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** Next USN for {@code table} (= {@link #max} + 1). */
    public static int next(Connection conn, String table) throws SQLException {
        return max(conn, table) + 1;
    }

    private static void requireAllowed(String table) {
        if (!ALLOWED_TABLES.contains(table)) {
            throw new IllegalArgumentException("Unsupported table for rb_local_usn: " + table);
        }
    }
}
