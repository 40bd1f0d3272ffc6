/*
 * Picks a playlist name not used by any non-deleted djmdPlaylist row. next loads every such name
 * into a set once, returns the wanted name if it is free, and otherwise appends " (N)" from 2
 * upward until it finds a free name.
 */
package fr.zalritia.diggo.library.rekordbox.playlist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/** Finds Rekordbox-visible playlist names that are available in an {@code Input Name (N)} sequence. */
public final class UniquePlaylistNames {

    private UniquePlaylistNames() {
    }

    public static String next(Connection conn, String desiredName) throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        Objects.requireNonNull(desiredName, "desiredName must not be null");
        // Names are compared exactly and case-sensitively across the whole table, whatever the
        // parent.
        Set<String> existingNames = existingNames(conn);
        if (!existingNames.contains(desiredName)) {
            return desiredName;
        }
        // Example: if "Mix" and "Mix (2)" exist, the loop tries "Mix (2)" and then returns "Mix
        // (3)".
        int suffix = 2;
        String candidate;
        do {
            candidate = desiredName + " (" + suffix + ")";
            suffix++;
        } while (existingNames.contains(candidate));
        return candidate;
    }

    private static Set<String> existingNames(Connection conn) throws SQLException {
        Set<String> names = new HashSet<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT Name FROM djmdPlaylist WHERE rb_local_deleted = 0")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        }
        return names;
    }
}
