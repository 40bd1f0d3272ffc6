/*
 * Computes identity values for a new content row: device and master DB IDs from the first
 * djmdProperty row, the next ContentLink, and a random numeric ID not yet used as either
 * djmdContent.ID or rb_file_id. Each value is read from the tables at call time and nothing is
 * reserved until a row is actually inserted.
 */
package fr.zalritia.diggo.library.rekordbox.write;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Master-DB identity and linkage fields for new {@code djmdContent} rows.
 */
public final class RekordboxContentLinkage {

    private static final SecureRandom RANDOM = new SecureRandom();

    private RekordboxContentLinkage() {}

    public record Linkage(
            String deviceId,
            String masterDbId,
            Integer contentLink,
            String rbFileId
    ) {}

    /**
     * Resolves {@code DeviceID}, {@code MasterDBID} (from {@code DBID}), {@code ContentLink}, and {@code rb_file_id}
     * for a new insert.
     */
    public static Linkage resolve(Connection conn) throws SQLException {
        String deviceId = null;
        String masterDbId = null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT DeviceID, DBID FROM djmdProperty LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                // Blank strings become null, so each Linkage ID field is either a real value or
                // null.
                deviceId = blankToNull(rs.getString(1));
                masterDbId = blankToNull(rs.getString(2));
            }
        }
        Integer contentLink = nextContentLink(conn);
        String rbFileId = unusedNumericId(conn);
        return new Linkage(deviceId, masterDbId, contentLink, rbFileId);
    }

    private static Integer nextContentLink(Connection conn) throws SQLException {
        // On an empty table COALESCE yields 0, so the first ContentLink is 1; the fallback return
        // of 1 below applies only if the query returns no row.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COALESCE(MAX(ContentLink), 0) + 1 FROM djmdContent");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) return rs.getInt(1);
        }
        return 1;
    }

    /** Random numeric id not yet present in {@code djmdContent.ID} or {@code rb_file_id}. */
    public static String unusedNumericId(Connection conn) throws SQLException {
        // Allows up to 64 random tries; if every candidate is already taken, allocation fails with
        // SQLException.
        for (int attempt = 0; attempt < 64; attempt++) {
            // The mask keeps 28 bits, giving 0 to 268,435,455; values under 100 are shifted up, so
            // 42 becomes 142 and every id is at least 100.
            int id = RANDOM.nextInt() & 0x0FFF_FFFF;
            if (id < 100) id += 100;
            String candidate = Integer.toString(id);
            if (!idInUse(conn, candidate)) {
                return candidate;
            }
        }
        throw new SQLException("Could not allocate unused numeric content/file id");
    }

    private static boolean idInUse(Connection conn, String id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM djmdContent WHERE ID = ? OR rb_file_id = ? LIMIT 1")) {
            ps.setString(1, id);
            ps.setString(2, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static String blankToNull(String s) {
        return (s == null || s.isBlank()) ? null : s;
    }
}
