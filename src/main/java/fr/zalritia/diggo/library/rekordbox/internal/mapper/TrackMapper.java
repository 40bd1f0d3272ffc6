/*
 * Builds the SQL that reads djmdContent rows joined to their artist, genre, key, album and label,
 * and turns the current row into a Track. The four queries share one column list and aliases, so
 * map reads any of them: active tracks, one active track by ID, locally deleted tracks, and one
 * deleted track by ID. Text is normalized to Unicode NFC, and raw numbers, paths and dates become
 * domain types.
 */
package fr.zalritia.diggo.library.rekordbox.internal.mapper;

import fr.zalritia.diggo.lib.model.Album;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.Label;
import fr.zalritia.diggo.lib.model.MusicalKey;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.library.rekordbox.sql.TrackSql;

import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.time.Duration;
import java.time.LocalDate;

/** Maps a JDBC {@link ResultSet} row (aliased columns) to a {@link Track} domain object. */
public final class TrackMapper {

  private TrackMapper() {}

  /**
   * Full track SELECT with all joins, restricted to valid tracks and ordered by artist then title.
   */
  public static final String SELECT_ALL =
      """
      SELECT c.ID, c.UUID, c.Title, c.FolderPath, c.ImagePath,
             c.BPM, c.Length, c.Rating, c.BitRate, c.SampleRate, c.FileSize,
             c.Commnt, c.DateCreated, c.ReleaseYear,
             a.ID  AS artist_id,  a.Name AS artist_name,
             g.ID  AS genre_id,   g.Name AS genre_name,
             k.ID  AS key_id,     k.ScaleName AS key_name,
             al.ID AS album_id,   al.Name AS album_name,
             lb.ID AS label_id,   lb.Name AS label_name
      FROM djmdContent c
      LEFT JOIN djmdArtist a  ON c.ArtistID = a.ID
      LEFT JOIN djmdGenre  g  ON c.GenreID  = g.ID
      LEFT JOIN djmdKey    k  ON c.KeyID    = k.ID
      LEFT JOIN djmdAlbum  al ON c.AlbumID  = al.ID
      LEFT JOIN djmdLabel  lb ON c.LabelID  = lb.ID
      WHERE %s
      ORDER BY a.Name COLLATE NOCASE, c.Title COLLATE NOCASE"""
          .formatted(TrackSql.validTrackFilter("c"));

  /** Track SELECT filtered by ID. */
  public static final String SELECT_BY_ID =
      SELECT_ALL.replace(
          "ORDER BY a.Name COLLATE NOCASE, c.Title COLLATE NOCASE",
          "AND c.ID = ? ORDER BY a.Name COLLATE NOCASE, c.Title COLLATE NOCASE");

  /**
   * Deleted tracks only. Same join shape as the active-library query so
   * {@link #map(ResultSet)} applies unchanged.
   */
  public static final String SELECT_ALL_DELETED =
      """
      SELECT c.ID, c.UUID, c.Title, c.FolderPath, c.ImagePath,
             c.BPM, c.Length, c.Rating, c.BitRate, c.SampleRate, c.FileSize,
             c.Commnt, c.DateCreated, c.ReleaseYear,
             a.ID  AS artist_id,  a.Name AS artist_name,
             g.ID  AS genre_id,   g.Name AS genre_name,
             k.ID  AS key_id,     k.ScaleName AS key_name,
             al.ID AS album_id,   al.Name AS album_name,
             lb.ID AS label_id,   lb.Name AS label_name
      FROM djmdContent c
      LEFT JOIN djmdArtist a  ON c.ArtistID = a.ID
      LEFT JOIN djmdGenre  g  ON c.GenreID  = g.ID
      LEFT JOIN djmdKey    k  ON c.KeyID    = k.ID
      LEFT JOIN djmdAlbum  al ON c.AlbumID  = al.ID
      LEFT JOIN djmdLabel  lb ON c.LabelID  = lb.ID
      WHERE c.rb_local_deleted = 1
        AND c.ServiceID = 0
      ORDER BY a.Name COLLATE NOCASE, c.Title COLLATE NOCASE""";

  /**
   * The ID predicate is spliced in by text replacement, so it only appears while the ORDER BY
   * clause above matches the search string exactly. The caller binds the track ID as parameter 1.
   */
  public static final String SELECT_DELETED_BY_ID =
      SELECT_ALL_DELETED.replace(
          "ORDER BY a.Name COLLATE NOCASE, c.Title COLLATE NOCASE",
          "AND c.ID = ? ORDER BY a.Name COLLATE NOCASE, c.Title COLLATE NOCASE");

  /**
   * Maps the current row to a Track. The ResultSet must have been produced by one of the SELECT
   * queries above.
   */
  public static Track map(ResultSet rs) throws SQLException {
    // BPM is stored in hundredths: 12850 becomes 128.5. Zero, a negative value or NULL (read as 0)
    // gives 0.0.
    int rawBpm = rs.getInt("BPM");
    double bpm = rawBpm > 0 ? rawBpm / 100.0 : 0.0;

    // These stay nullable strings so a NULL column becomes a null Path or date instead of reaching
    // Paths.get.
    String folderPath = rs.getString("FolderPath");
    String imagePath = rs.getString("ImagePath");
    String dateStr = rs.getString("DateCreated");

    Artist artist = mapArtist(rs);
    Genre genre = mapGenre(rs);
    MusicalKey key = mapKey(rs);
    Album album = mapAlbum(rs);
    Label label = mapLabel(rs);

    // getInt and getLong return 0 for SQL NULL, so a missing Rating, ReleaseYear or FileSize
    // arrives as 0 and a missing Length as Duration.ZERO.
    return new Track(
        rs.getString("ID"),
        rs.getString("UUID"),
        nfc(rs.getString("Title")),
        folderPath != null ? Paths.get(folderPath) : null,
        imagePath != null ? Paths.get(imagePath) : null,
        artist,
        genre,
        key,
        bpm,
        rs.getInt("Rating"),
        Duration.ofSeconds(rs.getInt("Length")),
        rs.getInt("BitRate"),
        rs.getInt("SampleRate"),
        nfc(rs.getString("Commnt")),
        parseDate(dateStr),
        album,
        rs.getInt("ReleaseYear"),
        label,
        rs.getLong("FileSize"));
  }

  /**
   * NFC turns a decomposed form, such as e plus a combining acute accent, into the single
   * precomposed character so equal-looking text compares equal. Null passes through.
   */
  private static String nfc(String s) {
    return s != null ? Normalizer.normalize(s, Normalizer.Form.NFC) : null;
  }

  /** Dates before 1990 are treated as absent. */
  private static final LocalDate MIN_VALID_DATE = LocalDate.of(1990, 1, 1);

  /**
   * Only the first ten characters are parsed as ISO yyyy-MM-dd, so "2021-03-04 12:30:00" gives
   * 2021-03-04. Null, shorter or unparseable input, and dates before 1990 such as 1970-01-01, give
   * null rather than failing the row.
   */
  private static LocalDate parseDate(String dateStr) {
    if (dateStr == null || dateStr.length() < 10) return null;
    try {
      LocalDate d = LocalDate.parse(dateStr.substring(0, 10));
      return d.isBefore(MIN_VALID_DATE) ? null : d;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A NULL artist_id means the LEFT JOIN matched no row, so the track has no artist. A matched row
   * with a NULL name still gives an Artist. The four helpers below follow the same rule.
   */
  private static Artist mapArtist(ResultSet rs) throws SQLException {
    String id = rs.getString("artist_id");
    String name = rs.getString("artist_name");
    return id != null ? new Artist(id, nfc(name)) : null;
  }

  private static Genre mapGenre(ResultSet rs) throws SQLException {
    String id = rs.getString("genre_id");
    String name = rs.getString("genre_name");
    return id != null ? new Genre(id, nfc(name)) : null;
  }

  private static MusicalKey mapKey(ResultSet rs) throws SQLException {
    String id = rs.getString("key_id");
    String name = rs.getString("key_name");
    return id != null ? new MusicalKey(id, nfc(name)) : null;
  }

  private static Album mapAlbum(ResultSet rs) throws SQLException {
    String id = rs.getString("album_id");
    String name = rs.getString("album_name");
    return id != null ? new Album(id, nfc(name)) : null;
  }

  private static Label mapLabel(ResultSet rs) throws SQLException {
    String id = rs.getString("label_id");
    String name = rs.getString("label_name");
    return id != null ? new Label(id, nfc(name)) : null;
  }
}
