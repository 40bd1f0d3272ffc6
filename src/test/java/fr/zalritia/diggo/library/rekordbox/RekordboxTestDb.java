/*
 * Builds a fixture database for the tests that follow. The reference DDL is run on a fresh, keyed
 * connection, then fixed rows are inserted so tests can count on exact ids and tallies. Track rows
 * refer to artist, genre, key, album and label ids inserted before them, and playlist links and
 * the cue refer to track ids. The tests also use open to read results back with the same key.
 */
package fr.zalritia.diggo.library.rekordbox;

import fr.zalritia.diggo.library.rekordbox.internal.CipherKeyProvider;
import fr.zalritia.diggo.library.rekordbox.internal.schema.SchemaReferenceDdl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.mc.SQLiteMCSqlCipherConfig;

/**
 * Makes a small Rekordbox database from {@code /schema/rb-db6000-schema-full.sql}, opened with the
 * key of {@link CipherKeyProvider} (a plain SQLite file when no key is configured). It holds five
 * tracks, a folder with one playlist and a root playlist; the bundled {@code /demo/master.db} was
 * made with it.
 */
public final class RekordboxTestDb {

    /**
     * Two quoted SQL literals for created_at and updated_at, appended after the other values in
     * every insert.
     */
    private static final String TS = "'2024-01-01 12:00:00', '2024-01-01 12:00:00'";

    private RekordboxTestDb() {}

    /** Creates the database at {@code file} (replacing it) and returns its path. */
    public static Path create(Path file) throws Exception {
        // Every call starts from an empty database rather than adding rows to an older file.
        Files.deleteIfExists(file);
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (Connection conn = open(file); Statement st = conn.createStatement()) {
            // Runs the reference schema for version 6000 one statement at a time, in the order the
            // loaded map yields them.
            for (String ddl : SchemaReferenceDdl.load(6000).values()) {
                st.execute(ddl);
            }
            st.execute("INSERT INTO djmdProperty(DBID, DBVersion, DeviceID, created_at, updated_at) VALUES ('1', '6000', 'demo', " + TS + ")");
            named(st, "djmdArtist", "1", "Nova Lights");
            named(st, "djmdArtist", "2", "The Midnight Loop");
            named(st, "djmdArtist", "3", "Kora Sound");
            named(st, "djmdGenre", "1", "House");
            named(st, "djmdGenre", "2", "Techno");
            named(st, "djmdGenre", "3", "Disco");
            named(st, "djmdAlbum", "1", "Night Drive");
            named(st, "djmdLabel", "1", "Demo Records");
            // Keys 1 to 3, referred to by KeyID in the tracks below.
            st.execute("INSERT INTO djmdKey(ID, ScaleName, Seq, created_at, updated_at) VALUES ('1', '8A', 1, " + TS + "), ('2', '5A', 2, " + TS + "), ('3', 'Am', 3, " + TS + ")");
            // Genres by track: 1 and 2 are House, 3 and 4 Techno, 5 Disco; the genre and cleanup
            // tests rely on these counts.
            track(st, "1", "Sunrise", "1", "1", "1", 12400);
            track(st, "2", "Afterglow", "1", "1", "2", 12200);
            track(st, "3", "Concrete", "2", "2", "3", 13200);
            track(st, "4", "Static Bloom", "2", "2", "1", 13000);
            track(st, "5", "Mirrorball", "3", "3", "2", 11800);
            // Playlist 10 has Attribute 1 and is the parent of 11; 10 and 12 hang from root.
            st.execute("INSERT INTO djmdPlaylist(ID, Seq, Name, Attribute, ParentID, UUID, rb_local_usn, usn, created_at, updated_at) VALUES "
                    + "('10', 1, 'Demo sets', 1, 'root', 'pl-10', 1, 0, " + TS + "), "
                    + "('11', 1, 'Warm-up', 0, '10', 'pl-11', 1, 0, " + TS + "), "
                    + "('12', 2, 'Peak Time', 0, 'root', 'pl-12', 1, 0, " + TS + ")");
            // Warm-up holds tracks 1, 2 and 5 and Peak Time holds 3 and 4, with TrackNo giving
            // their order.
            st.execute("INSERT INTO djmdSongPlaylist(ID, PlaylistID, ContentID, TrackNo, UUID, rb_local_usn, usn, created_at, updated_at) VALUES "
                    + "('s1', '11', '1', 1, 'sp-1', 1, 0, " + TS + "), ('s2', '11', '2', 2, 'sp-2', 1, 0, " + TS + "), "
                    + "('s3', '11', '5', 3, 'sp-3', 1, 0, " + TS + "), ('s4', '12', '3', 1, 'sp-4', 1, 0, " + TS + "), "
                    + "('s5', '12', '4', 2, 'sp-5', 1, 0, " + TS + ")");
            // The only cue, on track 1.
            st.execute("INSERT INTO djmdCue(ID, ContentID, InMsec, Kind, Color, Comment, UUID, rb_local_usn, usn, created_at, updated_at) "
                    + "VALUES ('c1', '1', 32000, 1, 1, 'Drop', 'cue-1', 1, 0, " + TS + ")");
        }
        return file;
    }

    /** A writable connection with the configured key. */
    public static Connection open(Path file) throws SQLException {
        // Every connection uses the SQLCipher version 4 defaults with the provider's key, so
        // readers open the file the same way it was written.
        return DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath(),
                SQLiteMCSqlCipherConfig.getV4Defaults().withKey(CipherKeyProvider.getKey()).build().toProperties());
    }

    /**
     * Fills ID, Name and the bookkeeping columns of any table that has them; the UUID is the table
     * name, a dash and the id, such as djmdGenre-2.
     */
    private static void named(Statement st, String table, String id, String name) throws SQLException {
        st.execute("INSERT INTO " + table + "(ID, Name, UUID, rb_local_usn, usn, created_at, updated_at) VALUES ('"
                + id + "', '" + name + "', '" + table + "-" + id + "', 1, 0, " + TS + ")");
    }

    private static void track(Statement st, String id, String title, String artistId, String genreId, String keyId, int bpm)
            throws SQLException {
        // The artist name follows artistId; any id other than 1 or 2 gives the third artist.
        String artist = switch (artistId) { case "1" -> "Nova Lights"; case "2" -> "The Midnight Loop"; default -> "Kora Sound"; };
        // Artist, " - ", title and .mp3 form FileNameL, and the same name under /music/demo/ forms
        // FolderPath.
        String file = artist + " - " + title + ".mp3";
        st.execute("INSERT INTO djmdContent(ID, FolderPath, FileNameL, Title, ArtistID, AlbumID, GenreID, LabelID, KeyID, BPM, Length, "
                + "BitRate, SampleRate, FileSize, FileType, Rating, ReleaseYear, DateCreated, ServiceID, UUID, rb_local_usn, usn, created_at, updated_at) "
                + "VALUES ('" + id + "', '/music/demo/" + file + "', '" + file + "', '" + title + "', '" + artistId + "', '1', '"
                + genreId + "', '1', '" + keyId + "', " + bpm + ", 300, 320, 44100, 12000000, 1, 3, 2023, '2024-01-15', 0, 'track-"
                + id + "', 1, 0, " + TS + ")");
    }
}
