package fr.zalritia.diggo.library.rekordbox.metadata;

import fr.zalritia.diggo.lib.metadata.EntityKind;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.metadata.ReleasedRefs;
import fr.zalritia.diggo.lib.metadata.TrackMetadataWriteHooks;
import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

/**
 * Applies metadata decisions to a local track inside the {@code djmdContent} table.
 * <p>
 * Each decision translates into a single
 * {@code UPDATE djmdContent SET <field> = ?, rb_local_usn = ? WHERE ID = ? AND ServiceID = 0}
 * — the {@code rb_local_usn} column is bumped to a fresh value per decision.
 * </p>
 * <p>
 * Resolutions:
 * </p>
 * <ul>
 *   <li>{@link MetadataDecision.Resolution#CUSTOM} — for FK fields (artist, genre, album, label, key)
 *       the target row is found or created; other fields are stored as a literal</li>
 *   <li>{@link MetadataDecision.Resolution#DELETE} — the column is set to {@code NULL}</li>
 *   <li>{@link MetadataDecision.Resolution#TAKE_FROM_REMOVED} — must be resolved by the caller first;
 *       this writer rejects it</li>
 * </ul>
 */
public class TrackMetadataWriter {

    /**
     * Applies the decisions on the track sequentially and returns the FK references the track
     * no longer points to.
     *
     * @param conn        open JDBC connection
     * @param trackId     local target track identifier
     * @param decisions   user decisions (field → resolution)
     * @throws SQLException if the track does not exist or a write fails
     */
    public ReleasedRefs apply(Connection conn, String trackId, List<MetadataDecision> decisions) throws SQLException {
        ReleasedRefs released = ReleasedRefs.empty();
        // Numbers continue from the table's current maximum: with max 40 and three decisions, the
        // updates carry 41, 42 and 43.
        int usn = RbLocalUsn.max(conn, "djmdContent");
        for (MetadataDecision md : decisions) {
            // Capture the FK referenced BEFORE the update, so the caller can become aware
            // of the entity that may be orphaned. Only the FK columns on djmdContent are considered here.
            EntityKind kind = entityKind(md.field());
            // Read only for tracked FK fields; for literals and KEY no extra query is made.
            String previousId = kind != null ? readFk(conn, trackId, md.field().dbColumn()) : null;
            usn++;
            applyOne(conn, md, trackId, usn);
            if (kind != null) {
                String nextId = readFk(conn, trackId, md.field().dbColumn());
                // A blank or null previous FK has no entity to release, and setting the same
                // entity again releases nothing.
                if (previousId != null && !previousId.isBlank() && !Objects.equals(previousId, nextId)) {
                    released.add(kind, previousId);
                }
            }
        }
        // Notify that the track was updated, only when there was something to apply.
        if (!decisions.isEmpty()) {
            // Fired even when every decision left the row unchanged; an exception in the loop
            // skips it.
            TrackMetadataWriteHooks.fireUpdated(trackId);
        }
        return released;
    }

    /** The FK column → entity mapping. */
    private static EntityKind entityKind(MetadataField field) {
        return switch (field) {
            case ARTIST -> EntityKind.ARTIST;
            case GENRE -> EntityKind.GENRE;
            case ALBUM -> EntityKind.ALBUM;
            case LABEL -> EntityKind.LABEL;
            // KEY is written through an FK but never reported as released, so its rows are not
            // candidates for the orphan purge.
            default -> null; // KEY is not tracked
        };
    }

    /** Identifier referenced by the track on the given FK column (null when the track is not found). */
    private static String readFk(Connection conn, String trackId, String column) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT " + column + " FROM djmdContent WHERE ID = ? AND ServiceID = 0")) {
            ps.setString(1, trackId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return rs.getString(1);
            }
        }
    }

    /**
     * Applies a single decision.
     */
    public void applyOne(Connection conn, MetadataDecision md, String trackId, int usn) throws SQLException {
        switch (md.resolution()) {
            case DELETE:
                // Set the FK (or literal) column to NULL
                String sql = "UPDATE djmdContent SET " + md.field().dbColumn() + " = ?, rb_local_usn = ? " +
                        "WHERE ID = ? AND ServiceID = 0";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    md.field().applyToStatement(ps, 1, null);
                    ps.setInt(2, usn);
                    ps.setString(3, trackId);
                    int rows = ps.executeUpdate();
                    // Zero rows also covers a track with a non-zero ServiceID, which this writer
                    // never modifies.
                    if (rows == 0) throw new SQLException("Track not found or not a local track (ServiceID≠0): " + trackId);
                }
                break;

            case CUSTOM:
                // Search or create the target row for FK fields; for literal fields, write directly
                String fkId = switch (md.field()) {
                    case ARTIST -> findOrCreateByName(conn, "djmdArtist", md.customValue());
                    case GENRE -> findOrCreateByName(conn, "djmdGenre", md.customValue());
                    case ALBUM -> findOrCreateByName(conn, "djmdAlbum", md.customValue());
                    case LABEL -> findOrCreateByName(conn, "djmdLabel", md.customValue());
                    case KEY -> findOrCreateKey(conn, md.customValue());
                    // Literal fields yield null here and fall through to the raw write below.
                    default -> null;
                };
                // findOrCreateByName never returns null, so every FK field takes this branch and
                // only literal fields take the other.
                if (fkId != null) {
                    updateColumn(conn, md.field().dbColumn(), fkId, trackId, usn);
                } else {
                    // Literal field: write the raw string value in database
                    String rawSql = "UPDATE djmdContent SET " + md.field().dbColumn() + " = ?, rb_local_usn = ? " +
                            "WHERE ID = ? AND ServiceID = 0";
                    try (PreparedStatement ps = conn.prepareStatement(rawSql)) {
                        // The field decides how the custom string is converted and bound, so
                        // numeric columns are not written as text.
                        md.field().applyCustomValue(ps, 1, md.customValue());
                        ps.setInt(2, usn);
                        ps.setString(3, trackId);
                        int rows = ps.executeUpdate();
                        if (rows == 0) throw new SQLException("Track not found or not a local track (ServiceID≠0): " + trackId);
                    }
                }
                break;

            case TAKE_FROM_REMOVED:
                throw new IllegalArgumentException("Resolution.TAKE_FROM_REMOVED is not supported by TrackMetadataWriter");
        }
    }

    private void updateColumn(Connection conn, String column, String value, String trackId, int usn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdContent SET " + column + " = ?, rb_local_usn = ? WHERE ID = ? AND ServiceID = 0")) {
            ps.setString(1, value);
            ps.setInt(2, usn);
            ps.setString(3, trackId);
            int rows = ps.executeUpdate();
            if (rows == 0) throw new SQLException("Track not found or not a local track (ServiceID≠0): " + trackId);
        }
    }

    /** Returns the target row's identifier, or creates it when needed. */
    private String findOrCreateByName(Connection conn, String table, String name) throws SQLException {
        // Lookup by Name
        try (PreparedStatement ps = conn.prepareStatement("SELECT ID FROM " + table + " WHERE Name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                // The first match wins when several rows share a Name; the value is matched
                // exactly, with no trimming or case folding.
                if (rs.next()) return rs.getString(1);
            }
        }
        // Creation
        String id = MetadataField.generateId(name);
        // Checked on every creation because some tables lack created_at; both timestamps get the
        // same local time, e.g. 2024-03-01 14:05:09 in the yyyy-MM-dd HH:mm:ss format.
        boolean hasTimestamps = tableHasColumn(conn, table, "created_at");
        if (hasTimestamps) {
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO " + table + "(ID, Name, created_at, updated_at) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, name);
                ps.setString(3, now);
                ps.setString(4, now);
                ps.executeUpdate();
            }
        } else {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO " + table + "(ID, Name) VALUES (?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, name);
                ps.executeUpdate();
            }
        }
        return id;
    }

    private String findOrCreateKey(Connection conn, String scaleName) throws SQLException {
        if (scaleName == null || scaleName.isBlank()) {
            throw new IllegalArgumentException("KEY CUSTOM decision requires a non-blank ScaleName in customValue");
        }
        // The key name is stripped before both lookup and insert, unlike artist, genre, album and
        // label names, which are used as given.
        String name = scaleName.strip();
        // Lookup by ScaleName
        try (PreparedStatement ps = conn.prepareStatement("SELECT ID FROM djmdKey WHERE ScaleName = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString(1);
            }
        }
        // Creation
        String id = MetadataField.generateId(name);
        boolean hasTimestamps = tableHasColumn(conn, "djmdKey", "created_at");
        if (hasTimestamps) {
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO djmdKey(ID, ScaleName, created_at, updated_at) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, name);
                ps.setString(3, now);
                ps.setString(4, now);
                ps.executeUpdate();
            }
        } else {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO djmdKey(ID, ScaleName) VALUES (?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, name);
                ps.executeUpdate();
            }
        }
        return id;
    }

    private boolean tableHasColumn(Connection conn, String table, String column) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("PRAGMA table_info(" + table + ")");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Column names are compared ignoring case, so CREATED_AT also counts.
                if (column.equalsIgnoreCase(rs.getString("name"))) return true;
            }
        }
        return false;
    }
}
