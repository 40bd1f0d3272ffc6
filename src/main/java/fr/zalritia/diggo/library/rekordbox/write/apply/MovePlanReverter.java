package fr.zalritia.diggo.library.rekordbox.write.apply;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.artwork.ArtworkSidecar;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.write.PathSanitizer;
import fr.zalritia.diggo.lib.write.apply.AppliedMove;
import fr.zalritia.diggo.lib.write.apply.ApplyFailure;
import fr.zalritia.diggo.lib.write.apply.DriftCheck;
import fr.zalritia.diggo.lib.write.apply.DriftEntry;
import fr.zalritia.diggo.lib.write.apply.FileMoveExecutor;
import fr.zalritia.diggo.lib.write.apply.MoveReport;
import fr.zalritia.diggo.lib.write.apply.PlanDriftException;
import fr.zalritia.diggo.lib.write.apply.UndoReport;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;
import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reverts a successful {@link MoveReport}: moves every track back to its
 * {@code originalFolderPath} and rewrites {@code djmdContent.FolderPath},
 * {@code FileNameL}, {@code FileNameS} to the pre-move values, plus any
 * {@code ImagePath} change when the move re-nested the artwork.
 *
 * <p>Refuses to run on a partially-applied report, and throws a
 * {@link PlanDriftException} when any file or row no longer matches the
 * applied state. Each reverted row gets a fresh local USN from {@link RbLocalUsn}.
 */
public final class MovePlanReverter {

    private static final Logger log = LoggerFactory.getLogger(MovePlanReverter.class);

    /** Default number of moves reverted between two session checkpoints. */
    private static final int DEFAULT_BATCH_SIZE = 100;

    private MovePlanReverter() { }

    public static UndoReport undo(MoveReport applied, WriteSession session) {
        return undo(applied, session, DEFAULT_BATCH_SIZE);
    }

    public static UndoReport undo(MoveReport applied, WriteSession session, int batchSize) {
        Instant startedAt = Instant.now();
        if (!applied.isFullSuccess()) {
            throw new IllegalArgumentException(
                    "Cannot undo a partially-applied report. Restore from backup instead.");
        }
        // Drift protection — refuse to revert anything if any file has been
        // moved or the DB row no longer points where we expect.
        DriftCheck drift = preflightUndo(applied, session.connection());
        if (!drift.isClean()) {
            throw new PlanDriftException(drift);
        }

        // Moves are undone newest-first so a later move that reused a path freed by an earlier one
        // is reverted before that earlier path is needed again.
        List<AppliedMove> reversed = new ArrayList<>(applied.applied());
        Collections.reverse(reversed);

        List<AppliedMove> reverted = new ArrayList<>();
        List<ApplyFailure> failed  = new ArrayList<>();

        int total = reversed.size();
        int batchStart = 0;
        // Each batch reads the current max USN once and hands out consecutive values, so a batch
        // of 100 after a max of 500 stamps rows 501 to 600.
        while (batchStart < total) {
            int batchEnd = Math.min(batchStart + batchSize, total);
            List<AppliedMove> batch = reversed.subList(batchStart, batchEnd);
            List<AppliedMove> batchReverted = new ArrayList<>();
            ApplyFailure batchFailure = null;
            try {
                // The max is re-read per batch because the previous batch's rows were checkpointed
                // with higher USNs.
                int maxUsn = RbLocalUsn.max(session.connection(), "djmdContent");
                for (int i = 0; i < batch.size(); i++) {
                    AppliedMove m = batch.get(i);
                    int newUsn = maxUsn + i + 1;
                    String originalFileName = Path.of(m.originalFolderPath()).getFileName().toString();
                    // Symmetric undo of the rename cascade: if the move re-nested the sidecar,
                    // put it back beside the original file so the rewritten ImagePath returns
                    // to the pre-move location. An art path that is not a sibling of the moved
                    // file is left untouched (siblingImagePathForSource returns null).
                    Path restoredImage = siblingImagePathForSource(session.connection(), m);
                    // The row is rewritten before the file is moved back; if the move throws, the
                    // whole batch is rolled back by the catch and the row update is never
                    // committed.
                    updateContent(session.connection(), m.uuid(), m.originalFolderPath(),
                            originalFileName, newUsn, restoredImage);
                    FileMoveExecutor.move(m.target(), m.source());
                    batchReverted.add(m);
                }
                // Checkpoint every batch but the last; the success commit covers it.
                if (batchEnd < total) {
                    // A checkpoint makes every earlier batch durable, so a failure later on leaves
                    // those batches reverted and only the current one undone.
                    session.checkpoint();
                } else {
                    session.commit();
                }
                reverted.addAll(batchReverted);
                batchStart = batchEnd;
            } catch (Exception e) {
                // Best-effort: put back any files we already moved within this
                // (uncommitted) batch so the on-disk state stays consistent with
                // the database before surfacing the failure.
                for (int i = batchReverted.size() - 1; i >= 0; i--) {
                    AppliedMove m = batchReverted.get(i);
                    try {
                        FileMoveExecutor.move(m.source(), m.target());
                    } catch (Exception ignored) { /* best effort */ }
                }
                // Attribute the failure to the move that tripped us if it's
                // still identifiable within the batch; otherwise (the failure
                // came after every move of the batch) attribute it to the
                // batch's last move.
                int failedIdx = Math.min(batchReverted.size(), batch.size() - 1);
                if (failedIdx < batch.size()) {
                    AppliedMove failedMove = batch.get(failedIdx);
                    batchFailure = new ApplyFailure(failedMove.trackId(), failedMove.target(),
                            failedMove.source(), ApplyFailure.Phase.FILE_MOVE, e.getMessage());
                }
                if (batchFailure != null) failed.add(batchFailure);
                // Processing stops at the first failing batch; later batches are never attempted,
                // so reverted plus failed can be fewer than the applied moves.
                break;
            }
        }

        Instant finishedAt = Instant.now();
        long elapsedMs = ChronoUnit.MILLIS.between(startedAt, finishedAt);
        if (failed.isEmpty()) {
            DiggoLog.info(log, DiggoLog.Kind.RENAME, "Rename undo: {} moves in {}",
                    reverted.size(), DurationFormat.formatElapsed(elapsedMs));
        } else if (log.isDebugEnabled()) {
            log.debug("Rename undo partial: {} reverted, {} failed in {}",
                    reverted.size(), failed.size(), DurationFormat.formatElapsed(elapsedMs));
        }
        // The drift check is recorded as clean because the preflight already threw on any drift.
        return new UndoReport(
                applied.appliedManifest(),
                null,
                session.backupPath(),
                startedAt,
                finishedAt,
                batchSize,
                reverted,
                failed,
                DriftCheck.clean(applied.applied().size()));
    }

    private static DriftCheck preflightUndo(MoveReport applied, Connection conn) {
        List<DriftEntry> entries = new ArrayList<>();
        // The cap is checked only at the top of each move, so one move can add two file entries
        // and the list may end at 51.
        int maxReport = 50; // cap reported drift entries
        for (AppliedMove m : applied.applied()) {
            if (entries.size() >= maxReport) break;
            // target is where the file lives after the applied move, so for the undo it is the
            // file that must exist.
            if (!Files.exists(m.target())) {
                entries.add(new DriftEntry(
                        m.trackId(), m.uuid(),
                        DriftEntry.Kind.SOURCE_MISSING,
                        m.target().toString(), null));
            }
            // source is where the undo will put the file back, so an existing file there would be
            // overwritten or block the move.
            if (Files.exists(m.source())) {
                entries.add(new DriftEntry(
                        m.trackId(), m.uuid(),
                        DriftEntry.Kind.TARGET_EXISTS,
                        null, m.source().toString()));
            }
        }
        try {
            for (AppliedMove m : applied.applied()) {
                if (entries.size() >= maxReport) break;
                String currentPath = selectFolderPath(conn, m.uuid());
                // A row that is deleted locally or has a non-zero ServiceID counts as missing,
                // because the lookup filters those out.
                if (currentPath == null) {
                    entries.add(new DriftEntry(
                            m.trackId(), m.uuid(),
                            DriftEntry.Kind.ROW_MISSING,
                            m.target().toString(), null));
                    continue;
                }
                // The stored FolderPath is compared against target as a string, so any difference
                // in separators or normalisation is reported as drift.
                if (!currentPath.equals(m.target().toString())) {
                    entries.add(new DriftEntry(
                            m.trackId(), m.uuid(),
                            DriftEntry.Kind.FOLDERPATH_CHANGED,
                            m.target().toString(), currentPath));
                }
            }
        } catch (Exception e) {
            throw new DiggoException("Undo preflight query failed: " + e.getMessage(), e);
        }
        return new DriftCheck(entries, applied.applied().size());
    }

    /**
     * The artwork path to restore when reverting {@code m} to its source — the
     * current {@code ImagePath} carried over beside the source file with the same
     * extension — or {@code null} when there is no artwork path or it is not a
     * sibling of the moved target.
     */
    private static Path siblingImagePathForSource(Connection conn, AppliedMove m) throws Exception {
        String current = selectImagePath(conn, m.uuid());
        if (current == null || current.isBlank()) return null;
        Path image = Path.of(current);
        // Only artwork sitting next to the moved file is carried back; artwork elsewhere keeps its
        // current ImagePath.
        if (!ArtworkSidecar.isSiblingOf(image, m.target())) return null;
        return ArtworkSidecar.besideWithSameExtension(m.source(), image);
    }

    private static String selectImagePath(Connection conn, String uuid) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ImagePath FROM djmdContent WHERE UUID=?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                // Unlike the FolderPath lookup, this reads deleted or non-zero-ServiceID rows too.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static String selectFolderPath(Connection conn, String uuid) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT FolderPath FROM djmdContent WHERE UUID=? "
                        + "AND rb_local_deleted = 0 AND ServiceID = 0")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static void updateContent(Connection conn, String uuid,
                                      String folderPath, String fileName, int newUsn,
                                      Path newImagePath) throws Exception {
        if (newImagePath != null) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE djmdContent SET FolderPath=?, FileNameL=?, FileNameS=?, "
                            + "ImagePath=?, rb_local_usn=? WHERE UUID=?")) {
                ps.setString(1, folderPath);
                ps.setString(2, fileName);
                ps.setString(3, fileName);
                // Only the image path is NFC-normalised; FolderPath and the file names are written
                // exactly as stored in the move record.
                ps.setString(4, PathSanitizer.nfc(newImagePath.toString()));
                ps.setInt(5, newUsn);
                ps.setString(6, uuid);
                ps.executeUpdate();
            }
            return;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdContent SET FolderPath=?, FileNameL=?, FileNameS=?, "
                        + "rb_local_usn=? WHERE UUID=?")) {
            ps.setString(1, folderPath);
            ps.setString(2, fileName);
            ps.setString(3, fileName);
            ps.setInt(4, newUsn);
            ps.setString(5, uuid);
            ps.executeUpdate();
        }
    }
}
