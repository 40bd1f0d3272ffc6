package fr.zalritia.diggo.library.rekordbox.write;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Soft-delete statements shared by the Rekordbox writers: rows are flagged
 * {@code rb_local_deleted = 1} with the given {@code rb_local_usn}, never removed.
 *
 * <p>Only rows still active are touched, so repeating a call changes nothing and returns 0.
 * Each method returns the number of rows it flagged. The caller owns the transaction.
 */
public final class SoftDeleteSql {

    /**
     * Static helpers only; not instantiable.
     */
    private SoftDeleteSql() {}

    /** Flags one track row of {@code djmdContent}. */
    public static int content(Connection conn, String contentId, int usn) throws SQLException {
        return update(conn,
                "UPDATE djmdContent SET rb_local_deleted = 1, rb_local_usn = ? "
                        + "WHERE ID = ? AND rb_local_deleted = 0",
                usn, contentId);
    }

    /** Flags every active cue of one track. */
    public static int cuesForContent(Connection conn, String contentId, int usn) throws SQLException {
        return update(conn,
                "UPDATE djmdCue SET rb_local_deleted = 1, rb_local_usn = ? "
                        + "WHERE ContentID = ? AND rb_local_deleted = 0",
                usn, contentId);
    }

    /** Flags every active playlist membership of one track. */
    public static int songPlaylistsForContent(Connection conn, String contentId, int usn) throws SQLException {
        return update(conn,
                "UPDATE djmdSongPlaylist SET rb_local_deleted = 1, rb_local_usn = ? "
                        + "WHERE ContentID = ? AND rb_local_deleted = 0",
                usn, contentId);
    }

    /** Flags every active My Tag link of one track. */
    public static int songMyTagsForContent(Connection conn, String contentId, int usn) throws SQLException {
        return update(conn,
                "UPDATE djmdSongMyTag SET rb_local_deleted = 1, rb_local_usn = ? "
                        + "WHERE ContentID = ? AND rb_local_deleted = 0",
                usn, contentId);
    }

    /** Flags the active membership of one track in one playlist. */
    public static int songPlaylistMembership(Connection conn, String contentId, String playlistId, int usn)
            throws SQLException {
        // Both ContentID and PlaylistID must match, so the track's memberships in other playlists
        // stay live. Every active row for the pair is flagged, duplicates included.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdSongPlaylist SET rb_local_deleted = 1, rb_local_usn = ? "
                        + "WHERE ContentID = ? AND PlaylistID = ? AND rb_local_deleted = 0")) {
            ps.setInt(1, usn);
            ps.setString(2, contentId);
            ps.setString(3, playlistId);
            return ps.executeUpdate();
        }
    }

    /**
     * Flags one playlist row and its active memberships, so no live membership points at a
     * deleted playlist. Returns the number of playlist rows flagged (0 or 1).
     */
    public static int playlist(Connection conn, String playlistId, int usn) throws SQLException {
        // Memberships are flagged first, with the same USN as the playlist. This call's count is
        // dropped, so the result counts playlist rows only. If the playlist is already deleted,
        // its live memberships are still flagged while 0 is returned.
        update(conn,
                "UPDATE djmdSongPlaylist SET rb_local_deleted = 1, rb_local_usn = ? "
                        + "WHERE PlaylistID = ? AND rb_local_deleted = 0",
                usn, playlistId);
        return update(conn,
                "UPDATE djmdPlaylist SET rb_local_deleted = 1, rb_local_usn = ? "
                        + "WHERE ID = ? AND rb_local_deleted = 0",
                usn, playlistId);
    }

    /**
     * Shared by the single-id statements: placeholder 1 is always the USN and placeholder 2 the
     * id. songPlaylistMembership needs a third parameter and binds its own.
     */
    private static int update(Connection conn, String sql, int usn, String id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, usn);
            ps.setString(2, id);
            return ps.executeUpdate();
        }
    }
}
