package fr.zalritia.diggo.core.tagsync;

import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.jaudiotagger.tag.FieldKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the library for divergence between Diggo's database and the metadata
 * tags written in the underlying audio files. Read-only: nothing here writes to
 * either side.
 */
public final class TagSyncScanner {

    private static final Logger log = LoggerFactory.getLogger(TagSyncScanner.class);

    private final TagFileIo io;

    public TagSyncScanner(TagFileIo io) {
        this.io = io;
    }

    /**
     * Scans the given tracks one at a time and returns the resulting snapshot.
     *
     * @param tracks     the tracks to examine; non-eligible ones count as
     *                   {@link TagSyncSnapshot#skipped()}
     * @param cancelled  checked before each file — cancellation marks the
     *                   returned snapshot as partial ({@link TagSyncSnapshot#complete()} false)
     * @param remaining  reports the tracks left to examine after each one is
     *                   done (down to zero); tracks skipped as non-eligible
     *                   still decrement the count
     */
    public TagSyncSnapshot scan(List<Track> tracks, BooleanSupplier cancelled, IntConsumer remaining) {
        // The timestamp marks the start of the scan, not its end, so files read later may have
        // changed after it.
        Instant scannedAt = Instant.now();
        List<TagDiff> outOfSync = new ArrayList<>();
        List<UnreadableTrack> unreadable = new ArrayList<>();
        int skipped = 0;
        int processed = 0;
        boolean complete = true;
        for (Track track : tracks) {
            if (cancelled.getAsBoolean()) {
                complete = false;
                break;
            }
            if (!isEligible(track)) {
                skipped++;
            } else {
                try {
                    Map<FieldKey, String> fileFields = io.read(track.filePath());
                    List<FieldDiff> diffs = TagComparator.compare(track, fileFields);
                    if (!diffs.isEmpty()) {
                        outOfSync.add(new TagDiff(track, diffs));
                    }
                } catch (IOException | RuntimeException e) {
                    // Read failures are recorded per track and the scan continues; the caught
                    // RuntimeException covers parser errors.
                    String reason = reasonOf(e);
                    log.debug("Tag scan could not read track {} ({}): {}", track.id(), track.filePath(), reason);
                    unreadable.add(new UnreadableTrack(track, reason));
                }
            }
            // Skipped and unreadable tracks also advance the progress count. Example: with 10
            // tracks, the third one reports 7 whatever its outcome.
            processed++;
            remaining.accept(tracks.size() - processed);
        }
        // total is the full input size even when the scan was cancelled. Compare complete before
        // reading total as the number of tracks examined.
        return new TagSyncSnapshot(scannedAt, tracks.size(), skipped, outOfSync, unreadable, complete);
    }

    private static boolean isEligible(Track track) {
        return track.filePath() != null
                && Files.isRegularFile(track.filePath())
                && Id3Writer.supportsTags(track.filePath());
    }

    private static String reasonOf(Exception e) {
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }
}
