/*
 * Turns the traditional key names on tracks into Camelot codes in two steps: preview groups tracks
 * by their current key row and counts them, touching no database, and apply later changes each
 * group's tracks to point at a key row named by the Camelot code. apply looks up that target key
 * row in djmdKey and inserts it if it is absent, adding timestamp columns only when the table has
 * them. The preview is the only thing carried between the two steps, so any database change made
 * in between shows up as a mismatch in the report.
 */
package fr.zalritia.diggo.library.rekordbox.keys;

import fr.zalritia.diggo.lib.keys.KeyChange;
import fr.zalritia.diggo.lib.keys.NormalizationPreview;
import fr.zalritia.diggo.lib.keys.NormalizationReport;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.MusicalKey;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.stats.CamelotWheel;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Normalizes Rekordbox track keys from traditional notation to Camelot codes.
 *
 * <p>Two-phase API:</p>
 * <ol>
 *   <li>{@link #preview(java.util.List)} — compute changes, no write</li>
 *   <li>{@link #apply(NormalizationPreview, WriteSession)} — execute writes</li>
 * </ol>
 *
 * <p>Keys already in Camelot notation are left unchanged. Unknown keys are collected
 * in {@link NormalizationPreview#skippedKeyNames()}.</p>
 */
public final class RekordboxKeyNormalizer {

    /** Compute what would be normalized without touching the database. */
    public NormalizationPreview preview(List<Track> tracks) {
        // Keyed by the old key ID, so tracks that share a key row become one change; LinkedHashMap
        // keeps the order in which keys were first seen.
        Map<String, KeyChange> byKeyId = new LinkedHashMap<>();
        Set<String> skipped = new LinkedHashSet<>();

        for (Track t : tracks) {
            MusicalKey k = t.key();
            // Tracks with no key, or whose key name is already a Camelot code, produce neither a
            // change nor a skipped entry.
            if (k == null || CamelotWheel.isCamelot(k.name())) continue;

            // The name is lower-cased with the ROOT locale before lookup, so the result does not
            // depend on the default locale's casing rules.
            String camelot = CamelotWheel.TRADITIONAL_TO_CAMELOT.get(k.name().toLowerCase(Locale.ROOT));
            if (camelot == null) {
                // A set, so an unknown name shared by many tracks is reported once, in first-seen
                // order.
                skipped.add(k.name());
            } else {
                // The first track for a key ID adds a count of 1 and each later one rebuilds the
                // entry with the count plus one; three tracks on key row K named N that maps to C
                // give KeyChange(K, N, C, 3).
                byKeyId.merge(k.id(),
                        new KeyChange(k.id(), k.name(), camelot, 1),
                        (e, n) -> new KeyChange(e.oldKeyId(), e.oldKeyName(), e.newKeyName(), e.trackCount() + 1));
            }
        }

        return new NormalizationPreview(List.copyOf(byKeyId.values()), List.copyOf(skipped));
    }

    /** Execute normalisation. */
    public NormalizationReport apply(NormalizationPreview preview, WriteSession session) throws SQLException {
        // Nothing to write: returns zero normalized, the skipped count and a success flag of true
        // without opening a statement.
        if (preview.isEmpty()) {
            return new NormalizationReport(0, preview.skippedKeyNames().size(), true);
        }
        Connection conn = session.connection();
        int normalized = 0;
        for (KeyChange change : preview.changes()) {
            // Called once per change on the same connection, so two old keys that map to the same
            // code reuse the row inserted for the first.
            String newKeyId = findOrCreateKey(conn, change.newKeyName());
            // The update matches every live row with the old KeyID and ServiceID 0, not only the
            // previewed tracks, and bumps each row's rb_local_usn by one.
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE djmdContent SET KeyID=?, rb_local_usn=rb_local_usn+1 "
                            + "WHERE KeyID=? AND rb_local_deleted = 0 AND ServiceID = 0")) {
                ps.setString(1, newKeyId);
                ps.setString(2, change.oldKeyId());
                normalized += ps.executeUpdate();
            }
        }
        // Success is true only when the updated row count equals the preview total, so tracks
        // rekeyed, added or deleted since the preview make it false.
        return new NormalizationReport(normalized, preview.skippedKeyNames().size(),
                normalized == preview.totalTracks());
    }

    /**
     * Returns the ID of the djmdKey row whose ScaleName is the code, creating that row if no match
     * exists.
     */
    private String findOrCreateKey(Connection conn, String camelotCode) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID FROM djmdKey WHERE ScaleName = ?")) {
            ps.setString(1, camelotCode);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString(1);
            }
        }
        // Create a new key entry
        String id = MetadataField.generateId(camelotCode);
        // Checked on every insert so the same code works with djmdKey tables that have or lack the
        // created_at column.
        boolean hasTimestamps = tableHasColumn(conn, "djmdKey", "created_at");
        if (hasTimestamps) {
            // Both timestamps get the same local time, formatted as second-precision text.
            String now = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO djmdKey(ID, ScaleName, created_at, updated_at) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, camelotCode);
                ps.setString(3, now);
                ps.setString(4, now);
                ps.executeUpdate();
            }
        } else {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO djmdKey(ID, ScaleName) VALUES (?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, camelotCode);
                ps.executeUpdate();
            }
        }
        return id;
    }

    private boolean tableHasColumn(Connection conn, String table, String column) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("PRAGMA table_info(" + table + ")")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (column.equalsIgnoreCase(rs.getString("name"))) return true;
                }
            }
        }
        return false;
    }
}
