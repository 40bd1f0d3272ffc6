package fr.zalritia.diggo.library.rekordbox.internal.mapper;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.library.rekordbox.sql.TrackSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps playlist content result set rows to {@link Track} lists.
 *
 * <p>Expected SELECT: {@link #SELECT_BY_PLAYLIST_ID}.
 */
public final class PlaylistContentMapper {

    /**
     * The inner JOIN drops links to missing content. The LEFT JOINs keep tracks whose artist,
     * genre, key, album or label row is missing, with null IDs and names.
     */
    public static final String SELECT_BY_PLAYLIST_ID = """
            SELECT c.ID, c.UUID, c.Title, c.FolderPath, c.ImagePath,
                   c.BPM, c.Length, c.Rating, c.BitRate, c.SampleRate, c.FileSize,
                   c.Commnt, c.DateCreated, c.ReleaseYear,
                   a.ID  AS artist_id,  a.Name AS artist_name,
                   g.ID  AS genre_id,   g.Name AS genre_name,
                   k.ID  AS key_id,     k.ScaleName AS key_name,
                   al.ID AS album_id,   al.Name AS album_name,
                   lb.ID AS label_id,   lb.Name AS label_name
            FROM djmdSongPlaylist sp
            JOIN djmdContent c ON sp.ContentID = c.ID
            LEFT JOIN djmdArtist a  ON c.ArtistID = a.ID
            LEFT JOIN djmdGenre  g  ON c.GenreID  = g.ID
            LEFT JOIN djmdKey    k  ON c.KeyID    = k.ID
            LEFT JOIN djmdAlbum  al ON c.AlbumID  = al.ID
            LEFT JOIN djmdLabel  lb ON c.LabelID  = lb.ID
            WHERE sp.PlaylistID = ?
              AND sp.rb_local_deleted = 0
              AND\s""" + TrackSql.validTrackFilter("c") + """

            ORDER BY sp.TrackNo""";

    private PlaylistContentMapper() {}

    /**
     * Maps all rows of the result set to a list of {@link Track} records.
     *
     * @param rs a ResultSet positioned before the first row
     * @return the mapped tracks, in the order returned by the query
     */
    public static List<Track> mapAll(ResultSet rs) throws SQLException {
        List<Track> tracks = new ArrayList<>();
        while (rs.next()) {
            // Each row must carry the column aliases TrackMapper reads, such as artist_id and
            // genre_name.
            tracks.add(TrackMapper.map(rs));
        }
        return tracks;
    }
}
