package fr.zalritia.diggo.library.rekordbox.metadata;

import fr.zalritia.diggo.lib.enrich.id3.Id3Backup;
import fr.zalritia.diggo.lib.enrich.id3.Id3FieldMapping;
import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;
import fr.zalritia.diggo.lib.enrich.id3.TagValues;
import fr.zalritia.diggo.lib.metadata.AutoPurgeReport;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.metadata.OrphanPurgePolicyHolder;
import fr.zalritia.diggo.lib.metadata.ReleasedRefs;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;
import fr.zalritia.diggo.library.rekordbox.write.OrphanAutoPurger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
 * Metadata write step that updates both the audio file's tags and the database.
 * <ul>
 *   <li>the <b>tag step</b> backs the audio file up and writes the mapped tag fields — unless
 *       no decision maps to a tag field, the file does not exist or its format has no tag
 *       support;</li>
 *   <li>the <b>DB step</b> writes the decisions to {@code djmdContent}, then auto-purges the
 *       released artist/album/genre/label entities according to the orphan purge policy.</li>
 * </ul>
 * <p>
 * Apply order is <b>tags first, then DB</b>: a failure on either side restores the tags
 * from the backup taken before the tag write.
 * </p>
 */
public final class TagAndDbMetadataWriter {

    private static final Logger log = LoggerFactory.getLogger(TagAndDbMetadataWriter.class);

    /**
     * What the tag step did.
     */
    public enum TagOutcome {
        /** The mapped fields were written to the file's tags. */
        WRITTEN,
        /** No decision maps to a tag field (e.g. only RATING): the file is untouched. */
        NO_TAG_FIELDS,
        /** No path was given or the file does not exist: skipped. */
        NO_FILE,
        /** The file's format has no tag support: skipped. */
        UNSUPPORTED_FORMAT
    }

    /**
     * Writes the mapped fields into {@code audioPath}; replaceable so tag failures can be
     * injected.
     */
    @FunctionalInterface
    interface TagFieldWriter {
        void write(Path audioPath, Map<FieldKey, String> fields) throws IOException;
    }

    private final Id3Writer id3Writer;
    private final TrackMetadataWriter metadataWriter;
    private final TagFieldWriter tagFieldWriter;

    public TagAndDbMetadataWriter() {
        this(new Id3Writer(), new TrackMetadataWriter());
    }

    public TagAndDbMetadataWriter(Id3Writer id3Writer, TrackMetadataWriter metadataWriter) {
        this(id3Writer, metadataWriter, id3Writer::writeFields);
    }

    TagAndDbMetadataWriter(Id3Writer id3Writer, TrackMetadataWriter metadataWriter, TagFieldWriter tagFieldWriter) {
        this.id3Writer = id3Writer;
        this.metadataWriter = metadataWriter;
        this.tagFieldWriter = tagFieldWriter;
    }

    /**
     * Applies the decisions on both sides and reports what was purged and how the tag step
     * went. The {@link Applied} keeps the tag backup so the tag write can be undone later;
     * that is a no-op when the tag step did not write.
     *
     * @throws IOException  the tag step failed; the tags were restored from the backup
     * @throws SQLException the DB step failed; the tags were restored from the backup
     */
    public Applied apply(WriteSession session, String trackId, Path audioPath, List<MetadataDecision> decisions)
            throws IOException, SQLException {
        // Reject TAKE_FROM_REMOVED before any side is touched, so an unsupported decision never
        // leaves a half-applied edit; tagValue would otherwise throw only after the backup.
        for (MetadataDecision md : decisions) {
            if (md.resolution() == MetadataDecision.Resolution.TAKE_FROM_REMOVED) {
                throw new IllegalArgumentException("Resolution.TAKE_FROM_REMOVED is not supported by TagAndDbMetadataWriter");
            }
        }

        // Tag step first (see class documentation for the ordering contract)
        Map<FieldKey, String> fields = tagFields(decisions);
        // Checked in order: an empty field map wins over a missing file, so a RATING-only edit on
        // a missing path reports NO_TAG_FIELDS, not NO_FILE.
        TagOutcome outcome = outcomeOf(fields, audioPath);
        if (outcome != TagOutcome.WRITTEN) {
            log.debug("Tag step skipped for track {}: {}", trackId, outcome);
        }
        // Stays null on every skipped outcome, which makes restoreQuietly and Applied.restoreTags
        // no-ops for that edit.
        Id3Backup backup = null;
        if (outcome == TagOutcome.WRITTEN) {
            // Backup before the tag write
            backup = id3Writer.backup(audioPath);
            try {
                tagFieldWriter.write(audioPath, fields);
            } catch (IOException e) {
                restoreQuietly(backup);
                throw e;
            } catch (RuntimeException e) {
                // Unchecked failures also restore the backup and are reported as IOException
                restoreQuietly(backup);
                // Wrapping keeps the declared contract: callers only see IOException from the tag
                // step, with the original failure kept as the cause.
                throw new IOException("Tag write failed: " + e.getMessage(), e);
            }
        }

        // The DB step runs only after a successful tag write; a tag failure has already thrown, so
        // the database is never updated over a failed file write.
        try {
            // A failed DB step must not leave the audio file with modified tags
            AutoPurgeReport purged = dbStep(session.connection(), trackId, decisions);
            // The backup travels with the receipt so the tag write can still be undone after a
            // successful return.
            return new Applied(purged, outcome, id3Writer, backup);
        } catch (SQLException | RuntimeException e) {
            // Rethrown unchanged after the restore; a failing restore is only logged, so the DB
            // error is what the caller sees.
            restoreQuietly(backup);
            throw e;
        }
    }

    /**
     * DB-only variant: writes the decisions to the database and auto-purges the released
     * refs; the audio file is not touched.
     */
    public AutoPurgeReport applyDbOnly(WriteSession session, String trackId,
                                       List<MetadataDecision> decisions) throws SQLException {
        for (MetadataDecision md : decisions) {
            if (md.resolution() == MetadataDecision.Resolution.TAKE_FROM_REMOVED) {
                throw new IllegalArgumentException("Resolution.TAKE_FROM_REMOVED is not supported by TagAndDbMetadataWriter");
            }
        }
        // The same validation as apply, but no backup is taken because the file is never touched.
        return dbStep(session.connection(), trackId, decisions);
    }

    /**
     * {@code metadataWriter.apply} → auto-purge of the released refs.
     */
    private AutoPurgeReport dbStep(Connection conn, String trackId, List<MetadataDecision> decisions)
            throws SQLException {
        ReleasedRefs released = metadataWriter.apply(conn, trackId, decisions);
        // The policy is read at each call, so a change to the holder applies to the next edit
        // without rebuilding this writer.
        return new OrphanAutoPurger().purge(conn, released, OrphanPurgePolicyHolder.get());
    }

    // Tags-only step: the audio file's tags are the only store written. RATING has no tag
    // counterpart and is never written.

    /**
     * Outcome of {@link #applyTagsOnly}: the metadata written into the file plus the fields
     * that were not saved.
     */
    public record TagsOnly(TagOutcome outcome,
                           Map<MetadataField, String> savedValues,
                           List<MetadataField> notSaved) {
        /** The write path's feedback shape: the file is the only half. */
        public MetadataApplyResult toResult() {
            // The saved list follows the insertion order of savedValues, that is the order of the
            // decisions.
            return MetadataApplyResult.fileOnly(List.copyOf(savedValues.keySet()), notSaved);
        }
    }

    /**
     * Writes the decisions into the file's tags and reports the fields split. RATING
     * decisions are skipped. Tag failures propagate with the restore-quietly contract of
     * {@link #apply}.
     */
    public TagsOnly applyTagsOnly(Path audioPath, List<MetadataDecision> decisions) throws IOException {
        for (MetadataDecision md : decisions) {
            if (md.resolution() == MetadataDecision.Resolution.TAKE_FROM_REMOVED) {
                throw new IllegalArgumentException("Resolution.TAKE_FROM_REMOVED is not supported by TagAndDbMetadataWriter");
            }
        }
        // Duplicate fields collapse onto one FieldKey, and the last decision for a field wins.
        Map<FieldKey, String> fields = tagFields(decisions); // RATING absent by construction
        TagOutcome outcome = outcomeOf(fields, audioPath);
        if (outcome == TagOutcome.WRITTEN) {
            Id3Backup backup = id3Writer.backup(audioPath);
            try {
                tagFieldWriter.write(audioPath, fields);
            } catch (IOException e) {
                restoreQuietly(backup);
                throw e;
            } catch (RuntimeException e) {
                restoreQuietly(backup); // unchecked failures: see apply()
                throw new IOException("Tag write failed: " + e.getMessage(), e);
            }
        }
        // A skipped tag step (no file / unsupported format) leaves every field unsaved, so
        // the UI never claims a save that did not happen. Each field lands in exactly one list.
        Map<MetadataField, String> saved = new LinkedHashMap<>();
        List<MetadataField> notSaved = new ArrayList<>();
        for (MetadataDecision md : decisions) {
            MetadataField field = md.field();
            // A skipped tag step puts every field in notSaved, not only RATING; contains() keeps
            // duplicate decisions from listing a field twice.
            if (field == MetadataField.RATING || outcome != TagOutcome.WRITTEN) {
                if (!notSaved.contains(field)) notSaved.add(field);
            } else {
                // put() overwrites, so with duplicate decisions the reported value matches the
                // last one, as in tagFields.
                saved.put(field, tagValue(md));
            }
        }
        return new TagsOnly(outcome, saved, notSaved);
    }

    /**
     * Decisions → tag fields, RATING excluded (it has no file counterpart). Null = delete,
     * same convention as the DB step.
     */
    static Map<FieldKey, String> tagFields(List<MetadataDecision> decisions) {
        Map<FieldKey, String> fields = new LinkedHashMap<>();
        for (MetadataDecision md : decisions) {
            if (md.field() == MetadataField.RATING) continue;
            // A null value is stored as a map entry, not dropped, so a DELETE still counts toward
            // a non-empty map and reaches the writer as a removal.
            fields.put(Id3FieldMapping.forField(md.field()), tagValue(md));
        }
        return fields;
    }

    /**
     * The single value-resolution rule shared by the mixed and tags-only steps: DELETE →
     * null, CUSTOM → the normalized custom value. Anything else is rejected.
     */
    private static String tagValue(MetadataDecision md) {
        if (md.resolution() == MetadataDecision.Resolution.DELETE) {
            return null;
        }
        if (md.resolution() == MetadataDecision.Resolution.CUSTOM) {
            return TagValues.normalize(md.field(), md.customValue());
        }
        // Not reachable from the public entry points, which reject TAKE_FROM_REMOVED first.
        throw new IllegalArgumentException("Unsupported resolution for tags: " + md.resolution());
    }

    private static TagOutcome outcomeOf(Map<FieldKey, String> fields, Path audioPath) {
        if (fields.isEmpty()) {
            return TagOutcome.NO_TAG_FIELDS;
        }
        // A directory or dangling path counts as NO_FILE, so backup() is only called on a regular
        // file.
        if (audioPath == null || !Files.isRegularFile(audioPath)) {
            return TagOutcome.NO_FILE;
        }
        if (!Id3Writer.supportsTags(audioPath)) {
            return TagOutcome.UNSUPPORTED_FORMAT;
        }
        return TagOutcome.WRITTEN;
    }

    /**
     * Failures are swallowed so the error that triggered the restore is the one propagated.
     */
    private void restoreQuietly(Id3Backup backup) {
        if (backup == null) {
            return;
        }
        try {
            id3Writer.restore(backup);
        } catch (IOException | RuntimeException e) {
            log.error("Could not restore tags of {} after a failed metadata edit", backup.filePath(), e);
        }
    }

    /**
     * Receipt of one applied edit: what the DB auto-purge dropped, what the tag step did,
     * and the means to undo the tag write afterwards. {@link #restoreTags()} rewrites the
     * audio file's tags from the backup at most once.
     */
    public static final class Applied {
        private final AutoPurgeReport purged;
        private final TagOutcome tagOutcome;
        private final Id3Writer id3Writer;
        private final Id3Backup backup;
        /**
         * Not synchronized: the at-most-once guarantee holds for calls from a single thread.
         */
        private boolean restored;

        Applied(AutoPurgeReport purged, TagOutcome tagOutcome, Id3Writer id3Writer, Id3Backup backup) {
            this.purged = purged;
            this.tagOutcome = tagOutcome;
            this.id3Writer = id3Writer;
            this.backup = backup;
        }

        public AutoPurgeReport purged() {
            return purged;
        }

        public TagOutcome tagOutcome() {
            return tagOutcome;
        }

        /**
         * Rewrites the audio file's tags from the backup. A no-op when the tag step did
         * not write (nothing was changed) and after the first call.
         */
        public void restoreTags() {
            if (backup == null || restored) {
                return;
            }
            // Set before the restore, so a failed restore is not retried by a later call.
            restored = true;
            try {
                id3Writer.restore(backup);
            } catch (IOException | RuntimeException e) {
                log.error("Could not restore tags of {} after a failed metadata edit", backup.filePath(), e);
            }
        }
    }
}
