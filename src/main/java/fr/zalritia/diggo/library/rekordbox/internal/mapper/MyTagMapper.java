package fr.zalritia.diggo.library.rekordbox.internal.mapper;

import fr.zalritia.diggo.lib.model.MyTag;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a {@code djmdMyTag} result set row to a {@link MyTag}.
 *
 * <pre>
 * SELECT ID, Name, Attribute, ParentID, Seq
 * FROM djmdMyTag
 * WHERE rb_local_deleted = 0
 * ORDER BY Seq ASC, Name ASC
 * </pre>
 */
public final class MyTagMapper {

    /**
     * Tags are ordered by Seq, with Name breaking ties between equal Seq values.
     */
    public static final String SELECT_ALL =
            "SELECT ID, Name, Attribute, ParentID, Seq FROM djmdMyTag " +
            "WHERE rb_local_deleted = 0 ORDER BY Seq ASC, Name ASC";

    /**
     * Deleted rows are filtered on both the link table and the tag table, so a removed tag or a
     * removed link hides the tag for this track.
     */
    public static final String SELECT_FOR_TRACK =
            "SELECT t.ID, t.Name, t.Attribute, t.ParentID, t.Seq " +
            "FROM djmdMyTag t " +
            "JOIN djmdSongMyTag st ON st.MyTagID = t.ID " +
            "WHERE st.ContentID = ? " +
            "  AND st.rb_local_deleted = 0 " +
            "  AND t.rb_local_deleted = 0 " +
            "ORDER BY t.Seq ASC, t.Name ASC";

    private MyTagMapper() {}

    /**
     * Maps the current row of the result set to a {@link MyTag}.
     *
     * @param rs a ResultSet positioned at a djmdMyTag row
     * @return the mapped MyTag
     */
    public static MyTag map(ResultSet rs) throws SQLException {
        // A null ParentID stays null; a NULL Attribute or Seq reads as 0.
        return new MyTag(
                rs.getString("ID"),
                rs.getString("Name"),
                rs.getInt("Attribute"),
                rs.getString("ParentID"),
                rs.getInt("Seq")
        );
    }
}
