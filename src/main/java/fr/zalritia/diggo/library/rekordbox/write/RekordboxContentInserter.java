package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.lib.metadata.MetadataField;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.UUID;

/**
 * Inserts a new row into {@code djmdContent}, with inline find-or-create of related entities (Artist, Genre,
 * Album) by Name. Musical key is written via {@code KeyID} → {@code djmdKey}, looked up only.
 *
 * <p>A {@link RekordboxContentInserter.InsertRequest} carries the fields for an importable
 * track: Title, Artist, Genre, BPM, BitRate, Length, ReleaseYear, Comment, optional KeyID, Rating, and optional
 * AlbumID (upsert Album by Name when set). FileType, FileSize, SampleRate and BitDepth are derived from the file.
 * Fields not represented here use their schema defaults.
 */
public final class RekordboxContentInserter {

    private RekordboxContentInserter() {}

    /**
     * Field set for inserting a new track into {@code djmdContent}.
     *
     * @param title            track title
     * @param artist           artist name (upsert by Name — created in djmdArtist if new)
     * @param genre            genre name (upsert by Name — created in djmdGenre if new)
     * @param bpm              BPM (stored × 100 as integer)
     * @param durationSeconds  track length in seconds (stored as-is)
     * @param filePath         path to the audio file (FileNameL = filename, FolderPath = full path)
     * @param comment          user comment (may be null)
     * @param key              musical key, looked up in {@code djmdKey} by ScaleName (may be null)
     * @param rating           star rating, or 0 for unrated (stored as-is)
     * @param album            album name (upsert into {@code djmdAlbum} when non-blank; else {@code AlbumID} NULL)
     * @param year             release year (nullable; stored as 0 when null)
     * @param bitRateKbps      bit rate in kbps (nullable; stored as 0 when null)
     */
    public record InsertRequest(
            String title,
            String artist,
            String genre,
            double bpm,
            int durationSeconds,
            Path filePath,
            String comment,
            String key,
            int rating,
            String album,
            Integer year,
            Integer bitRateKbps
    ) {

        public InsertRequest(String title, String artist, String genre, double bpm, int durationSeconds,
                             Path filePath, String comment) {
            this(title, artist, genre, bpm, durationSeconds, filePath, comment, null, 0, null, null, null);
        }

        public InsertRequest(String title, String artist, String genre, double bpm, int durationSeconds,
                             Path filePath, String comment, String key, int rating) {
            this(title, artist, genre, bpm, durationSeconds, filePath, comment, key, rating, null, null, null);
        }

        public InsertRequest(String title, String artist, String genre, double bpm, int durationSeconds,
                             Path filePath, String comment, String album, Integer year, Integer bitRateKbps) {
            this(title, artist, genre, bpm, durationSeconds, filePath, comment, null, 0, album, year, bitRateKbps);
        }
    }

    /**
     * Inserts a new track into {@code djmdContent}.
     *
     * <p>Steps:
     * <ol>
     *   <li>Allocate an unused numeric content ID via {@link RekordboxContentLinkage#unusedNumericId(Connection)}.</li>
     *   <li>Generate a UUID for the {@code UUID} column.</li>
     *   <li>Find or create Artist, Genre, and Album in their respective djmd tables (by Name).</li>
     *   <li>INSERT into {@code djmdContent} with FK references, FileType, FileSize (audio on disk), BPM×100,
     *       Rating (as given), optional KeyID, ReleaseYear, BitRate (kbps), and related columns set.</li>
     * </ol>
     *
     * @param conn open connection
     * @param req  insert request
     * @return the assigned content ID (String)
     * @throws SQLException on DB error
     */
    public static String insert(Connection conn, RekordboxContentInserter.InsertRequest req)
            throws SQLException {
        Objects.requireNonNull(conn, "conn must not be null");
        Objects.requireNonNull(req, "request must not be null");

        // Dates as TEXT: "yyyy-MM-dd HH:mm:ss" for timestamps, "yyyy-MM-dd" for date-only columns.
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // LocalDate.toString is ISO, for example 2024-03-05, which matches the date-only column
        // format.
        String dateAdded = LocalDate.now().toString(); // "yyyy-MM-dd"

        String id = RekordboxContentLinkage.unusedNumericId(conn);
        String uuid = UUID.randomUUID().toString();

        Path filePath = req.filePath();
        // FolderPath holds the full path, file name included, not just the directory.
        String folderPath = filePath != null ? filePath.toString() : null;
        String fileName   = filePath != null ? filePath.getFileName().toString() : null;
        Integer fileType = RekordboxFileType.fromPath(filePath);
        Long fileSize = fileSizeOrNull(filePath);
        // Probe values feed SampleRate and BitDepth; null fields become SQL NULL below.
        AudioProbe.Props audioProps = AudioProbe.probe(filePath);
        RekordboxContentLinkage.Linkage linkage = RekordboxContentLinkage.resolve(conn);

        // FK resolution: upsert Artist / Genre / Album by Name; look up Key row for KeyID (only set if row exists).
        String artistId = req.artist() != null
                ? findOrCreateEntity(conn, "djmdArtist", req.artist(), now) : null;
        String genreId = req.genre() != null
                ? findOrCreateEntity(conn, "djmdGenre", req.genre(), now) : null;
        String albumId = (req.album() != null && !req.album().isBlank())
                ? findOrCreateEntity(conn, "djmdAlbum", req.album(), now) : null;
        String keyId = lookupKeyId(conn, req.key());

        // rb_local_usn is max plus one for djmdContent. For example, existing max 41 gives 42, and
        // an empty table gives 1.
        int usn = RbLocalUsn.next(conn, "djmdContent");

        // rb_local_deleted, ServiceID and usn are written as literal 0.
        String sql =
                "INSERT INTO djmdContent\n" +
                "  (ID, UUID, Title, FolderPath, FileNameL, FileNameS,\n" +
                "   ArtistID, GenreID, KeyID, AlbumID, BPM, Length, BitRate, ReleaseYear, Rating, Commnt,\n" +
                "   DateCreated, StockDate, FileType, FileSize, SampleRate, BitDepth,\n" +
                "   HotCueAutoLoad, DeliveryControl,\n" +
                "   DeviceID, MasterDBID, MasterSongID, rb_file_id, ContentLink,\n" +
                "   rb_local_deleted, ServiceID, rb_local_usn, usn, created_at, updated_at)\n" +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, ?, 0, ?, ?)\n";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            int p = 1;
            ps.setString(p++, id);                          // ID
            ps.setString(p++, uuid);                        // UUID (generated client-side)
            ps.setString(p++, req.title());                 // Title
            ps.setString(p++, folderPath);                  // FolderPath
            ps.setString(p++, fileName);                    // FileNameL
            ps.setString(p++, fileName);                    // FileNameS (same filename, short form)
            ps.setString(p++, artistId);                    // ArtistID
            ps.setString(p++, genreId);                     // GenreID
            ps.setString(p++, keyId);                       // KeyID
            ps.setString(p++, albumId);                     // AlbumID
            // Rounded to an integer after scaling. For example 128.005 BPM gives 12801, and 0 BPM
            // stores 0.
            ps.setInt(p++, (int) Math.round(req.bpm() * 100)); // BPM × 100
            ps.setInt(p++, req.durationSeconds());          // Length
            ps.setInt(p++, req.bitRateKbps() != null ? req.bitRateKbps() : 0);  // BitRate (kbps)
            ps.setInt(p++, req.year() != null ? req.year() : 0);            // ReleaseYear
            ps.setInt(p++, req.rating());                   // Rating
            ps.setString(p++, req.comment());               // Commnt (Commnt, not Comment — column is misspelled in schema)
            ps.setString(p++, dateAdded);                   // DateCreated (yyyy-MM-dd)
            ps.setString(p++, dateAdded);                   // StockDate (yyyy-MM-dd)
            if (fileType != null) {                         // FileType (1=MP3 … nullable)
                ps.setInt(p++, fileType);
            } else {
                ps.setNull(p++, Types.INTEGER);
            }
            if (fileSize != null) {
                ps.setLong(p++, fileSize);
            } else {
                ps.setNull(p++, Types.INTEGER);            // FileSize (null when file not on disk)
            }
            if (audioProps.sampleRateHz() != null) {
                ps.setInt(p++, audioProps.sampleRateHz());
            } else {
                ps.setNull(p++, Types.INTEGER);            // SampleRate (nullable)
            }
            if (audioProps.bitDepth() != null) {
                ps.setInt(p++, audioProps.bitDepth());
            } else {
                ps.setNull(p++, Types.INTEGER);            // BitDepth (nullable)
            }
            ps.setString(p++, "on");                       // HotCueAutoLoad
            ps.setString(p++, "on");                       // DeliveryControl
            ps.setString(p++, linkage.deviceId());         // DeviceID (from djmdProperty)
            ps.setString(p++, linkage.masterDbId());       // MasterDBID — same value as djmdProperty.DBID
            // MasterSongID reuses the content ID, so both columns always hold the same value for
            // rows inserted here.
            ps.setString(p++, id);                         // MasterSongID — same as ID
            // rb_file_id is a second random id, checked against both ID and rb_file_id, so it can
            // differ from ID.
            ps.setString(p++, linkage.rbFileId());         // rb_file_id — unused numeric id
            if (linkage.contentLink() != null) {           // ContentLink — max existing + 1
                ps.setInt(p++, linkage.contentLink());
            } else {
                ps.setNull(p++, Types.INTEGER);
            }
            ps.setInt(p++, usn);                            // rb_local_usn
            ps.setString(p++, now);                         // created_at
            ps.setString(p++, now);                         // updated_at

            ps.execute();
        }

        return id;
    }

    /**
     * Missing, non-regular or unreadable files yield null rather than an exception, so the insert
     * still succeeds with FileSize NULL.
     */
    private static Long fileSizeOrNull(Path filePath) {
        if (filePath == null || !Files.isRegularFile(filePath)) {
            return null;
        }
        try {
            return Files.size(filePath);
        } catch (IOException e) {
            return null;
        }
    }

    // ── Key lookup ────────────────────────────────────────────────────────────

    /**
     * Looks up an existing {@code djmdKey} row by {@code ScaleName} and returns its ID, or
     * returns {@code null} if the key is blank or not present (in which case KeyID is left NULL).
     *
     * <p>Unlike Artist/Genre/Album, no new Key row is created.
     */
    private static String lookupKeyId(Connection conn, String canonicalKey) throws SQLException {
        if (canonicalKey == null || canonicalKey.isBlank()) return null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID FROM djmdKey WHERE ScaleName = ?")) {
            ps.setString(1, canonicalKey);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    // ── Entity upsert helper ──────────────────────────────────────────────────

    /**
     * Looks up an existing row in {@code table} by {@code Name}, returns its ID if found,
     * or inserts a new row and returns the newly allocated ID.
     *
     * <p>When the {@code created_at} column is absent, this inserts
     * {@code (ID, Name)} only; otherwise it sets both timestamps. IDs are generated via
     * {@link MetadataField#generateId(String)}.
     */
    private static String findOrCreateEntity(Connection conn, String table, String name, String now)
            throws SQLException {
        // Lookup
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID FROM " + table + " WHERE Name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString(1);
            }
        }

        // Create
        String id = MetadataField.generateId(name);
        // Older schemas may lack the timestamp columns, so the column list is chosen per table at
        // insert time.
        boolean hasTimestamps = tableHasColumn(conn, table, "created_at");

        if (hasTimestamps) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO " + table + "(ID, Name, created_at, updated_at) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, name);
                ps.setString(3, now);
                ps.setString(4, now);
                ps.executeUpdate();
            }
        } else {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO " + table + "(ID, Name) VALUES (?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, name);
                ps.executeUpdate();
            }
        }
        return id;
    }

    /**
     * Returns {@code true} if {@code table} has a column named {@code col} (case-insensitive).
     */
    private static boolean tableHasColumn(Connection conn, String table, String col) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("PRAGMA table_info(" + table + ")")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (col.equalsIgnoreCase(rs.getString("name"))) return true;
                }
            }
        }
        return false;
    }
}
