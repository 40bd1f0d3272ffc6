package fr.zalritia.diggo.core.mir;

import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * Pure selection of which tracks a MIR run should analyze, kept standalone so
 * the rules are unit-testable in isolation.
 *
 * <p>A track qualifies when Essentia can do useful work on it:</p>
 * <ul>
 *   <li>its audio file exists and is readable ({@code filePath} points to a
 *       regular file on disk); a missing/unreadable file is skipped silently.</li>
 *   <li>it is at least 10 seconds long, since BPM estimation on shorter clips
 *       is likely to fail. When no length is known the track is still
 *       considered.</li>
 *   <li>it is still missing something Essentia can fill: BPM unset or key
 *       unset.</li>
 * </ul>
 */
public final class MirBatchCandidates {

    /**
     * Tracks shorter than this are skipped, since BPM estimation would likely
     * fail even though the file is technically readable.
     */
    private static final Duration MIN_LENGTH = Duration.ofSeconds(10);

    private MirBatchCandidates() {
    }

    /**
     * Selects the tracks a MIR run should analyze, preserving input order.
     *
     * @param tracks the input library
     * @return the tracks that pass all the rules (readable, long enough, and
     * missing at least one of BPM/key)
     */
    public static List<Track> select(List<Track> tracks) {
        // The cheap field checks run before the filesystem check, so files are only touched for
        // tracks that still need work.
        return tracks.stream()
                .filter(MirBatchCandidates::needsAnalysis)
                .filter(MirBatchCandidates::readable)
                .toList();
    }

    /** True when the track is long enough and still missing BPM or KEY (the two Essentia can fill). */
    private static boolean needsAnalysis(Track t) {
        // An unknown length does not exclude the track; only a known length under 10 seconds does.
        if (t.length() != null && t.length().compareTo(MIN_LENGTH) < 0) {
            return false;
        }
        boolean keyBlank = t.key() == null || t.key().name() == null || t.key().name().isBlank();
        // A bpm of zero or below counts as unset.
        return t.bpm() <= 0 || keyBlank;
    }

    /** True when the track's audio file exists and is a regular file on disk. */
    private static boolean readable(Track t) {
        // isRegularFile returns false for directories and missing paths instead of throwing.
        return t.filePath() != null && Files.isRegularFile(t.filePath());
    }
}
