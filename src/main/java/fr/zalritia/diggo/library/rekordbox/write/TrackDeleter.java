package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.TrackDeleteReport;
import fr.zalritia.diggo.lib.write.TrashNaming;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;

/**
 * Deletes a single track from the Rekordbox catalog: soft-deletes
 * {@code djmdContent} / cues / playlist-song / My-Tag rows and moves the audio file
 * to the trash directory (no hard deletes).
 *
 * <p>The caller owns the {@link WriteSession}. Use {@link #delete} when
 * deleting one track at a time (commits immediately). Use
 * {@link #deleteWithoutCommit} when batching multiple tracks before a
 * single commit from the orchestrator.
 */
public final class TrackDeleter {

    private TrackDeleter() {}

    /**
     * Soft-deletes {@code track} and moves its audio file to {@code trashDir}.
     * Commits the write session before moving the file.
     */
    public static TrackDeleteReport delete(Track track, WriteSession session, Path trashDir) throws Exception {
        // Rows are soft-deleted and committed before the file moves, so a failed move leaves a
        // deleted row with its file still in place, never a live row pointing at a trashed file.
        TrackDeleteReport report = deleteWithoutCommit(track, session);
        session.commit();
        Path movedTo = moveAudioIfPresent(track, trashDir);
        return new TrackDeleteReport(
            report.trackId(),
            report.sourceAudioPath(),
            movedTo,
            report.cuesSoftDeleted(),
            report.playlistRefsSoftDeleted());
    }

    /**
     * Soft-deletes DB rows without committing or touching the file system.
     * Safe to call repeatedly for multiple tracks; the orchestrator
     * commits once after the loop and then calls {@link #moveAudioIfPresent}.
     */
    public static TrackDeleteReport deleteWithoutCommit(Track track, WriteSession session) throws Exception {
        Connection conn = session.connection();
        // One USN is taken and the following statements use consecutive values from it; for
        // example a base of 50 gives cues 50, playlists 51, My-Tags 52, content 53.
        int usnBase = RbLocalUsn.next(conn, "djmdContent");
        int usnIdx = 0;

        int cues = SoftDeleteSql.cuesForContent(conn, track.id(), usnBase + usnIdx++);
        int playlists = SoftDeleteSql.songPlaylistsForContent(conn, track.id(), usnBase + usnIdx++);
        SoftDeleteSql.songMyTagsForContent(conn, track.id(), usnBase + usnIdx++);
        SoftDeleteSql.content(conn, track.id(), usnBase + usnIdx++);

        // movedTo is null here because no file has been moved yet; delete fills it in after the
        // move.
        return new TrackDeleteReport(track.id(), track.filePath(), null, cues, playlists);
    }

    /**
     * Moves the audio file to {@code trashDir} after {@link #deleteWithoutCommit}
     * and a successful {@link WriteSession#commit()}.
     */
    public static Path moveAudioIfPresent(Track track, Path trashDir) throws IOException {
        Path source = track.filePath();
        // A missing file is not an error: the row is already deleted, and null reports that
        // nothing moved.
        if (source != null && Files.exists(source)) {
            Files.createDirectories(trashDir);
            Path movedTo = TrashNaming.resolveUniqueTarget(trashDir, source.getFileName().toString());
            // ATOMIC_MOVE refuses a copy-and-delete fallback, so a move across file systems fails
            // instead of copying.
            Files.move(source, movedTo, StandardCopyOption.ATOMIC_MOVE);
            return movedTo;
        }
        return null;
    }
}
