/*
 * Applies one track's enrich decision: backs up and rewrites the audio file's tags when the file
 * exists, then updates the database through TrackMetadataWriter and purges references that update
 * released. apply checkpoints the session per track and logs at info level; applyWithoutCheckpoint
 * leaves the checkpoint to the caller and records each tag backup in uncommittedId3Backups. That
 * list is instance state shared across batch calls and grows until restoreUncommittedId3 restores
 * and empties it, which also happens automatically when a batch call hits a database error.
 */
package fr.zalritia.diggo.library.rekordbox.enrich;

import fr.zalritia.diggo.lib.enrich.EnrichedTrack;
import fr.zalritia.diggo.lib.enrich.TrackEnrichDecision;
import fr.zalritia.diggo.lib.enrich.id3.Id3Backup;
import fr.zalritia.diggo.lib.enrich.id3.Id3FieldMapping;
import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.OrphanPurgePolicyHolder;
import fr.zalritia.diggo.lib.metadata.ReleasedRefs;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;
import fr.zalritia.diggo.library.rekordbox.metadata.TrackMetadataWriter;
import fr.zalritia.diggo.library.rekordbox.write.OrphanAutoPurger;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.tag.FieldKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies enrich logic to a Rekordbox track,
 * updating both the DB and the ID3 tags of the audio file.
 */
public final class EnrichApplier {
  private static final Logger log = LoggerFactory.getLogger(EnrichApplier.class);

  private final Id3Writer id3Writer;
  private final TrackMetadataWriter metadataWriter;
  /**
   * Tag backups for files rewritten since the caller's last checkpoint, in write order.
   */
  private final List<Id3Backup> uncommittedId3Backups = new ArrayList<>();

  public EnrichApplier() {
    this(new Id3Writer(), new TrackMetadataWriter());
  }

  public EnrichApplier(Id3Writer id3Writer) {
    this(id3Writer, new TrackMetadataWriter());
  }

  EnrichApplier(Id3Writer id3Writer, TrackMetadataWriter metadataWriter) {
    this.id3Writer = id3Writer;
    this.metadataWriter = metadataWriter;
  }

  /**
   * Applies enrich decisions without committing the batch checkpoint.
   * Callers should call {@link WriteSession#checkpoint()} once for the batch and call
   * {@link #restoreUncommittedId3()} if the batch must roll back before the commit.
   */
  public EnrichedTrack applyWithoutCheckpoint(TrackEnrichDecision decision, WriteSession session)
      throws IOException {
    return applyInternal(decision, session, false);
  }

  /** Restores ID3 files updated after the last DB checkpoint when a lot batch must roll back. */
  public void restoreUncommittedId3() {
    // Restoring newest first means that if one file was rewritten twice in a batch, its earliest
    // backup is applied last, leaving the pre-batch tags.
    for (int i = uncommittedId3Backups.size() - 1; i >= 0; i--) {
      restoreQuietly(uncommittedId3Backups.get(i), "uncommitted lot track");
    }
    uncommittedId3Backups.clear();
  }

  /**
   * Applies enrich decisions: writes ID3 tags and updates the DB.
   * Checkpoints the write session itself.
   */
  public EnrichedTrack apply(TrackEnrichDecision decision, WriteSession session)
      throws IOException {
    long startedNanos = System.nanoTime();
    // Elapsed time here includes the session checkpoint done inside applyInternal.
    EnrichedTrack result = applyInternal(decision, session, true);
    long elapsedMs = (System.nanoTime() - startedNanos) / 1_000_000;
    DiggoLog.info(
        log,
        DiggoLog.Kind.ENRICH,
        "Enrich applied: {} field(s) on track {} in {}",
        result.updatedFields().size(),
        result.trackId(),
        DurationFormat.formatElapsed(elapsedMs));
    return result;
  }

  private EnrichedTrack applyInternal(
      TrackEnrichDecision decision, WriteSession session, boolean checkpoint) throws IOException {
    long startedNanos = System.nanoTime();

    Track track = decision.track();
    Id3Backup backup = null;

    // 1. Backup + write ID3 (only if file exists on disk)
    if (track.filePath() != null && Files.exists(track.filePath())) {
      backup = id3Writer.backup(track.filePath());
      Map<FieldKey, String> id3Fields = buildId3Fields(decision.metadataDecisions());
      id3Writer.write(track.filePath(), id3Fields, decision.artworkBytes());
    }

    // 2. Update DB
    try {
      Connection conn = session.connection();
      List<String> updatedFields = new ArrayList<>();

      // The writer reports which references the update released; the purger removes orphans
      // according to the current global policy.
      ReleasedRefs released = metadataWriter.apply(conn, track.id(), decision.metadataDecisions());
      new OrphanAutoPurger().purge(conn, released, OrphanPurgePolicyHolder.get());
      // Every decision is reported as updated, including resolutions that buildId3Fields skips.
      for (MetadataDecision md : decision.metadataDecisions()) {
        updatedFields.add(md.field().displayName());
      }

      // 3. Checkpoint the session (single-track enrich path)
      if (checkpoint) {
        session.checkpoint();
      } else if (backup != null) {
        uncommittedId3Backups.add(backup);
      }

      // Batch mode logs at debug only, because apply already logs each single-track enrich at
      // info.
      if (!checkpoint && log.isDebugEnabled()) {
        long elapsedMs = (System.nanoTime() - startedNanos) / 1_000_000;
        log.debug(
            "Enrich applied: {} field(s) on track {} in {}",
            updatedFields.size(),
            track.id(),
            DurationFormat.formatElapsed(elapsedMs));
      }

      return new EnrichedTrack(track.id(), track.title(), List.copyOf(updatedFields));
    } catch (SQLException e) {
      // Rollback ID3 if DB failed
      restoreQuietly(backup, track.id());
      if (!checkpoint) {
        restoreUncommittedId3();
      }
      throw new IOException("DB update failed for track " + track.id() + ": " + e.getMessage(), e);
    }
  }

  private void restoreQuietly(Id3Backup backup, String trackLabel) {
    // A null backup means no file was touched for this track.
    if (backup == null) {
      return;
    }
    try {
      id3Writer.restore(backup);
    } catch (IOException restoreEx) {
      // Restore errors are logged and swallowed so the caller still receives the original database
      // failure.
      log.error(
          "Failed to restore ID3 tags after DB failure for track {}: {}",
          trackLabel,
          restoreEx.getMessage());
    }
  }

  private Map<FieldKey, String> buildId3Fields(
      List<MetadataDecision> decisions) {
    // Insertion order follows the decisions; two decisions mapped to the same key leave the later
    // value.
    Map<FieldKey, String> fields = new LinkedHashMap<>();
    for (MetadataDecision md : decisions) {
      FieldKey fk = Id3FieldMapping.forField(md.field());
      switch (md.resolution()) {
        // A null value marks the mapped tag for deletion, while any other resolution adds nothing
        // and leaves that tag unchanged in the file.
        case CUSTOM -> fields.put(fk, md.customValue());
        case DELETE -> fields.put(fk, null);
        default -> {}
      }
    }
    return fields;
  }
}
