package fr.zalritia.diggo.library.rekordbox.write.apply;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.artwork.ArtworkSidecar;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.write.MoveOperation;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.PathSanitizer;
import fr.zalritia.diggo.lib.write.apply.AppliedMove;
import fr.zalritia.diggo.lib.write.apply.ApplyFailure;
import fr.zalritia.diggo.lib.write.apply.DriftCheck;
import fr.zalritia.diggo.lib.write.apply.DriftEntry;
import fr.zalritia.diggo.lib.write.apply.FileMoveExecutor;
import fr.zalritia.diggo.lib.write.apply.MoveApplyProgress;
import fr.zalritia.diggo.lib.write.apply.MoveReport;
import fr.zalritia.diggo.lib.write.apply.PlanDriftException;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;
import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes a {@link MovePlan} inside an open {@link WriteSession}:
 * for each {@code MoveOperation} in plan order,
 *
 * <ol>
 *   <li>UPDATE {@code djmdContent.FolderPath / FileNameL / FileNameS / ImagePath} + {@code rb_local_usn},</li>
 *   <li>{@link FileMoveExecutor#move} the audio file on disk,</li>
 *   <li>checkpoint (partial commit) after every {@code batchSize} rows, commit at the end.</li>
 * </ol>
 *
 * <p>Checkpoints are intermediate commits, the last commit is the final delivery point.
 * On a failure, file moves already applied in the current batch are rolled back, the
 * failing move is recorded in the report and processing stops; persisted batches stay.
 *
 * <p>Preflight (drift check): before mutating DB or touching the file system, every move
 * is verified against the live database. Any inconsistency ({@link DriftCheck#isClean()} false)
 * blocks application — the plan must be rebuilt against the current state.
 */
public final class MovePlanExecutor {

    private static final Logger log = LoggerFactory.getLogger(MovePlanExecutor.class);

    private static final int DEFAULT_BATCH_SIZE = 100;
    /** SQLite limits bound parameters per statement; 500 leaves plenty of head-room. */
    private static final int UUID_CHUNK_SIZE = 500;

    private MovePlanExecutor() {}

    /** Applies {@code plan} inside {@code session} with the default batch size (100). */
    public static MoveReport apply(MovePlan plan, WriteSession session) {
        return apply(plan, session, DEFAULT_BATCH_SIZE);
    }

    /**
     * Applies {@code plan} inside {@code session}, checkpointing every {@code batchSize}
     * moves. The final commit is done here, not by the caller.
     *
     * @throws PlanDriftException if the preflight detects any drift between the plan and
     *     the live database
     */
    public static MoveReport apply(MovePlan plan, WriteSession session, int batchSize) {
        return apply(plan, session, batchSize, null);
    }

    public static MoveReport apply(
        MovePlan plan,
        WriteSession session,
        int batchSize,
        Consumer<MoveApplyProgress> onProgress) {
        Instant startedAt = Instant.now();
        var progress = onProgress != null ? onProgress : (Consumer<MoveApplyProgress>) p -> {};
        var moves = plan.moves();
        int total = moves.size();
        DiggoLog.enter(log, "apply", "moves", total, "batchSize", batchSize);
        try {
            return applyInner(plan, session, batchSize, progress, startedAt, moves, total);
        } catch (PlanDriftException e) {
            DiggoLog.exit(log, "apply", "drift");
            throw e;
        }
    }

    private static MoveReport applyInner(
        MovePlan plan,
        WriteSession session,
        int batchSize,
        Consumer<MoveApplyProgress> progress,
        Instant startedAt,
        List<MoveOperation> moves,
        int total) {
        progress.accept(MoveApplyProgress.checking(total));
        // Drift is checked before any write, so a stale plan changes neither the database nor the
        // files.
        DriftCheck drift = preflight(plan, session.connection());
        if (!drift.isClean()) {
            throw new PlanDriftException(drift);
        }

        List<AppliedMove> applied = new ArrayList<>();
        List<ApplyFailure> failed = new ArrayList<>();

        int batchStart = 0;
        while (batchStart < total) {
            // A batchSize of zero or less would never advance batchStart and this loop would not
            // end, so callers must pass a positive value.
            int batchEnd = Math.min(batchStart + batchSize, total);
            var batch = moves.subList(batchStart, batchEnd);
            List<AppliedMove> batchApplied = new ArrayList<>();
            ApplyFailure batchFailure = null;

            try {
                // The maximum USN is read once per batch and each row in it gets the next value in
                // order; with max 200, rows get 201, 202 and so on.
                int maxUsn = RbLocalUsn.max(session.connection(), "djmdContent");

                for (int i = 0; i < batch.size(); i++) {
                    var op = batch.get(i);
                    progress.accept(new MoveApplyProgress(
                        batchStart + i + 1,
                        total,
                        fileNameOf(op.source()),
                        op.title()));
                    int newUsn = maxUsn + i + 1;
                    String originalFolderPath = op.source().toString();
                    // The previous USN and folder path are captured before the update so the
                    // applied move records what the row held before.
                    int originalUsn = selectRbLocalUsn(session.connection(), op.uuid());

                    // Resolve any artwork sibling travelling with the audio BEFORE mutating the
                    // row, so the SQL UPDATE and file move see a consistent picture.
                    Path newImagePath = siblingImagePathForTarget(session.connection(), op);
                    String newFileName = op.target().getFileName().toString();

                    updateContent(
                        session.connection(),
                        op.uuid(),
                        op.target().toString(),
                        newFileName,
                        newUsn,
                        newImagePath);

                    // The row is updated before the file moves; if the move throws, the
                    // uncommitted update is left to the session, as this catch does not roll it
                    // back.
                    FileMoveExecutor.move(op.source(), op.target());

                    batchApplied.add(new AppliedMove(
                        op.trackId(), op.uuid(), op.source(), op.target(), originalFolderPath, originalUsn));
                }

                // Intermediate batches are checkpointed so earlier work survives a later failure;
                // the last batch gets the final commit.
                if (batchEnd < total) {
                    session.checkpoint();
                } else {
                    session.commit();
                }
                // Moves join the result only after their batch is persisted, so the report lists
                // only committed moves.
                applied.addAll(batchApplied);
                batchStart = batchEnd;
            } catch (Exception e) {
                // Roll back file moves done inside this batch, walking the applied list in reverse.
                for (int i = batchApplied.size() - 1; i >= 0; i--) {
                    var m = batchApplied.get(i);
                    try {
                        FileMoveExecutor.move(m.target(), m.source());
                    } catch (Exception rollbackEx) {
                        // Best effort — the original failure is recorded below.
                    }
                }
                // Record the failed op from the current batch (first one that didn't complete, or
                // the last one when every move ran but the checkpoint or commit failed).
                int failedIdx = Math.min(batchApplied.size(), batch.size() - 1);
                if (failedIdx < batch.size()) {
                    var failed_op = batch.get(failedIdx);
                    batchFailure = new ApplyFailure(
                        failed_op.trackId(),
                        failed_op.source(),
                        failed_op.target(),
                        ApplyFailure.Phase.FILE_MOVE,
                        e.getMessage());
                }
                if (batchFailure != null) {
                    failed.add(batchFailure);
                }
                // Processing stops at the first failed batch; later batches are never attempted.
                break;
            }
        }

        Instant finishedAt = Instant.now();
        long elapsedMs = ChronoUnit.MILLIS.between(startedAt, finishedAt);
        if (failed.isEmpty()) {
            logRenameApplied(applied.size(), elapsedMs);
        } else if (log.isDebugEnabled()) {
            log.debug(
                "Rename apply partial: {} applied, {} failed in {}",
                applied.size(),
                failed.size(),
                DurationFormat.formatElapsed(elapsedMs));
        }
        DiggoLog.exit(log, "apply", "applied=" + applied.size() + ", failed=" + failed.size() + ", ms=" + elapsedMs);

        // The drift result is reported as clean because a non-clean preflight would already have
        // thrown.
        return new MoveReport(
            null,
            null,
            session.backupPath(),
            startedAt,
            finishedAt,
            batchSize,
            applied,
            failed,
            DriftCheck.clean(plan.moves().size()));
    }

    static void logRenameApplied(int moveCount, long elapsedMs) {
        DiggoLog.info(log, DiggoLog.Kind.RENAME, "Rename applied: {} moves in {}", moveCount, DurationFormat.formatElapsed(elapsedMs));
    }

    static String renameAppliedMessage(int moveCount, long elapsedMs) {
        return DiggoLog.Kind.RENAME.emoji() + " Rename applied: " + moveCount + " moves in "
            + DurationFormat.formatElapsed(elapsedMs);
    }

    private static String fileNameOf(Path path) {
        Path name = path.getFileName();
        return name != null ? name.toString() : path.toString();
    }

    // ------------------------------------------------------------------
    // Preflight (drift detection) — bulk-friendly, no silent failures
    // ------------------------------------------------------------------

    /**
     * Verifies every move in {@code plan} against the live database and the file system.
     * Checks performed (each emits a {@link DriftEntry} on failure):
     * <ol>
     *   <li>UUID exists in {@code djmdContent} (not soft-deleted, {@code ServiceID = 0})</li>
     *   <li>Current {@code FolderPath} matches NFC {@code op.source()} (case-insensitive)</li>
     *   <li>Source file exists on disk</li>
     *   <li>Target file does NOT already exist, unless it is the source file itself</li>
     * </ol>
     *
     * <p>Queries are bulk-fetched in chunks of {@link #UUID_CHUNK_SIZE} to avoid SQLite's
     * bound-parameter limit on big libraries.
     */
    private static DriftCheck preflight(MovePlan plan, Connection conn) {
        List<DriftEntry> entries = new ArrayList<>();
        List<MoveOperation> moves = plan.moves();
        // Once 50 entries are collected the scan stops, so the report may not list every drifted
        // move.
        int maxReport = 50; // cap to keep error messages bounded even on huge plans

        Map<String, String> uuidToFolderPath = fetchFolderPaths(conn, moves);

        for (var op : moves) {
            if (entries.size() >= maxReport) {
                break;
            }
            String currentPath = uuidToFolderPath.get(op.uuid());
            if (currentPath == null) {
                entries.add(new DriftEntry(
                    op.trackId(), op.uuid(), DriftEntry.Kind.ROW_MISSING, op.source().toString(), null));
                continue;
            }
            // Both sides are normalized to NFC and compared ignoring case, so composed and
            // decomposed accents or a case difference do not count as drift.
            if (!PathSanitizer.nfc(currentPath).equalsIgnoreCase(PathSanitizer.nfc(op.source().toString()))) {
                entries.add(new DriftEntry(
                    op.trackId(),
                    op.uuid(),
                    DriftEntry.Kind.FOLDERPATH_CHANGED,
                    op.source().toString(),
                    currentPath));
            }
            if (!Files.exists(op.source())) {
                entries.add(new DriftEntry(
                    op.trackId(), op.uuid(), DriftEntry.Kind.SOURCE_MISSING, op.source().toString(), null));
                // A missing source makes the target check meaningless, so the op moves to the next
                // one.
                continue;
            }
            if (Files.exists(op.target())) {
                // Allow same-inode self-rename (e.g. case change on case-insensitive FS).
                boolean sameFile = false;
                try {
                    // If the same-file check fails with an error, the target is treated as an
                    // existing different file.
                    sameFile = Files.isSameFile(op.source(), op.target());
                } catch (IOException ignored) {
                    // Fall through to TARGET_EXISTS.
                }
                if (!sameFile) {
                    entries.add(new DriftEntry(
                        op.trackId(), op.uuid(), DriftEntry.Kind.TARGET_EXISTS, null, op.target().toString()));
                }
            }
        }
        return new DriftCheck(entries, moves.size());
    }

    private static Map<String, String> fetchFolderPaths(Connection conn, List<MoveOperation> moves) {
        Map<String, String> result = new HashMap<>();
        for (int start = 0; start < moves.size(); start += UUID_CHUNK_SIZE) {
            int end = Math.min(start + UUID_CHUNK_SIZE, moves.size());
            var chunk = moves.subList(start, end);
            // The placeholder list has one "?" per UUID; the chunk is never empty because start is
            // below moves.size().
            String placeholders = "?,".repeat(chunk.size());
            placeholders = placeholders.substring(0, placeholders.length() - 1);
            String sql = "SELECT UUID, FolderPath FROM djmdContent "
                + "WHERE UUID IN (" + placeholders + ") "
                + "AND rb_local_deleted = 0 AND ServiceID = 0";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < chunk.size(); i++) {
                    ps.setString(i + 1, chunk.get(i).uuid());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.put(rs.getString("UUID"), rs.getString("FolderPath"));
                    }
                }
            } catch (SQLException e) {
                throw new DiggoException("Preflight query failed: " + e.getMessage(), e);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------
    // SQL helpers
    // ------------------------------------------------------------------

    /**
     * Resolves the new {@code ImagePath} for a content row whose audio file is about to move.
     * Returns the path to write to the DB, or {@code null} whenever the row should be left untouched:
     *
     * <ul>
     *   <li>No {@code ImagePath} is recorded — nothing travels.</li>
     *   <li>The artwork is not a sibling of the audio (see
     *       {@link ArtworkSidecar#isSiblingOf}) — the picture stays where it is.</li>
     * </ul>
     *
     * <p>Otherwise the artwork is placed beside the target, keeping its extension.
     */
    private static Path siblingImagePathForTarget(Connection conn, MoveOperation op) throws SQLException {
        String current = selectImagePath(conn, op.uuid());
        if (current == null || current.isBlank()) {
            return null;
        }
        Path image = Path.of(current);
        if (!ArtworkSidecar.isSiblingOf(image, op.source())) {
            return null;
        }
        return ArtworkSidecar.besideWithSameExtension(op.target(), image);
    }

    private static String selectImagePath(Connection conn, String uuid) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT ImagePath FROM djmdContent WHERE UUID = ?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static int selectRbLocalUsn(Connection conn, String uuid) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "SELECT rb_local_usn FROM djmdContent WHERE UUID = ?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row yields 0 rather than an error.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Updates the renamed path (and the co-moved artwork path, when {@code newImagePath} is
     * non-null — see {@link #siblingImagePathForTarget}) and bumps {@code rb_local_usn} on a
     * single {@code djmdContent} row. The caller (executor) controls the surrounding txn.
     */
    private static void updateContent(
        Connection conn, String uuid, String newFolderPath, String newFileName, int newUsn, Path newImagePath)
        throws SQLException {
        // ImagePath is written only when artwork travels with the audio; otherwise the column is
        // left as it is.
        if (newImagePath != null) {
            try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdContent SET FolderPath=?, FileNameL=?, FileNameS=?, ImagePath=?, rb_local_usn=? "
                    + "WHERE UUID=?")) {
                ps.setString(1, newFolderPath);
                ps.setString(2, newFileName);
                ps.setString(3, newFileName);
                // The image path is stored in NFC form, while FolderPath here is written as given.
                ps.setString(4, PathSanitizer.nfc(newImagePath.toString()));
                ps.setInt(5, newUsn);
                ps.setString(6, uuid);
                ps.executeUpdate();
            }
            return;
        }
        try (PreparedStatement ps = conn.prepareStatement(
            "UPDATE djmdContent SET FolderPath=?, FileNameL=?, FileNameS=?, rb_local_usn=? WHERE UUID=?")) {
            ps.setString(1, newFolderPath);
            ps.setString(2, newFileName);
            ps.setString(3, newFileName);
            ps.setInt(4, newUsn);
            ps.setString(5, uuid);
            ps.executeUpdate();
        }
    }
}
