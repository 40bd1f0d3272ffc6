/*
 * Merges pairs of duplicate Rekordbox tracks: preview reads both tracks, their cues and playlists,
 * and sorts the removed track's playlists into those it shares with the kept track and those only
 * it is in. apply walks the resolved decisions on one WriteSession; for each, it writes metadata,
 * handles cues by strategy, repoints or soft-deletes playlist entries, soft-deletes the removed
 * content row, commits, and only then moves the removed audio file into the trash folder. Every
 * write in one merge takes its own rb_local_usn, counting up from a base read at the start. A
 * failed merge is rolled back and a new exclusive transaction opened, so later decisions still
 * run.
 */
package fr.zalritia.diggo.library.rekordbox.merge;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.merge.CueStrategy;
import fr.zalritia.diggo.lib.merge.MergeFailure;
import fr.zalritia.diggo.lib.merge.MergePreview;
import fr.zalritia.diggo.lib.merge.MergeReport;
import fr.zalritia.diggo.lib.merge.MergedTrack;
import fr.zalritia.diggo.lib.merge.TrackMergeDecision;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.write.TrashNaming;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;
import fr.zalritia.diggo.library.rekordbox.metadata.TrackMetadataWriter;
import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;
import fr.zalritia.diggo.library.rekordbox.write.SoftDeleteSql;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges two duplicate tracks in a Rekordbox library. Keeps one ({@code keepId}) and
 * soft-deletes the other ({@code removeId}), transferring data and moving the audio file to the trash folder.
 *
 * <p>Two-phase API:</p>
 * <ol>
 *   <li>{@link #preview(TrackLibrary, String, String)} — inspect both tracks, no write</li>
 *   <li>{@link #apply(java.util.List, WriteSession, java.nio.file.Path)} — execute the merge(s)</li>
 * </ol>
 *
 * <p>Each merge commits its DB updates on the given {@link WriteSession} before moving the audio file.
 * If the file move fails, the DB changes are not undone and must be restored from a backup.</p>
 */
public final class RekordboxDuplicateMerger {

    private static final Logger log = LoggerFactory.getLogger(RekordboxDuplicateMerger.class);

    /**
     * One shared writer instance, used for CUSTOM and DELETE metadata decisions in every merge.
     */
    private static final TrackMetadataWriter METADATA_WRITER = new TrackMetadataWriter();

    /**
     * Only static methods; no instances are made.
     */
    private RekordboxDuplicateMerger() {}

    // ── Preview ──────────────────────────────────────────────────────────────

    /**
     * Inspects both tracks and builds a preview describing what the merge will do.
     * No DB write happens.
     */
    public static MergePreview preview(TrackLibrary lib, String keepId, String removeId) {
        // Both IDs must resolve in the library, otherwise a DiggoException stops the preview
        // before anything else is read.
        Track kept = requireVisible(lib, keepId);
        Track removed = requireVisible(lib, removeId);

        // When the library offers no cue or playlist provider, the lists are empty rather than
        // absent.
        List<Cue> keptCues = lib.cues().map(p -> p.cuesOf(keepId)).orElse(List.of());
        List<Cue> removedCues = lib.cues().map(p -> p.cuesOf(removeId)).orElse(List.of());

        List<PlaylistRef> keptPlaylists = lib.playlists().map(p -> p.playlistsOf(keepId)).orElse(List.of());
        List<PlaylistRef> removedPlaylists = lib.playlists().map(p -> p.playlistsOf(removeId)).orElse(List.of());

        // The kept track's playlist IDs, used to sort each of the removed track's playlists into
        // shared or removed-only.
        Set<String> keptPlaylistIds = keptPlaylists.stream()
                .map(PlaylistRef::playlistId).collect(Collectors.toSet());

        List<PlaylistRef> shared = new ArrayList<>();
        List<PlaylistRef> removedOnly = new ArrayList<>();
        for (PlaylistRef ref : removedPlaylists) {
            if (keptPlaylistIds.contains(ref.playlistId())) {
                shared.add(ref);
            } else {
                removedOnly.add(ref);
            }
        }

        // The playlist lists are copied into unmodifiable lists, and apply later takes them from
        // the decision's preview as they are.
        return new MergePreview(kept, removed, keptCues,
                removedCues, List.copyOf(shared), List.copyOf(removedOnly));
    }

    // ── Apply ────────────────────────────────────────────────────────────────

    /**
     * Executes the merge(s). All decisions share the given {@link WriteSession}; each merge
     * commits its DB updates before its file move.
     *
     * @param trashDir absolute path of the trash folder for the removed audio files
     */
    public static MergeReport apply(List<TrackMergeDecision> decisions, WriteSession session, Path trashDir) {
        List<MergedTrack> merged = new ArrayList<>();
        List<MergeFailure> failed = new ArrayList<>();

        for (TrackMergeDecision decision : decisions) {
            // ASK and SKIP are rejected here as PRE_FLIGHT failures and never reach the database,
            // which lets applyOneInner ignore them.
            if (decision.cueStrategy() == CueStrategy.ASK
                    || decision.cueStrategy() == CueStrategy.SKIP) {
                failed.add(new MergeFailure(decision.keepId(), decision.removeId(),
                        MergeFailure.Phase.PRE_FLIGHT,
                        "cueStrategy must be resolved before apply (got " + decision.cueStrategy() + ")"));
                continue;
            }
            try {
                MergedTrack result = applyOne(decision, session, trashDir);
                merged.add(result);
            } catch (Exception e) {
                // Rolls back whatever this merge wrote since the last commit and opens a new
                // exclusive transaction, so the next decision starts on a clean transaction in the
                // same session; a failure here is kept as a suppressed exception.
                try (Statement st = session.connection().createStatement()) {
                    st.execute("ROLLBACK");
                    st.execute("BEGIN EXCLUSIVE");
                } catch (Exception rollbackEx) {
                    e.addSuppressed(rollbackEx);
                }
                failed.add(new MergeFailure(decision.keepId(), decision.removeId(),
                        MergeFailure.Phase.DB_UPDATE, e.getMessage()));
            }
        }

        return new MergeReport(merged, failed);
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private static Track requireVisible(TrackLibrary lib, String trackId) {
        return lib.trackById(trackId)
                  .orElseThrow(() -> new DiggoException("Track not found or not visible: " + trackId));
    }

    private static MergedTrack applyOne(TrackMergeDecision decision, WriteSession session, Path trashDir) throws Exception {
        DiggoLog.enter(log, "applyOne", "keep", decision.keepId(), "remove", decision.removeId());
        try {
            return applyOneInner(decision, session, trashDir);
        } catch (Exception e) {
            DiggoLog.exit(log, "applyOne", "error");
            throw e;
        }
    }

    private static MergedTrack applyOneInner(TrackMergeDecision decision, WriteSession session, Path trashDir) throws Exception {
        long startedNanos = System.nanoTime();
        MergePreview preview = decision.preview();
        Connection conn = session.connection();

        // Base update sequence number for this merge; each write below takes the next one. For
        // example, two metadata decisions, MERGE_ALL, one removed-only playlist and one shared
        // playlist use base to base+5, the content soft-delete taking base+5.
        int usnBase = RbLocalUsn.next(conn, "djmdContent");
        int usnIdx = 0;

        // 1. Apply metadata decisions BEFORE soft-delete
        for (MetadataDecision md : decision.metadataDecisions()) {
            int usn = usnBase + usnIdx++;
            switch (md.resolution()) {
                // CUSTOM and DELETE carry a value that is already resolved, so the shared writer
                // applies it to the kept track.
                case CUSTOM, DELETE -> {
                    // Value already resolved — just write it (or clear it for DELETE).
                    METADATA_WRITER.applyOne(conn, md, decision.keepId(), usn);
                }
                // Copies the field's value from the removed track as held in the preview, not as
                // it is now in the database.
                case TAKE_FROM_REMOVED -> {
                    applyMetadataDecision(conn, md.field(), preview.removed(), decision.keepId(), usn);
                }
            }
        }

        // 2. Cues strategy
        int cuesTransferred = 0;
        switch (decision.cueStrategy()) {
            case KEEP_KEPT -> {
                int usn = usnBase + usnIdx++;
                SoftDeleteSql.cuesForContent(conn, decision.removeId(), usn);
            }
            // The kept track's cues are soft-deleted first so the cues moved over next are not
            // caught by that delete; cuesTransferred counts only the moved cues.
            case KEEP_REMOVED -> {
                int usnDel = usnBase + usnIdx++;
                SoftDeleteSql.cuesForContent(conn, decision.keepId(), usnDel);
                int usnRepoint = usnBase + usnIdx++;
                cuesTransferred = repointCues(conn, decision.removeId(), decision.keepId(), usnRepoint);
            }
            // Moves every live cue of the removed track to the kept one, keeping the kept track's
            // own cues as well.
            case MERGE_ALL -> {
                int usn = usnBase + usnIdx++;
                cuesTransferred = repointCues(conn, decision.removeId(), decision.keepId(), usn);
            }
            default -> { /* SKIP/ASK already filtered above */ }
        }

        // 3. Playlists
        int repointed = 0;
        int softDelRefs = 0;
        // Playlists only the removed track is in get their entry pointed at the kept track; the
        // counter counts playlists, not updated rows.
        for (PlaylistRef ref : preview.removedOnlyPlaylists()) {
            int usn = usnBase + usnIdx++;
            repointSongPlaylist(conn, decision.removeId(), decision.keepId(), ref.playlistId(), usn);
            repointed++;
        }
        // In shared playlists the kept track is already present, so the removed track's entry is
        // soft-deleted to avoid a second entry.
        for (PlaylistRef ref : preview.sharedPlaylists()) {
            int usn = usnBase + usnIdx++;
            SoftDeleteSql.songPlaylistMembership(conn, decision.removeId(), ref.playlistId(), usn);
            softDelRefs++;
        }

        // 4. Soft-delete djmdContent removed
        int usn = usnBase + usnIdx++;
        // Soft-deletes the removed track's content row last, after its metadata, cues and playlist
        // entries have been dealt with.
        SoftDeleteSql.content(conn, decision.removeId(), usn);

        // 5. Commit DB before touching the file
        session.checkpoint();

        // 6. Move audio file AFTER commit
        Path audioMovedTo = null;
        Track removed = preview.removed();
        // With no path or no file on disk the move is skipped and the reported destination stays
        // null; the merge still counts as done.
        if (removed.filePath() != null && Files.exists(removed.filePath())) {
            try {
                Files.createDirectories(trashDir);
                audioMovedTo = TrashNaming.resolveUniqueTarget(trashDir,
                        removed.filePath().getFileName().toString());
                // ATOMIC_MOVE makes the move fail rather than fall back to copy-and-delete when it
                // cannot be done atomically, for example across file systems.
                Files.move(removed.filePath(), audioMovedTo, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception moveEx) {
                // DB is committed but file not moved — attempt compensation
                try {
                    // compensate always throws, so a failed move comes out as the combined error
                    // that asks for a restore from backup.
                    compensate(decision);
                } catch (Exception compEx) {
                    throw new DiggoException(
                            "File move failed AND compensation failed for track " + decision.removeId()
                                    + ". Restore from backup. Move error: " + moveEx.getMessage()
                                    + " Compensation error: " + compEx.getMessage(),
                            moveEx
                    );
                }
                throw new DiggoException(
                        "File move failed for track " + decision.removeId()
                                + " (DB rolled back): " + moveEx.getMessage(),
                        moveEx
                );
            }
        }

        // Nanoseconds to milliseconds by integer division: 2,500,000,000 ns gives 2500 ms.
        long elapsedMs = (System.nanoTime() - startedNanos) / 1_000_000L;
        DiggoLog.info(log, DiggoLog.Kind.MERGE, "Merged {} into {} in {}", decision.removeId(), decision.keepId(), DurationFormat.formatElapsed(elapsedMs));
        MergedTrack result = new MergedTrack(
                decision.keepId(), decision.removeId(),
                removed.filePath(), audioMovedTo,
                cuesTransferred, repointed, softDelRefs
        );
        DiggoLog.exit(log, "applyOne", "ok, ms=" + elapsedMs);
        return result;
    }

    private static void applyMetadataDecision(Connection conn, MetadataField field,
                                               Track source, String keepId, int usn) throws SQLException {
        // The column comes from the field itself, and the ServiceID = 0 filter leaves rows with
        // other ServiceID values unchanged.
        String sql = "UPDATE djmdContent SET " + field.dbColumn()
                + " = ?, rb_local_usn = ? WHERE ID = ? AND ServiceID = 0";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // The field binds the removed track's value at parameter 1, so usn and the kept ID
            // follow at 2 and 3.
            field.applyToStatement(ps, 1, source);
            ps.setInt(2, usn);
            ps.setString(3, keepId);
            ps.executeUpdate();
        }
    }

    /**
     * Returns the number of cues moved; the subquery moves nothing unless the source content row
     * has ServiceID 0.
     */
    private static int repointCues(Connection conn, String fromId, String toId, int usn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdCue SET ContentID = ?, rb_local_usn = ? "
                        + "WHERE ContentID = ? AND rb_local_deleted = 0 AND (SELECT ServiceID FROM djmdContent WHERE ID = ?) = 0")) {
            ps.setString(1, toId);
            ps.setInt(2, usn);
            ps.setString(3, fromId);
            ps.setString(4, fromId);
            return ps.executeUpdate();
        }
    }

    /**
     * Changes only the live entry of the given playlist, leaving the removed track's entries in
     * other playlists alone.
     */
    private static void repointSongPlaylist(Connection conn, String fromContentId,
                                             String toContentId, String playlistId, int usn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdSongPlaylist SET ContentID = ?, rb_local_usn = ? "
                        + "WHERE ContentID = ? AND PlaylistID = ? AND rb_local_deleted = 0")) {
            ps.setString(1, toContentId);
            ps.setInt(2, usn);
            ps.setString(3, fromContentId);
            ps.setString(4, playlistId);
            ps.executeUpdate();
        }
    }

    /**
     * Throws in every case, because the commit cannot be undone from here.
     */
    private static void compensate(TrackMergeDecision decision) {
        // The DB commit is already done and cannot be undone here — the user must restore from a backup.
        throw new DiggoException("Compensation not available: restore from backup for track " + decision.removeId());
    }
}
