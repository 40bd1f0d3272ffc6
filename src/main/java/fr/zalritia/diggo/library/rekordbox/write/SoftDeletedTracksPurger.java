package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.lib.write.PurgeReport;
import fr.zalritia.diggo.lib.write.TrashNaming;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permanently removes the soft-deleted local tracks ({@code djmdContent.rb_local_deleted = 1},
 * {@code ServiceID = 0}) together with their cue, playlist and My Tag rows.
 *
 * <p>The rows are removed and committed first; audio files still present at the stored path are
 * then moved to the trash directory, so a failed move never leaves a row pointing at a trashed
 * file. A failed move is recorded in the report and does not stop the others.
 */
public final class SoftDeletedTracksPurger {

    private static final Logger log = LoggerFactory.getLogger(SoftDeletedTracksPurger.class);

    /** Link tables whose rows of a purged track go with it. */
    private static final List<String> LINK_TABLES = List.of("djmdCue", "djmdSongPlaylist", "djmdSongMyTag");

    private SoftDeletedTracksPurger() {}

    /**
     * Purges every soft-deleted track and commits the session.
     *
     * @param trashDir where audio files still on disk are moved; null leaves them in place
     */
    public static PurgeReport purgeAll(WriteSession session, Path trashDir) throws SQLException {
        Connection conn = session.connection();
        // Ids and paths are collected before any delete, because the loop below removes the rows
        // the paths come from. LinkedHashMap keeps query order for the file moves.
        Map<String, String> pathsById = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID, FolderPath FROM djmdContent WHERE rb_local_deleted = 1 AND ServiceID = 0");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                pathsById.put(rs.getString("ID"), rs.getString("FolderPath"));
            }
        }
        int purged = 0;
        for (String id : pathsById.keySet()) {
            // A track's cue, playlist and My Tag rows are deleted whatever their own deleted flag,
            // before the track row itself.
            for (String table : LINK_TABLES) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM " + table + " WHERE ContentID = ?")) {
                    ps.setString(1, id);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM djmdContent WHERE ID = ? AND rb_local_deleted = 1")) {
                ps.setString(1, id);
                purged += ps.executeUpdate();
            }
        }
        // Commits before touching any file. A failed move below leaves a trash candidate on disk,
        // never a row that points at a moved file.
        session.commit();

        int moved = 0;
        int absent = 0;
        List<String> failures = new ArrayList<>();
        for (Map.Entry<String, String> track : pathsById.entrySet()) {
            // A null or blank path, a missing file or a non-regular file counts as absent and is
            // never moved.
            Path source = track.getValue() != null && !track.getValue().isBlank() ? Path.of(track.getValue()) : null;
            if (source == null || !Files.isRegularFile(source)) {
                absent++;
                continue;
            }
            // With no trash directory, present files stay where they are and are counted neither
            // as moved nor as absent.
            if (trashDir == null) {
                continue;
            }
            try {
                // The directory is created only once a file actually needs moving. A failure is
                // logged and reported under the track id, and the loop goes on.
                Files.createDirectories(trashDir);
                Files.move(source, TrashNaming.resolveUniqueTarget(trashDir, source.getFileName().toString()));
                moved++;
            } catch (IOException | RuntimeException e) {
                log.warn("Could not move {} to the trash: {}", source, e.getMessage());
                failures.add(track.getKey() + ": " + e.getMessage());
            }
        }
        return new PurgeReport(purged, moved, absent, failures);
    }
}
