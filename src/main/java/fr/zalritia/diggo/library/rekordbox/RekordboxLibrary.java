/*
 * Reads tracks, metadata, playlists, cue points and My Tags from a DJ library's master database
 * over a single JDBC connection, which the static open factories create after a schema check.
 * Every query method shares that connection. Most of them wrap SQLException in DiggoException,
 * while the soft-delete and orphan audit methods declare SQLException to their callers. Writing
 * and maintenance exist only when a BackupManager was supplied at open, and that same condition
 * makes close() run a WAL checkpoint after the connection is closed. The two inner ports serve
 * callers that use provider-qualified ids: they strip the qualifier with pioneerId and then
 * delegate to this instance's own query methods.
 */
package fr.zalritia.diggo.library.rekordbox;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.LibraryQualityFilter;
import fr.zalritia.diggo.lib.internal.safety.BackupManager;
import fr.zalritia.diggo.lib.library.CuePort;
import fr.zalritia.diggo.lib.library.LibraryCapabilities;
import fr.zalritia.diggo.lib.library.LibraryIds;
import fr.zalritia.diggo.lib.library.LibraryWriter;
import fr.zalritia.diggo.lib.library.MaintenancePort;
import fr.zalritia.diggo.lib.library.PlaylistForest;
import fr.zalritia.diggo.lib.library.PlaylistPort;
import fr.zalritia.diggo.lib.library.PlaylistRoot;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.library.schema.LibrarySchemaGuard;
import fr.zalritia.diggo.lib.metadata.GenreInfo;
import fr.zalritia.diggo.lib.metadata.GenreInfos;
import fr.zalritia.diggo.lib.model.Album;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.Label;
import fr.zalritia.diggo.lib.model.MusicalKey;
import fr.zalritia.diggo.lib.model.MyTag;
import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.playlist.EmptyPlaylist;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.library.rekordbox.internal.DatabaseLocator;
import fr.zalritia.diggo.library.rekordbox.internal.RekordboxConnection;
import fr.zalritia.diggo.library.rekordbox.internal.RekordboxRunningProbe;
import fr.zalritia.diggo.library.rekordbox.internal.WalCheckpoint;
import fr.zalritia.diggo.library.rekordbox.internal.mapper.CueMapper;
import fr.zalritia.diggo.library.rekordbox.internal.mapper.MyTagMapper;
import fr.zalritia.diggo.library.rekordbox.internal.mapper.PlaylistContentMapper;
import fr.zalritia.diggo.library.rekordbox.internal.mapper.PlaylistRefMapper;
import fr.zalritia.diggo.library.rekordbox.internal.mapper.PlaylistTreeMapper;
import fr.zalritia.diggo.library.rekordbox.internal.mapper.TrackMapper;
import fr.zalritia.diggo.library.rekordbox.internal.schema.SchemaGuard;
import fr.zalritia.diggo.library.rekordbox.playlist.EmptyPlaylistFinder;
import fr.zalritia.diggo.library.rekordbox.sql.TrackSql;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads tracks, metadata, playlists and cue points from a Rekordbox database.
 * Manages the database connection lifecycle (open/close).
 */
public final class RekordboxLibrary implements TrackLibrary {

    /**
     * Logger used for the timing of full track loads, for search result counts and for
     * connection-close diagnostics.
     */
    private static final Logger log = LoggerFactory.getLogger(RekordboxLibrary.class);

    /**
     * Predicate selecting real, locally-present tracks: not soft-deleted, not served
     * by a streaming service ({@code ServiceID = 0}), and carrying a local path
     * (POSIX {@code /…} or Windows {@code X:\…}/{@code X:/…}) with a "." extension.
     */
    public static final String VALID_TRACK_FILTER =
            "rb_local_deleted = 0 AND ServiceID = 0 AND FolderPath IS NOT NULL "
            + "AND (FolderPath LIKE '/%' OR FolderPath LIKE '_:\\%' OR FolderPath LIKE '_:/%') "
            + "AND FolderPath LIKE '%.%'";

    /**
     * Serves three purposes: the prefix that pioneerId strips from incoming port ids, the
     * qualifier that the playlist port adds to outgoing ids, and the id of the single forest root.
     * Changing it changes both sides of that round trip at once.
     */
    private static final String PROVIDER_ID = "rekordbox";

    private final Path dbPath;
    private final Connection connection;
    private final BackupManager backupManager; // null if opened without one
    /**
     * Set by the first close() call, so any later call returns at once and the WAL checkpoint runs
     * at most once per instance.
     */
    private boolean closed;
    /**
     * The ports are inner classes, so each call they receive runs against this instance's
     * connection and its qualifier handling.
     */
    private final RekordboxPlaylistPort playlistPort = new RekordboxPlaylistPort();
    private final RekordboxCuePort cuePort = new RekordboxCuePort();
    /**
     * This field and maintenancePort are non-null exactly when backupManager is non-null. The
     * writer() and maintenance() accessors enforce this by throwing when no backup manager was
     * given.
     */
    private final LibraryWriter libraryWriter;
    private final MaintenancePort maintenancePort;

    /** Creates a library without a trash directory. */
    private RekordboxLibrary(Path dbPath, Connection connection, BackupManager backupManager) {
        // Delegates with a null trash directory. The writer, when one is built, receives null for
        // it.
        this(dbPath, connection, backupManager, null);
    }

    private RekordboxLibrary(
            Path dbPath,
            Connection connection,
            BackupManager backupManager,
            Path trashDir) {
        this.dbPath = dbPath;
        this.connection = connection;
        this.backupManager = backupManager;
        // The writer is built only when backups are available. It receives the database path
        // rather than the open connection, together with the optional trash directory.
        this.libraryWriter = backupManager != null
                ? new RekordboxLibraryWriter(dbPath, backupManager, trashDir)
                : null;
        // Maintenance follows the same rule as the writer: it is absent without a BackupManager
        // and is given the path, not the connection.
        this.maintenancePort = backupManager != null
                ? new RekordboxMaintenance(dbPath, backupManager)
                : null;
    }

    /**
     * Opens the library using auto-detection of the Rekordbox database location.
     */
    public static RekordboxLibrary open() {
        // The located path goes through the same factory chain, so the schema check and connection
        // setup are identical to an explicit path.
        return open(DatabaseLocator.locate());
    }

    /** Opens the library at the given path (skip auto-detection). */
    public static RekordboxLibrary open(Path masterDb) {
        // Opens read-only: with no BackupManager, writer() and maintenance() throw and close()
        // skips the WAL checkpoint.
        return open(masterDb, null);
    }

    /**
     * Opens the library at the given path with writing and maintenance enabled
     * through the given {@link BackupManager}.
     */
    public static RekordboxLibrary open(Path masterDb, BackupManager backupManager) {
        // Enables writing and maintenance but passes no trash directory.
        return open(masterDb, backupManager, null);
    }

    /**
     * Opens the library at the given path with writing and maintenance enabled.
     *
     * @param trashDir trash directory handed to the writer; may be {@code null}
     */
    public static RekordboxLibrary open(
            Path masterDb,
            BackupManager backupManager,
            Path trashDir) {
        // The schema check runs before any connection is opened. If it throws, nothing is left
        // open that would need closing.
        SchemaGuard.check(masterDb);
        // Every other factory ends here, so this is the only place a connection is created.
        return new RekordboxLibrary(masterDb, RekordboxConnection.open(masterDb), backupManager, trashDir);
    }

    /** Returns the path to the master database. */
    public Path dbPath() {
        return dbPath;
    }

    @Override
    public String providerId() {
        return PROVIDER_ID;
    }

    @Override
    public boolean ownerAppRunning() {
        return RekordboxRunningProbe.isRunning();
    }

    @Override
    public LibraryCapabilities capabilities() {
        return LibraryCapabilities.rekordbox();
    }

    @Override
    public Optional<PlaylistPort> playlists() {
        return Optional.of(playlistPort);
    }

    @Override
    public Optional<CuePort> cues() {
        return Optional.of(cuePort);
    }

    @Override
    public fr.zalritia.diggo.lib.library.LibraryWriter writer() {
        // Read-only instances throw IllegalStateException instead of returning null. Callers must
        // know how the library was opened before asking for a writer.
        if (backupManager == null) {
            throw new IllegalStateException("opened without BackupManager");
        }
        return libraryWriter;
    }

    @Override
    public Optional<fr.zalritia.diggo.lib.library.MaintenancePort> maintenance() {
        // Throws IllegalStateException for read-only instances rather than returning
        // Optional.empty. When a backup manager exists the port is non-null, so the Optional is
        // never empty.
        if (backupManager == null) {
            throw new IllegalStateException("opened without BackupManager");
        }
        return Optional.of(maintenancePort);
    }

    @Override
    public Optional<LibrarySchemaGuard> schemaGuard() {
        return Optional.of(RekordboxSchemaGuard.INSTANCE);
    }

    // --------------- Tracks ---------------

    /**
     * Loads all tracks from the database.
     */
    @Override
    public List<Track> tracks() {
        // nanoTime measures the elapsed interval independently of wall-clock changes. The timing
        // covers the query and the mapping of every row.
        long t0 = System.nanoTime();
        List<Track> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(TrackMapper.SELECT_ALL);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(TrackMapper.map(rs));
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query tracks", e);
        }
        // Loads of 50 ms or more are logged at TRACE when enabled, otherwise at DEBUG.
        long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
        // The millisecond value is truncated by integer division. For example, 49,900,000 ns
        // becomes 49 ms and takes the debug branch. A 120 ms load with TRACE disabled also falls
        // through to the debug branch.
        if (elapsedMs >= 50 && log.isTraceEnabled()) {
            log.trace("library.tracks() loaded {} rows in {}", result.size(), DurationFormat.formatElapsed(elapsedMs));
        } else if (log.isDebugEnabled()) {
            log.debug("Loaded {} tracks in {}", result.size(), DurationFormat.formatElapsed(elapsedMs));
        }
        // Callers receive an unmodifiable view; the backing list is not shared anywhere else.
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns the track with the given ID, or empty if not found.
     */
    @Override
    public Optional<Track> trackById(String id) {
        // The id is bound as a parameter. Only the first row is mapped, and no row gives
        // Optional.empty.
        try (PreparedStatement ps = connection.prepareStatement(TrackMapper.SELECT_BY_ID)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(TrackMapper.map(rs)) : Optional.empty();
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query track by id: " + id, e);
        }
    }

    /**
     * Returns all soft-deleted tracks (rb_local_deleted=1).
     */
    @Override
    public List<Track> deletedTracks() {
        List<Track> result = new ArrayList<>();
        // Selects the same columns and aliases as search(), so TrackMapper.map reads both result
        // sets the same way. The LEFT JOINs keep tracks whose artist, genre, key, album or label
        // is missing, and those fields come back null. The filter is soft-deleted local tracks
        // only.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT c.ID, c.UUID, c.Title, c.FolderPath, c.ImagePath,\n"
                        + "       c.BPM, c.Length, c.Rating, c.BitRate, c.SampleRate, c.FileSize,\n"
                        + "       c.Commnt, c.DateCreated, c.ReleaseYear,\n"
                        + "       a.ID  AS artist_id,  a.Name AS artist_name,\n"
                        + "       g.ID  AS genre_id,   g.Name AS genre_name,\n"
                        + "       k.ID  AS key_id,     k.ScaleName AS key_name,\n"
                        + "       al.ID AS album_id,   al.Name AS album_name,\n"
                        + "       lb.ID AS label_id,   lb.Name AS label_name\n"
                        + "FROM djmdContent c\n"
                        + "LEFT JOIN djmdArtist a  ON c.ArtistID = a.ID\n"
                        + "LEFT JOIN djmdGenre  g  ON c.GenreID  = g.ID\n"
                        + "LEFT JOIN djmdKey    k  ON c.KeyID    = k.ID\n"
                        + "LEFT JOIN djmdAlbum  al ON c.AlbumID  = al.ID\n"
                        + "LEFT JOIN djmdLabel  lb ON c.LabelID  = lb.ID\n"
                        + "WHERE c.rb_local_deleted = 1\n"
                        + "  AND c.ServiceID = 0\n"
                        + "ORDER BY a.Name COLLATE NOCASE, c.Title COLLATE NOCASE");
                ResultSet rs = ps.executeQuery()) {
            // Each row is mapped in the query's case-insensitive artist-then-title order.
            while (rs.next()) {
                result.add(TrackMapper.map(rs));
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query deleted tracks", e);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Counts soft-deleted tracks (rb_local_deleted=1 AND ServiceID=0).
     */
    @Override
    public int countDeletedTracks() {
        // Uses the same WHERE conditions as deletedTracks() but counts rows of djmdContent alone,
        // without any joins.
        try (PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) FROM djmdContent WHERE rb_local_deleted = 1 AND ServiceID = 0");
                ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to count deleted tracks", e);
        }
    }

    /** Rejects anything that is not a plain SQL identifier before it is spliced into a statement. */
    private static void requireTableName(String tableName) throws java.sql.SQLException {
        // Accepts names such as djmdContent or _tmp1. It rejects 1abc (leading digit),
        // djmd.Content, names with spaces or semicolons, and null, by throwing SQLException before
        // any SQL is built.
        if (tableName == null || !tableName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new java.sql.SQLException("Invalid table name: " + tableName);
        }
    }

    /**
     * Counts rows soft-deleted ({@code rb_local_deleted = 1}) in the given table.
     * Read-only.
     */
    @Override
    public int countSoftDeleted(String tableName) throws java.sql.SQLException {
        // Validation comes first because the name is concatenated into the SQL: JDBC can bind
        // values as parameters but not identifiers.
        requireTableName(tableName);
        // The table must have an rb_local_deleted column. If it does not, the statement fails and
        // the SQLException reaches the caller unwrapped.
        String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE rb_local_deleted = 1";
        try (java.sql.Statement stmt = connection.createStatement();
             java.sql.ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Fetches the full column map of every soft-deleted row in {@code tableName}.
     * Values are stringified with {@link String#valueOf(Object)}. Read-only.
     */
    @Override
    public java.util.List<java.util.LinkedHashMap<String, String>> fetchSoftDeletedRows(String tableName)
            throws java.sql.SQLException {
        requireTableName(tableName);
        String sql = "SELECT * FROM " + tableName + " WHERE rb_local_deleted = 1";
        java.util.ArrayList<java.util.LinkedHashMap<String, String>> rows = new java.util.ArrayList<>();
        try (java.sql.Statement stmt = connection.createStatement();
             java.sql.ResultSet rs = stmt.executeQuery(sql)) {
            // Metadata is read once, before the rows are read. The column count and names are the
            // same for every row of a SELECT *.
            java.sql.ResultSetMetaData meta = rs.getMetaData();
            int cols = meta.getColumnCount();
            while (rs.next()) {
                java.util.LinkedHashMap<String, String> row = new java.util.LinkedHashMap<>();
                for (int i = 1; i <= cols; i++) {
                    // The LinkedHashMap keeps the table's column order. String.valueOf turns SQL
                    // NULL into the four-character text "null", and numbers into their decimal
                    // text.
                    row.put(meta.getColumnName(i), String.valueOf(rs.getObject(i)));
                }
                rows.add(row);
            }
        }
        // Returns an unmodifiable list. The row maps inside it remain ordinary LinkedHashMaps.
        return java.util.Collections.unmodifiableList(rows);
    }

    /**
     * Returns the deleted track with the given ID, or empty if not found.
     */
    @Override
    public Optional<Track> deletedTrackById(String id) {
        // Mirrors trackById but uses the mapper's deleted-row statement, so active and deleted
        // lookups never return each other's rows.
        try (PreparedStatement ps = connection.prepareStatement(TrackMapper.SELECT_DELETED_BY_ID)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(TrackMapper.map(rs)) : Optional.empty();
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query deleted track by id: " + id, e);
        }
    }

    /**
     * Returns all cue points for a track, sorted by position (InMsec).
     */
    public List<Cue> cuesOf(Track track) {
        // The track must be non-null because its id is read directly. The result is identical to
        // calling the id-based variant.
        return cuesOf(track.id());
    }

    /** ID-based variant of {@link #cuesOf(Track)}. */
    @Override
    public List<Cue> cuesOf(String trackId) {
        List<Cue> result = new ArrayList<>();
        // Soft-deleted cues are excluded. Ordering by InMsec returns cues from the start of the
        // track to its end, and ties keep whatever order the database yields.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT ID, Kind, InMsec, OutMsec, Color, ColorTableIndex, Comment\n" +
                        "FROM djmdCue\n" +
                        "WHERE ContentID = ?\n" +
                        "  AND rb_local_deleted = 0\n" +
                        "ORDER BY InMsec\n")) {
            // A track id that is unknown or that has no cues gives an empty list, not an
            // exception.
            ps.setString(1, trackId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(CueMapper.map(rs));
                }
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query cues for track: " + trackId, e);
        }
        return Collections.unmodifiableList(result);
    }

    // --------------- Metadata Reference ---------------

    /**
     * Returns all genres.
     */
    @Override
    public List<Genre> genres() {
        // Keeps soft-deleted genres and drops only those with a null or empty name; activeGenres()
        // adds the deletion filter.
        return queryGenres("SELECT ID, Name FROM djmdGenre WHERE Name IS NOT NULL AND Name != '' ORDER BY Name");
    }

    /**
     * Returns only genres not soft-deleted in the database ({@code rb_local_deleted = 0}).
     */
    @Override
    public List<Genre> activeGenres() {
        // Same shape as genres() with rb_local_deleted = 0 added, so the result is always a subset
        // of genres().
        return queryGenres("SELECT ID, Name FROM djmdGenre "
                + "WHERE rb_local_deleted = 0 AND Name IS NOT NULL AND Name != '' ORDER BY Name");
    }

    /**
     * Returns {@link #activeGenres() active genres} with the count of the given
     * tracks carrying them.
     */
    @Override
    public List<GenreInfo> genresWithTrackCounts(List<Track> tracks) {
        // Only active genres are passed on. The counting itself is done by GenreInfos over the
        // tracks the caller supplies, not by a database query.
        return GenreInfos.withTrackCounts(activeGenres(), tracks);
    }

    /**
     * Shared by both genre lists. The SQL must select columns named ID and Name, which are read by
     * label.
     */
    private List<Genre> queryGenres(String sql) {
        List<Genre> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Each row becomes one Genre; both values are read by column label.
                result.add(new Genre(rs.getString("ID"), rs.getString("Name")));
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query genres", e);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns all artists.
     */
    @Override
    public List<Artist> artists() {
        List<Artist> result = new ArrayList<>();
        // Skips artists whose name is null or empty, and sorts by name using the database's
        // default collation.
        try (PreparedStatement ps = connection.prepareStatement("SELECT ID, Name FROM djmdArtist WHERE Name IS NOT NULL AND Name != '' ORDER BY Name");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(new Artist(rs.getString("ID"), rs.getString("Name")));
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query artists", e);
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public Map<String, Integer> artistsWithTrackCount() {
        Map<String, Integer> result = new LinkedHashMap<>();
        // The track filter uses unqualified columns, which works because djmdContent is the only
        // table in FROM. Only tracks passing VALID_TRACK_FILTER are counted.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT ArtistID, COUNT(*) AS cnt FROM djmdContent "
                        + "WHERE " + VALID_TRACK_FILTER + " "
                        + "AND ArtistID IS NOT NULL GROUP BY ArtistID");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Keys are raw ArtistID values. An artist with no valid track has no entry at all,
                // rather than a count of 0.
                result.put(rs.getString("ArtistID"), rs.getInt("cnt"));
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query artist track counts", e);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns all albums.
     */
    public List<Album> albums() {
        List<Album> result = new ArrayList<>();
        // Albums use the same non-empty-name filter and name ordering as artists.
        try (PreparedStatement ps = connection.prepareStatement("SELECT ID, Name FROM djmdAlbum WHERE Name IS NOT NULL AND Name != '' ORDER BY Name");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(new Album(rs.getString("ID"), rs.getString("Name")));
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query albums", e);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns all labels.
     */
    public List<Label> labels() {
        List<Label> result = new ArrayList<>();
        // Labels use the same non-empty-name filter and name ordering as albums.
        try (PreparedStatement ps = connection.prepareStatement("SELECT ID, Name FROM djmdLabel WHERE Name IS NOT NULL AND Name != '' ORDER BY Name");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(new Label(rs.getString("ID"), rs.getString("Name")));
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query labels", e);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns all musical keys.
     */
    public List<MusicalKey> keys() {
        List<MusicalKey> result = new ArrayList<>();
        // Unlike the other reference lists, keys are not filtered on the name, so rows whose
        // ScaleName is null or empty are kept.
        try (PreparedStatement ps = connection.prepareStatement("SELECT ID, ScaleName FROM djmdKey ORDER BY ScaleName"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(new MusicalKey(rs.getString("ID"), rs.getString("ScaleName")));
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query keys", e);
        }
        return Collections.unmodifiableList(result);
    }

    // --------------- Playlists ---------------

    /**
     * Returns the playlist tree (folders + playlists), with empty leaves pruned.
     */
    @Override
    public PlaylistTree playlistTree() {
        try {
            // Builds the complete tree first and then prunes it. The pruning step is the only
            // difference from playlistsIncludingEmpty().
            return PlaylistTreeMapper.buildTree(connection).withoutEmptyLeaves();
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to build playlist tree", e);
        }
    }

    /**
     * Returns the playlist tree INCLUDING empty leaves. Same traversal as
     * {@link #playlistTree()} minus the empty-leaf pruning step.
     */
    @Override
    public PlaylistTree playlistsIncludingEmpty() {
        try {
            // Returns the unpruned tree. The playlist port selects this method when empty leaves
            // are requested.
            return PlaylistTreeMapper.buildTree(connection);
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to build playlist tree", e);
        }
    }

    @Override
    public List<EmptyPlaylist> emptyPlaylists() {
        try {
            // The finder runs its own queries on the shared connection; only SQLException is
            // translated here.
            return EmptyPlaylistFinder.list(connection);
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to list empty playlists", e);
        }
    }

    @Override
    public boolean playlistExists(String playlistId) {
        // Returns false both for ids that do not exist and for soft-deleted playlists.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM djmdPlaylist WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, playlistId);
            try (ResultSet rs = ps.executeQuery()) {
                // Any single matching row is enough, and no columns are read.
                return rs.next();
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to check playlist existence", e);
        }
    }

    /**
     * Returns the ordered list of tracks in a playlist.
     */
    @Override
    public List<Track> tracksOf(String playlistId) {
        // Row order comes from the mapper's statement, and mapAll maps all rows in a single pass.
        try (PreparedStatement ps = connection.prepareStatement(PlaylistContentMapper.SELECT_BY_PLAYLIST_ID)) {
            ps.setString(1, playlistId);
            try (ResultSet rs = ps.executeQuery()) {
                return Collections.unmodifiableList(PlaylistContentMapper.mapAll(rs));
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query tracks for playlist: " + playlistId, e);
        }
    }

    /**
     * Searches valid tracks by title or artist name. LIKE wildcards and the escape
     * character in the query are escaped, so the query matches literally; the
     * pattern is bound as a parameter.
     *
     * @param query text to search for
     * @param limit maximum number of results
     * @return matching tracks
     */
    @Override
    public List<Track> search(String query, int limit) {
        // The backslash is escaped first, so the backslashes added for % and _ are not doubled
        // afterwards. For example, 50%_off becomes 50\%\_off, and a\b becomes a\\b.
        String escaped = query
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
        // Wraps the escaped text for a substring match. The pattern for 50%_off is %50\%\_off%,
        // which matches only literal percent and underscore characters.
        String pattern = "%" + escaped + "%";
        // Column list and joins match deletedTracks(). The validity filter is built for alias c,
        // and ESCAPE '\' makes the backslashes added above take effect.
        String sql = "SELECT c.ID, c.UUID, c.Title, c.FolderPath, c.ImagePath,\n"
                + "       c.BPM, c.Length, c.Rating, c.BitRate, c.SampleRate, c.FileSize,\n"
                + "       c.Commnt, c.DateCreated, c.ReleaseYear,\n"
                + "       a.ID  AS artist_id,  a.Name AS artist_name,\n"
                + "       g.ID  AS genre_id,   g.Name AS genre_name,\n"
                + "       k.ID  AS key_id,     k.ScaleName AS key_name,\n"
                + "       al.ID AS album_id,   al.Name AS album_name,\n"
                + "       lb.ID AS label_id,   lb.Name AS label_name\n"
                + "FROM djmdContent c\n"
                + "LEFT JOIN djmdArtist a  ON c.ArtistID = a.ID\n"
                + "LEFT JOIN djmdGenre  g  ON c.GenreID  = g.ID\n"
                + "LEFT JOIN djmdKey    k  ON c.KeyID    = k.ID\n"
                + "LEFT JOIN djmdAlbum  al ON c.AlbumID  = al.ID\n"
                + "LEFT JOIN djmdLabel  lb ON c.LabelID  = lb.ID\n"
                + "WHERE " + TrackSql.validTrackFilter("c") + "\n"
                + "  AND (c.Title LIKE ? ESCAPE '\\' OR a.Name LIKE ? ESCAPE '\\')\n"
                + "ORDER BY a.Name, c.Title\nLIMIT ?";
        List<Track> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // The same pattern is bound twice, once for the title and once for the artist name, so
            // a match on either one returns the track.
            ps.setString(1, pattern);
            ps.setString(2, pattern);
            // LIMIT applies after ordering by artist and title, so the first limit rows in that
            // order are returned.
            ps.setInt(3, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(TrackMapper.map(rs));
                }
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to search tracks for query: " + query, e);
        }
        // Logs the raw query rather than the escaped pattern, and does so only after the query has
        // succeeded.
        log.debug("Search '{}' returned {} tracks", query, result.size());
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns all playlists that contain a given track, in alphabetical order.
     * The playlist tree is built once and used to resolve each returned playlist.
     */
    @Override
    public List<PlaylistRef> playlistsOf(String trackId) {
        List<PlaylistRef> result = new ArrayList<>();
        try {
            // The whole tree, including empty leaves, is built once per call before the query
            // runs. Every returned row is then resolved against this one tree.
            PlaylistTree tree = PlaylistTreeMapper.buildTree(connection);
            // Produces one row per active playlist entry, so a track listed twice in the same
            // playlist yields two refs. track_count counts all active entries of that playlist,
            // not only those for this track.
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT p.ID AS playlistId, p.Name AS playlistName, sp.TrackNo,\n"
                            + "       (SELECT COUNT(*) FROM djmdSongPlaylist s2\n"
                            + "        WHERE s2.PlaylistID = p.ID AND s2.rb_local_deleted = 0) AS track_count\n"
                            + "FROM djmdSongPlaylist sp\n"
                            + "JOIN djmdPlaylist p ON sp.PlaylistID = p.ID\n"
                            + "WHERE sp.ContentID = ?\n"
                            + "  AND sp.rb_local_deleted = 0\n"
                            + "  AND p.rb_local_deleted = 0\n"
                            + "ORDER BY p.Name\n")) {
                ps.setString(1, trackId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(PlaylistRefMapper.map(rs, tree));
                    }
                }
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query playlists for track: " + trackId, e);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Batch membership read: maps each track ID to the IDs of the active playlists
     * containing it, querying in chunks instead of one {@link #playlistsOf} call per
     * track. Tracks on no playlist have no entry; null or blank IDs are skipped.
     */
    @Override
    public Map<String, Set<String>> playlistIdsOf(Collection<String> trackIds) {
        java.util.Map<String, java.util.Set<String>> out = new java.util.LinkedHashMap<>();
        // A null collection returns an empty mutable map without running any query.
        if (trackIds == null) {
            return out;
        }
        java.util.List<String> ids = new java.util.ArrayList<>();
        // The LinkedHashSet removes duplicate ids while keeping their first-seen order. Null and
        // blank ids are dropped before the chunks are formed.
        for (String id : new java.util.LinkedHashSet<>(trackIds)) {
            if (id != null && !id.isBlank()) {
                ids.add(id);
            }
        }
        try {
            // Works through the ids in slices. With 1,200 ids the slices are 0–500, 500–1000 and
            // 1000–1200, giving three queries with 500, 500 and 200 placeholders. An empty id list
            // runs no query.
            for (int from = 0; from < ids.size(); from += PLAYLIST_IDS_CHUNK) {
                java.util.List<String> chunk = ids.subList(from,
                        Math.min(ids.size(), from + PLAYLIST_IDS_CHUNK));
                // The SQL is rebuilt for each chunk because the number of placeholders equals that
                // chunk's size. Both the entry and its playlist must be active.
                String sql = "SELECT sp.ContentID, sp.PlaylistID FROM djmdSongPlaylist sp "
                        + "JOIN djmdPlaylist p ON sp.PlaylistID = p.ID "
                        + "WHERE sp.rb_local_deleted = 0 AND p.rb_local_deleted = 0 "
                        + "AND sp.ContentID IN ("
                        + String.join(",", java.util.Collections.nCopies(chunk.size(), "?"))
                        + ")";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    for (int i = 0; i < chunk.size(); i++) {
                        // Parameters are 1-based, so the chunk's element i binds to placeholder i
                        // + 1.
                        ps.setString(i + 1, chunk.get(i));
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            // Groups rows by content id. The inner LinkedHashSet keeps each
                            // playlist id only once, even when the track appears in that playlist
                            // more than once.
                            out.computeIfAbsent(rs.getString(1),
                                    k -> new java.util.LinkedHashSet<>()).add(rs.getString(2));
                        }
                    }
                }
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query playlist memberships", e);
        }
        return out;
    }

    /** Number of bound parameters per query in {@link #playlistIdsOf}. */
    private static final int PLAYLIST_IDS_CHUNK = 500;

    // --------------- My Tags ---------------

    @Override
    public List<MyTag> myTags() {
        // Soft-deleted tags are excluded. Ordering by Seq and then Name gives a stable order when
        // two tags share a Seq.
        List<MyTag> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT ID, Name, Attribute, ParentID, Seq FROM djmdMyTag "
                        + "WHERE rb_local_deleted = 0 "
                        + "ORDER BY Seq ASC, Name ASC");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(MyTagMapper.map(rs));
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query My Tags", e);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns every active My Tag assigned to {@code trackId}.
     *
     * <p>Filtered on {@code rb_local_deleted = 0} on BOTH sides of the join, so a
     * soft-deleted assignment ({@code djmdSongMyTag} row) or a soft-deleted tag
     * ({@code djmdMyTag} row) never counts — the same "active only" scope as
     * {@link #myTags()}. Ordered by {@code Seq ASC, Name ASC}. Read-only.
     */
    public List<MyTag> myTagsOf(String trackId) {
        List<MyTag> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT t.ID, t.Name, t.Attribute, t.ParentID, t.Seq "
                        + "FROM djmdMyTag t "
                        + "JOIN djmdSongMyTag st ON st.MyTagID = t.ID "
                        + "WHERE st.ContentID = ? "
                        + "  AND st.rb_local_deleted = 0 "
                        + "  AND t.rb_local_deleted = 0 "
                        + "ORDER BY t.Seq ASC, t.Name ASC")) {
            // A track with no assignments, or an unknown id, gives an empty list.
            ps.setString(1, trackId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(MyTagMapper.map(rs));
                }
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to query My Tags for track: " + trackId, e);
        }
        return Collections.unmodifiableList(result);
    }

    // --------------- Library Quality (Audit) ---------------

    /**
     * Returns tracks matching a quality filter.
     */
    public List<Track> filterTracks(LibraryQualityFilter filter) {
        // The pattern switch has no default branch, so a new LibraryQualityFilter variant needs
        // its own case here.
        return switch (filter) {
            // The three missing-field filters add a condition to the standard track query.
            // MissingBpm treats both NULL and 0 as missing.
            case LibraryQualityFilter.MissingGenre genre -> queryFiltered("AND c.GenreID IS NULL");
            case LibraryQualityFilter.MissingArtist artist -> queryFiltered("AND c.ArtistID IS NULL");
            case LibraryQualityFilter.MissingBpm bpm -> queryFiltered("AND (c.BPM IS NULL OR c.BPM = 0)");
            // Missing files can only be detected on disk, not in SQL, so this variant checks the
            // filesystem.
            case LibraryQualityFilter.MissingFile file -> filterMissingFile();
            // The record pattern extracts the id set directly, and that set may be empty.
            case LibraryQualityFilter.CollisionIds(java.util.Set<String> ids) -> filterByIds(ids);
        };
    }

    private List<Track> queryFiltered(String extraWhere) {
        // Splices the extra condition in front of the ORDER BY clause. This only works if
        // SELECT_ALL contains that exact ORDER BY text and already has a WHERE clause, because the
        // condition begins with AND.
        String sql = TrackMapper.SELECT_ALL.replace(
                "ORDER BY a.Name COLLATE NOCASE, c.Title COLLATE NOCASE",
                extraWhere + " ORDER BY a.Name COLLATE NOCASE, c.Title COLLATE NOCASE");
        List<Track> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(TrackMapper.map(rs));
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to filter tracks", e);
        }
        return Collections.unmodifiableList(result);
    }

    private List<Track> filterMissingFile() {
        List<Track> all = tracks();
        // Loads every track returned by tracks() and makes one Files.exists call per track. Tracks
        // with a null filePath are counted as missing.
        return all.stream().filter(t -> t.filePath() == null || !Files.exists(t.filePath())).toList();
    }

    private List<Track> filterByIds(Set<String> ids) {
        // An empty set returns an immutable empty list before any IN clause is built.
        if (ids.isEmpty()) {
            return List.of();
        }
        // With three ids, the repeat gives ?,?,?, and the regex strips the final comma to leave
        // ?,?,?.
        String placeholders = "?,".repeat(ids.size()).replaceAll(",$", "");
        String sql = TrackMapper.SELECT_ALL.replace(
                "ORDER BY a.Name COLLATE NOCASE, c.Title COLLATE NOCASE",
                "AND c.ID IN (" + placeholders + ") ORDER BY a.Name COLLATE NOCASE, c.Title COLLATE NOCASE");
        List<Track> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            int i = 1;
            // Binds in the set's iteration order. The number of bindings always equals the number
            // of placeholders, since both come from ids.size().
            for (String id : ids) {
                ps.setString(i++, id);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(TrackMapper.map(rs));
                }
            }
        } catch (java.sql.SQLException e) {
            throw new DiggoException("Failed to filter tracks by IDs", e);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns all active genres with the count of valid tracks carrying
     * them. Only includes genres with track_count > 0.
     *
     * @throws java.sql.SQLException if the query fails
     */
    public List<GenreInfo> getAllGenresWithCounts() throws java.sql.SQLException {
        // The validity filter is placed in the LEFT JOIN's ON clause, so it limits which tracks
        // are counted without removing genres. HAVING then drops genres that have zero matching
        // tracks.
        String sql = "SELECT g.ID, g.Name, COUNT(c.ID) as track_count "
                + "FROM djmdGenre g "
                + "LEFT JOIN djmdContent c ON c.GenreID = g.ID "
                + "  AND " + TrackSql.validTrackFilter("c") + " "
                + "WHERE g.rb_local_deleted = 0 "
                + "GROUP BY g.ID, g.Name "
                + "HAVING COUNT(c.ID) > 0";

        List<GenreInfo> genres = new ArrayList<>();
        try (java.sql.Statement stmt = connection.createStatement();
                java.sql.ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                // Each row carries the genre id, its name, and the number of valid tracks that
                // reference it.
                genres.add(new GenreInfo(
                        rs.getString("ID"),
                        rs.getString("Name"),
                        rs.getInt("track_count")));
            }
        }
        return genres;
    }

    /**
     * Counts genres that are no longer referenced by any active
     * track ("orphan" genres). Returns 0 if all genres have tracks.
     *
     * @throws java.sql.SQLException if the query fails
     */
    public int countOrphanGenres() throws java.sql.SQLException {
        // Orphans = active local genres minus the distinct genres referenced by a
        // non-deleted local track; clamped at zero below.
        String sql = "SELECT "
                + "  (SELECT COUNT(*) FROM djmdGenre WHERE rb_local_deleted = 0 AND ServiceID = 0) - "
                + "  (SELECT COUNT(DISTINCT GenreID) FROM djmdContent "
                + "   WHERE rb_local_deleted = 0 AND ServiceID = 0 "
                + "AND GenreID IS NOT NULL) as orphan_count";

        // A single scalar row is returned. For example, 40 active genres minus 35 distinct
        // referenced ids gives 5.
        try (java.sql.Statement stmt = connection.createStatement();
                java.sql.ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                int count = rs.getInt("orphan_count");
                // The difference can be negative when tracks reference genre ids outside the
                // active local set. For example, 10 active genres and 12 referenced ids give −2,
                // which is returned as 0.
                return Math.max(0, count);
            }
        }
        // Returned only if the statement yields no row at all.
        return 0;
    }

    /**
     * Counts active artists that no non-deleted local track references in ANY
     * role ({@code ArtistID}, {@code RemixerID}, {@code OrgArtistID},
     * {@code ComposerID}) and no active album references as
     * {@code AlbumArtistID}. Read-only.
     *
     * @throws java.sql.SQLException if the query fails
     */
    @Override
    public int countOrphanArtists() throws java.sql.SQLException {
        // Every branch of the UNION excludes NULL, because under SQL rules a NOT IN list
        // containing NULL matches no row at all. COALESCE treats a NULL ServiceID as local here,
        // unlike VALID_TRACK_FILTER.
        String sql = "SELECT COUNT(*) FROM djmdArtist "
                + "WHERE rb_local_deleted = 0 "
                // Artists referenced in any track role or as an album artist.
                + "AND ID NOT IN ("
                + "  SELECT ArtistID   FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 AND ArtistID   IS NOT NULL "
                + "UNION "
                + "  SELECT RemixerID  FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 AND RemixerID  IS NOT NULL "
                + "UNION "
                + "  SELECT OrgArtistID FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 AND OrgArtistID IS NOT NULL "
                + "UNION "
                + "  SELECT ComposerID FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 AND ComposerID IS NOT NULL "
                + "UNION "
                + "  SELECT AlbumArtistID FROM djmdAlbum WHERE rb_local_deleted=0 AND AlbumArtistID IS NOT NULL"
                + ")";

        try (java.sql.Statement stmt = connection.createStatement();
                java.sql.ResultSet rs = stmt.executeQuery(sql)) {
            // COUNT(*) always returns one row; Math.max is applied on top of it.
            return rs.next() ? Math.max(0, rs.getInt(1)) : 0;
        }
    }

    /**
     * Lists the artists {@link #countOrphanArtists} counts, using the same
     * definition. Names are NFC-normalized. Read-only.
     */
    @Override
    public List<Artist> listOrphanArtists() throws java.sql.SQLException {
        // Uses the same reference set as the count, so the list length matches countOrphanArtists
        // when the data has not changed between the two calls. Ordering by ID after the
        // case-insensitive name makes the order deterministic when names tie.
        String sql = "SELECT ID, Name FROM djmdArtist "
                + "WHERE rb_local_deleted = 0 "
                // Same reference set as countOrphanArtists.
                + "AND ID NOT IN ("
                + "  SELECT ArtistID   FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 AND ArtistID   IS NOT NULL "
                + "UNION "
                + "  SELECT RemixerID  FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 AND RemixerID  IS NOT NULL "
                + "UNION "
                + "  SELECT OrgArtistID FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 AND OrgArtistID IS NOT NULL "
                + "UNION "
                + "  SELECT ComposerID FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 AND ComposerID IS NOT NULL "
                + "UNION "
                + "  SELECT AlbumArtistID FROM djmdAlbum WHERE rb_local_deleted=0 AND AlbumArtistID IS NOT NULL"
                + ") ORDER BY Name COLLATE NOCASE, ID";
        List<Artist> out = new ArrayList<>();
        try (java.sql.Statement stmt = connection.createStatement();
                java.sql.ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String name = rs.getString("Name");
                if (name != null) {
                    // NFC composes characters, so an e followed by a combining accent becomes the
                    // single precomposed character. Names that are equal but encoded differently
                    // therefore compare equal.
                    name = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFC);
                }
                out.add(new Artist(rs.getString("ID"), name));
            }
        }
        // Returns an unmodifiable copy.
        return List.copyOf(out);
    }

    // --------------- Lifecycle ---------------

    @Override
    public void close() {
        // Repeated calls do nothing, so the connection close and the checkpoint run at most once.
        if (closed) {
            return;
        }
        // The flag is set before anything that could fail, so a failed close is not retried.
        closed = true;
        try {
            // A connection that is already closed is skipped without any log message.
            if (!connection.isClosed()) {
                connection.close();
                log.debug("Rekordbox database connection closed");
            }
        } catch (java.sql.SQLException e) {
            // A failure to close is logged rather than thrown, and the checkpoint below still
            // runs.
            log.warn("Failed to close database connection", e);
        }
        // A library opened with a BackupManager may have written: fold the -wal back
        // into the database.
        if (backupManager != null) {
            // Runs only after this instance's connection has been closed. The checkpoint works
            // from the path, not from the closed connection.
            WalCheckpoint.truncate(dbPath);
        }
    }

    /**
     * Playlist port delegating to this library; playlist ids leave it qualified
     * with the provider id.
     */
    private final class RekordboxPlaylistPort implements PlaylistPort {

        @Override
        public PlaylistForest forest(boolean includeEmptyLeaves) {
            // Chooses between the pruned and unpruned tree according to the caller's flag.
            var tree = includeEmptyLeaves ? playlistsIncludingEmpty() : playlistTree();
            // Every id in the tree gets the provider qualifier, so ids sent back through this port
            // are stripped again by pioneerId.
            var qualified = tree.mapIds(id -> LibraryIds.qualify(PROVIDER_ID, id));
            // Produces a forest with a single root whose id is the provider id and whose display
            // name is fixed.
            return new PlaylistForest(List.of(new PlaylistRoot(PROVIDER_ID, "Rekordbox", qualified)));
        }

        @Override
        public List<Track> tracksOf(String playlistId) {
            // Qualified ids are stripped before the lookup. An id without the qualifier is passed
            // through unchanged.
            return RekordboxLibrary.this.tracksOf(pioneerId(playlistId));
        }

        @Override
        public boolean exists(String playlistId) {
            // Existence is checked with the stripped id, so soft-deleted playlists report false
            // here too.
            return RekordboxLibrary.this.playlistExists(pioneerId(playlistId));
        }

        @Override
        public List<PlaylistRef> playlistsOf(String trackId) {
            // The track id is stripped in the same way; the refs returned come from playlistsOf.
            return RekordboxLibrary.this.playlistsOf(pioneerId(trackId));
        }

        @Override
        public List<EmptyPlaylist> emptyPlaylists() {
            // Delegates without any id translation.
            return RekordboxLibrary.this.emptyPlaylists();
        }
    }

    private final class RekordboxCuePort implements CuePort {
        @Override
        public List<Cue> cuesOf(String trackId) {
            // Strips the qualifier, then reads active cues in start-position order.
            return RekordboxLibrary.this.cuesOf(pioneerId(trackId));
        }
    }

    /**
     * Strips the {@code rekordbox:} qualifier from ids arriving through the ports;
     * any other id, and {@code null}, passes through unchanged.
     */
    static String pioneerId(String id) {
        // Only ids that start with the provider id followed by a colon are passed to
        // LibraryIds.opaque. An id without that prefix, or null, is returned unchanged.
        return id != null && id.startsWith(PROVIDER_ID + ":")
                ? LibraryIds.opaque(PROVIDER_ID, id)
                : id;
    }
}
