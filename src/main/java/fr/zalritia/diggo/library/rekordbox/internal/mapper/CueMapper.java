package fr.zalritia.diggo.library.rekordbox.internal.mapper;

import fr.zalritia.diggo.lib.model.Cue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;

/**
 * Maps a {@code djmdCue} result set row to a {@link Cue}.
 *
 * <p>Expected SELECT: {@link #SELECT_BY_CONTENT_ID}.
 *
 * <p>The {@code Color} column is -1 when the cue has no explicit colour (default),
 * mapped to null. A null {@code ColorTableIndex} is mapped to null. A non-positive
 * {@code OutMsec} yields no loop end.
 */
public final class CueMapper {

    public static final String SELECT_BY_CONTENT_ID = """
            SELECT ID, Kind, InMsec, OutMsec, Color, ColorTableIndex, Comment
            FROM djmdCue
            WHERE ContentID = ?
              AND rb_local_deleted = 0
            ORDER BY InMsec
            """;

    private CueMapper() {}

    /**
     * Maps the current row of the result set to a {@link Cue}.
     *
     * @param rs a ResultSet positioned at a djmdCue row
     * @return the mapped Cue
     */
    public static Cue map(ResultSet rs) throws SQLException {
        int outMsec = rs.getInt("OutMsec");
        // A zero or negative OutMsec means the cue is not a loop. Example: 12500 gives a loop end
        // of 12.5 s; 0 gives null.
        Duration loopEnd = outMsec > 0 ? Duration.ofMillis(outMsec) : null;

        int colorRaw = rs.getInt("Color");
        // wasNull must be checked immediately after getInt; a SQL NULL reads as 0 and would
        // otherwise become colour 0.
        Integer colorArgb = (!rs.wasNull() && colorRaw != -1) ? colorRaw : null;

        int ctiRaw = rs.getInt("ColorTableIndex");
        // Keeps 0 apart from NULL; an index of 0 is kept as a value.
        Integer colorTableIndex = rs.wasNull() ? null : ctiRaw;

        return new Cue(
                rs.getString("ID"),
                rs.getInt("Kind"),
                Duration.ofMillis(rs.getInt("InMsec")),
                loopEnd,
                colorArgb,
                colorTableIndex,
                rs.getString("Comment")
        );
    }
}
