/*
 * Repoints a missing track's djmdContent row at an existing file. relocate refuses when the
 * track's file still exists, when the target is not a regular file, or when another library track
 * already uses the same path after normalization. Only then does it take the next rb_local_usn
 * from RbLocalUsn and write the new path through the session's connection.
 */
package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.PathSanitizer;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * Updates the {@code djmdContent} row's {@code FolderPath} / {@code FileNameL}
 * / {@code FileNameS} to point a missing track at a relocation target. The
 * target must exist and must not already be referenced by another track.
 */
public final class MissingFileRelocator {

    private MissingFileRelocator() {}

    public static void relocate(Track track, Path target,
                                List<Track> libraryTracks,
                                WriteSession session) throws Exception {
        // A track with a null filePath counts as missing and passes this check.
        if (track.filePath() != null && Files.exists(track.filePath())) {
            throw new DiggoException("Track " + track.id() + " is not missing — file still exists");
        }
        if (target == null || !Files.isRegularFile(target)) {
            throw new DiggoException("Relocate target does not exist: " + target);
        }
        // Paths are compared as absolute, normalized NFC strings in lower case, so /Music/A.mp3
        // and /music/a.mp3 count as the same target.
        String targetKey = normalizePath(target);
        for (Track other : libraryTracks) {
            // The track being relocated is skipped by ID, so its own old path never blocks it.
            if (other.id().equals(track.id())) {
                continue;
            }
            if (other.filePath() != null && normalizePath(other.filePath()).equals(targetKey)) {
                throw new DiggoException("Relocate target is already referenced by track " + other.id());
            }
        }
        Path abs = target.toAbsolutePath().normalize();
        String fileName = abs.getFileName().toString();
        // FolderPath receives the full absolute path including the file name, while FileNameL and
        // FileNameS both receive the bare name; /music/Set/A.mp3 gives FolderPath /music/Set/A.mp3
        // and file names A.mp3.
        String folderPath = abs.toString();
        int usn = RbLocalUsn.next(session.connection(), "djmdContent");
        updateContent(session.connection(), track.id(), folderPath, fileName, usn);
    }

    private static String normalizePath(Path path) {
        return PathSanitizer.nfc(path.toAbsolutePath().normalize().toString()).toLowerCase(Locale.ROOT);
    }

    private static void updateContent(Connection conn, String trackId,
                                      String folderPath, String fileName, int usn)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdContent SET FolderPath=?, FileNameL=?, FileNameS=?, rb_local_usn=? "
                        + "WHERE ID=?")) {
            ps.setString(1, folderPath);
            ps.setString(2, fileName);
            ps.setString(3, fileName);
            ps.setInt(4, usn);
            ps.setString(5, trackId);
            ps.executeUpdate();
        }
    }
}
