package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.lib.metadata.AutoPurgeReport;
import fr.zalritia.diggo.lib.metadata.EntityKind;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

/**
 * Removes one released referential row (artist, genre, album, label) once no active local track
 * (and, for artists, no active album) points at it any more.
 *
 * <p>Removal is a soft delete ({@code rb_local_deleted = 1} with a fresh {@code rb_local_usn}),
 * like every other Rekordbox delete; {@link SoftDeletedEntityPurger} hard-deletes the husks.
 * Runs on the caller's connection: it never commits or rolls back itself.
 */
final class ReleasedEntityPurger {

    /**
     * Returns the removed entity, or empty when the id is blank, unknown, already deleted or
     * still referenced.
     */
    Optional<AutoPurgeReport.Purged> purgeIfOrphan(Connection conn, EntityKind kind, String id)
            throws SQLException {
        // A blank id names no row, so it returns empty without touching the database.
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        // The table name is spliced into the SQL below; it only ever comes from the fixed mapping
        // in table(), never from the caller.
        String table = table(kind);
        String name;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT Name FROM " + table + " WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown id and an already soft-deleted row both end here. The name is read
                // now so the report can still carry it once the row is flagged.
                if (!rs.next()) {
                    return Optional.empty();
                }
                name = rs.getString(1);
            }
        }
        // Only an orphan goes on to take a USN and be flagged.
        if (isReferenced(conn, kind, id)) {
            return Optional.empty();
        }
        int usn = RbLocalUsn.next(conn, table);
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE " + table + " SET rb_local_deleted = 1, rb_local_usn = ? "
                        + "WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setInt(1, usn);
            ps.setString(2, id);
            // The WHERE repeats rb_local_deleted = 0, so a row flagged since the read reports
            // empty rather than a second removal.
            if (ps.executeUpdate() == 0) {
                return Optional.empty();
            }
        }
        return Optional.of(new AutoPurgeReport.Purged(kind, id, name));
    }

    /**
     * Any active row counts and the query stops at the first hit. An artist is kept by any of four
     * track roles or by an active album's AlbumArtistID. ?1 binds the one id to every placeholder.
     */
    private static boolean isReferenced(Connection conn, EntityKind kind, String id) throws SQLException {
        String sql = switch (kind) {
            case ARTIST -> "SELECT 1 FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 "
                    + "AND (ArtistID = ?1 OR RemixerID = ?1 OR OrgArtistID = ?1 OR ComposerID = ?1) "
                    + "UNION ALL SELECT 1 FROM djmdAlbum WHERE rb_local_deleted = 0 AND AlbumArtistID = ?1 "
                    + "LIMIT 1";
            case GENRE -> "SELECT 1 FROM djmdContent WHERE rb_local_deleted = 0 AND ServiceID = 0 "
                    + "AND GenreID = ?1 LIMIT 1";
            case ALBUM -> "SELECT 1 FROM djmdContent WHERE rb_local_deleted = 0 AND ServiceID = 0 "
                    + "AND AlbumID = ?1 LIMIT 1";
            case LABEL -> "SELECT 1 FROM djmdContent WHERE rb_local_deleted = 0 AND ServiceID = 0 "
                    + "AND LabelID = ?1 LIMIT 1";
        };
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * This is an exhaustive switch with no default, so a new EntityKind constant fails to compile
     * here and in isReferenced until it is mapped.
     */
    private static String table(EntityKind kind) {
        return switch (kind) {
            case ARTIST -> "djmdArtist";
            case GENRE -> "djmdGenre";
            case ALBUM -> "djmdAlbum";
            case LABEL -> "djmdLabel";
        };
    }
}
