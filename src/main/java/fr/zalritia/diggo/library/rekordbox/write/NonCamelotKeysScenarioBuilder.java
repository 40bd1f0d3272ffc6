package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.library.rekordbox.internal.CipherKeyProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.sqlite.SQLiteConfig;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

/**
 * Plants the non-Camelot key scenario into a test {@code master.db}: five
 * {@code djmdContent} rows whose {@code KeyID} points at {@code djmdKey} rows with
 * the scale names {@code Am}, {@code F#m}, {@code Bbm}, {@code C} and {@code Dm}.
 *
 * <p>The seed inserts the {@code djmdKey}, {@code djmdArtist} and {@code djmdGenre}
 * rows directly, using stable, namespaced IDs ({@code diggo-noncamelot-*}).
 *
 * <p><b>Audio files.</b> This seed creates real, empty audio files under
 * {@code <audioDir>} (one {@code .mp3} per key) and points every seeded track at one
 * of them.
 *
 * <p><b>Cleanup.</b> Idempotent: a pre-delete of {@code djmdContent} rows by the
 * known {@code diggo-noncamelot-track-*} IDs - and of the seeded {@code djmdKey},
 * artist and genre rows - runs inside the same transaction, before the inserts, so
 * {@link #plant} can be re-run against the same {@code master.db} without hitting
 * primary-key collisions.
 */
public final class NonCamelotKeysScenarioBuilder {

  /** The seeded scenario. */
  public record Result(Path dbPath, List<String> trackIds) { }

  /**
   * One non-Camelot key planted by the seed: its stable {@code djmdKey.ID} and the
   * Rekordbox scale name it carries.
   *
   * @param id        the seeded {@code djmdKey.ID}
   * @param scaleName the Rekordbox {@code ScaleName}
   */
  public record SeedKey(String id, String scaleName) { }

  /**
   * Stable ID of the artist referenced by every seeded track.
   */
  public static final String ARTIST_ID = "diggo-noncamelot-artist";

  /**
   * Stable ID of the genre referenced by every seeded track.
   */
  public static final String GENRE_ID = "diggo-noncamelot-genre";

  /**
   * Seeded artist display name.
   */
  public static final String ARTIST_NAME = "NonCamelot Artist";

  /**
   * Seeded genre display name.
   */
  public static final String GENRE_NAME = "NonCamelot Genre";

  /**
   * The keys seeded by {@link #plant}, one {@code djmdKey} row and one track each.
   * The pre-delete sweep is driven by this same list.
   */
  public static final List<SeedKey> KEYS = List.of(
      new SeedKey("diggo-noncamelot-key-am",  "Am"),
      new SeedKey("diggo-noncamelot-key-fsm", "F#m"),
      new SeedKey("diggo-noncamelot-key-bbm", "Bbm"),
      new SeedKey("diggo-noncamelot-key-c",   "C"),
      new SeedKey("diggo-noncamelot-key-dm",  "Dm")
  );

  private NonCamelotKeysScenarioBuilder() {
  }

  /**
   * Plants one {@code djmdContent} row per non-Camelot key into {@code dbPath},
   * plus the {@code djmdKey} rows they point at and the shared artist / genre rows
   * they reference.
   *
   * @param dbPath   the test {@code master.db} (must already exist)
   * @param audioDir directory under which the real (empty) audio files are created;
   *                 created if missing. Every seeded track points at one of these
   *                 files
   * @return the {@link Result} describing the seeded scenario
   */
  public static Result plant(Path dbPath, Path audioDir) throws Exception {
    Objects.requireNonNull(dbPath, "dbPath");
    Objects.requireNonNull(audioDir, "audioDir");
    if (!Files.isRegularFile(dbPath)) {
      throw new IllegalArgumentException("master.db missing: " + dbPath);
    }
    Files.createDirectories(audioDir);

    // Loads the SQLite JDBC driver explicitly so DriverManager can resolve the "jdbc:sqlite:" URL
    // even where service loading does not register it.
    Class.forName("org.sqlite.JDBC");
    // The database is encrypted with SQLCipher v4 defaults; opening it with a different cipher
    // config or key makes every statement fail as if the file were not a database.
    SQLiteConfig cfg = SQLiteMCSqlCipherConfig.getV4Defaults()
        .withKey(CipherKeyProvider.getKey())
        .build();

    List<String> trackIds = new ArrayList<>();
    try (Connection conn = DriverManager.getConnection(
        "jdbc:sqlite:" + dbPath.toAbsolutePath(), cfg.toProperties())) {
      // All deletes and inserts below form one transaction: a failure before commit leaves the
      // database as it was, since the connection closes without committing.
      conn.setAutoCommit(false);
      // The pre-delete must run before any insert, otherwise a second run collides on the primary
      // keys of the rows seeded by the first.
      clearPrevious(conn);
      // Artist and genre rows go in before the tracks because every track references ARTIST_ID and
      // GENRE_ID.
      insertDictionary(conn, "djmdArtist", ARTIST_ID, ARTIST_NAME);
      insertDictionary(conn, "djmdGenre", GENRE_ID, GENRE_NAME);
      for (SeedKey key : KEYS) {
        insertKey(conn, key.id(), key.scaleName());
        // Derived track ID, e.g. "F#m" gives "diggo-noncamelot-track-fsm". It must stay identical
        // to the derivation in clearPrevious or re-runs stop finding the old rows.
        String trackId = "diggo-noncamelot-track-"
            + key.scaleName().toLowerCase(Locale.ROOT).replace('#', 's');
        String fileName = "NonCamelot " + key.scaleName() + ".mp3";
        Path audioPath = audioDir.resolve(fileName);
        // An existing file is left untouched, so re-running never truncates or rewrites it; only
        // missing files are created empty.
        if (!Files.isRegularFile(audioPath)) {
          Files.write(audioPath, new byte[0]);
        }
        insertTrack(conn, trackId, key, audioPath, fileName);
        trackIds.add(trackId);
      }
      conn.commit();
    }
    // Returns an unmodifiable copy, in KEYS order.
    return new Result(dbPath, List.copyOf(trackIds));
  }

  /**
   * Deletes exactly the rows plant inserts, keyed by the same derived IDs; deleting an ID that is
   * absent affects zero rows and is not an error.
   */
  private static void clearPrevious(Connection conn) throws SQLException {
    for (SeedKey key : KEYS) {
      String trackId = "diggo-noncamelot-track-"
          + key.scaleName().toLowerCase(Locale.ROOT).replace('#', 's');
      // The track row is removed before its key row, so no djmdContent row is left pointing at a
      // deleted djmdKey.
      deleteById(conn, "djmdContent", trackId);
      deleteById(conn, "djmdKey", key.id());
    }
    deleteById(conn, "djmdArtist", ARTIST_ID);
    deleteById(conn, "djmdGenre", GENRE_ID);
  }

  private static void deleteById(Connection conn, String table, String id)
      throws SQLException {
    // The table name is concatenated into the SQL, so only the fixed table names used in this
    // class are passed here; the ID itself is bound.
    try (PreparedStatement ps = conn.prepareStatement(
        "DELETE FROM " + table + " WHERE ID = ?")) {
      ps.setString(1, id);
      ps.executeUpdate();
    }
  }

  private static void insertDictionary(Connection conn, String table, String id, String name)
      throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO " + table + " (ID, Name, rb_local_usn, usn, created_at, updated_at) "
            + "VALUES (?,?,1,0,datetime('now'),datetime('now'))")) {
      ps.setString(1, id);
      ps.setString(2, name);
      ps.executeUpdate();
    }
  }

  private static void insertKey(Connection conn, String id, String scaleName)
      throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO djmdKey (ID, ScaleName, created_at, updated_at) "
            + "VALUES (?,?,datetime('now'),datetime('now'))")) {
      ps.setString(1, id);
      ps.setString(2, scaleName);
      ps.executeUpdate();
    }
  }

  private static void insertTrack(Connection conn, String trackId, SeedKey key,
                                  Path audioPath, String fileName) throws SQLException {
    final String sql = """
        INSERT INTO djmdContent
          (ID, UUID, Title, FolderPath, FileNameL, FileNameS, ArtistID, GenreID, KeyID,
           BPM, Length, Rating, BitRate, SampleRate, FileSize,
           rb_local_deleted, ServiceID, rb_local_usn, usn, created_at, updated_at)
        VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,0,1,0,datetime('now'),datetime('now'))
        """;
    // Name-based (type 3) UUID from the track ID, so every run produces the same UUID for the same
    // track.
    String uuid = UUID.nameUUIDFromBytes(
        trackId.getBytes(StandardCharsets.UTF_8)).toString();
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, trackId);
      ps.setString(2, uuid);
      ps.setString(3, "NonCamelot " + key.scaleName());
      ps.setString(4, audioPath.toString());
      ps.setString(5, fileName);
      ps.setString(6, fileName);
      ps.setString(7, ARTIST_ID);
      ps.setString(8, GENRE_ID);
      ps.setString(9, key.id());
      // Stored as hundredths of a beat per minute: 12800 means 128.00 BPM.
      ps.setInt(10, 12800);       // BPM ×100
      ps.setInt(11, 180);
      ps.setInt(12, 0);
      ps.setInt(13, 320);
      ps.setInt(14, 44100);
      // FileSize 0 matches the empty audio file written in plant.
      ps.setLong(15, 0L);
      ps.executeUpdate();
    }
  }

  /**
   * CLI entry point - a thin wrapper over {@link #plant(Path, Path)}.
   *
   * <p>Usage: {@code NonCamelotKeysScenarioBuilder <master.db> <audio-dir>}
   */
  public static void main(String[] args) throws Exception {
    // Exit code 2 signals wrong usage; plant is not called.
    if (args.length != 2) {
      System.err.println(
          "Usage: NonCamelotKeysScenarioBuilder <master.db> <audio-dir>");
      System.exit(2);
    }
    Result result = plant(Path.of(args[0]), Path.of(args[1]));
    System.out.println("Non-Camelot keys scenario ready:");
    System.out.println("  db=" + result.dbPath());
    System.out.println("  tracks=" + String.join(",", result.trackIds()));
  }
}
