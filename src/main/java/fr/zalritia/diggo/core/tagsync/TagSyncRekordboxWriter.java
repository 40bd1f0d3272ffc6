package fr.zalritia.diggo.core.tagsync;

import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import org.jaudiotagger.tag.FieldKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes file-wins resolutions back into Diggo's database: the selected file
 * values become decisions applied through the given {@link Sink}.
 *
 * <p>A selected field whose file tag is absent becomes a DELETE decision, which
 * clears the database value.</p>
 */
public final class TagSyncRekordboxWriter {

    private static final Logger log = LoggerFactory.getLogger(TagSyncRekordboxWriter.class);

    /**
     * Tally of one write batch.
     *
     * @param tracksWritten tracks whose database record was written
     * @param fieldsWritten total fields written into the database across those tracks
     * @param skipped       selected tracks not found, not eligible, or with no selected field differing
     * @param refused       selected tracks turned down by the preflight or at apply time
     * @param failed        selected tracks whose tags could not be read or whose apply threw
     * @param cancelled     true when the batch was interrupted before treating every selection
     */
    public record Report(int tracksWritten, int fieldsWritten, int skipped, int refused, int failed, boolean cancelled) { }

    /**
     * The write path used to apply accepted fields into the database.
     *
     * @param applier the write path applying one typed decision set to one track
     * @param permits preflight: may this track still be written?
     */
    public record Sink(PendingSync.Applier applier, Predicate<String> permits) { }

    /** Mutable per-track tally of one write batch. */
    private static final class Tally {
        int tracksWritten;
        int fieldsWritten;
        int skipped;
        int refused;
        int failed;
    }

    private final TagFileIo io;

    public TagSyncRekordboxWriter(TagFileIo io) {
        this.io = io;
    }

    /**
     * Applies the accepted fields to the database.
     *
     * @param trackLookup resolves a track id
     * @param selection   track id mapped to the fields to take from the file
     * @param sink        the write path plus the preflight
     * @param cancelled   checked before each track; once it turns true the
     *                    remaining tracks are left untouched (flagged via
     *                    {@link Report#cancelled()})
     * @param remaining   reports the tracks left after each one is processed
     *                    (down to zero)
     */
    public Report write(Function<String, Optional<Track>> trackLookup,
                        Map<String, Set<MetadataField>> selection,
                        Sink sink,
                        BooleanSupplier cancelled,
                        IntConsumer remaining) {
        Tally tally = new Tally();
        boolean cancelledRun = false;
        // The count starts at the selection size and drops once per treated track. After a cancel
        // it stops above zero, so the callback never reaches zero.
        int left = selection.size();
        for (var entry : selection.entrySet()) {
            if (cancelled.getAsBoolean()) {
                cancelledRun = true;
                break;
            }
            String id = entry.getKey();
            Optional<Track> found = trackLookup.apply(id);
            // Ineligible tracks are counted as skipped before any tag read. Missing files,
            // non-regular files and unsupported formats never reach writeTrack.
            if (found.isEmpty() || !isEligible(found.get())) {
                tally.skipped++;
            } else {
                writeTrack(id, found.get(), entry.getValue(), sink, tally);
            }
            remaining.accept(--left);
        }
        return new Report(tally.tracksWritten, tally.fieldsWritten, tally.skipped,
                tally.refused, tally.failed, cancelledRun);
    }

    private void writeTrack(String id, Track track, Set<MetadataField> selected, Sink sink, Tally tally) {
        Map<FieldKey, String> fileFields;
        try {
            fileFields = io.read(track.filePath());
        } catch (IOException | RuntimeException e) {
            tally.failed++;
            log.warn("Rekordbox write skipped for track {}: cannot read tags: {}", id, e.getMessage());
            return;
        }
        // The database side is recompared against the freshly read file, so selected fields that
        // converged since the scan are dropped. If all converged, the track counts as skipped.
        List<FieldDiff> toWrite = TagComparator.compare(track, fileFields).stream()
                .filter(diff -> selected.contains(diff.field()))
                .toList();
        if (toWrite.isEmpty()) {
            tally.skipped++;
            return;
        }
        // The preflight runs only after a real difference is found, so tracks with nothing to
        // write never consume a permit.
        if (!sink.permits().test(id)) {
            // Preflight refused this track: count it as refused.
            tally.refused++;
            log.debug("Track {} not written to Rekordbox: free titles used up", id);
            return;
        }
        List<MetadataDecision> decisions = toWrite.stream().map(TagSyncRekordboxWriter::decision).toList();
        try {
            MetadataApplyResult result = sink.applier().apply(id, decisions);
            // A not-written result counts as refused, while an exception counts as failed. Each
            // track lands in exactly one of the tally buckets.
            if (!result.libraryWritten()) {
                // The applier did not write the library.
                tally.refused++;
                return;
            }
            tally.tracksWritten++;
            tally.fieldsWritten += toWrite.size();
            log.debug("Wrote {} field(s) of track {} into Rekordbox", toWrite.size(), id);
        } catch (RuntimeException e) {
            tally.failed++;
            log.warn("Rekordbox write failed for track {}: {}", id, e.getMessage());
        }
    }

    /** A file-wins diff as an apply decision: accepted value, or erasure when the file has none. */
    private static MetadataDecision decision(FieldDiff diff) {
        // An absent file tag becomes DELETE, which clears the database value.
        return diff.fileValue() == null
                ? new MetadataDecision(diff.field(), MetadataDecision.Resolution.DELETE)
                : new MetadataDecision(diff.field(), MetadataDecision.Resolution.CUSTOM,
                        diff.fileValue(), diff.fileValue());
    }

    private static boolean isEligible(Track track) {
        // The null check must come first, because Files.isRegularFile does not accept a null path.
        return track.filePath() != null
                && Files.isRegularFile(track.filePath())
                && Id3Writer.supportsTags(track.filePath());
    }
}
