/*
 * Holds the full state of one alternative download job as a record that is never changed in place.
 * Each transition method (withPhase, withBytes, failed and the with-copies) rebuilds the whole
 * record, replacing one or two components and passing every other component through unchanged. All
 * construction paths go through the compact constructor, so id, mode and phase are always checked
 * and each list component ends up as an unmodifiable list. queued produces the starting state, and
 * percent derives progress from the two byte counters.
 */
package fr.zalritia.diggo.core.download;

import fr.zalritia.diggo.lib.download.SourceCandidate;

import java.util.List;

/**
 * Immutable view of one Discover alternative download job.
 * Updates publish new snapshots (copy-on-write) rather than mutating in place.
 *
 * <p>{@code candidates} carries the duplicate gate's library matches (exact and probable).
 */
public record AlternativeJobSnapshot(
        String id,
        AlternativeJobMode mode,
        String sourceId,
        String url,
        String title,
        String artist,
        Integer durationSec,
        AlternativeJobPhase phase,
        long bytesDone,
        long bytesTotal,
        boolean analysisEnabled,
        Double bpm,
        String key,
        String newTrackId,
        String completeUrl,
        Integer oldDurationSec,
        Integer newDurationSec,
        Integer durationGapSec,
        List<String> warnings,
        String errorMessage,
        boolean retryable,
        String trackId,
        String errorKind,
        String settingsHref,
        List<DuplicateCandidate> candidates,
        List<SourceCandidate> sourceCandidates,
        boolean sourcesProbable) {

    /** Snapshot without source candidates and with {@code sourcesProbable} false. */
    public AlternativeJobSnapshot(String id, AlternativeJobMode mode, String sourceId, String url,
            String title, String artist, Integer durationSec, AlternativeJobPhase phase,
            long bytesDone, long bytesTotal, boolean analysisEnabled, Double bpm, String key,
            String newTrackId, String completeUrl, Integer oldDurationSec, Integer newDurationSec,
            Integer durationGapSec, List<String> warnings, String errorMessage, boolean retryable,
            String trackId, String errorKind, String settingsHref,
            List<DuplicateCandidate> candidates) {
        // Arguments are passed in component order, so adding a record component means extending
        // this call as well as every copy method below.
        this(id, mode, sourceId, url, title, artist, durationSec, phase, bytesDone, bytesTotal,
                analysisEnabled, bpm, key, newTrackId, completeUrl, oldDurationSec, newDurationSec,
                durationGapSec, warnings, errorMessage, retryable, trackId, errorKind,
                settingsHref, candidates, List.of(), false);
    }

    /**
     * Only id, mode and phase are mandatory; every other reference component may be null.
     */
    public AlternativeJobSnapshot {
        // Each required check throws IllegalArgumentException rather than NullPointerException.
        if (id == null) {
            throw new IllegalArgumentException("id is required");
        }
        if (mode == null) {
            throw new IllegalArgumentException("mode is required");
        }
        if (phase == null) {
            throw new IllegalArgumentException("phase is required");
        }
        // A null list becomes an empty list, so readers never need a null check; List.copyOf also
        // detaches the snapshot from the caller's list and throws if an element is null.
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        candidates = candidates == null ? List.of() : List.copyOf(candidates);
        sourceCandidates = sourceCandidates == null ? List.of() : List.copyOf(sourceCandidates);
    }

    /** Initial snapshot of a job accepted into the queue. */
    public static AlternativeJobSnapshot queued(String id, AlternativeJobMode mode,
            String trackId, String sourceId, String url, String title, String artist,
            Integer durationSec, boolean analysisEnabled) {
        // bytesTotal starts at -1, which makes percent report -1 until a real size is supplied
        // through withBytes.
        return new AlternativeJobSnapshot(id, mode, sourceId, url, title, artist, durationSec,
                AlternativeJobPhase.QUEUED, 0L, -1L, analysisEnabled,
                null, null, null, null, null, null, null, List.of(), null, false,
                trackId, null, null, List.of(), List.of(), false);
    }

    /** Download progress 0..100, or -1 while the total size is unknown. */
    public int percent() {
        // Covers both an unknown size and a zero total, which also keeps the division below from
        // dividing by zero.
        if (bytesTotal <= 0) {
            return -1;
        }
        // Example: 512 bytes of 2048 gives 51200 / 2048 = 25; the clamp keeps the result within
        // 0..100 even if bytesDone exceeds the total or is negative.
        return (int) Math.min(100L, Math.max(0L, (bytesDone * 100L) / bytesTotal));
    }

    /**
     * Delegates to the phase, so the rule for which phases end a job lives in one place.
     */
    public boolean isTerminal() {
        return phase.isTerminal();
    }

    /**
     * Also allows moving into a terminal phase; once such a snapshot is stored,
     * AlternativeJobStore.update ignores any later change to it.
     */
    public AlternativeJobSnapshot withPhase(AlternativeJobPhase next) {
        return new AlternativeJobSnapshot(id, mode, sourceId, url, title, artist, durationSec,
                next, bytesDone, bytesTotal, analysisEnabled, bpm, key, newTrackId, completeUrl,
                oldDurationSec, newDurationSec, durationGapSec, warnings, errorMessage,
                retryable, trackId, errorKind, settingsHref, candidates, sourceCandidates,
                sourcesProbable);
    }

    /**
     * Both counters are replaced together; passing a total of zero or less switches percent back
     * to -1.
     */
    public AlternativeJobSnapshot withBytes(long done, long total) {
        return new AlternativeJobSnapshot(id, mode, sourceId, url, title, artist, durationSec,
                phase, done, total, analysisEnabled, bpm, key, newTrackId, completeUrl,
                oldDurationSec, newDurationSec, durationGapSec, warnings, errorMessage,
                retryable, trackId, errorKind, settingsHref, candidates, sourceCandidates,
                sourcesProbable);
    }

    /**
     * Delegates with null errorKind and settingsHref, so any values set by an earlier failure are
     * cleared.
     */
    public AlternativeJobSnapshot failed(String message, boolean retryable) {
        return failed(message, retryable, null, null);
    }

    /**
     * Byte counts, candidates and warnings are carried over, so the failed snapshot still shows
     * how far the job got.
     */
    public AlternativeJobSnapshot failed(String message, boolean retryable, String errorKind,
            String settingsHref) {
        // Only the phase, message, retry flag, error kind and settings link differ from the
        // current snapshot.
        return new AlternativeJobSnapshot(id, mode, sourceId, url, title, artist, durationSec,
                AlternativeJobPhase.FAILED, bytesDone, bytesTotal, analysisEnabled,
                bpm, key, newTrackId, completeUrl, oldDurationSec, newDurationSec, durationGapSec,
                warnings, message, retryable, trackId, errorKind, settingsHref, candidates,
                sourceCandidates, sourcesProbable);
    }

    /** Copy with the given {@code sourcesProbable} flag. */
    public AlternativeJobSnapshot withSourcesProbable(boolean sourcesProbable) {
        // Changes only the flag; the phase and everything else are kept as they are.
        return new AlternativeJobSnapshot(id, mode, sourceId, url, title, artist, durationSec,
                phase, bytesDone, bytesTotal, analysisEnabled, bpm, key, newTrackId, completeUrl,
                oldDurationSec, newDurationSec, durationGapSec, warnings, errorMessage,
                retryable, trackId, errorKind, settingsHref, candidates, sourceCandidates,
                sourcesProbable);
    }

    /** Copy carrying the given source candidates. */
    public AlternativeJobSnapshot withSourceCandidates(List<SourceCandidate> sourceCandidates) {
        // The compact constructor copies the given list, so later edits to the caller's list do
        // not reach this snapshot; null yields an empty list.
        return new AlternativeJobSnapshot(id, mode, sourceId, url, title, artist, durationSec,
                phase, bytesDone, bytesTotal, analysisEnabled, bpm, key, newTrackId, completeUrl,
                oldDurationSec, newDurationSec, durationGapSec, warnings, errorMessage,
                retryable, trackId, errorKind, settingsHref, candidates, sourceCandidates,
                sourcesProbable);
    }

    /** Copy carrying the gate's library matches. */
    public AlternativeJobSnapshot withCandidates(List<DuplicateCandidate> candidates) {
        // As with source candidates, a null argument clears the matches to an empty list rather
        // than keeping the previous ones.
        return new AlternativeJobSnapshot(id, mode, sourceId, url, title, artist, durationSec,
                phase, bytesDone, bytesTotal, analysisEnabled, bpm, key, newTrackId, completeUrl,
                oldDurationSec, newDurationSec, durationGapSec, warnings, errorMessage,
                retryable, trackId, errorKind, settingsHref, candidates, sourceCandidates,
                sourcesProbable);
    }
}
