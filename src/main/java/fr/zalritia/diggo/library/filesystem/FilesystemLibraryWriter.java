/*
 * Writes changes to a filesystem music library made of plain audio files and M3U playlists. Tag
 * edits, cover changes, renames, trash moves and playlist edits each change the files on disk. The
 * track is then re-read through refreshTrack and replaced in the in-memory FilesystemTrackLibrary,
 * so later steps see the values actually stored. Batch operations (applyTrackPatch,
 * mergeDuplicates, applyEnrichDecisions) are built from the single-track methods applyMetadata,
 * assignArtwork and clearArtwork. Renames and merges also repoint playlist entries through
 * M3uPlaylistStore. Checked I/O errors reach callers wrapped in DiggoException with the
 * IOException kept as the cause.
 */
package fr.zalritia.diggo.library.filesystem;

import fr.zalritia.diggo.core.MergeFieldCatalog;
import fr.zalritia.diggo.core.TrackFieldDisplay;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.artwork.ArtworkSidecar;
import fr.zalritia.diggo.lib.artwork.CoverImage;
import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyProgress;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;
import fr.zalritia.diggo.lib.enrich.TrackEnrichDecision;
import fr.zalritia.diggo.lib.enrich.id3.Id3Backup;
import fr.zalritia.diggo.lib.enrich.id3.Id3FieldMapping;
import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;
import fr.zalritia.diggo.lib.library.DuplicateMergeRequest;
import fr.zalritia.diggo.lib.library.InvalidPlaylistException;
import fr.zalritia.diggo.lib.library.LibraryIds;
import fr.zalritia.diggo.lib.library.LibraryWriter;
import fr.zalritia.diggo.lib.library.PlaylistMutation;
import fr.zalritia.diggo.lib.library.PlaylistMutationResult;
import fr.zalritia.diggo.lib.library.WriteGates;
import fr.zalritia.diggo.lib.library.WriteKind;
import fr.zalritia.diggo.lib.merge.MergeFailure;
import fr.zalritia.diggo.lib.merge.MergeReport;
import fr.zalritia.diggo.lib.merge.MergedTrack;
import fr.zalritia.diggo.lib.merge.TrackMergeDecision;
import fr.zalritia.diggo.lib.metadata.ArtworkEdit;
import fr.zalritia.diggo.lib.metadata.AutoPurgeReport;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.metadata.TrackPatch;
import fr.zalritia.diggo.lib.metadata.TrackPatchResult;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.MoveOperation;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.ProposalMergeSaveResult;
import fr.zalritia.diggo.lib.write.TrackDeleteReport;
import fr.zalritia.diggo.lib.write.TrackInfixResult;
import fr.zalritia.diggo.lib.write.TrashNaming;
import fr.zalritia.diggo.lib.write.apply.AppliedMove;
import fr.zalritia.diggo.lib.write.apply.ApplyFailure;
import fr.zalritia.diggo.lib.write.apply.DriftCheck;
import fr.zalritia.diggo.lib.write.apply.DriftEntry;
import fr.zalritia.diggo.lib.write.apply.FileMoveExecutor;
import fr.zalritia.diggo.lib.write.apply.MoveApplyProgress;
import fr.zalritia.diggo.lib.write.apply.MoveReport;
import fr.zalritia.diggo.lib.write.apply.PlanDriftException;
import fr.zalritia.diggo.lib.write.apply.UndoReport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jaudiotagger.tag.FieldKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filesystem implementation of {@link LibraryWriter}: operates on plain audio files and
 * JAudioTagger tags only (no {@code master.db}).
 */
final class FilesystemLibraryWriter implements LibraryWriter {

    private static final Logger log = LoggerFactory.getLogger(FilesystemLibraryWriter.class);

    /**
     * In-memory index of the library's tracks; every write that changes a file replaces the
     * matching record here so reads stay in step with the disk.
     */
    private final FilesystemTrackLibrary library;
    /**
     * Store for the M3U playlists; ids passed to it go through qualify first, except ids it
     * returned itself.
     */
    private final M3uPlaylistStore playlistStore;
    /**
     * Tag reader and writer used for backup, write and restore around every tag or
     * embedded-artwork change.
     */
    private final Id3Writer id3Writer;

    /**
     * Uses a new Id3Writer; the three-argument constructor lets a caller supply its own.
     */
    FilesystemLibraryWriter(FilesystemTrackLibrary library, M3uPlaylistStore playlistStore) {
        this(library, playlistStore, new Id3Writer());
    }

    FilesystemLibraryWriter(FilesystemTrackLibrary library,
                            M3uPlaylistStore playlistStore,
                            Id3Writer id3Writer) {
        this.library = library;
        this.playlistStore = playlistStore;
        this.id3Writer = id3Writer;
    }

    @Override
    public AutoPurgeReport applyMetadata(String trackId, List<MetadataDecision> decisions) {
        Track track = library.requireTrack(trackId);
        Path audio = track.filePath();
        // Insertion order follows the decisions; a later decision for the same field replaces an
        // earlier one, e.g. CUSTOM "A" then DELETE on TITLE leaves TITLE mapped to "".
        Map<FieldKey, String> fields = new LinkedHashMap<>();
        for (MetadataDecision decision : decisions) {
            FieldKey key = Id3FieldMapping.forField(decision.field());
            switch (decision.resolution()) {
                case CUSTOM -> fields.put(key, decision.customValue());
                // Deletion is expressed as an empty string for that tag key.
                case DELETE -> fields.put(key, "");
                // Only a merge has a removed track to copy from; mergeDuplicates converts these
                // decisions to CUSTOM before calling here.
                case TAKE_FROM_REMOVED -> throw new DiggoException(
                        "TAKE_FROM_REMOVED is invalid for single-track metadata write");
                default -> {
                    // any other resolution leaves the tag unchanged
                }
            }
        }
        // When no decision is CUSTOM or DELETE, the file is not opened at all, not even for a
        // backup.
        if (fields.isEmpty()) {
            return AutoPurgeReport.empty();
        }
        try {
            // The backup is taken before any write so the catch below can put the file back as it
            // was.
            Id3Backup backup = id3Writer.backup(audio);
            try {
                // The cover read in the backup is passed back in, so the existing embedded artwork
                // is written back alongside the changed fields.
                id3Writer.write(audio, fields, backup.originalArtworkBytes());
                // Re-reading the file stores the tag values as the file now holds them, not as
                // requested.
                library.replaceTrack(refreshTrack(audio));
            } catch (IOException e) {
                id3Writer.restore(backup);
                // Rethrowing after the restore lets the outer catch wrap it with the track id.
                throw e;
            }
        } catch (IOException e) {
            throw new DiggoException("applyMetadata failed for " + trackId, e);
        }
        return AutoPurgeReport.empty();
    }

    @Override
    public TrackPatchResult applyTrackPatch(TrackPatch patch) {
        if (patch.isEmpty()) {
            // An empty patch is a success with zero tracks updated and no file touched.
            return TrackPatchResult.ok(0, List.of(), List.of());
        }
        // Playlist-membership edits need the FREE write right, checked before any track is read.
        if (patch.touchesPlaylists()) {
            WriteGates.require(WriteKind.FREE, List.of());
        }
        // Every track is resolved up front; an unknown id throws before the conflict scan.
        Map<String, Track> tracks = new LinkedHashMap<>();
        // Keyed by id in first-seen order, so a repeated id is processed once; requireTrack throws
        // for an unknown id.
        for (String id : patch.ids()) {
            tracks.put(id, library.requireTrack(id));
        }
        // All-or-nothing conflict scan: any expected value that no longer matches refuses the
        // whole batch before a file is touched.
        List<TrackPatchResult.Conflict> conflicts = new ArrayList<>();
        for (Map.Entry<MetadataField, Map<String, String>> byField : patch.expected().entrySet()) {
            MetadataField field = byField.getKey();
            for (Map.Entry<String, String> e : byField.getValue().entrySet()) {
                // Expected values for ids that are not in the patch are ignored.
                Track t = tracks.get(e.getKey());
                if (t == null) {
                    continue;
                }
                // Both sides go through the same normalisation; e.g. a stored value of "  " and an
                // expected null both become "", so they match, and a decomposed "é" equals its
                // composed form.
                String actual = nfcBlankToEmpty(field.displayValue(t));
                String expected = nfcBlankToEmpty(e.getValue());
                if (!actual.equals(expected)) {
                    conflicts.add(new TrackPatchResult.Conflict(field, e.getKey(), expected, actual));
                }
            }
        }
        List<TrackPatchResult.ArtworkConflict> artworkConflicts = new ArrayList<>();
        ArtworkEdit edit = patch.artwork();
        // Expected artwork is only compared when the patch carries an artwork edit.
        if (edit != null) {
            for (Map.Entry<String, String> e : patch.expectedArtwork().entrySet()) {
                Track t = tracks.get(e.getKey());
                if (t == null) {
                    continue;
                }
                // A track with no artwork path compares as "", so an expected blank or null path
                // matches it.
                String actual = nfcBlankToEmpty(t.artworkPath() == null ? null : t.artworkPath().toString());
                String expected = nfcBlankToEmpty(e.getValue());
                if (!actual.equals(expected)) {
                    artworkConflicts.add(new TrackPatchResult.ArtworkConflict(e.getKey(), expected, actual));
                }
            }
        }
        if (!conflicts.isEmpty() || !artworkConflicts.isEmpty()) {
            // Returned before any write, so a single stale value leaves every file untouched.
            return TrackPatchResult.conflicts(conflicts, artworkConflicts);
        }
        // The cover is prepared, and every playlist checked, before the first file is written.
        byte[] square = null;
        // The square JPEG is built once and reused for every track; a clear edit needs no image.
        if (edit != null && !edit.isClear()) {
            try {
                // A bad image aborts the whole patch here, still before any file is written.
                square = CoverImage.toSquareJpeg(edit.image());
            } catch (IOException e) {
                throw new DiggoException("Invalid artwork image", e);
            }
        }
        // Both the add and remove sets are checked, so an unknown playlist in either one throws
        // before any tag is written.
        for (Set<String> group : List.of(patch.playlists().add(), patch.playlists().remove())) {
            for (String playlistId : group) {
                if (!playlistStore.exists(qualify(playlistId))) {
                    throw new InvalidPlaylistException("playlist does not exist: " + playlistId);
                }
            }
        }
        List<MetadataDecision> decisions = patch.decisions();
        List<TrackPatchResult.TagFailure> tagFailures = new ArrayList<>();
        for (Map.Entry<String, Track> entry : tracks.entrySet()) {
            String id = entry.getKey();
            try {
                if (!decisions.isEmpty()) {
                    // applyMetadata resolves the track again by id and replaces its library record
                    // after writing.
                    applyMetadata(id, decisions);
                }
                if (edit != null) {
                    if (edit.isClear()) {
                        clearArtwork(id);
                    } else {
                        assignArtwork(id, square);
                    }
                }
            } catch (DiggoException e) {
                // A file that cannot be written is reported for that track and the batch goes on;
                // anything but an I/O cause is not a per-track tag failure.
                if (!(e.getCause() instanceof IOException io)) {
                    // For example, a TAKE_FROM_REMOVED decision throws a DiggoException with no
                    // cause, so it ends the batch here; tracks already written before it stay
                    // written.
                    throw e;
                }
                // The failure records the path the track had when the patch started.
                tagFailures.add(new TrackPatchResult.TagFailure(id, entry.getValue().filePath(), io.getMessage()));
            }
        }
        // Playlist entries are written after the tags, so the #EXTINF lines carry the new values.
        // A track already in a playlist is not added twice, and only members are removed.
        int playlistsAdded = 0;
        int playlistsRemoved = 0;
        try {
            for (String playlistId : patch.playlists().add()) {
                // The member set is a snapshot taken once per playlist, and adding to it also
                // stops the same path being appended twice within this loop.
                Set<Path> members = memberPaths(playlistId);
                for (String id : tracks.keySet()) {
                    // Reading the track from the library rather than from the map picks up the
                    // record that applyMetadata replaced after writing.
                    Track track = library.requireTrack(id);
                    if (members.add(track.filePath().toAbsolutePath().normalize())) {
                        playlistStore.addTrack(qualify(playlistId), track);
                        playlistsAdded++;
                    }
                }
            }
            for (String playlistId : patch.playlists().remove()) {
                Set<Path> members = memberPaths(playlistId);
                for (String id : tracks.keySet()) {
                    Track track = library.requireTrack(id);
                    // Removal from the set both checks membership and stops a second removal of
                    // the same path in this loop.
                    if (members.remove(track.filePath().toAbsolutePath().normalize())) {
                        playlistStore.removeTrack(qualify(playlistId), track);
                        playlistsRemoved++;
                    }
                }
            }
        } catch (IOException e) {
            // A failure here comes after the tags are written and after any playlist edits already
            // made, so those stay in place.
            throw new DiggoException("applyTrackPatch failed to update playlists", e);
        }
        // Only the tracks whose file was written count as updated when titles are touched.
        int updated = patch.touchesTitles() ? tracks.size() - tagFailures.size() : tracks.size();
        log.debug("Track patch applied: {} track(s) written, {} tag failure(s), fields {}, playlists +{}/-{}",
                updated, tagFailures.size(), patch.touchedFields(), playlistsAdded, playlistsRemoved);
        // Reaching this point means the conflict scan found nothing, so the conflict list is
        // empty.
        return TrackPatchResult.ok(updated, List.of(), tagFailures)
                .withPlaylistCounts(playlistsAdded, playlistsRemoved);
    }

    /**
     * Paths are made absolute and normalised so that "a/./b.mp3" and "a/b.mp3" count as the same
     * member.
     */
    private Set<Path> memberPaths(String playlistId) {
        Set<Path> paths = new HashSet<>();
        for (Track t : library.tracksOf(qualify(playlistId))) {
            paths.add(t.filePath().toAbsolutePath().normalize());
        }
        return paths;
    }

    /** Blank becomes empty; anything else is NFC-normalised, so both sides of a check compare alike. */
    private static String nfcBlankToEmpty(String s) {
        return s == null || s.isBlank() ? "" : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    @Override
    public MoveReport applyRename(MovePlan plan) {
        // Uses a batch size of 100 and no progress listener.
        return applyRename(plan, 100, null);
    }

    @Override
    public MoveReport applyRename(MovePlan plan, int batchSize, Consumer<MoveApplyProgress> progress) {
        if (!plan.isClean()) {
            throw new DiggoException("Cannot apply rename plan with collisions");
        }
        // A no-op listener spares every later call a null check.
        Consumer<MoveApplyProgress> onProgress = progress != null ? progress : p -> {};
        Instant startedAt = Instant.now();
        List<MoveOperation> moves = plan.moves();
        onProgress.accept(MoveApplyProgress.checking(moves.size()));
        DriftCheck drift = preflightRename(moves);
        // Any drift entry aborts before a single file is moved.
        if (!drift.isClean()) {
            throw new PlanDriftException(drift);
        }
        List<AppliedMove> applied = new ArrayList<>();
        List<ApplyFailure> failed = new ArrayList<>();
        // Progress is counted from 1, so the last move reports moves.size() of moves.size().
        int index = 0;
        for (MoveOperation op : moves) {
            index++;
            onProgress.accept(new MoveApplyProgress(index, moves.size(), op.source().getFileName().toString(), op.title()));
            try {
                FileMoveExecutor.move(op.source(), op.target());
                // The old record is read after the file move but before replaceTrackId, so its
                // original path is still available for the report.
                Track before = library.requireTrack(op.trackId());
                Track after = refreshTrack(op.target());
                // The entry under the old id is swapped for the record read at the target path.
                library.replaceTrackId(op.trackId(), after);
                try {
                    // Playlists are rewritten after each move so every playlist points at the
                    // file's new location before the next move starts.
                    playlistStore.rewriteAudioPath(op.source(), op.target());
                } catch (IOException e) {
                    throw new DiggoException("Failed to rewrite playlists after rename", e);
                }
                applied.add(new AppliedMove(
                        op.trackId(), op.uuid(), op.source(), op.target(), before.filePath().toString(), 0));
            } catch (Exception e) {
                failed.add(new ApplyFailure(op.trackId(), op.source(), op.target(),
                        ApplyFailure.Phase.FILE_MOVE, e.getMessage()));
                // Any exception, including a playlist rewrite failure after the file already
                // moved, is recorded as a FILE_MOVE failure and ends the loop; remaining moves are
                // not attempted.
                break;
            }
        }
        if (failed.isEmpty()) {
            try {
                // Playlists are relocated only when every move succeeded.
                playlistStore.relocatePlaylistsNearMembers();
            } catch (IOException e) {
                throw new DiggoException("Failed to relocate playlists after rename", e);
            }
        }
        Instant finishedAt = Instant.now();
        // The drift check is reported clean because the preflight above passed.
        return new MoveReport(null, null, null, startedAt, finishedAt, batchSize, applied, failed, DriftCheck.clean(moves.size()));
    }

    @Override
    public UndoReport undoRename(MoveReport report) {
        Instant startedAt = Instant.now();
        List<AppliedMove> reversed = new ArrayList<>(report.applied());
        Collections.reverse(reversed);
        List<AppliedMove> reverted = new ArrayList<>();
        List<ApplyFailure> failed = new ArrayList<>();
        for (AppliedMove move : reversed) {
            try {
                FileMoveExecutor.move(move.target(), move.source());
                Track after = refreshTrack(move.source());
                // The current id is looked up by the file's renamed path, since apply replaced the
                // record under a new one; if no record sits at that path, the id of the freshly
                // read track is used.
                String currentId = library.tracks().stream()
                        .filter(t -> t.filePath().toAbsolutePath().normalize()
                                .equals(move.target().toAbsolutePath().normalize()))
                        .map(Track::id)
                        .findFirst()
                        .orElse(after.id());
                library.replaceTrackId(currentId, after);
                try {
                    playlistStore.rewriteAudioPath(move.target(), move.source());
                } catch (IOException e) {
                    throw new DiggoException("Failed to rewrite playlists after rename undo", e);
                }
                reverted.add(move);
            } catch (Exception e) {
                failed.add(new ApplyFailure(move.trackId(), move.target(), move.source(),
                        ApplyFailure.Phase.FILE_MOVE, e.getMessage()));
                // Later moves in the reversed list are left in place once one revert fails.
                break;
            }
        }
        // The drift count is the number of moves that were applied, not the number reverted.
        return new UndoReport(null, null, null, startedAt, Instant.now(), report.batchSize(), reverted, failed,
                DriftCheck.clean(report.applied().size()));
    }

    @Override
    public MergeReport mergeDuplicates(DuplicateMergeRequest request) {
        // The request's trash folder wins; otherwise the library's default trash folder is used.
        Path trash = request.trashDir() != null ? request.trashDir() : library.trashDir();
        List<MergedTrack> merged = new ArrayList<>();
        List<MergeFailure> failed = new ArrayList<>();
        for (TrackMergeDecision decision : request.decisions()) {
            String keepId = decision.keepId();
            String removeId = decision.removeId();
            try {
                if (!decision.metadataDecisions().isEmpty()) {
                    // applyMetadata has no removed track, so each take-from-removed decision is
                    // handed over as the removed track's value in the form the merge wizard shows
                    // and compares (a rating as its number of stars, which the tag reads back).
                    List<MetadataDecision> resolved = new ArrayList<>();
                    for (MetadataDecision md : decision.metadataDecisions()) {
                        if (md.resolution() != MetadataDecision.Resolution.TAKE_FROM_REMOVED) {
                            resolved.add(md);
                            continue;
                        }
                        String key = MergeFieldCatalog.mergeable().stream()
                                .filter(e -> e.metadataField() == md.field())
                                .findFirst().orElseThrow().key();
                        String value = TrackFieldDisplay.value(decision.preview().removed(), key);
                        // The resolved value is passed as both CUSTOM value arguments.
                        resolved.add(new MetadataDecision(md.field(), MetadataDecision.Resolution.CUSTOM, value, value));
                    }
                    applyMetadata(keepId, resolved);
                }
                // The merged artwork is written only for a pair whose keep id is the request's
                // kept track, and only when bytes are present.
                if (request.mergeArtworkJpeg() != null && request.mergeArtworkJpeg().length > 0
                        && keepId.equals(request.keptTrackId())) {
                    assignArtwork(keepId, request.mergeArtworkJpeg());
                }
                // The removed record is read before removeTrack because its path is needed for the
                // trash move, the playlist rewrite and the report.
                Track removed = library.requireTrack(removeId);
                // This is null when the removed file no longer exists; the record is still dropped
                // and the playlists still rewritten.
                Path movedTo = moveToTrash(removed.filePath(), trash);
                library.removeTrack(removeId);
                // Playlist entries for the removed file now point at the kept file.
                rewritePlaylistsOnMerge(removed.filePath(), library.requireTrack(keepId).filePath());
                merged.add(new MergedTrack(keepId, removeId, removed.filePath(), movedTo, 0, 0, 0));
            } catch (Exception e) {
                // Every failure is reported as FILE_MOVE whatever step raised it, and steps
                // already done for this pair, such as tag writes, stay done.
                failed.add(new MergeFailure(keepId, removeId, MergeFailure.Phase.FILE_MOVE, e.getMessage()));
            }
        }
        return new MergeReport(merged, failed);
    }

    /**
     * Package-private so the playlist repointing step can be called on its own; I/O errors come
     * back as DiggoException.
     */
    void rewritePlaylistsOnMerge(Path removedAudio, Path keptAudio) {
        try {
            playlistStore.rewriteAudioPath(removedAudio, keptAudio);
        } catch (IOException e) {
            throw new DiggoException("Failed to rewrite playlists after merge", e);
        }
    }

    @Override
    public PlaylistMutationResult applyPlaylistMutation(PlaylistMutation mutation) {
        try {
            return switch (mutation) {
                case PlaylistMutation.AddTrack add -> {
                    Track track = library.requireTrack(add.trackId());
                    playlistStore.addTrack(qualify(add.playlistId()), track);
                    // Added is reported as true whenever addTrack returns without throwing.
                    yield PlaylistMutationResult.added(true);
                }
                case PlaylistMutation.RemoveTrack remove -> {
                    Track track = library.requireTrack(remove.trackId());
                    playlistStore.removeTrack(qualify(remove.playlistId()), track);
                    yield PlaylistMutationResult.none();
                }
                case PlaylistMutation.ReorderTracks reorder -> {
                    // Every id must resolve before the store is called, so one unknown id leaves
                    // the order untouched.
                    java.util.List<Track> ordered = reorder.orderedTrackIds().stream()
                            .map(library::requireTrack)
                            .toList();
                    playlistStore.reorderTracks(qualify(reorder.playlistId()), ordered);
                    yield PlaylistMutationResult.none();
                }
                case PlaylistMutation.CreatePlaylist create -> {
                    String created = playlistStore.createPlaylist(create.name(), qualifyOrNull(create.parentId()));
                    yield PlaylistMutationResult.created(created);
                }
                case PlaylistMutation.DeletePlaylist delete -> {
                    playlistStore.deletePlaylist(qualify(delete.playlistId()));
                    yield PlaylistMutationResult.none();
                }
                case PlaylistMutation.CreateFolder create -> {
                    String created = playlistStore.createFolder(create.name(), qualifyOrNull(create.parentId()));
                    yield PlaylistMutationResult.created(created);
                }
                case PlaylistMutation.Rename(String playlistId, String newName) -> {
                    String renamed = playlistStore.rename(qualify(playlistId), newName);
                    // The id returned after the rename is reported as the created id.
                    yield PlaylistMutationResult.created(renamed);
                }
                case PlaylistMutation.Move(String playlistId, String newParentId, String ignoredBeforeId) -> {
                    // The before-id is ignored; only the new parent decides where the playlist
                    // goes.
                    String moved = playlistStore.move(qualify(playlistId), qualifyOrNull(newParentId));
                    yield PlaylistMutationResult.created(moved);
                }
                case PlaylistMutation.CopyPlaylist(String sourceId, String targetParentId, String name) -> {
                    // Source tracks are read before the copy is created. The copy's name is the
                    // given name, else the source's name from the tree including empty playlists,
                    // else "playlist".
                    java.util.List<Track> tracks = library.tracksOf(qualify(sourceId));
                    String copyName = name != null && !name.isBlank()
                            ? name
                            : library.playlistsIncludingEmpty().findById(qualify(sourceId))
                                    .map(PlaylistTreeNode::name)
                                    .orElse("playlist");
                    String created = playlistStore.createPlaylist(copyName, qualifyOrNull(targetParentId));
                    for (Track track : tracks) {
                        // The id returned by createPlaylist is used as is, without going through
                        // qualify.
                        playlistStore.addTrack(created, track);
                    }
                    yield PlaylistMutationResult.created(created);
                }
                case PlaylistMutation.DeleteFolder ignored ->
                        throw new IllegalArgumentException("Deleting a folder is not available on a File System library");
            };
        } catch (IOException e) {
            throw new DiggoException("applyPlaylistMutation failed", e);
        }
    }

    /**
     * Prefixes bare ids with the "filesystem" library through LibraryIds; an id already containing
     * ":" passes through, and null or blank is returned unchanged, e.g. "abc" is qualified while
     * "filesystem:abc" is not.
     */
    private static String qualify(String playlistId) {
        if (playlistId == null || playlistId.isBlank()) {
            return playlistId;
        }
        return playlistId.contains(":")
                ? playlistId
                : LibraryIds.qualify("filesystem", playlistId);
    }

    /**
     * A missing parent becomes "", the value the store receives for create, copy and move when no
     * parent is given.
     */
    private static String qualifyOrNull(String parentId) {
        return parentId == null || parentId.isBlank() ? "" : qualify(parentId);
    }

    @Override
    public void assignArtwork(String trackId, byte[] jpeg) {
        if (jpeg == null || jpeg.length == 0) {
            return;
        }
        Track track = library.requireTrack(trackId);
        Path audio = track.filePath();
        try {
            if (ArtworkLoader.supportsEmbeddedArtwork(audio)) {
                try {
                    Id3Backup backup = id3Writer.backup(audio);
                    try {
                        // An empty field map changes no text tags, only the artwork.
                        id3Writer.write(audio, Map.of(), jpeg);
                    } catch (IOException e) {
                        id3Writer.restore(backup);
                        throw e;
                    }
                    library.replaceTrack(refreshTrack(audio));
                    return;
                } catch (IOException | RuntimeException e) {
                    // Runtime errors are caught too, including a failed re-read after a successful
                    // embed, so the sidecar fallback still runs.
                    log.warn("Embedded artwork failed for {}, using sibling JPEG: {}", track.logLabel(), e.toString());
                }
            }
            Path jpg = ArtworkSidecar.pathBeside(audio);
            ArtworkSidecar.writeJpeg(jpg, jpeg);
            // The sidecar path is set explicitly on the re-read record.
            library.replaceTrack(withArtworkPath(refreshTrack(audio), jpg));
        } catch (IOException e) {
            throw new DiggoException("assignArtwork failed for " + trackId, e);
        }
    }

    @Override
    public void clearArtwork(String trackId) {
        Track track = library.requireTrack(trackId);
        Path audio = track.filePath();
        try {
            // Embedded clearing is skipped for a missing path, an unsupported format or a file
            // that is not on disk.
            if (audio != null && ArtworkLoader.supportsEmbeddedArtwork(audio) && Files.exists(audio)) {
                try {
                    Id3Backup backup = id3Writer.backup(audio);
                    try {
                        // Passing null artwork asks the writer to drop the embedded cover while
                        // leaving text tags as they are.
                        id3Writer.write(audio, Map.of(), null);
                    } catch (IOException e) {
                        id3Writer.restore(backup);
                        throw e;
                    }
                } catch (IOException | RuntimeException e) {
                    log.warn("Could not clear embedded artwork for {}: {}", track.logLabel(), e.toString());
                }
            }
            if (track.artworkPath() != null) {
                Files.deleteIfExists(track.artworkPath());
            }
            if (audio != null) {
                // The default sidecar path is deleted first, then any other sidecar existingBeside
                // still finds, ignoring errors on that second delete.
                Files.deleteIfExists(ArtworkSidecar.pathBeside(audio));
                ArtworkSidecar.existingBeside(audio).ifPresent(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                        // best-effort sibling cleanup
                    }
                });
            }
            library.replaceTrack(withArtworkPath(refreshTrack(audio), null));
        } catch (IOException e) {
            throw new DiggoException("clearArtwork failed for " + trackId, e);
        }
    }

    @Override
    public void deleteTrack(String trackId, Path trashDir) {
        Track track = library.requireTrack(trackId);
        Path dest = trashDir != null ? trashDir : library.trashDir();
        try {
            moveToTrash(track.filePath(), dest);
            library.removeTrack(trackId);
        } catch (IOException e) {
            throw new DiggoException("deleteTrack failed for " + trackId, e);
        }
    }

    @Override
    public TrackDeleteReport removeTrackFromLibrary(String trackId) {
        Track track = library.requireTrack(trackId);
        library.removeTrack(trackId);
        return new TrackDeleteReport(trackId, track.filePath(), null, 0, 0);
    }

    @Override
    public ProposalMergeSaveResult applyProposalMerge(Track trackBefore,
                                                      java.util.List<MetadataDecision> metadataDecisions,
                                                      byte[] artworkBytes,
                                                      NamingTemplate namingTemplate,
                                                      Path renameRoot,
                                                      java.util.List<NamingTemplate> inPlaceFallbacks) {
        // Always throws for this library kind.
        throw new UnsupportedOperationException("Filesystem proposal merge is not implemented yet");
    }

    @Override
    public TrackInfixResult applyTrackInfixRename(String trackId, NamingTemplate template, Path rootDir) {
        throw new UnsupportedOperationException("Filesystem infix rename is not implemented yet");
    }

    @Override
    public ImportApplyReport importDownloadedTracks(
            ImportPlan plan,
            Map<String, Path> filesByExternalId,
            Consumer<ImportApplyProgress> progress) {
        // Always throws for this library kind, as does replaceTrackAudio below.
        throw new UnsupportedOperationException(
                "Download import requires Rekordbox");
    }

    @Override
    public void replaceTrackAudio(String trackId, Path newAudioFile,
                                  TrackEnrichment enrichment,
                                  Path trashDir) {
        throw new UnsupportedOperationException("Deezer replace requires Rekordbox");
    }

    @Override
    public void applyEnrichDecisions(List<TrackEnrichDecision> decisions) {
        if (decisions == null || decisions.isEmpty()) {
            return;
        }
        for (TrackEnrichDecision decision : decisions) {
            if (decision.metadataDecisions() != null && !decision.metadataDecisions().isEmpty()) {
                applyMetadata(decision.track().id(), decision.metadataDecisions());
            }
            if (decision.artworkBytes() != null && decision.artworkBytes().length > 0) {
                assignArtwork(decision.track().id(), decision.artworkBytes());
            }
        }
    }

    /**
     * Produces at most one drift entry per move, checked in this order: record missing, record
     * path differs from the plan's source, source file missing, target file present. E.g. a move
     * whose source is gone and whose target exists reports only SOURCE_MISSING.
     */
    private DriftCheck preflightRename(List<MoveOperation> moves) {
        List<DriftEntry> drift = new ArrayList<>();
        for (MoveOperation op : moves) {
            OptionalTrackState state = trackState(op.trackId(), op.source());
            if (state == OptionalTrackState.MISSING_TRACK) {
                drift.add(new DriftEntry(op.trackId(), op.uuid(), DriftEntry.Kind.ROW_MISSING, op.trackId(), null));
                continue;
            }
            if (state == OptionalTrackState.PATH_MISMATCH) {
                drift.add(new DriftEntry(op.trackId(), op.uuid(), DriftEntry.Kind.FOLDERPATH_CHANGED,
                        op.source().toString(), library.requireTrack(op.trackId()).filePath().toString()));
                continue;
            }
            if (!Files.exists(op.source())) {
                drift.add(new DriftEntry(op.trackId(), op.uuid(), DriftEntry.Kind.SOURCE_MISSING, op.source().toString(), null));
                continue;
            }
            if (Files.exists(op.target())) {
                drift.add(new DriftEntry(op.trackId(), op.uuid(), DriftEntry.Kind.TARGET_EXISTS, op.target().toString(), null));
            }
        }
        // The total is the number of planned moves, whether or not they drifted.
        return new DriftCheck(drift, moves.size());
    }

    private enum OptionalTrackState {
        OK,
        MISSING_TRACK,
        PATH_MISMATCH
    }

    /**
     * A track id absent from the library gives MISSING_TRACK; otherwise the normalised absolute
     * paths decide between OK and PATH_MISMATCH.
     */
    private OptionalTrackState trackState(String trackId, Path expectedSource) {
        return library.trackById(trackId)
                .map(t -> t.filePath().toAbsolutePath().normalize()
                        .equals(expectedSource.toAbsolutePath().normalize()))
                .map(same -> same ? OptionalTrackState.OK : OptionalTrackState.PATH_MISMATCH)
                .orElse(OptionalTrackState.MISSING_TRACK);
    }

    /**
     * Returns null without creating the trash folder when the source is null or not on disk. The
     * target name is made unique inside the trash folder, and ATOMIC_MOVE makes Files.move throw
     * rather than copy when an atomic move is not possible.
     */
    private static Path moveToTrash(Path source, Path trashDir) throws IOException {
        if (source == null || !Files.exists(source)) {
            return null;
        }
        Files.createDirectories(trashDir);
        Path target = TrashNaming.resolveUniqueTarget(trashDir, source.getFileName().toString());
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        return target;
    }

    /**
     * Reads the track again from disk relative to the library root; any exception is wrapped with
     * its original cause, so an underlying IOException still counts as a per-track tag failure in
     * applyTrackPatch.
     */
    private Track refreshTrack(Path audio) {
        try {
            return FilesystemScanner.readTrack(library.root(), audio);
        } catch (Exception e) {
            throw new DiggoException("Failed to refresh track at " + audio, e);
        }
    }

    /**
     * Copies every component of the track and changes only the artwork path, which may be null.
     */
    private static Track withArtworkPath(Track track, Path artworkPath) {
        return new Track(
                track.id(),
                track.uuid(),
                track.title(),
                track.filePath(),
                artworkPath,
                track.artist(),
                track.genre(),
                track.key(),
                track.bpm(),
                track.ratingStars(),
                track.length(),
                track.bitRate(),
                track.sampleRate(),
                track.comment(),
                track.dateAdded(),
                track.album(),
                track.year(),
                track.label(),
                track.fileSize());
    }
}
