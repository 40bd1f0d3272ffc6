/*
 * Saves one track in three stages: metadata decisions go to tags and the database, optional
 * artwork bytes are assigned to the track, and the track is then re-read and moved by a
 * single-track move plan. Artwork and rename problems are collected as warnings in the returned
 * result instead of being thrown. If any stage throws, the catch block restores the ID3 backup
 * taken before the artwork write and the tag snapshot from the metadata step, then rethrows. Only
 * these file-side writes are undone by this method.
 */
package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.enrich.id3.Id3Backup;
import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.MovePlanner;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.ProposalMergeSaveResult;
import fr.zalritia.diggo.lib.write.SkipReason;
import fr.zalritia.diggo.lib.write.SkippedTrack;
import fr.zalritia.diggo.lib.write.apply.AppliedMove;
import fr.zalritia.diggo.lib.write.apply.ApplyFailure;
import fr.zalritia.diggo.lib.write.apply.MoveReport;
import fr.zalritia.diggo.lib.write.apply.PlanDriftException;
import fr.zalritia.diggo.library.rekordbox.artwork.ArtworkWriter;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;
import fr.zalritia.diggo.library.rekordbox.internal.mapper.TrackMapper;
import fr.zalritia.diggo.library.rekordbox.metadata.TagAndDbMetadataWriter;
import fr.zalritia.diggo.library.rekordbox.metadata.TrackMetadataWriter;
import fr.zalritia.diggo.library.rekordbox.write.apply.MovePlanExecutor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies a proposal merge in order: tags + DB metadata, optional embedded artwork, then optional
 * rename/move. Restores tag/ID3 writes when a later step fails.
 */
public final class ProposalMergeApplyService {

    private final TagAndDbMetadataWriter metadataTagWriter;
    private final Id3Writer id3Writer;
    private final ArtworkWriter artworkWriter;

    public ProposalMergeApplyService() {
        this(new TrackMetadataWriter(), new Id3Writer());
    }

    ProposalMergeApplyService(TrackMetadataWriter metadataWriter, Id3Writer id3Writer) {
        // One Id3Writer instance backs the metadata writer, the artwork writer and the backup and
        // restore calls, so every file write and its restore go through the same writer.
        this.metadataTagWriter = new TagAndDbMetadataWriter(id3Writer, metadataWriter);
        this.id3Writer = id3Writer;
        this.artworkWriter = new ArtworkWriter(id3Writer);
    }

    public ProposalMergeSaveResult apply(
            WriteSession session,
            Track trackBefore,
            List<MetadataDecision> metadataDecisions,
            byte[] artworkBytes,
            NamingTemplate namingTemplate,
            Path renameRoot,
            List<NamingTemplate> inPlaceFallbacks
    ) throws IOException, SQLException {
        List<String> warnings = new ArrayList<>();
        boolean metadataApplied = false;
        boolean artworkApplied = false;
        boolean renameApplied = false;
        Path newFilePath = trackBefore.filePath();
        // These stay null until their step runs; the catch block uses null to tell which file
        // writes need undoing.
        TagAndDbMetadataWriter.Applied tagsAndDb = null;
        Id3Backup id3Backup = null;

        try {
            // An empty decision list skips tag and DB writes entirely, leaving metadataApplied
            // false and tagsAndDb null.
            if (!metadataDecisions.isEmpty()) {
                tagsAndDb = metadataTagWriter.apply(session, trackBefore.id(), trackBefore.filePath(), metadataDecisions);
                metadataApplied = true;
            }

            Path audioPath = trackBefore.filePath();
            // Artwork needs non-empty bytes, an existing audio file and a track accepted by
            // canAssignArtwork; if any check fails, artwork is skipped without a warning.
            if (artworkBytes != null && artworkBytes.length > 0 && audioPath != null && Files.exists(audioPath)
                    && ArtworkLoader.canAssignArtwork(trackBefore)) {
                try {
                    if (ArtworkLoader.supportsEmbeddedArtwork(trackBefore)) {
                        try {
                            // A failed backup is ignored and the artwork is still written, but
                            // id3Backup then stays null, so a later failure cannot restore the
                            // file's tags from it.
                            id3Backup = id3Writer.backup(audioPath);
                        } catch (IOException | RuntimeException ignored) {
                        }
                    }
                    artworkWriter.assign(session.connection(), session.dbPath(), trackBefore, artworkBytes);
                    artworkApplied = true;
                } catch (IOException | SQLException ex) {
                    warnings.add("Artwork not written: " + ex.getMessage());
                } catch (RuntimeException ex) {
                    // Artwork is optional: report it and carry on.
                    warnings.add("Artwork not written: " + ex.getMessage());
                }
            }

            // Re-reads the row so planning sees the track as the metadata step left it, for
            // example an updated title feeding the naming template.
            Track trackForRename = loadTrack(session.connection(), trackBefore.id());
            // Uses the reloaded path as the result path, so it is still correct when no move
            // happens.
            newFilePath = trackForRename.filePath();

            MovePlan plan = MovePlanner.plan(List.of(trackForRename), namingTemplate, renameRoot, inPlaceFallbacks);
            // A collision skips the rename. An empty move list means the track is either already
            // at its target, which stays silent, or skipped with a reason that becomes a warning.
            // Otherwise the move is executed.
            if (!plan.isClean()) {
                warnings.add("Rename skipped: target path collision.");
            } else if (plan.moves().isEmpty()) {
                if (!plan.skipped().isEmpty()) {
                    // Only one track was planned, so only the first skip entry is read.
                    SkippedTrack skip = plan.skipped().get(0);
                    if (skip.reason() != SkipReason.ALREADY_AT_TARGET) {
                        warnings.add("Rename skipped: " + skip.reason()
                                + (skip.detail() != null ? " (" + skip.detail() + ")" : ""));
                    }
                }
            } else {
                try {
                    MoveReport report = MovePlanExecutor.apply(plan, session, 10);
                    // Only a full success replaces newFilePath with the move target; a failure
                    // reports the first failure's message and keeps the reloaded path.
                    if (report.isFullSuccess()) {
                        renameApplied = true;
                        newFilePath = report.applied().get(0).target();
                    } else {
                        warnings.add("Rename failed: " + report.failed().getFirst().message());
                    }
                } catch (PlanDriftException e) {
                    warnings.add("Rename skipped: " + e.getMessage());
                }
            }

            return new ProposalMergeSaveResult(
                    metadataApplied,
                    artworkApplied,
                    renameApplied,
                    newFilePath,
                    List.copyOf(warnings)
            );
        } catch (IOException | SQLException | RuntimeException ex) {
            // Undoes the artwork's ID3 changes first, then the metadata tags. A restore
            // IOException is attached as suppressed so the original exception is the one rethrown.
            if (id3Backup != null) {
                try {
                    id3Writer.restore(id3Backup);
                } catch (IOException restoreEx) {
                    ex.addSuppressed(restoreEx);
                }
            }
            if (tagsAndDb != null) {
                tagsAndDb.restoreTags();
            }
            throw ex;
        }
    }

    /**
     * A missing row throws SQLException, which apply treats like any other failure, triggering the
     * restores.
     */
    private Track loadTrack(Connection conn, String trackId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(TrackMapper.SELECT_BY_ID)) {
            ps.setString(1, trackId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Track not found: " + trackId);
                }
                return TrackMapper.map(rs);
            }
        }
    }
}
