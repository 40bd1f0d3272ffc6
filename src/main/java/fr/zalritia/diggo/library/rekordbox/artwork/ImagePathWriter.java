/*
 * Writes or nulls the ImagePath column of one djmdContent row, identified by track ID, and stamps
 * that row with the USN returned by RbLocalUsn.next for the djmdContent table, so callers need
 * only the connection and the ID.
 */
package fr.zalritia.diggo.library.rekordbox.artwork;

import fr.zalritia.diggo.lib.write.PathSanitizer;
import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Pose ou retire {@code djmdContent.ImagePath}. Utilisé par
 * {@link ArtworkWriter#assign} (pose) et {@link ArtworkWriter#clear} (retrait).
 *
 * <p>Passe par {@link RbLocalUsn#next} pour attribuer un nouveau
 * {@code rb_local_usn} à la ligne modifiée.</p>
 */
public final class ImagePathWriter {

    private ImagePathWriter() {
    }

    public static void setById(Connection conn, String trackId, Path imagePath) throws SQLException {
        // The USN is fetched before the UPDATE runs, whether or not any row ends up matching.
        int usn = RbLocalUsn.next(conn, "djmdContent");
        // Only rows whose ServiceID equals 0 match; a row with a NULL ServiceID is left unchanged
        // by this condition.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdContent SET ImagePath=?, rb_local_usn=? WHERE ID=? AND ServiceID=0")) {
            // The path is stored NFC-normalized, the same form ArtworkWriter uses when it looks up
            // other titles sharing an ImagePath.
            ps.setString(1, PathSanitizer.nfc(imagePath.toString()));
            ps.setInt(2, usn);
            ps.setString(3, trackId);
            // The update count is ignored, so an unknown ID changes nothing and raises no error.
            ps.executeUpdate();
        }
    }

    public static void clearById(Connection conn, String trackId) throws SQLException {
        int usn = RbLocalUsn.next(conn, "djmdContent");
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdContent SET ImagePath=NULL, rb_local_usn=? WHERE ID=? AND ServiceID=0")) {
            ps.setInt(1, usn);
            ps.setString(2, trackId);
            ps.executeUpdate();
        }
    }
}
