package fr.zalritia.diggo.library.rekordbox.internal.mapper;

import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.PlaylistTree;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps playlist reference rows to {@link PlaylistRef} records.
 *
 * <p>Expected SELECT:
 * <pre>
 * SELECT p.ID AS playlistId, p.Name AS playlistName, sp.TrackNo,
 *        (SELECT COUNT(*) FROM djmdSongPlaylist s2
 *         WHERE s2.PlaylistID = p.ID AND s2.rb_local_deleted = 0) AS track_count
 * FROM djmdSongPlaylist sp
 * JOIN djmdPlaylist p ON sp.PlaylistID = p.ID
 * WHERE sp.ContentID = ?
 *   AND sp.rb_local_deleted = 0
 *   AND p.rb_local_deleted = 0
 * ORDER BY p.Name
 * </pre>
 */
public final class PlaylistRefMapper {

    /**
     * A track listed twice in a playlist yields one row for each position. track_count counts
     * every non-deleted entry in the playlist, including duplicates.
     */
    public static final String SELECT_BY_CONTENT_ID = """
            SELECT p.ID AS playlistId, p.Name AS playlistName, sp.TrackNo,
                   (SELECT COUNT(*) FROM djmdSongPlaylist s2
                    WHERE s2.PlaylistID = p.ID AND s2.rb_local_deleted = 0) AS track_count
            FROM djmdSongPlaylist sp
            JOIN djmdPlaylist p ON sp.PlaylistID = p.ID
            WHERE sp.ContentID = ?
              AND sp.rb_local_deleted = 0
              AND p.rb_local_deleted = 0
            ORDER BY p.Name
            """;

    private PlaylistRefMapper() {}

    /**
     * Maps the current row of the result set to a {@link PlaylistRef}.
     *
     * @param rs a ResultSet positioned at a playlist reference row
     * @param tree the playlist tree used for hierarchy resolution
     * @return the mapped PlaylistRef
     */
    public static PlaylistRef map(ResultSet rs, PlaylistTree tree) throws SQLException {
        // Read once and reused both as the ID and as the key for the folder path lookup.
        String playlistId = rs.getString("playlistId");
        return new PlaylistRef(
                playlistId,
                rs.getString("playlistName"),
                rs.getInt("TrackNo"),
                rs.getInt("track_count"),
                tree.folderPath(playlistId)
        );
    }
}
