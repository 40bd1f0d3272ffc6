package fr.zalritia.diggo.library.rekordbox.genre;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.genre.GenreDeleteReport;
import fr.zalritia.diggo.lib.genre.GenreMergeReport;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;
import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Genre maintenance on {@code djmdGenre}: merge, rename, delete.
 *
 * <p>Tracks are repointed with a fresh {@code rb_local_usn}; genres are removed by soft delete
 * ({@code rb_local_deleted = 1}), like the other Rekordbox deletes. Every method works inside the
 * caller's {@link WriteSession} and never commits.
 */
public final class GenreManager {

    /**
     * Moves every track of {@code sourceId} to {@code targetId}, then removes the source genre.
     */
    public GenreMergeReport mergeGenres(String sourceId, String targetId, WriteSession session) throws SQLException {
        Connection conn = session.connection();
        // A null target is caught by requireActive below, since ID = NULL matches no row.
        if (sourceId == null || sourceId.equals(targetId)) {
            throw new IllegalArgumentException("A genre cannot be merged into itself: " + sourceId);
        }
        // Both genres are checked before any write, so a missing one leaves every track untouched.
        requireActive(conn, sourceId);
        requireActive(conn, targetId);
        int merged;
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdContent SET GenreID = ?, rb_local_usn = ? WHERE GenreID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, targetId);
            // Every track repointed by this statement shares the one usn.
            ps.setInt(2, RbLocalUsn.next(conn, "djmdContent"));
            ps.setString(3, sourceId);
            merged = ps.executeUpdate();
        }
        // The source is removed even when no track used it.
        softDelete(conn, sourceId);
        return new GenreMergeReport(sourceId, targetId, merged);
    }

    /** Gives a genre a new name (stored trimmed). */
    public void renameGenre(String genreId, String newName, WriteSession session) throws SQLException {
        // Checked before any query, so a blank name never reaches the database.
        if (newName == null || newName.isBlank()) {
            throw new IllegalArgumentException("A genre name cannot be blank");
        }
        Connection conn = session.connection();
        requireActive(conn, genreId);
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdGenre SET Name = ?, rb_local_usn = ? WHERE ID = ?")) {
            // Stored trimmed, e.g. "  House " becomes "House".
            ps.setString(1, newName.strip());
            ps.setInt(2, RbLocalUsn.next(conn, "djmdGenre"));
            ps.setString(3, genreId);
            ps.executeUpdate();
        }
    }

    /**
     * Removes a genre that no active track uses.
     *
     * @throws DiggoException when tracks still use it ({@link #deleteGenreWithTracks} clears them)
     */
    public GenreDeleteReport deleteGenre(String genreId, WriteSession session) throws SQLException {
        Connection conn = session.connection();
        requireActive(conn, genreId);
        int used;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM djmdContent WHERE GenreID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, genreId);
            try (ResultSet rs = ps.executeQuery()) {
                used = rs.next() ? rs.getInt(1) : 0;
            }
        }
        // Only active tracks block the delete; soft-deleted tracks keeping this id do not.
        if (used > 0) {
            throw new DiggoException("Genre " + genreId + " is still used by " + used + " track(s)");
        }
        softDelete(conn, genreId);
        return new GenreDeleteReport(genreId, 0);
    }

    /** Clears the genre of every active track that uses it, then removes the genre. */
    public GenreDeleteReport deleteGenreWithTracks(String genreId, WriteSession session) throws SQLException {
        Connection conn = session.connection();
        requireActive(conn, genreId);
        int cleared;
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdContent SET GenreID = NULL, rb_local_usn = ? WHERE GenreID = ? AND rb_local_deleted = 0")) {
            ps.setInt(1, RbLocalUsn.next(conn, "djmdContent"));
            ps.setString(2, genreId);
            cleared = ps.executeUpdate();
        }
        softDelete(conn, genreId);
        return new GenreDeleteReport(genreId, cleared);
    }

    private static void requireActive(Connection conn, String genreId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM djmdGenre WHERE ID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, genreId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new DiggoException("Genre not found: " + genreId);
                }
            }
        }
    }

    private static void softDelete(Connection conn, String genreId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdGenre SET rb_local_deleted = 1, rb_local_usn = ? WHERE ID = ?")) {
            ps.setInt(1, RbLocalUsn.next(conn, "djmdGenre"));
            ps.setString(2, genreId);
            ps.executeUpdate();
        }
    }
}
