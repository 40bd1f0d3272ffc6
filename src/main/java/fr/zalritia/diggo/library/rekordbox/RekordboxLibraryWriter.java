/*
 * Applies library edits to a Rekordbox master.db: single-track metadata, batch track patches,
 * renames and their undo, duplicate merges, playlist mutations, artwork, enrichment, deletions,
 * audio replacement and imports of downloaded tracks. The usual sequence is to check a write right
 * with WriteGates, resolve tracks through a short-lived RekordboxLibrary, open a WriteSession on
 * dbPath with the backup manager, hand the work to a specialised writer, commit, and then report
 * the written title ids back to WriteGates. When the title right is missing, metadata and
 * proposal-merge saves rewrite only the audio file tags and journal them as pending file edits. In
 * the metadata, batch-patch and enrichment paths, tag rewrites made before the commit are reverted
 * when the commit throws.
 */
package fr.zalritia.diggo.library.rekordbox;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.enrich.TrackEnrichDecision;
import fr.zalritia.diggo.lib.enrich.id3.TagValues;
import fr.zalritia.diggo.lib.internal.safety.BackupManager;
import fr.zalritia.diggo.lib.library.DuplicateMergeRequest;
import fr.zalritia.diggo.lib.library.LibraryWriter;
import fr.zalritia.diggo.lib.library.PlaylistMutation;
import fr.zalritia.diggo.lib.library.PlaylistMutationResult;
import fr.zalritia.diggo.lib.library.WriteGates;
import fr.zalritia.diggo.lib.library.WriteKind;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.merge.MergeReport;
import fr.zalritia.diggo.lib.merge.TrackMergeDecision;
import fr.zalritia.diggo.lib.metadata.AutoPurgeReport;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.pending.PendingFileEdits;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.ProposalMergeSaveResult;
import fr.zalritia.diggo.lib.write.TrackDeleteReport;
import fr.zalritia.diggo.lib.write.TrackInfixResult;
import fr.zalritia.diggo.lib.write.apply.MoveApplyProgress;
import fr.zalritia.diggo.lib.write.apply.MoveReport;
import fr.zalritia.diggo.lib.write.apply.UndoReport;
import fr.zalritia.diggo.library.rekordbox.artwork.ArtworkUndo;
import fr.zalritia.diggo.library.rekordbox.artwork.ArtworkWriter;
import fr.zalritia.diggo.library.rekordbox.enrich.EnrichApplier;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;
import fr.zalritia.diggo.library.rekordbox.metadata.TagAndDbMetadataWriter;
import fr.zalritia.diggo.library.rekordbox.write.ProposalMergeApplyService;
import fr.zalritia.diggo.library.rekordbox.write.RekordboxContentInserter;
import fr.zalritia.diggo.library.rekordbox.write.RekordboxTrackInfixRename;
import fr.zalritia.diggo.library.rekordbox.write.TrackAudioReplacer;
import fr.zalritia.diggo.library.rekordbox.write.TrackDeleter;
import fr.zalritia.diggo.library.rekordbox.write.apply.MovePlanExecutor;
import fr.zalritia.diggo.library.rekordbox.write.apply.MovePlanReverter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a Rekordbox master.db. Database mutations go through a {@link WriteSession}; without the
 * title write right, metadata edits are saved in the audio file tags only.
 */
public final class RekordboxLibraryWriter implements LibraryWriter {

  private static final Logger log = LoggerFactory.getLogger(RekordboxLibraryWriter.class);
  /**
   * Location of master.db; every WriteSession and RekordboxLibrary this writer opens is opened on
   * this path.
   */
  private final Path dbPath;
  /**
   * Handed to every WriteSession.open call made by this writer.
   */
  private final BackupManager backupManager;
  /**
   * Default trash directory, used by mergeDuplicates, deleteTrack and replaceTrackAudio when the
   * caller passes none; it may be null, in which case deleteTrack removes the track through
   * deleteWithoutCommit instead of trashing it.
   */
  private final Path trashDir;

  /**
   * Supplies the TagAndDbMetadataWriter used by applyTrackPatch's batch; applyMetadataWithOutcome
   * and applyFileOnly construct their own instance instead of calling this supplier.
   */
  private final java.util.function.Supplier<TagAndDbMetadataWriter> metadataWriterFactory;

  /**
   * Package-visible seam supplying the artwork writer used by {@link #applyTrackPatch}; production
   * keeps the real {@link ArtworkWriter}.
   */
  java.util.function.Supplier<ArtworkWriter> artworkWriterFactory = ArtworkWriter::new;

  /**
   * No-op hook invoked inside {@link #applyTrackPatch}'s transaction just before {@code
   * session.commit()}.
   */
  java.lang.Runnable beforePatchCommit = () -> {
    // no-op by default
  };

  /**
   * Public entry point; it wires in the real TagAndDbMetadataWriter constructor as the metadata
   * writer factory.
   */
  public RekordboxLibraryWriter(Path dbPath, BackupManager backupManager, Path trashDir) {
    this(dbPath, backupManager, trashDir, TagAndDbMetadataWriter::new);
  }

  /** Package-visible constructor injecting the metadata writer factory. */
  RekordboxLibraryWriter(
      Path dbPath,
      BackupManager backupManager,
      Path trashDir,
      java.util.function.Supplier<TagAndDbMetadataWriter> metadataWriterFactory) {
    this.dbPath = dbPath;
    this.backupManager = backupManager;
    this.trashDir = trashDir;
    this.metadataWriterFactory = metadataWriterFactory;
  }

  @Override
  public AutoPurgeReport applyMetadata(String trackId, List<MetadataDecision> decisions) {
    // Keeps only the purge report from the fuller outcome, dropping the file-only saved and
    // not-saved details.
    return applyMetadataWithOutcome(trackId, decisions).purged();
  }

  @Override
  public MetadataApplyResult applyMetadataWithOutcome(
      String trackId, List<MetadataDecision> decisions) {
    // An empty decision list returns before the track is looked up or any gate is checked, so an
    // unknown track id is not reported on this path.
    if (decisions.isEmpty()) {
      return MetadataApplyResult.written(AutoPurgeReport.empty());
    }
    // Resolved through its own RekordboxLibrary before any write session exists; an unknown id
    // throws DiggoException and nothing is written.
    Track track = requireTrack(trackId);
    // Without the title write right, the edit is saved in the audio file tags only, never in the
    // Rekordbox database.
    if (!WriteGates.current().permits(fr.zalritia.diggo.lib.library.WriteKind.TITLE, List.of(trackId))) {
      return applyFileOnly(trackId, track, decisions);
    }
    // Reached only when the title right covers this track id.
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      TagAndDbMetadataWriter.Applied applied =
          new TagAndDbMetadataWriter().apply(session, opaque(trackId), track.filePath(), decisions);
      // The file tags were already rewritten above; if the commit fails, put the previous values
      // back in the files so tags and database stay consistent.
      try {
        session.commit();
      } catch (RuntimeException e) {
        applied.restoreTags();
        throw e;
      }
      // The title was written to Rekordbox, so confirm it and drop any resolved file-tag edits.
      fr.zalritia.diggo.lib.library.WriteGates.written(fr.zalritia.diggo.lib.library.WriteKind.TITLE, java.util.List.of(trackId));
      // The database now holds these values, so any pending file-edit entry for each decided field
      // of this track is removed from the journal.
      decisions.forEach(d -> PendingFileEdits.current().remove(trackId, d.field()));
      return MetadataApplyResult.written(applied.purged());
    } catch (SQLException | IOException e) {
      // Checked SQL and I/O failures from opening the session or writing are wrapped; a
      // RuntimeException from the commit is rethrown as is after the tags are restored.
      throw new DiggoException("applyMetadata failed for " + trackId, e);
    }
  }

  /**
   * File-only save: rewrite the embedded tags and record the saved values as pending file edits,
   * without touching Rekordbox.
   */
  private MetadataApplyResult applyFileOnly(
      String trackId, Track track, List<MetadataDecision> decisions) {
    try {
      // Rewrites only the file's embedded tags and returns which fields were saved and which could
      // not be.
      TagAndDbMetadataWriter.TagsOnly tags =
          new TagAndDbMetadataWriter().applyTagsOnly(track.filePath(), decisions);
      // Record each saved value against the track's current value.
      java.time.Instant now = java.time.Instant.now();
      PendingFileEdits journal = PendingFileEdits.current();
      // Each saved field is journaled with the track's current value as the old value and one
      // shared timestamp, so all entries from this save carry the same time.
      tags.savedValues().forEach(
          (field, value) ->
              journal.record(trackId, field, TagValues.fromTrack(field, track), value, now));
      DiggoLog.info(
          log,
          DiggoLog.Kind.LIBRARY,
          "Metadata edit of track {} saved in the file tags only (Rekordbox not written): saved {}, not saved {}",
          trackId,
          tags.savedValues().keySet(),
          tags.notSaved());
      // The result carries the saved and not-saved field sets rather than a database purge report.
      return tags.toResult();
    } catch (IOException e) {
      throw new DiggoException("applyMetadata (file only) failed for " + trackId, e);
    }
  }

  @Override
  public fr.zalritia.diggo.lib.metadata.TrackPatchResult applyTrackPatch(
      fr.zalritia.diggo.lib.metadata.TrackPatch patch) {
    // Start time for the elapsed duration reported in the final log line.
    long startedNanos = System.nanoTime();
    // An empty patch returns an ok result with zero updates before any gate is checked or any
    // track is read.
    if (patch.isEmpty()) {
      return fr.zalritia.diggo.lib.metadata.TrackPatchResult.ok(
          0, List.of(), List.of());
    }
    // Playlist-membership edits need the FREE write right.
    if (patch.touchesPlaylists()) {
      // Checked before any track is resolved, with no title ids passed, so a patch that touches
      // playlists goes no further without this right.
      fr.zalritia.diggo.lib.library.WriteGates.require(
          fr.zalritia.diggo.lib.library.WriteKind.FREE, java.util.List.of());
    }
    // Resolve every track up front; a missing id is a caller error, not a conflict.
    Map<String, Track> tracks = new LinkedHashMap<>();
    // One read connection resolves every id; the LinkedHashMap keeps batch order, and a repeated
    // id maps to a single entry.
    try (RekordboxLibrary lib = RekordboxLibrary.open(dbPath)) {
      for (String id : patch.ids()) {
        tracks.put(
            id,
            lib.trackById(opaque(id))
                .orElseThrow(() -> new DiggoException("Track not found: " + id)));
      }
    }
    // All-or-nothing conflict scan: the whole batch lands or none does.
    List<fr.zalritia.diggo.lib.metadata.TrackPatchResult.Conflict> conflicts = new ArrayList<>();
    // For each field the caller states the value it last saw per track. Both sides go through
    // nfcBlankToEmpty, so null against "  " is not a conflict, and a decomposed "é" (e plus
    // combining accent) matches the composed form.
    for (Map.Entry<fr.zalritia.diggo.lib.metadata.MetadataField, Map<String, String>> byField :
        patch.expected().entrySet()) {
      fr.zalritia.diggo.lib.metadata.MetadataField field = byField.getKey();
      for (Map.Entry<String, String> e : byField.getValue().entrySet()) {
        Track t = tracks.get(e.getKey());
        // Expectations for ids outside the patch ids are skipped rather than reported, since
        // tracks holds only the patch ids.
        if (t == null) {
          continue;
        }
        String actual = nfcBlankToEmpty(field.displayValue(t));
        String expected = nfcBlankToEmpty(e.getValue());
        if (!actual.equals(expected)) {
          conflicts.add(
              new fr.zalritia.diggo.lib.metadata.TrackPatchResult.Conflict(
                  field, e.getKey(), expected, actual));
        }
      }
    }
    List<fr.zalritia.diggo.lib.metadata.TrackPatchResult.ArtworkConflict> artworkConflicts =
        new ArrayList<>();
    fr.zalritia.diggo.lib.metadata.ArtworkEdit edit = patch.artwork();
    // Artwork expectations are checked only when the patch carries an artwork edit.
    if (edit != null) {
      for (Map.Entry<String, String> e : patch.expectedArtwork().entrySet()) {
        Track t = tracks.get(e.getKey());
        if (t == null) {
          continue;
        }
        // Compared as the artwork path string; a track without artwork compares as empty, so a
        // blank expectation matches it.
        String actual =
            nfcBlankToEmpty(t.artworkPath() == null ? null : t.artworkPath().toString());
        String expected = nfcBlankToEmpty(e.getValue());
        if (!actual.equals(expected)) {
          artworkConflicts.add(
              new fr.zalritia.diggo.lib.metadata.TrackPatchResult.ArtworkConflict(
                  e.getKey(), expected, actual));
        }
      }
    }
    // Any conflict returns before the image is converted or any session is opened, so a refused
    // patch writes neither tags nor database.
    if (!conflicts.isEmpty() || !artworkConflicts.isEmpty()) {
      log.debug(
          "Track patch refused: {} conflict(s), {} artwork conflict(s), nothing written",
          conflicts.size(),
          artworkConflicts.size());
      return fr.zalritia.diggo.lib.metadata.TrackPatchResult.conflicts(conflicts, artworkConflicts);
    }
    // The cover bytes are prepared once so a bad image fails before anything is written. The
    // tag/DB writes and the playlist-membership edits share one master.db transaction; on a
    // failure the rewritten file tags and staged covers are restored.
    byte[] square = null;
    // A clear needs no image; square stays null and is read only on the assign branches below.
    if (edit != null && !edit.isClear()) {
      try {
        // A bad image fails here with DiggoException, before any tag or database write.
        square = fr.zalritia.diggo.lib.artwork.CoverImage.toSquareJpeg(edit.image());
      } catch (IOException e) {
        throw new DiggoException("Invalid artwork image", e);
      }
    }
    // NFC-normalise custom values before anything is written.
    List<MetadataDecision> decisions = nfcDecisions(patch.decisions());
    // Partition by licence: an id is written to Rekordbox only if the accumulated permitted set
    // (in batch order) still satisfies the write right; the rest save in the file tags only.
    List<String> permitted = new ArrayList<>();
    List<String> fileOnly = new ArrayList<>();
    // When touchesTitles is false both lists stay empty, so neither the per-track loop inside the
    // session nor the file-only loop runs, and updated then counts every patch id.
    if (patch.touchesTitles()) {
      if (WriteGates.current()
          .permits(WriteKind.TITLE, patch.ids())) { // common case: one check for the batch
        permitted.addAll(patch.ids());
      } else {
        // Each check passes the ids accepted so far plus the candidate. If the gate allowed at
        // most two titles, ids A, B, C would give A and B permitted and C file-only.
        for (String id : patch.ids()) { // greedy against the accumulated set
          List<String> candidate = new ArrayList<>(permitted);
          candidate.add(id);
          if (WriteGates.current()
              .permits(WriteKind.TITLE, candidate)) {
            permitted.add(id);
          } else {
            fileOnly.add(id);
          }
        }
      }
    }
    log.debug(
        "Track patch partition: {} permitted, {} file-only",
        permitted.size(),
        fileOnly.size());
    // A rating is stored in Rekordbox only, so file-only titles do not get it; report them.
    List<String> ratingSkipped =
        patch.touchedFields().contains(fr.zalritia.diggo.lib.metadata.MetadataField.RATING)
            ? List.copyOf(fileOnly)
            : List.of();
    if (!ratingSkipped.isEmpty()) {
      log.warn(
          "Rating not synchronised for {} file-only title(s): the rating is stored in Rekordbox only",
          ratingSkipped.size());
    }
    // One artwork writer serves both the database partition and the file-only partition of this
    // patch.
    ArtworkWriter artworkWriter = artworkWriterFactory.get();
    int coversSet = 0;
    int coversCleared = 0;
    List<fr.zalritia.diggo.lib.metadata.TrackPatchResult.TagFailure> tagFailures = new ArrayList<>();
    List<fr.zalritia.diggo.lib.metadata.AutoPurgeReport.Purged> purgedItems = new ArrayList<>();
    // Artwork undos are kept apart from rollbacks because they also need commit() once the
    // database write has succeeded.
    List<ArtworkUndo> artworkUndos = new ArrayList<>();
    // One master.db transaction carries the permitted tag/DB edits and the playlist-membership
    // edits; playlist memberships are db-only and stay on it regardless of any grant.
    java.util.Set<String> addIds = new java.util.LinkedHashSet<>();
    // Playlist and track ids are converted to master.db ids once; the LinkedHashSet drops a
    // repeated playlist id while keeping order.
    patch.playlists().add().forEach(id -> addIds.add(opaque(id)));
    java.util.Set<String> removeIds = new java.util.LinkedHashSet<>();
    patch.playlists().remove().forEach(id -> removeIds.add(opaque(id)));
    List<String> opaqueTrackIds = patch.ids().stream().map(RekordboxLibraryWriter::opaque).toList();
    int playlistsAdded = 0;
    int playlistsRemoved = 0;
    // A session opens only when some title is permitted or playlists change; a batch that is
    // entirely file-only never opens master.db for writing.
    if (!permitted.isEmpty() || patch.touchesPlaylists()) {
      // Undo actions are collected in the order the writes happen and replayed newest first, so a
      // track's artwork undo runs before its tag restore.
      List<Runnable> rollbacks = new ArrayList<>();
      TagAndDbMetadataWriter helper = metadataWriterFactory.get();
      try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
        try {
          // Membership edits are applied first, for every patch id, whether or not that id is
          // permitted for title writes.
          if (patch.touchesPlaylists()) {
            fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.DeltaCounts counts =
                fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.applyDelta(
                    session.connection(), opaqueTrackIds, addIds, removeIds);
            playlistsAdded = counts.added();
            playlistsRemoved = counts.removed();
            log.debug("Track patch playlists: +{} / -{} membership(s)", playlistsAdded, playlistsRemoved);
          }
          for (String id : permitted) {
            Track t = tracks.get(id);
            // An artwork-only patch has no decisions, so the tag step is skipped and only the
            // cover is written.
            if (!decisions.isEmpty()) {
              try {
                TagAndDbMetadataWriter.Applied applied =
                    helper.apply(session, opaque(id), t.filePath(), decisions);
                rollbacks.add(applied::restoreTags);
                purgedItems.addAll(applied.purged().purged());
              } catch (java.io.IOException e) {
                log.debug("Tag step failed for track {}: {}", id, e.getMessage());
                tagFailures.add(
                    new fr.zalritia.diggo.lib.metadata.TrackPatchResult.TagFailure(
                        id, t.filePath(), e.getMessage()));
                // Still write the db fields of this track even though its tag step failed.
                purgedItems.addAll(
                    helper.applyDbOnly(session, opaque(id), decisions).purged());
              }
            }
            // Clear or assign goes through the tracked variants, whose undo restores the staged
            // cover state if the batch fails.
            if (edit != null) {
              try {
                ArtworkUndo undo =
                    edit.isClear()
                        ? artworkWriter.clearTracked(
                            session.connection(), session.dbPath(), t)
                        : artworkWriter.assignTracked(
                            session.connection(), session.dbPath(), t, square);
                rollbacks.add(undo::restore);
                artworkUndos.add(undo);
                // The cover reached the database but embedding it in the file failed; it is still
                // counted, and a tag failure is added unless one already exists for this track.
                if (undo.embedFailed()) {
                  addTagFailureOnce(tagFailures, id, t.filePath(), undo.embedFailureMessage());
                }
                if (edit.isClear()) {
                  coversCleared++;
                } else {
                  coversSet++;
                }
              } catch (IOException e) {
                log.debug("Artwork step failed for track {}: {}", id, e.getMessage());
                addTagFailureOnce(tagFailures, id, t.filePath(), e.getMessage());
              }
            }
          }
          // The hook runs inside the try, so an exception it throws triggers the same rollbacks as
          // a failed commit.
          beforePatchCommit.run();
          session.commit();
        } catch (java.sql.SQLException | RuntimeException e) {
          // Reached for SQLException or any RuntimeException, including one from the playlist
          // delta or the hook; per-track IOExceptions were already absorbed above.
          for (int i = rollbacks.size() - 1; i >= 0; i--) {
            rollbacks.get(i).run(); // tag files + the staged cover state
          }
          throw e;
        }
      } catch (java.sql.SQLException e) {
        // Errors are sorted: SQL failures are wrapped, DiggoException and InvalidPlaylistException
        // pass through unchanged, and any other runtime error is wrapped.
        throw new DiggoException("applyTrackPatch failed", e);
      } catch (DiggoException | fr.zalritia.diggo.lib.library.InvalidPlaylistException e) {
        throw e; // already a classified error
      } catch (RuntimeException e) {
        throw new DiggoException("applyTrackPatch failed", e);
      }
      // Reached only after a successful commit; the finally commits the artwork undos even if
      // confirming titles or clearing pending edits throws.
      try {
        if (!permitted.isEmpty()) {
          fr.zalritia.diggo.lib.library.WriteGates.written(
              fr.zalritia.diggo.lib.library.WriteKind.TITLE, permitted);
          for (String id : permitted) {
            decisions.forEach(d -> PendingFileEdits.current().remove(id, d.field()));
          }
        }
      } finally {
        // Only after the DB commit: drop the artwork backups.
        for (ArtworkUndo u : artworkUndos) {
          u.commit();
        }
      }
    }
    // File-only titles save in the file tags only; no Rekordbox transaction is open for this
    // partition.
    for (String id : fileOnly) {
      // This loop runs after the database partition has committed, so an error thrown here leaves
      // that commit in place.
      Track t = tracks.get(id);
      if (!decisions.isEmpty()) {
        try {
          // A DiggoException whose cause is an IOException marks a per-track failure; any other
          // DiggoException propagates and ends the batch.
          applyFileOnly(id, t, decisions);
        } catch (DiggoException e) {
          if (e.getCause() instanceof java.io.IOException io) {
            log.debug("File-only tag step failed for track {}: {}", id, io.getMessage());
            tagFailures.add(
                new fr.zalritia.diggo.lib.metadata.TrackPatchResult.TagFailure(
                    id, t.filePath(), io.getMessage()));
          } else {
            throw e; // not a per-track tag failure
          }
        }
      }
      if (edit != null) {
        try {
          // Writes or removes the cover in the file only; false means the file took no embedded
          // cover change.
          boolean ok =
              edit.isClear() ? artworkWriter.clearEmbeddedOnly(t) : artworkWriter.embedOnly(t, square);
          if (!ok) {
            // No embedded cover could be written or removed.
            addTagFailureOnce(
                tagFailures,
                id,
                t.filePath(),
                edit.isClear()
                    ? "Embedded cover not removed"
                    : "Cover cannot be embedded in this file");
            // Skips the cover count for this track.
            continue;
          }
          if (edit.isClear()) {
            coversCleared++;
          } else {
            coversSet++;
          }
        } catch (IOException | RuntimeException e) {
          // A cover failure never fails the batch.
          addTagFailureOnce(tagFailures, id, t.filePath(), e.getMessage());
        }
      }
    }
    // With titles touched, only permitted ids count: ids A, B, C with C file-only give 2. A
    // playlist-only patch of three ids gives 3.
    int updated = patch.touchesTitles() ? permitted.size() : patch.ids().size();
    DiggoLog.info(
        log,
        DiggoLog.Kind.LIBRARY,
        "Track patch applied: {} track(s) written, {} file-only, {} tag failure(s), fields {}, covers {} set / {} cleared, playlists +{}/-{} in {}",
        updated,
        fileOnly.size(),
        tagFailures.size(),
        patch.touchedFields(),
        coversSet,
        coversCleared,
        playlistsAdded,
        playlistsRemoved,
        fr.zalritia.diggo.lib.util.DurationFormat.formatElapsed(
            (System.nanoTime() - startedNanos) / 1_000_000));
    // Playlist membership counts are attached afterwards through withPlaylistCounts.
    return new fr.zalritia.diggo.lib.metadata.TrackPatchResult(
            updated,
            fileOnly,
            tagFailures,
            List.of(),
            new AutoPurgeReport(purgedItems),
            List.of(),
            ratingSkipped)
        .withPlaylistCounts(playlistsAdded, playlistsRemoved);
  }

  /** A single file-tag failure per track is enough; de-dup the per-op messages. */
  private static void addTagFailureOnce(
      List<fr.zalritia.diggo.lib.metadata.TrackPatchResult.TagFailure> failures,
      String id,
      Path path,
      String message) {
    // Linear scan by track id; the first message recorded for a track is kept, so a later artwork
    // error on a track whose tag step already failed is dropped.
    for (fr.zalritia.diggo.lib.metadata.TrackPatchResult.TagFailure f : failures) {
      if (f.trackId().equals(id)) {
        return;
      }
    }
    failures.add(new fr.zalritia.diggo.lib.metadata.TrackPatchResult.TagFailure(id, path, message));
  }

  /** Blank -> empty; otherwise NFC-normalise. */
  private static String nfcBlankToEmpty(String s) {
    // null, "" and "   " all map to "", so a blank expectation matches an unset field.
    return s == null || s.isBlank() ? "" : java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC);
  }

  /** NFC-normalises a value, keeping null. */
  private static String nfc(String s) {
    return s == null ? null : java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC);
  }

  /** NFC-normalises CUSTOM value decisions; other resolutions pass through untouched. */
  private static List<MetadataDecision> nfcDecisions(List<MetadataDecision> decisions) {
    // A CUSTOM decision is rebuilt with the normalised custom value in both its third and fourth
    // arguments; any other resolution keeps its original object.
    List<MetadataDecision> out = new ArrayList<>(decisions.size());
    for (MetadataDecision d : decisions) {
      if (d.resolution() == MetadataDecision.Resolution.CUSTOM) {
        out.add(
            new MetadataDecision(
                d.field(),
                MetadataDecision.Resolution.CUSTOM,
                nfc(d.customValue()),
                nfc(d.customValue())));
      } else {
        out.add(d);
      }
    }
    return out;
  }

  @Override
  public MoveReport applyRename(MovePlan plan) {
    return applyRename(plan, 100, null); // default batch size, no progress
  }

  @Override
  public MoveReport applyRename(
      MovePlan plan, int batchSize, java.util.function.Consumer<MoveApplyProgress> progress) {
    // A rename is a title edit.
    fr.zalritia.diggo.lib.library.WriteGates.require(fr.zalritia.diggo.lib.library.WriteKind.TITLE,
        plan.moves().stream()
            .map(fr.zalritia.diggo.lib.write.MoveOperation::trackId)
            .toList());
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      // A null progress consumer selects the overload without a callback.
      MoveReport report =
          progress == null
              ? MovePlanExecutor.apply(plan, session, batchSize)
              : MovePlanExecutor.apply(plan, session, batchSize, progress);
      session.commit();
      // Only the moves the executor reports as applied are confirmed, not every planned move.
      fr.zalritia.diggo.lib.library.WriteGates.written(fr.zalritia.diggo.lib.library.WriteKind.TITLE,
          report.applied().stream()
              .map(fr.zalritia.diggo.lib.write.apply.AppliedMove::trackId)
              .toList());
      return report;
    } catch (DiggoException e) {
      throw e;
    } catch (Exception e) {
      throw new DiggoException("applyRename failed", e);
    }
  }

  @Override
  public UndoReport undoRename(MoveReport report) {
    // The right is checked against the ids of the applied moves; unlike applyRename, no
    // WriteGates.written call follows the undo.
    fr.zalritia.diggo.lib.library.WriteGates.require(fr.zalritia.diggo.lib.library.WriteKind.TITLE,
        report.applied().stream()
            .map(fr.zalritia.diggo.lib.write.apply.AppliedMove::trackId)
            .toList());
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      UndoReport undoReport = MovePlanReverter.undo(report, session);
      session.commit();
      return undoReport;
    } catch (DiggoException e) {
      throw e;
    } catch (Exception e) {
      throw new DiggoException("undoRename failed", e);
    }
  }

  @Override
  public MergeReport mergeDuplicates(DuplicateMergeRequest request) {
    // Kept ids are listed once each, in order, so the gate and the later confirmation see the same
    // list.
    List<String> keptIds = keptTitleIds(request);
    fr.zalritia.diggo.lib.library.WriteGates.require(fr.zalritia.diggo.lib.library.WriteKind.TITLE, keptIds);
    // A trash directory in the request takes precedence over the writer's default.
    Path dir = request.trashDir() != null ? request.trashDir() : trashDir;
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      // The merged cover is assigned to the kept track in the same session before the duplicates
      // are merged; it is skipped when the bytes are null or empty or no kept id is given.
      if (request.mergeArtworkJpeg() != null
          && request.mergeArtworkJpeg().length > 0
          && request.keptTrackId() != null) {
        Track kept = requireTrack(request.keptTrackId());
        new ArtworkWriter().assign(session.connection(), session.dbPath(), kept, request.mergeArtworkJpeg());
      }
      MergeReport report =
          fr.zalritia.diggo.library.rekordbox.merge.RekordboxDuplicateMerger.apply(
              request.decisions(), session, dir);
      session.commit();
      fr.zalritia.diggo.lib.library.WriteGates.written(fr.zalritia.diggo.lib.library.WriteKind.TITLE, keptIds);
      return report;
    } catch (Exception e) {
      // Every exception, including a DiggoException raised inside, is wrapped with this message.
      throw new DiggoException("mergeDuplicates failed", e);
    }
  }

  @Override
  public PlaylistMutationResult applyPlaylistMutation(PlaylistMutation mutation) {
    // Every playlist mutation needs the FREE right; no title ids are passed.
    fr.zalritia.diggo.lib.library.WriteGates.require(fr.zalritia.diggo.lib.library.WriteKind.FREE, List.of());
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      Connection conn = session.connection();
      // Each case turns the record's ids into master.db ids and yields the result to report; the
      // single commit below covers whichever case ran.
      PlaylistMutationResult result =
          switch (mutation) {
            case PlaylistMutation.AddTrack(String trackId, String playlistId) ->
                PlaylistMutationResult.added(
                    fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.addTrackToPlaylist(
                        conn, opaque(trackId), opaque(playlistId)));
            case PlaylistMutation.RemoveTrack(String trackId, String playlistId) -> {
              // After removal, emptyClassicInfo reports the playlist if it is now empty so the
              // caller can be told; otherwise nothing is reported.
              String opaquePlaylistId = opaque(playlistId);
              fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.removeTrackFromPlaylist(
                  conn, opaque(trackId), opaquePlaylistId);
              yield fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.emptyClassicInfo(
                      conn, opaquePlaylistId)
                  .map(info -> PlaylistMutationResult.emptied(info.id(), info.name()))
                  .orElseGet(PlaylistMutationResult::none);
            }
            case PlaylistMutation.ReorderTracks(String playlistId, List<String> orderedTrackIds) -> {
              List<String> ids =
                  orderedTrackIds.stream().map(RekordboxLibraryWriter::opaque).toList();
              fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.reorderTracks(
                  conn, opaque(playlistId), ids);
              yield PlaylistMutationResult.none();
            }
            case PlaylistMutation.CreatePlaylist(String name, String parentId) -> {
              // A non-blank parent goes through parentParent, where "root" maps to null; a null or
              // blank parent uses the two-argument createPlaylist.
              String created =
                  parentId != null && !parentId.isBlank()
                      ? fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.createPlaylist(
                          conn, name, parentParent(parentId))
                      : fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.createPlaylist(
                          conn, name);
              yield PlaylistMutationResult.created(created);
            }
            case PlaylistMutation.CreateFolder(String name, String parentId) -> {
              // Same parent handling as playlist creation, except the no-parent branch passes null
              // explicitly to createFolder.
              String created =
                  parentId != null && !parentId.isBlank()
                      ? fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.createFolder(
                          conn, name, parentParent(parentId))
                      : fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.createFolder(
                          conn, name, null);
              yield PlaylistMutationResult.created(created);
            }
            case PlaylistMutation.Rename(String playlistId, String newName) -> {
              fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.rename(
                  conn, opaque(playlistId), newName);
              yield PlaylistMutationResult.none();
            }
            case PlaylistMutation.Move(String playlistId, String newParentId, String beforeId) -> {
              // moveParent maps null, blank or "root" to null; a blank before id also becomes
              // null.
              String parent = moveParent(newParentId);
              String before =
                  beforeId != null && !beforeId.isBlank() ? opaque(beforeId) : null;
              fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.move(
                  conn, opaque(playlistId), parent, before);
              yield PlaylistMutationResult.none();
            }
            case PlaylistMutation.DeletePlaylist(String playlistId) -> {
              fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.deletePlaylist(
                  conn, opaque(playlistId));
              yield PlaylistMutationResult.none();
            }
            // A copy resolves its target parent with the same rules as a move.
            case PlaylistMutation.CopyPlaylist(
                    String sourceId, String targetParentId, String newName) ->
                PlaylistMutationResult.created(
                    fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.copyPlaylist(
                        conn, opaque(sourceId), moveParent(targetParentId), newName));
            case PlaylistMutation.DeleteFolder(String folderId) -> {
              fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.deleteFolderTree(
                  conn, opaque(folderId));
              yield PlaylistMutationResult.none();
            }
          };
      session.commit();
      return result;
    } catch (IllegalArgumentException | DiggoException e) {
      // A caller error or an already classified one: propagate unchanged.
      throw e;
    } catch (SQLException e) {
      throw new DiggoException("applyPlaylistMutation failed", e);
    } catch (Exception e) {
      throw new DiggoException("applyPlaylistMutation failed", e);
    }
  }

  @Override
  public void assignArtwork(String trackId, byte[] jpeg) {
    // The gate and the track lookup both happen before the write session opens.
    fr.zalritia.diggo.lib.library.WriteGates.require(fr.zalritia.diggo.lib.library.WriteKind.TITLE, List.of(trackId));
    Track track = requireTrack(trackId);
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      new ArtworkWriter().assign(session.connection(), session.dbPath(), track, jpeg);
      session.commit();
      fr.zalritia.diggo.lib.library.WriteGates.written(fr.zalritia.diggo.lib.library.WriteKind.TITLE, List.of(trackId));
    } catch (Exception e) {
      // Every exception is wrapped with the track id, including a DiggoException raised inside.
      throw new DiggoException("assignArtwork failed for " + trackId, e);
    }
  }

  @Override
  public void clearArtwork(String trackId) {
    fr.zalritia.diggo.lib.library.WriteGates.require(fr.zalritia.diggo.lib.library.WriteKind.TITLE, List.of(trackId));
    Track track = requireTrack(trackId);
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      // Clearing needs only the connection, unlike assign, which also takes the database path.
      new ArtworkWriter().clear(session.connection(), track);
      session.commit();
      fr.zalritia.diggo.lib.library.WriteGates.written(fr.zalritia.diggo.lib.library.WriteKind.TITLE, List.of(trackId));
    } catch (Exception e) {
      throw new DiggoException("clearArtwork failed for " + trackId, e);
    }
  }

  @Override
  public ProposalMergeSaveResult applyProposalMerge(
      Track trackBefore,
      List<MetadataDecision> metadataDecisions,
      byte[] artworkBytes,
      NamingTemplate namingTemplate,
      Path renameRoot,
      List<NamingTemplate> inPlaceFallbacks) {
    // Without the title write right, the metadata and the embedded cover are saved in the file
    // only; the database is not written and no rename happens.
    if (!fr.zalritia.diggo.lib.library.WriteGates.current()
        .permits(fr.zalritia.diggo.lib.library.WriteKind.TITLE, List.of(trackBefore.id()))) {
      // The file-only fallback writes tags and the embedded cover, never the database, and
      // performs no rename.
      return applyProposalMergeFileOnly(trackBefore, metadataDecisions, artworkBytes);
    }
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      // Metadata, artwork and rename are handed to ProposalMergeApplyService in one session and
      // made durable by the single commit below.
      ProposalMergeSaveResult result =
          new ProposalMergeApplyService()
              .apply(
                  session,
                  trackBefore,
                  metadataDecisions,
                  artworkBytes,
                  namingTemplate,
                  renameRoot,
                  inPlaceFallbacks);
      session.commit();
      fr.zalritia.diggo.lib.library.WriteGates.written(fr.zalritia.diggo.lib.library.WriteKind.TITLE, List.of(trackBefore.id()));
      return result;
    } catch (Exception e) {
      throw new DiggoException("applyProposalMerge failed", e);
    }
  }

  /**
   * File-only downgrade: same metadata decisions and embedded artwork write as the normal apply,
   * with the rename skipped and the Rekordbox database left untouched.
   */
  private ProposalMergeSaveResult applyProposalMergeFileOnly(
      Track trackBefore, List<MetadataDecision> metadataDecisions, byte[] artworkBytes) {
    // Warnings collected here are returned in the result rather than thrown.
    List<String> warnings = new ArrayList<>();
    boolean metadataApplied = false;
    boolean artworkApplied = false;
    List<fr.zalritia.diggo.lib.metadata.MetadataField> savedInFileOnly = List.of();
    List<fr.zalritia.diggo.lib.metadata.MetadataField> notSaved = List.of();
    if (!metadataDecisions.isEmpty()) {
      MetadataApplyResult result = applyFileOnly(trackBefore.id(), trackBefore, metadataDecisions);
      // Counts as applied only when at least one field was saved into the file.
      metadataApplied = !result.savedInFileOnly().isEmpty();
      savedInFileOnly = result.savedInFileOnly();
      notSaved = result.notSaved();
    }
    // Embedding is attempted only with non-empty bytes, an existing file and a format that
    // supports embedded artwork; otherwise artworkApplied stays false and no warning is added.
    if (artworkBytes != null
        && artworkBytes.length > 0
        && trackBefore.filePath() != null
        && java.nio.file.Files.exists(trackBefore.filePath())
        && fr.zalritia.diggo.lib.artwork.ArtworkLoader.supportsEmbeddedArtwork(trackBefore)) {
      try {
        // Embed in the file only; the Rekordbox artwork is not touched.
        artworkApplied = new ArtworkWriter().embedOnly(trackBefore, artworkBytes);
      } catch (IOException | RuntimeException e) {
        warnings.add("Artwork not written: " + e.getMessage());
      }
    }
    // Added every time on this path, whether or not a naming template was supplied.
    warnings.add("Rename skipped: the Rekordbox library is read-only with this licence.");
    // The original file path is returned because no rename happens on this path.
    return new ProposalMergeSaveResult(
        metadataApplied,
        artworkApplied,
        false,
        trackBefore.filePath(),
        warnings,
        false,
        savedInFileOnly,
        notSaved);
  }

  @Override
  public TrackInfixResult applyTrackInfixRename(
      String trackId, NamingTemplate template, Path rootDir) {
    // Gate and track lookup happen before the session opens, so a denied or unknown track writes
    // nothing.
    fr.zalritia.diggo.lib.library.WriteGates.require(fr.zalritia.diggo.lib.library.WriteKind.TITLE, List.of(trackId));
    Track track = requireTrack(trackId);
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      TrackInfixResult result =
          RekordboxTrackInfixRename.apply(session, track, template, rootDir);
      session.commit();
      fr.zalritia.diggo.lib.library.WriteGates.written(fr.zalritia.diggo.lib.library.WriteKind.TITLE, List.of(trackId));
      return result;
    } catch (Exception e) {
      throw new DiggoException("applyTrackInfixRename failed for " + trackId, e);
    }
  }

  @Override
  public void applyEnrichDecisions(List<TrackEnrichDecision> decisions) {
    // Distinct ids keep a track with several decisions from being listed more than once for the
    // gate and the confirmation.
    List<String> enrichedIds = decisions.stream().map(d -> d.track().id()).distinct().toList();
    fr.zalritia.diggo.lib.library.WriteGates.require(fr.zalritia.diggo.lib.library.WriteKind.TITLE, enrichedIds);
    long startedNanos = System.nanoTime();
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      EnrichApplier applier = new EnrichApplier();
      // The inner catch restores the ID3 rewrites before the session closes; the outer catch then
      // wraps whatever was thrown in DiggoException.
      try {
        for (TrackEnrichDecision decision : decisions) {
          // Every decision runs in the shared session and the single commit below covers them all.
          applier.applyWithoutCheckpoint(decision, session);
        }
        session.commit();
        fr.zalritia.diggo.lib.library.WriteGates.written(fr.zalritia.diggo.lib.library.WriteKind.TITLE, enrichedIds);
        long elapsedMs = (System.nanoTime() - startedNanos) / 1_000_000;
        DiggoLog.info(
            log,
            DiggoLog.Kind.ENRICH,
            "Enrich applied: {} track(s) in {}",
            decisions.size(),
            fr.zalritia.diggo.lib.util.DurationFormat.formatElapsed(elapsedMs));
      } catch (Exception e) {
        // Revert the uncommitted ID3 rewrites so tags do not drift.
        applier.restoreUncommittedId3();
        throw e;
      }
    } catch (Exception e) {
      throw new DiggoException("applyEnrichDecisions failed", e);
    }
  }

  @Override
  public void deleteTrack(String trackId, Path trashDir) {
    // Deleting needs the FREE right for this track id.
    fr.zalritia.diggo.lib.library.WriteGates.require(fr.zalritia.diggo.lib.library.WriteKind.FREE, List.of(trackId));
    Track track = requireTrack(trackId);
    Path dest = trashDir != null ? trashDir : this.trashDir;
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      // With a trash directory, TrackDeleter.delete receives the session and no commit is issued
      // here; without one, the track is removed through deleteWithoutCommit and committed here.
      if (dest != null) {
        TrackDeleter.delete(track, session, dest);
      } else {
        TrackDeleter.deleteWithoutCommit(track, session);
        session.commit();
      }
    } catch (Exception e) {
      throw new DiggoException("deleteTrack failed for " + trackId, e);
    }
  }

  @Override
  public TrackDeleteReport removeTrackFromLibrary(String trackId) {
    fr.zalritia.diggo.lib.library.WriteGates.require(fr.zalritia.diggo.lib.library.WriteKind.FREE, List.of(trackId));
    Track track = requireTrack(trackId);
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      // The track is removed from the database without moving its file to a trash directory, and
      // the report comes back from the deleter.
      TrackDeleteReport report = TrackDeleter.deleteWithoutCommit(track, session);
      session.commit();
      return report;
    } catch (DiggoException e) {
      throw e;
    } catch (Exception e) {
      throw new DiggoException("removeTrackFromLibrary failed for " + trackId, e);
    }
  }

  @Override
  public void replaceTrackAudio(
      String trackId,
      Path newAudioFile,
      fr.zalritia.diggo.lib.download.TrackEnrichment enrichment,
      Path trashDir) {
    fr.zalritia.diggo.lib.library.WriteGates.require(fr.zalritia.diggo.lib.library.WriteKind.TITLE, List.of(trackId));
    Track track = requireTrack(trackId);
    // The caller's trash directory wins over the default; it may still be null when neither is
    // set.
    Path dest = trashDir != null ? trashDir : this.trashDir;
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      TrackAudioReplacer.apply(track, newAudioFile, enrichment, dest, session);
      session.commit();
      fr.zalritia.diggo.lib.library.WriteGates.written(fr.zalritia.diggo.lib.library.WriteKind.TITLE, List.of(trackId));
    } catch (DiggoException e) {
      throw e;
    } catch (Exception e) {
      throw new DiggoException("replaceTrackAudio failed for " + trackId, e);
    }
  }

  @Override
  public fr.zalritia.diggo.lib.download.importplan.ImportApplyReport importDownloadedTracks(
      fr.zalritia.diggo.lib.download.importplan.ImportPlan plan,
      Map<String, Path> filesByExternalId,
      java.util.function.Consumer<
              fr.zalritia.diggo.lib.download.importplan.ImportApplyProgress>
          progress) {
    // Only new titles need the title write right; REUSE entries and failed downloads do not.
    // One placeholder id is counted per new title.
    List<String> newTitles = new ArrayList<>();
    // Entries with a non-blank error or the REUSE action are skipped. Actions NEW, REUSE, a NEW
    // whose download failed, and ALREADY_ON_DISK yield new-title-0 and new-title-1. UNRESOLVED
    // entries are still counted here even though they throw later.
    for (fr.zalritia.diggo.lib.download.importplan.ImportEntry e : plan.entries()) {
      boolean failedDownload = e.error() != null && !e.error().isBlank();
      if (!failedDownload && e.action() != fr.zalritia.diggo.lib.download.importplan.ImportAction.REUSE) {
        newTitles.add("new-title-" + newTitles.size());
      }
    }
    if (!newTitles.isEmpty()) {
      fr.zalritia.diggo.lib.library.WriteGates.require(fr.zalritia.diggo.lib.library.WriteKind.TITLE, newTitles);
    }
    // A no-op consumer lets the loop report progress without null checks.
    java.util.function.Consumer<fr.zalritia.diggo.lib.download.importplan.ImportApplyProgress>
        onProgress =
            progress != null ? progress : p -> {
              // no progress requested
            };
    List<fr.zalritia.diggo.lib.download.importplan.ImportEntry> entries = plan.entries();
    // The total counts every entry, failed downloads included, so the index below runs from 1 to
    // that total.
    onProgress.accept(
        fr.zalritia.diggo.lib.download.importplan.ImportApplyProgress.starting(entries.size()));
    List<fr.zalritia.diggo.lib.download.importplan.ImportApplyReport.Imported> imported =
        new ArrayList<>();
    List<fr.zalritia.diggo.lib.download.importplan.ImportApplyReport.Failure> failed =
        new ArrayList<>();
    String playlistId = null;
    String playlistName = null;
    try (WriteSession session = WriteSession.open(dbPath, backupManager)) {
      Connection conn = session.connection();
      // A null or blank name means no playlist is created and imported tracks join none; otherwise
      // UniquePlaylistNames.next derives the name actually used.
      if (plan.playlistName() != null && !plan.playlistName().isBlank()) {
        playlistName =
            fr.zalritia.diggo.library.rekordbox.playlist.UniquePlaylistNames.next(
                conn, plan.playlistName());
        playlistId =
            fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.createPlaylist(
                conn, playlistName);
      }
      String finalPlaylistId = playlistId;
      int index = 0;
      for (fr.zalritia.diggo.lib.download.importplan.ImportEntry entry : entries) {
        index++;
        // A failed download becomes a Failure with its own error and still consumes an index in
        // the progress reports.
        if (entry.error() != null && !entry.error().isBlank()) {
          failed.add(
              new fr.zalritia.diggo.lib.download.importplan.ImportApplyReport.Failure(
                  entry.externalId(), entry.title(), entry.error()));
          onProgress.accept(
              new fr.zalritia.diggo.lib.download.importplan.ImportApplyProgress(
                  index, entries.size(), entry.title(), "download failed", entry.error()));
          continue;
        }
        onProgress.accept(
            new fr.zalritia.diggo.lib.download.importplan.ImportApplyProgress(
                index,
                entries.size(),
                entry.title(),
                entry.action()
                        == fr.zalritia.diggo.lib.download.importplan.ImportAction.REUSE
                    ? "reusing"
                    : "inserting"));
        // Any exception in this block, including the IllegalStateException for unresolved actions,
        // becomes a Failure with its message and the loop goes on; rows written earlier in the
        // session, even for this entry, remain for the commit.
        try {
          String trackId =
              switch (entry.action()) {
                // A reused track keeps its existing id and gets no tag or artwork writes.
                case REUSE -> entry.reuseTrackId();
                case NEW, ALREADY_ON_DISK, NEEDS_CONFIRMATION ->
                    insertNewTrack(conn, entry, filesByExternalId);
                case UNRESOLVED, NEEDS_SOURCE_CONFIRMATION ->
                    throw new IllegalStateException(
                        "Unresolved or source-pending entry must be filtered before import: "
                            + entry.title());
              };
          if (entry.action()
              != fr.zalritia.diggo.lib.download.importplan.ImportAction.REUSE) {
            Path audioPath = filesByExternalId.get(entry.externalId());
            // A local import played in place is the user's original file: leave its tags and
            // artwork untouched.
            if (!isInPlaceLocalImport(entry, audioPath)) {
              applyDownloadedFileTags(audioPath, entry);
              if (entry.enrichment() != null
                  && entry.enrichment().coverArt() != null
                  && entry.enrichment().coverArt().length > 0) {
                onProgress.accept(
                    new fr.zalritia.diggo.lib.download.importplan.ImportApplyProgress(
                        index, entries.size(), entry.title(), "artwork"));
                // Artwork is applied only when the enrichment carries non-empty cover bytes.
                applyDownloadedArtwork(conn, dbPath, trackId, audioPath, entry.enrichment().coverArt());
              }
            }
          }
          // Reused and inserted tracks alike join the import playlist when one was created.
          if (finalPlaylistId != null) {
            fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter.addTrackToPlaylist(
                conn, trackId, finalPlaylistId);
          }
          imported.add(
              new fr.zalritia.diggo.lib.download.importplan.ImportApplyReport.Imported(
                  entry.externalId(), entry.title(), trackId, entry.action()));
        } catch (Exception e) {
          failed.add(
              new fr.zalritia.diggo.lib.download.importplan.ImportApplyReport.Failure(
                  entry.externalId(), entry.title(), e.getMessage()));
        }
      }
      // One commit covers the playlist creation and every successful entry.
      session.commit();
    } catch (Exception e) {
      // Failures outside the per-entry try, such as opening the session, creating the playlist or
      // committing, abort the whole import.
      throw new DiggoException("importDownloadedTracks failed", e);
    }
    // Confirm the title write for the inserted tracks.
    List<String> insertedIds = imported.stream()
        .filter(i -> i.action() != fr.zalritia.diggo.lib.download.importplan.ImportAction.REUSE)
        .map(fr.zalritia.diggo.lib.download.importplan.ImportApplyReport.Imported::trackId)
        .toList();
    // Only inserted ids are confirmed, REUSE entries are excluded, and the confirmation happens
    // after the session has closed.
    if (!insertedIds.isEmpty()) {
      fr.zalritia.diggo.lib.library.WriteGates.written(fr.zalritia.diggo.lib.library.WriteKind.TITLE, insertedIds);
    }
    return new fr.zalritia.diggo.lib.download.importplan.ImportApplyReport(
        playlistId, playlistName, imported, failed);
  }

  private static String insertNewTrack(
      Connection conn,
      fr.zalritia.diggo.lib.download.importplan.ImportEntry entry,
      Map<String, Path> filesByExternalId)
      throws SQLException {
    // A null map or a missing file throws DiggoException, which the import loop records as a
    // Failure for this entry.
    Path filePath = filesByExternalId != null ? filesByExternalId.get(entry.externalId()) : null;
    if (filePath == null) {
      throw new DiggoException("No downloaded file for entry: " + entry.title());
    }
    var enrichment = entry.enrichment();
    // Missing enrichment values default to 0.0 BPM and 0 seconds, and a blank enrichment title
    // falls back to the entry title.
    double bpm =
        enrichment != null && enrichment.bpm() != null
            ? enrichment.bpm().doubleValue()
            : 0.0;
    int durationSeconds =
        enrichment != null && enrichment.durationSeconds() != null
            ? enrichment.durationSeconds().intValue()
            : 0;
    String title =
        enrichment != null && enrichment.title() != null && !enrichment.title().isBlank()
            ? enrichment.title()
            : entry.title();
    String album = enrichment != null ? enrichment.album() : null;
    Integer year = enrichment != null ? enrichment.year() : null;
    Integer bitRateKbps = enrichment != null ? enrichment.bitRateKbps() : null;
    var req =
        new RekordboxContentInserter.InsertRequest(
            title,
            entry.artist(),
            null,
            bpm,
            durationSeconds,
            filePath,
            enrichment != null ? enrichment.comment() : null,
            enrichment != null ? enrichment.key() : null,
            0,
            album,
            year,
            bitRateKbps);
    // Returns the id of the inserted row, which the import loop uses for tags, artwork and
    // playlist membership.
    return RekordboxContentInserter.insert(conn, req);
  }

  /**
   * True when the entry's source is a local path (not http/https) that resolves to the very audio
   * file being imported, i.e. the file is imported in place.
   */
  private static boolean isInPlaceLocalImport(
      fr.zalritia.diggo.lib.download.importplan.ImportEntry entry, Path audioPath) {
    // A missing source item or audio path means the import is not treated as in place.
    if (entry.sourceItem() == null || audioPath == null) {
      return false;
    }
    String source = entry.sourceItem().sourceUrl();
    if (source == null || source.isBlank()) {
      return false;
    }
    // The scheme test ignores case, so "HTTPS:" is also treated as a download.
    if (source.regionMatches(true, 0, "http:", 0, 5)
        || source.regionMatches(true, 0, "https:", 0, 6)) {
      return false; // a download, not an in-place local import
    }
    try {
      // Both sides are made absolute and normalised, so x/../a.mp3 matches a.mp3 in the same
      // working directory.
      return audioPath.toAbsolutePath().normalize().equals(Path.of(source).toAbsolutePath().normalize());
    } catch (RuntimeException e) {
      return false;
    }
  }

  private static void applyDownloadedFileTags(
      Path filePath, fr.zalritia.diggo.lib.download.importplan.ImportEntry entry) {
    // A missing file is skipped silently, without a warning.
    if (filePath == null || !Files.exists(filePath)) {
      return;
    }
    var enrichment = entry.enrichment();
    String title =
        enrichment != null && enrichment.title() != null && !enrichment.title().isBlank()
            ? enrichment.title()
            : entry.title();
    String artist = entry.artist();
    String album = enrichment != null ? enrichment.album() : null;
    Integer year = enrichment != null ? enrichment.year() : null;
    Double bpm = enrichment != null ? enrichment.bpm() : null;
    java.util.Map<org.jaudiotagger.tag.FieldKey, String> fields = new java.util.LinkedHashMap<>();
    // Only non-blank text values are written, and year and BPM only when positive; when nothing
    // qualifies, the writer is not called.
    if (title != null && !title.isBlank()) {
      fields.put(org.jaudiotagger.tag.FieldKey.TITLE, title);
    }
    if (artist != null && !artist.isBlank()) {
      fields.put(org.jaudiotagger.tag.FieldKey.ARTIST, artist);
    }
    if (album != null && !album.isBlank()) {
      fields.put(org.jaudiotagger.tag.FieldKey.ALBUM, album);
    }
    if (year != null && year > 0) {
      fields.put(org.jaudiotagger.tag.FieldKey.YEAR, String.valueOf(year));
    }
    if (bpm != null && bpm > 0) {
      // BPM is rounded to a whole number, so 127.6 becomes "128".
      fields.put(org.jaudiotagger.tag.FieldKey.BPM, String.valueOf((int) Math.round(bpm)));
    }
    if (fields.isEmpty()) {
      return;
    }
    // A tag failure is logged as a warning and never fails the import entry.
    try {
      new fr.zalritia.diggo.lib.enrich.id3.Id3Writer().write(filePath, fields, null);
    } catch (Exception e) {
      log.warn("Could not write ID3 tags for imported file {}: {}", filePath, e.toString());
    }
  }

  private static void applyDownloadedArtwork(
      Connection conn, Path dbPath, String trackId, Path filePath, byte[] coverArt) {
    if (filePath == null) {
      return;
    }
    // The UUID may be null when the lookup finds no row or fails.
    String uuid = lookupUuid(conn, trackId);
    // Only the id, the UUID and the file path are set; the remaining fields are null or zero.
    Track minimal =
        new Track(
            trackId,
            uuid,
            null,
            filePath,
            null,
            null,
            null,
            null,
            0,
            0,
            java.time.Duration.ZERO,
            0,
            0,
            null,
            null,
            null,
            0,
            null);
    // Any artwork failure is logged as a warning so the entry still counts as imported.
    try {
      new fr.zalritia.diggo.library.rekordbox.artwork.ArtworkWriter()
          .assign(conn, dbPath, minimal, coverArt);
    } catch (Exception e) {
      log.warn("Could not apply downloaded artwork for track {}: {}", trackId, e.toString());
    }
  }

  private static String lookupUuid(Connection conn, String trackId) {
    // Returns the UUID of the row with this id and ServiceID 0, or null when no row matches or the
    // query fails.
    try (var ps = conn.prepareStatement("SELECT UUID FROM djmdContent WHERE ID=? AND ServiceID=0")) {
      ps.setString(1, trackId);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return rs.getString(1);
        }
      }
    } catch (SQLException e) {
      log.debug("Could not look up UUID for track {}: {}", trackId, e.toString());
    }
    return null;
  }

  private static List<String> keptTitleIds(DuplicateMergeRequest request) {
    // The kept track comes first, then each decision's keepId once, in order: kept K with
    // decisions keeping K, M and M gives [K, M].
    List<String> ids = new ArrayList<>();
    if (request.keptTrackId() != null) {
      ids.add(request.keptTrackId());
    }
    for (TrackMergeDecision decision : request.decisions()) {
      if (!ids.contains(decision.keepId())) {
        ids.add(decision.keepId());
      }
    }
    return ids;
  }

  private Track requireTrack(String trackId) {
    // Each call opens and closes its own RekordboxLibrary, separate from any write session.
    try (RekordboxLibrary lib = RekordboxLibrary.open(dbPath)) {
      return lib.trackById(opaque(trackId))
          .orElseThrow(() -> new DiggoException("Track not found: " + trackId));
    }
  }

  /** Reduces a Diggo id to the Rekordbox id used in master.db. */
  private static String opaque(String trackId) {
    // Every id sent to master.db or to the playlist writer goes through this conversion.
    return fr.zalritia.diggo.library.rekordbox.RekordboxLibrary.pioneerId(trackId);
  }

  /** Parent mapping for creation: a blank or "root" id means the root (null parent). */
  private static String parentParent(String parentId) {
    // Called only with a non-blank id; a converted id that is blank or equals "root" maps to the
    // root.
    String opaque = opaque(parentId);
    return opaque.isBlank() || "root".equals(opaque)
        ? null
        : opaque;
  }

  /** Parent mapping for moves and copies: a null, blank or "root" id means the root (null). */
  private static String moveParent(String newParentId) {
    // Null and blank are checked before conversion, so opaque is never called with them here.
    if (newParentId == null || newParentId.isBlank()) {
      return null;
    }
    String opaque = opaque(newParentId);
    return "root".equals(opaque)
        ? null
        : opaque;
  }
}
