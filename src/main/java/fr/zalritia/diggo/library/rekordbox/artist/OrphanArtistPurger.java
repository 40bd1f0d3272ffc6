package fr.zalritia.diggo.library.rekordbox.artist;

import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Supprime les artistes (djmdArtist) qui ne sont plus référencés par aucun
 * morceau (en tant qu'Artist, Remixer, Composer, Org Artist) ni par aucun album
 * (AlbumArtist).
 *
 * Logique de marquage : les artistes orphelins sont soft-deletés
 * (rb_local_deleted=1, rb_local_usn=N).
 */
public class OrphanArtistPurger {

    // Sous-requête qui rassemble les IDs d'artistes encore référencés.
    // Exclut les morceaux soft-deletés et ceux liés à un service (ServiceID <> 0).
    private static final String REFERENCED_IDS_SUBQUERY =
            "SELECT ArtistID    FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 AND ArtistID    IS NOT NULL "
            + "UNION SELECT RemixerID   FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 AND RemixerID   IS NOT NULL "
            + "UNION SELECT OrgArtistID FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 AND OrgArtistID IS NOT NULL "
            + "UNION SELECT ComposerID  FROM djmdContent WHERE rb_local_deleted = 0 AND COALESCE(ServiceID, 0) = 0 AND ComposerID  IS NOT NULL "
            + "UNION SELECT AlbumArtistID FROM djmdAlbum WHERE rb_local_deleted=0 AND AlbumArtistID IS NOT NULL";

    /**
     * Marque {@code rb_local_deleted = 1} sur tous les djmdArtist dont l'ID
     * n'apparaît dans aucun morceau actif ni dans la table des albums actifs.
     *
     * @return le nombre d'artistes marqués
     */
    public int deleteOrphanArtists(Connection conn) throws SQLException {
        // A single number is allocated for the whole sweep, so every artist marked in one call
        // gets the same rb_local_usn. The number is consumed even when nothing is orphaned.
        int usn = RbLocalUsn.next(conn, "djmdArtist");
        // Rows that are already deleted are skipped, so a second run does not renumber them and
        // returns 0.
        String sql =
                "UPDATE djmdArtist SET rb_local_deleted = 1, rb_local_usn = ? "
                + "WHERE rb_local_deleted = 0 "
                + "AND ID NOT IN (" + REFERENCED_IDS_SUBQUERY + ")";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, usn);
            // The return value is the count of newly marked artists. It is 0 when none are
            // orphaned.
            return ps.executeUpdate();
        }
    }

}
