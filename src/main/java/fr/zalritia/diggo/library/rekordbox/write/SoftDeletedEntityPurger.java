package fr.zalritia.diggo.library.rekordbox.write;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * Hard-deletes the soft-deleted rows ({@code rb_local_deleted = 1}) of one referential table.
 *
 * <p>Only the tables listed here are accepted, since the name is spliced into the SQL. For
 * playlists and My Tags the link rows that still point at a purged row are removed with it, so
 * no membership is left pointing at a row that no longer exists.
 *
 * <p>Runs on the caller's connection: it never commits or rolls back itself.
 */
public final class SoftDeletedEntityPurger {

    /** Purgeable table → link table and its column pointing at the purged rows (or null). */
    private static final Map<String, String[]> TABLES = Map.of(
            "djmdArtist", new String[0],
            "djmdGenre", new String[0],
            "djmdAlbum", new String[0],
            "djmdLabel", new String[0],
            "djmdKey", new String[0],
            "djmdPlaylist", new String[] {"djmdSongPlaylist", "PlaylistID"},
            "djmdMyTag", new String[] {"djmdSongMyTag", "MyTagID"});

    /**
     * Removes every soft-deleted row of {@code tableName}.
     *
     * @return the number of rows removed from {@code tableName} (link rows not counted)
     * @throws IllegalArgumentException for a table outside the purgeable set
     */
    public int purge(Connection conn, String tableName) throws SQLException {
        // The lookup doubles as the allow-list. The name is concatenated into SQL, so any other
        // name is refused before a statement runs.
        String[] link = TABLES.get(tableName);
        if (link == null) {
            throw new IllegalArgumentException("Unsupported table for soft-delete purge: " + tableName);
        }
        // Link rows go first, while their soft-deleted parents still exist for the subquery to
        // find. In the reverse order the subquery would match nothing and the links would stay.
        // Link rows are deleted whatever their own deleted flag.
        if (link.length == 2) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM " + link[0] + " WHERE " + link[1] + " IN "
                            + "(SELECT ID FROM " + tableName + " WHERE rb_local_deleted = 1)")) {
                ps.executeUpdate();
            }
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM " + tableName + " WHERE rb_local_deleted = 1")) {
            // Only rows of tableName are counted.
            return ps.executeUpdate();
        }
    }
}
