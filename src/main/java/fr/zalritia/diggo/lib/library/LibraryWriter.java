package fr.zalritia.diggo.lib.library;

import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyProgress;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;
import fr.zalritia.diggo.lib.enrich.TrackEnrichDecision;
import fr.zalritia.diggo.lib.merge.MergeReport;
import fr.zalritia.diggo.lib.metadata.AutoPurgeReport;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.TrackPatch;
import fr.zalritia.diggo.lib.metadata.TrackPatchResult;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.ProposalMergeSaveResult;
import fr.zalritia.diggo.lib.write.TrackDeleteReport;
import fr.zalritia.diggo.lib.write.TrackInfixResult;
import fr.zalritia.diggo.lib.write.apply.MoveApplyProgress;
import fr.zalritia.diggo.lib.write.apply.MoveReport;
import fr.zalritia.diggo.lib.write.apply.UndoReport;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Mutating boundary of the track library: tags, file moves, playlist mutations,
 * merges, artwork.
 */
public interface LibraryWriter {

    /** Applies metadata decisions to one track. */
    AutoPurgeReport applyMetadata(String trackId, List<MetadataDecision> decisions);

    /** Same as {@link #applyMetadata(String, List)}, wrapped as a written outcome. */
    default MetadataApplyResult applyMetadataWithOutcome(String trackId, List<MetadataDecision> decisions) {
        // Always reports the outcome as written; a backend that can skip or defer a write must
        // override this.
        return MetadataApplyResult.written(applyMetadata(trackId, decisions));
    }

    /** Applies a track patch; unsupported unless a backend overrides it. */
    default TrackPatchResult applyTrackPatch(TrackPatch patch) {
        // Callers must be ready for UnsupportedOperationException unless the backend overrides
        // this.
        throw new UnsupportedOperationException("applyTrackPatch is not supported by this backend");
    }

    /** Applies a pre-built move plan. */
    MoveReport applyRename(MovePlan plan);

    /**
     * Chunked apply: same semantics as {@link #applyRename(MovePlan)}, reporting
     * progress. The default implementation bridges to
     * {@link #applyRename(MovePlan)} as a single chunk.
     */
    default MoveReport applyRename(MovePlan plan, int batchSize,
                                   Consumer<MoveApplyProgress> progress) {
        // batchSize and progress are ignored here: the whole plan runs in one call and no progress
        // events are emitted.
        return applyRename(plan);
    }

    /**
     * Reverses the moves recorded in a report returned by applyRename.
     */
    UndoReport undoRename(MoveReport report);

    /** Merges duplicate tracks. */
    MergeReport mergeDuplicates(DuplicateMergeRequest request);

    /** Applies a structural playlist mutation. */
    PlaylistMutationResult applyPlaylistMutation(PlaylistMutation mutation);

    /** Sets (or replaces) a track's cover artwork from raw image bytes. */
    void assignArtwork(String trackId, byte[] imageBytes);

    /** Removes a track's cover artwork. */
    void clearArtwork(String trackId);

    /** Marks a vanished audio file as deleted. */
    void deleteTrack(String trackId, Path libraryPath);

    /** Removes a track from the library; unsupported unless a backend overrides it. */
    default TrackDeleteReport removeTrackFromLibrary(String trackId) {
        // Throws by default, so callers must expect UnsupportedOperationException from backends
        // that do not override it.
        throw new UnsupportedOperationException("removeTrackFromLibrary is not supported by this library");
    }

    /**
     * Applies a staged merge: the metadata decisions, an optionally user-picked cover,
     * and an optional infix-rename.
     *
     * @param fallbackTemplates alternative naming templates
     */
    ProposalMergeSaveResult applyProposalMerge(
            Track track,
            List<MetadataDecision> decisions,
            byte[] coverImage,
            NamingTemplate infixTemplate,
            Path infixRootPath,
            List<NamingTemplate> fallbackTemplates);

    /** Prepares and applies a single-track infix-rename. */
    TrackInfixResult applyTrackInfixRename(String trackId, NamingTemplate template,
                                           Path rootPathOverride);

    /** Applies per-track enrichment decisions. */
    void applyEnrichDecisions(List<TrackEnrichDecision> decisions);

    /**
     * Imports downloaded audio into this library.
     *
     * @param pathsByTrackId output path per Track.id, provided by the caller
     */
    ImportApplyReport importDownloadedTracks(ImportPlan plan, Map<String, Path> pathsByTrackId,
                                             Consumer<ImportApplyProgress> progress);

    /** Replaces a track's audio source. */
    void replaceTrackAudio(String trackId, Path newSource, TrackEnrichment enrichment, Path oldAudioForLog);
}
