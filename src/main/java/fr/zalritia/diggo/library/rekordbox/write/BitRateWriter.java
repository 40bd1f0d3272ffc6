package fr.zalritia.diggo.library.rekordbox.write;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes a single field on a local {@code djmdContent} row: BitRate.
 *
 * <p>The row's {@code rb_local_usn} is set to the next value returned by
 * {@link RbLocalUsn#next(Connection, String)} for {@code djmdContent}.</p>
 */
public final class BitRateWriter {

    private BitRateWriter() {}

    public static void setById(Connection conn, String trackId, int bitRateKbps)
            throws SQLException {
        // The usn is taken before the update, so it is consumed even when no row matches the ID.
        int usn = RbLocalUsn.next(conn, "djmdContent");
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdContent SET BitRate=?, rb_local_usn=? "
                        + "WHERE ID=? AND ServiceID=0")) {
            ps.setInt(1, bitRateKbps);
            ps.setInt(2, usn);
            ps.setString(3, trackId);
            ps.executeUpdate();
        }
    }
}
