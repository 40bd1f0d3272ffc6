package fr.zalritia.diggo.library.rekordbox.artist;

import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Merge d'artiste canonique : un ({@code keepId}) absorbe les autres
 * ({@code discardIds}). Réassigne {@code djmdContent.ArtistID} puis soft-delete
 * les artistes absorbés qui ne sont plus référencés. {@link #renameCanonical}
 * met à jour le nom de l'artiste conservé.
 */
public class ArtistMerger {
    public void merge(Connection conn, String keepId, List<String> discardIds) throws SQLException {
        // Numbering starts from the current maximum and is bumped once per discarded artist, so
        // each repoint in this call gets its own increasing rb_local_usn.
        int usn = RbLocalUsn.max(conn, "djmdContent");
        for (String discardId : discardIds) {
            // Only local tracks are repointed. Tracks tied to a service keep the old ArtistID, and
            // this later keeps the discarded artist alive.
            usn = repointArtistId(conn, discardId, keepId, usn);
            // Supprimer l'artiste orphelin seulement s'il n'est plus référencé nulle part
            if (!isReferencedAnywhere(conn, discardId)) {
                // Soft delete only: the row stays in djmdArtist and only gets a flag and a new
                // rb_local_usn.
                softDeleteArtist(conn, discardId);
            }
        }
    }

    /** Met à jour le nom de l'artiste canonique. */
    public void renameCanonical(Connection conn, String keepId, String newName) throws SQLException {
        // Allocated before the UPDATE, so a number is consumed even when keepId matches no row.
        int artistUsn = RbLocalUsn.next(conn, "djmdArtist");
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdArtist SET Name = ?, rb_local_usn = ? WHERE ID = ?")) {
            ps.setString(1, newName);
            ps.setInt(2, artistUsn);
            ps.setString(3, keepId);
            ps.executeUpdate();
        }
    }

    /** Réassigne {@code ArtistID} = {@code fromId} vers {@code toId} pour les morceaux locaux (ServiceID NULL ou 0). */
    private int repointArtistId(Connection conn, String fromId, String toId, int usn) throws SQLException {
        // Every row touched by one repoint shares the same rb_local_usn value.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdContent SET ArtistID = ?, rb_local_usn = ? "
                        + "WHERE ArtistID = ? AND (ServiceID IS NULL OR ServiceID = 0)")) {
            ps.setString(1, toId);
            // Pre-increment so the first repoint uses max + 1, never the existing maximum.
            // Example: max 40, two discards give 41 then 42.
            usn++;
            ps.setInt(2, usn);
            ps.setString(3, fromId);
            ps.executeUpdate();
        }
        return usn;
    }

    /**
     * This check has no rb_local_deleted or ServiceID filter, so soft-deleted and service tracks
     * still count as references here.
     */
    private boolean isReferencedAnywhere(Connection conn, String artistId) throws SQLException {
        String sql = "SELECT 1 FROM djmdContent WHERE ArtistID=? OR RemixerID=? OR OrgArtistID=? OR ComposerID=? LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, artistId); ps.setString(2, artistId);
            ps.setString(3, artistId); ps.setString(4, artistId);
            ResultSet rs = ps.executeQuery();
            // Returns early on the first content hit, so the album query only runs when no track
            // references the artist.
            if (rs.next()) return true;
        }
        // Any album row counts, including soft-deleted ones, because rb_local_deleted is not
        // filtered.
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM djmdAlbum WHERE AlbumArtistID=? LIMIT 1")) {
            ps.setString(1, artistId);
            return ps.executeQuery().next();
        }
    }

    private void softDeleteArtist(Connection conn, String artistId) throws SQLException {
        int artistUsn = RbLocalUsn.next(conn, "djmdArtist");
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdArtist SET rb_local_deleted = 1, rb_local_usn = ? WHERE ID = ?")) {
            ps.setInt(1, artistUsn);
            ps.setString(2, artistId);
            ps.executeUpdate();
        }
    }
}
