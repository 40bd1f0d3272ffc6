package fr.zalritia.diggo.core.tagsync;

import fr.zalritia.diggo.lib.enrich.id3.Id3FieldMapping;
import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;
import fr.zalritia.diggo.lib.enrich.id3.TagValues;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.pending.PendingEdit;
import fr.zalritia.diggo.lib.pending.PendingFileEdits;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import org.jaudiotagger.tag.FieldKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the selected tag differences into the audio files, one track at a time, and journals
 * each written file with the original values of the fields it changed.
 *
 * <p>A track's file is re-read before being written: the differences are computed against its
 * current tags, not the indexed ones. The diff left over is handed back to the caller in the
 * report.
 *
 * <p>Cooperative cancellation: between two tracks only, so a track is never left half-written
 * — when asked to stop, the current track is finished normally and the run stops at the next
 * boundary; the journal then already holds the previous files.
 */
public final class TagSyncWriter {

    private static final Logger log = LoggerFactory.getLogger(TagSyncWriter.class);

    private final TagFileIo io;

    /**
     * The outcome of a synchronization run.
     *
     * @param tracksWritten       files actually modified
     * @param fieldsWritten       tag fields changed across these files
     * @param skipped             tracks that needed no write (no selected difference left, file
     *                            gone or not taggable anymore)
     * @param failed              tracks whose file failed to read or write
     * @param cancelled           the run stopped at the user's request before going through
     *                            every queued track
     * @param remainingByTrack    the differences still found, per track id: after the write for
     *                            written tracks, the whole diff for tracks with no selected
     *                            difference to write
     */
    public record Report(int tracksWritten, int fieldsWritten, int skipped, int failed,
                         boolean cancelled, Map<String, List<FieldDiff>> remainingByTrack) {
    }

    private static final class Tally {
        int tracksWritten;
        int fieldsWritten;
        int skipped;
        int failed;
        final Map<String, List<FieldDiff>> remainingByTrack = new LinkedHashMap<>();
    }

    public TagSyncWriter(TagFileIo io) {
        this.io = io;
    }

    /**
     * @param trackLookup resolves a track id against the persisted collection now
     * @param selection   track id → tag fields to write, the user's ticks of the preview
     * @param journal     begun here
     * @param cancelled   cooperative cancellation, probed between two tracks
     * @param remaining   tracks left to go through after the current one, for the counter
     */
    public Report write(Function<String, Optional<Track>> trackLookup,
                        Map<String, Set<MetadataField>> selection,
                        TagSyncJournal journal,
                        BooleanSupplier cancelled,
                        IntConsumer remaining) {
        // The journal is begun even when the selection is empty or the run is cancelled before the
        // first track, so a run always leaves a begun journal behind.
        journal.begin();
        Tally t = new Tally();
        boolean cancelledRun = false;
        // The counter counts every selected track, skipped or written; a cancelled run stops
        // reporting it without reaching zero.
        int left = selection.size();
        for (Map.Entry<String, Set<MetadataField>> entry : selection.entrySet()) {
            // Probed before each track and never inside one, so a track that has started is always
            // finished.
            if (cancelled.getAsBoolean()) {
                cancelledRun = true;
                break;
            }
            String id = entry.getKey();
            Optional<Track> current = trackLookup.apply(id);
            // A track gone from the collection, without a path, no longer a regular file or not
            // taggable counts as skipped, not failed, and leaves no entry in the remaining
            // differences.
            if (current.isEmpty() || !isEligible(current.get())) {
                t.skipped++;
            } else {
                writeTrack(id, current.get(), entry.getValue(), journal, t);
            }
            // Decremented after the track whatever its outcome, so the value reported is the
            // number of tracks still to go.
            left--;
            remaining.accept(left);
        }
        return new Report(t.tracksWritten, t.fieldsWritten, t.skipped, t.failed, cancelledRun,
                t.remainingByTrack);
    }

    private void writeTrack(String id, Track track, Set<MetadataField> selected,
                            TagSyncJournal journal, Tally t) {
        Path file = track.filePath();
        Map<FieldKey, String> fileFields;
        try {
            // The file is re-read here so the diff reflects its tags now, not the values indexed
            // earlier; a read failure counts the track as failed and writes nothing.
            fileFields = io.read(file);
        } catch (IOException | RuntimeException e) {
            t.failed++;
            log.warn("Tag write failed for track {} ({}): {}", id, file, e.getMessage());
            return;
        }
        List<FieldDiff> diffs = TagComparator.compare(track, fileFields);
        // Fields with a pending edit queued for this track are left to that edit.
        Set<MetadataField> waitingFields = PendingFileEdits.current().of(id).stream()
                .map(PendingEdit::field)
                .collect(Collectors.toSet());
        // A difference is written only if the user ticked its field and no pending edit waits on
        // that field.
        List<FieldDiff> toWrite = diffs.stream()
                .filter(d -> selected.contains(d.field()))
                .filter(d -> !waitingFields.contains(d.field()))
                .toList();
        if (toWrite.isEmpty()) {
            t.skipped++;
            // No selected difference left: the whole leftover is what this track still shows.
            t.remainingByTrack.put(id, diffs);
            log.debug("No selected tag difference to write for track {} ({})", id, file);
            return;
        }
        // Insertion order keeps the write order and the journal's originals in the order of the
        // diff.
        Map<FieldKey, String> values = new LinkedHashMap<>();
        Map<FieldKey, String> originals = new LinkedHashMap<>();
        for (FieldDiff d : toWrite) {
            FieldKey key = Id3FieldMapping.forField(d.field());
            values.put(key, TagValues.fromTrack(d.field(), track));
            // The original may be null when the file lacks the field; the journal and the restore
            // carry that null as is.
            originals.put(key, fileFields.get(key));
        }
        try {
            io.write(file, values);
        } catch (IOException | RuntimeException e) {
            t.failed++;
            log.warn("Tag write failed for track {} ({}): {}", id, file, e.getMessage());
            // Put the original values back in case the file was partially written.
            restoreQuietly(file, originals);
            return;
        }
        // Only successfully written files are journaled.
        journal.record(new TagSyncJournal.Entry(id, file, originals));
        t.tracksWritten++;
        t.fieldsWritten += toWrite.size();
        log.debug("Wrote {} tag field(s) of track {} ({})", toWrite.size(), id, file);
        try {
            // A second read checks what the file really holds; a field the format drops or
            // rewrites shows up again as a leftover difference.
            Map<FieldKey, String> after = io.read(file);
            List<FieldDiff> remaining = TagComparator.compare(track, after);
            t.remainingByTrack.put(id, remaining);
        } catch (IOException | RuntimeException readBackFailure) {
            // The write succeeded; only the leftover report is missing for this track.
        }
    }

    private void restoreQuietly(Path file, Map<FieldKey, String> originals) {
        try {
            // Failure here is only logged: the track has already been counted as failed and no
            // journal entry exists for it.
            io.write(file, originals);
        } catch (IOException | RuntimeException e) {
            log.warn("Could not restore tags of {} : {}", file, e.getMessage());
        }
    }

    private static boolean isEligible(Track track) {
        return track.filePath() != null
                && Files.isRegularFile(track.filePath())
                && Id3Writer.supportsTags(track.filePath());
    }
}
