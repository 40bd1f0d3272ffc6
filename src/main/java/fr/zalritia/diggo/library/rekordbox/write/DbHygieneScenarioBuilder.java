/*
 * Plants a fixed set of rows into an existing encrypted SQLite database. plant checks both paths
 * and makes sure a placeholder audio file exists. It opens the database with SQLCipher v4 defaults
 * and the key from CipherKeyProvider. Then, in one transaction committed at the end, it deletes
 * rows left by an earlier run and inserts the dictionary rows, the trigger track, and the playlist
 * with its single entry. The four orphan rows are referenced by nothing, the trigger artist and
 * genre only by the trigger track, and that track is the only entry of the solo playlist.
 */
package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.library.rekordbox.internal.CipherKeyProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

import org.sqlite.SQLiteConfig;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

/**
 * Plants the rows for the db hygiene scenario.
 *
 * <ul>
 *   <li><b>Orphan entity group</b> — one {@code djmdArtist}, one
 *       {@code djmdGenre}, one {@code djmdAlbum}, one {@code djmdLabel} nobody
 *       references.</li>
 *   <li><b>Trigger track</b> — {@link #TRIGGER_TRACK_ID}, the only member of
 *       {@link #SOLO_PLAYLIST_ID} and the only user of the two trigger
 *       entities.</li>
 * </ul>
 *
 * <p>The rows planted by a previous run are deleted first, so running it
 * twice leaves the same shape.</p>
 */
public final class DbHygieneScenarioBuilder {

    /**
     * Fixed IDs let clearPrevious find and delete these rows on the next run; nothing written here
     * points at them, so they start out unreferenced.
     */
    public static final String ORPHAN_ARTIST_ID = "diggo-hygiene-orphan-artist";
    public static final String ORPHAN_GENRE_ID = "diggo-hygiene-orphan-genre";
    public static final String ORPHAN_ALBUM_ID = "diggo-hygiene-orphan-album";
    public static final String ORPHAN_LABEL_ID = "diggo-hygiene-orphan-label";

    public static final String TRIGGER_ARTIST_ID = "diggo-hygiene-trigger-artist";
    public static final String TRIGGER_GENRE_ID = "diggo-hygiene-trigger-genre";

    /**
     * Used both as the djmdContent ID and as the ContentID of the solo playlist's single entry.
     */
    public static final String TRIGGER_TRACK_ID = "diggo-hygiene-trigger-track";
    public static final String TRIGGER_UUID = "bbbbbbbb-cccc-dddd-eeee-ffffffffffff";

    public static final String SOLO_PLAYLIST_ID = "diggo-hygiene-solo-playlist";
    public static final String SOLO_SONG_ID = "diggo-hygiene-solo-sp";

    public static final String TRIGGER_TITLE = "Hygiene Trigger";
    public static final String TRIGGER_ARTIST = "Hygiene Sole Artist";
    /**
     * Serves as the placeholder's name under audioDir and as both FileNameL and FileNameS of the
     * track row.
     */
    public static final String FILE_NAME = "Hygiene Trigger.mp3";

    public record Result(
            Path dbPath,
            String triggerTrackId,
            String soloPlaylistId,
            String orphanArtistId
    ) {}

    private DbHygieneScenarioBuilder() {}

    /**
     * Throws NullPointerException for a null argument and IllegalArgumentException when dbPath is
     * not a regular file; that check runs before audioDir is created, so a bad database path
     * leaves the file system untouched.
     */
    public static Result plant(Path dbPath, Path audioDir) throws Exception {
        Objects.requireNonNull(dbPath, "dbPath");
        Objects.requireNonNull(audioDir, "audioDir");
        if (!Files.isRegularFile(dbPath)) {
            throw new IllegalArgumentException("master.db missing: " + dbPath);
        }
        Files.createDirectories(audioDir);
        Path audioPath = audioDir.resolve(FILE_NAME);
        // The empty placeholder is written only when absent, so an existing file at that path is
        // kept as is; the track row still records FileSize 0.
        if (!Files.isRegularFile(audioPath)) {
            Files.write(audioPath, new byte[0]);
        }

        Class.forName("org.sqlite.JDBC");
        SQLiteConfig cfg = SQLiteMCSqlCipherConfig.getV4Defaults()
                .withKey(CipherKeyProvider.getKey())
                .build();

        try (Connection conn = DriverManager.getConnection(
                "jdbc:sqlite:" + dbPath.toAbsolutePath(), cfg.toProperties())) {
            // With autocommit off every delete and insert below belongs to one transaction; if any
            // statement throws, the try block exits before commit and none of the changes are
            // committed.
            conn.setAutoCommit(false);
            // Clearing first means a second run starts from the same state instead of meeting rows
            // with the same IDs.
            clearPrevious(conn);

            // Orphans — referenced by nothing.
            insertDictionary(conn, "djmdArtist", ORPHAN_ARTIST_ID, "Hygiene Orphan Artist");
            insertDictionary(conn, "djmdGenre", ORPHAN_GENRE_ID, "Hygiene Orphan Genre");
            insertDictionary(conn, "djmdAlbum", ORPHAN_ALBUM_ID, "Hygiene Orphan Album");
            insertDictionary(conn, "djmdLabel", ORPHAN_LABEL_ID, "Hygiene Orphan Label");

            // Trigger entities — used by the trigger track only.
            insertDictionary(conn, "djmdArtist", TRIGGER_ARTIST_ID, TRIGGER_ARTIST);
            insertDictionary(conn, "djmdGenre", TRIGGER_GENRE_ID, "Hygiene Trigger Genre");

            // The track goes in after the artist and genre rows it points at, and the playlist
            // after the track its entry points at.
            insertTriggerTrack(conn, audioPath);
            insertSoloPlaylist(conn);
            conn.commit();
        }
        return new Result(dbPath, TRIGGER_TRACK_ID, SOLO_PLAYLIST_ID, ORPHAN_ARTIST_ID);
    }

    /**
     * Deletes child rows before the rows they reference: the playlist entry, then the playlist,
     * then the track, then the dictionary rows; a row that is not there simply deletes nothing.
     */
    private static void clearPrevious(Connection conn) throws SQLException {
        deleteById(conn, "djmdSongPlaylist", SOLO_SONG_ID);
        deleteById(conn, "djmdPlaylist", SOLO_PLAYLIST_ID);
        deleteById(conn, "djmdContent", TRIGGER_TRACK_ID);
        deleteById(conn, "djmdArtist", ORPHAN_ARTIST_ID);
        deleteById(conn, "djmdArtist", TRIGGER_ARTIST_ID);
        deleteById(conn, "djmdGenre", ORPHAN_GENRE_ID);
        deleteById(conn, "djmdGenre", TRIGGER_GENRE_ID);
        deleteById(conn, "djmdAlbum", ORPHAN_ALBUM_ID);
        deleteById(conn, "djmdLabel", ORPHAN_LABEL_ID);
    }

    /**
     * The table name is concatenated into the SQL while the ID is bound; every caller passes a
     * constant table name.
     */
    private static void deleteById(Connection conn, String table, String id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + table + " WHERE ID = ?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Dictionary rows get rb_local_usn 1, usn 0 and both timestamps set to SQLite's current UTC
     * time.
     */
    private static void insertDictionary(Connection conn, String table, String id, String name)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO " + table
                        + " (ID, Name, rb_local_usn, usn, created_at, updated_at)"
                        + " VALUES (?,?,1,0,datetime('now'),datetime('now'))")) {
            ps.setString(1, id);
            ps.setString(2, name);
            ps.executeUpdate();
        }
    }

    /**
     * FolderPath receives the full placeholder path including the file name. The fixed values are
     * BPM 12800, Length 180, Rating 0, BitRate 320, SampleRate 44100 and FileSize 0, with
     * rb_local_deleted 0 and ServiceID 0, which matches the live local rows counted by the
     * reference queries in HygieneBulkCleaner.
     */
    private static void insertTriggerTrack(Connection conn, Path audioPath) throws SQLException {
        String sql = """
                INSERT INTO djmdContent
                  (ID, UUID, Title, FolderPath, FileNameL, FileNameS, ArtistID, GenreID,
                   BPM, Length, Rating, BitRate, SampleRate, FileSize,
                   rb_local_deleted, ServiceID, rb_local_usn, usn, created_at, updated_at)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,0,1,0,datetime('now'),datetime('now'))
                """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, TRIGGER_TRACK_ID);
            ps.setString(2, TRIGGER_UUID);
            ps.setString(3, TRIGGER_TITLE);
            ps.setString(4, audioPath.toString());
            ps.setString(5, FILE_NAME);
            ps.setString(6, FILE_NAME);
            ps.setString(7, TRIGGER_ARTIST_ID);
            ps.setString(8, TRIGGER_GENRE_ID);
            ps.setInt(9, 12800);
            ps.setInt(10, 180);
            ps.setInt(11, 0);
            ps.setInt(12, 320);
            ps.setInt(13, 44100);
            ps.setLong(14, 0);
            ps.executeUpdate();
        }
    }

    /**
     * The playlist sits under ParentID 'root' at Seq 999 with a NULL SmartList; its single entry
     * has TrackNo 1 and links SOLO_PLAYLIST_ID to TRIGGER_TRACK_ID.
     */
    private static void insertSoloPlaylist(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                """
                        INSERT INTO djmdPlaylist
                          (ID, Seq, Name, ImagePath, Attribute, ParentID, SmartList,
                           rb_local_usn, rb_local_deleted, created_at, updated_at)
                        VALUES (?, 999, ?, '', 0, 'root', NULL, 1, 0, datetime('now'), datetime('now'))
                        """)) {
            ps.setString(1, SOLO_PLAYLIST_ID);
            ps.setString(2, "Hygiene Solo");
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO djmdSongPlaylist "
                        + "(ID, PlaylistID, ContentID, TrackNo, rb_local_deleted, rb_local_usn, usn, created_at, updated_at)"
                        + " VALUES (?,?,?,1,0,1,0,datetime('now'),datetime('now'))")) {
            ps.setString(1, SOLO_SONG_ID);
            ps.setString(2, SOLO_PLAYLIST_ID);
            ps.setString(3, TRIGGER_TRACK_ID);
            ps.executeUpdate();
        }
    }

    /**
     * Expects exactly the database path and the audio directory, exits with status 2 otherwise,
     * and prints the IDs from Result on success.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: DbHygieneScenarioBuilder <master.db> <audio-dir>");
            System.exit(2);
        }
        Result result = plant(Path.of(args[0]), Path.of(args[1]));
        System.out.println("Db hygiene scenario ready:");
        System.out.println("  db=" + result.dbPath());
        System.out.println("  triggerTrack=" + result.triggerTrackId());
        System.out.println("  soloPlaylist=" + result.soloPlaylistId());
        System.out.println("  orphanArtist=" + result.orphanArtistId());
    }
}
