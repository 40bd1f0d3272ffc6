/*
 * Lists playlists with Attribute 0 that are not soft-deleted and have no active djmdSongPlaylist
 * link, and can delete all of them. purgeAll reuses the result of list and passes each ID to
 * PlaylistWriter.deletePlaylist. A playlist with only soft-deleted links counts as empty.
 */
package fr.zalritia.diggo.library.rekordbox.playlist;

import fr.zalritia.diggo.lib.playlist.EmptyPlaylist;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Finds and purges playlist leaves with no active track links. */
public final class EmptyPlaylistFinder {

    /**
     * Links with rb_local_deleted set are ignored by the NOT EXISTS, and rows come back grouped by
     * parent and then by Seq and Name.
     */
    private static final String SELECT_EMPTY = """
            SELECT p.ID, p.Name, p.ParentID
            FROM djmdPlaylist p
            WHERE p.Attribute = 0
              AND p.rb_local_deleted = 0
              AND NOT EXISTS (
                  SELECT 1
                  FROM djmdSongPlaylist sp
                  WHERE sp.PlaylistID = p.ID
                    AND sp.rb_local_deleted = 0
              )
            ORDER BY p.ParentID, p.Seq, p.Name
            """;

    private EmptyPlaylistFinder() {
    }

    public static List<EmptyPlaylist> list(Connection conn) throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        List<EmptyPlaylist> playlists = new ArrayList<>();
        try (var statement = conn.prepareStatement(SELECT_EMPTY);
             var result = statement.executeQuery()) {
            while (result.next()) {
                playlists.add(new EmptyPlaylist(
                        result.getString("ID"),
                        result.getString("Name"),
                        result.getString("ParentID")));
            }
        }
        // The caller gets an unmodifiable copy.
        return List.copyOf(playlists);
    }

    /**
     * Returns how many playlists were listed before deletion, not a row count reported by
     * PlaylistWriter, and a null connection fails inside list.
     */
    public static int purgeAll(Connection conn) throws SQLException {
        List<EmptyPlaylist> playlists = list(conn);
        for (EmptyPlaylist playlist : playlists) {
            PlaylistWriter.deletePlaylist(conn, playlist.id());
        }
        return playlists.size();
    }
}
