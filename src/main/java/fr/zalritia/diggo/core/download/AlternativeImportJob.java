package fr.zalritia.diggo.core.download;

import fr.zalritia.diggo.core.deezer.TrackAudioReplaceResult;
import fr.zalritia.diggo.core.deezer.TrackAudioReplaceService;
import fr.zalritia.diggo.lib.download.ByteProgress;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadFailureKind;
import fr.zalritia.diggo.lib.download.SourceCandidate;
import fr.zalritia.diggo.lib.download.SourceResolution;
import fr.zalritia.diggo.lib.download.importplan.ArtistTitleMatcher;
import fr.zalritia.diggo.lib.download.importplan.ImportAction;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportEntry;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one alternative import job to completion on a worker thread. The worker
 * updates the {@link AlternativeJobSnapshot} in the {@link AlternativeJobStore}
 * at every phase change, which is what the polling endpoint shows.
 *
 * <h3>Flow</h3>
 * <ol>
 * <li><b>Resolution</b> — in ALONGSIDE mode the source is resolved and the
 * default selection is taken, or nothing if the track is already in the library.
 * In REPLACE mode the target track is loaded by id instead.</li>
 * <li><b>Choice</b> (ALONGSIDE only) — when the source needs confirming, or the
 * selected entry matches tracks already in the library, the job pauses in
 * {@code AWAITING_CHOICE} before anything is written. {@link #choose} brings the
 * job back (done, or resume on another worker run); {@link #expireAwaiting} or a
 * cancel ends it as cancelled.</li>
 * <li><b>Write</b> — {@link Seams#replace} in REPLACE mode, {@link Seams#applyOne}
 * in ALONGSIDE mode.</li>
 * <li><b>Analysis</b> — when the write did not produce a MIR result and analysis
 * is available and enabled, an {@code ANALYZING} phase runs it.</li>
 * </ol>
 *
 * <p>Cancellation is honoured up to the write's point of no return
 * ({@link #beginWrite}); past it the job finishes.
 */
public final class AlternativeImportJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(AlternativeImportJob.class);

    /**
     * Minimum spacing between two byte-progress snapshots. The final tick
     * (done == total) always goes through.
     */
    private static final long THROTTLE_NANOS = 100_000_000; // 100 ms

    /** Warning keys — machine keys, translated by the frontend. */
    public static final String WARN_ANALYSIS_FAILED = "alternatives.job.warn.analysis_failed";
    public static final String WARN_ALREADY_IN_LIBRARY = "alternatives.job.warn.already_in_library";

    /** How long a job may wait in AWAITING_CHOICE (30 minutes). */
    public static final long AWAITING_TTL_MILLIS = 1800000L;

    /** Outcome of {@link #choose}, returned to the HTTP layer. */
    public enum ChooseOutcome {
        /** keep: the job is DONE, on the track kept in the library. */
        DONE_REUSE,
        /** import anyway or source picked: the job must be run again to resume. */
        RESUME,
        /** no choice was awaited (already taken, timed out, cancelled, terminal). */
        NOT_AWAITING,
        /** the choice is not among the paused candidates; the job keeps waiting. */
        UNKNOWN_CANDIDATE
    }

    /** MIR outcome of the standalone analysis pass. */
    public record MirOutcome(Double bpm, String camelotKey) {
    }

    /** The heavy lifting, injected. */
    public interface Seams {

        /** Resolve the source URL into an import plan. */
        ImportPlan resolve(String url);

        /** Re-resolve the plan's entry at {@code entryIndex} with the user's source pick. */
        ImportPlan applySourcePick(ImportPlan plan, int entryIndex, String format);

        /** Byte count behind the source URL for the progress denominator, empty when unknown. */
        OptionalLong probeSize(String url);

        /** The ALONGSIDE write: download and import one plan entry as a new track. */
        ImportApplyReport applyOne(ImportPlan plan, Consumer<ByteProgress> bytes,
                                   Runnable onImporting, BooleanSupplier cancelled);

        /** The REPLACE write: swap the targeted track's audio in place. */
        TrackAudioReplaceResult replace(Track track, Item item, Consumer<ByteProgress> bytes,
                                        Runnable onImporting, BooleanSupplier cancelled);

        /** Track lookup for REPLACE mode. */
        Optional<Track> trackById(String trackId);

        /** Whether an analysis can run at all. */
        boolean analysisAvailable();

        /** Standalone analysis pass on the just-written track. Throws on failure. */
        MirOutcome analyze(String trackId);

        /** Post-write bookkeeping; failures are logged by the caller and ignored. */
        void afterWrite(String newTrackId);

        /** User-facing failure message. */
        String errorMessage(Throwable t);

        /** Retryability of the same exception. */
        boolean isRetryable(Throwable t);

        /**
         * Typed kind of a failure, taken from the first {@link DownloadException} in
         * the cause chain, {@code null} when there is none.
         */
        default DownloadFailureKind failureKind(Throwable t) {
            // Walks the cause chain and stops at the first DownloadException. The self-cause check
            // ends the walk on a throwable whose cause is itself, which would otherwise loop
            // forever.
            for (Throwable c = t; c != null; c = c.getCause()) {
                if (c instanceof DownloadException e) return e.kind();
                // A throwable that names itself as its cause would keep the loop on the same
                // object, so the walk breaks here.
                if (c.getCause() == c) break;
            }
            return null;
        }

        /** Settings destination for a failure kind, {@code null} when there is none. */
        default String settingsHref(String sourceId, DownloadFailureKind kind) {
            return null;
        }

        /** Localised message from a machine key. */
        String text(String key, Object... args);
    }

    /** The job's one item: the source data. */
    public record Item(String url, String sourceId, String title, String artist, Integer durationSec) {
    }

    /**
     * State of a job paused in AWAITING_CHOICE: the fields collected so far and,
     * for the resume, either the selected plan (duplicate-title pause) or the
     * source plan with the entry index, the offered source keys and the pick
     * (source pause).
     */
    private record Paused(Fields fields, ImportPlan selected, Set<String> candidateIds,
                          ImportPlan sourcePlan, int sourceIndex, Set<String> sourceKeys,
                          String sourceBest) {
        /** A duplicate-title pause. */
        Paused(Fields fields, ImportPlan selected, Set<String> candidateIds) {
            // A duplicate-title pause carries no source plan. Leaving sourcePlan null is what
            // makes isSourcePause() false, and -1 marks that there is no entry index.
            this(fields, selected, candidateIds, null, -1, Set.of(), null);
        }

        boolean isSourcePause() {
            return sourcePlan != null;
        }
    }

    /** The snapshot fields only the worker knows, collected across the passes and
     * flushed on the terminal transition (live progress goes straight to the store). */
    private static final class Fields {
        String title;
        String artist;
        Integer durationSec;
        Double bpm;
        String key;
        String newTrackId;
        String completeUrl;
        Integer oldDurationSec;
        Integer newDurationSec;
        Integer durationGapSec;
        List<String> warnings;

        Fields(AlternativeJobSnapshot s) {
            this.title = s.title();
            this.artist = s.artist();
            this.durationSec = s.durationSec();
            this.bpm = s.bpm();
            this.key = s.key();
            this.newTrackId = s.newTrackId();
            this.completeUrl = s.completeUrl();
            this.oldDurationSec = s.oldDurationSec();
            this.newDurationSec = s.newDurationSec();
            this.durationGapSec = s.durationGapSec();
            // The warnings are copied into a mutable list because the passes append to it. Sharing
            // the snapshot's list could fail on an immutable one or change the stored snapshot.
            this.warnings = new ArrayList<>(s.warnings());
        }

        AlternativeJobSnapshot applyTo(AlternativeJobSnapshot s) {
            // Phase, bytes, error and candidates are taken from the stored snapshot s, so live
            // progress written straight to the store is kept. Source candidates are always cleared
            // here, so any caller that wants them shown must set them again afterwards.
            return new AlternativeJobSnapshot(
                    s.id(), s.mode(), s.sourceId(), s.url(),
                    title, artist, durationSec,
                    s.phase(), s.bytesDone(), s.bytesTotal(),
                    s.analysisEnabled(),
                    bpm, key, newTrackId, completeUrl,
                    oldDurationSec, newDurationSec, durationGapSec, List.copyOf(warnings),
                    s.errorMessage(), s.retryable(),
                    s.trackId(), s.errorKind(), s.settingsHref(),
                    s.candidates(), List.of(), s.sourcesProbable());
        }
    }

    private final AlternativeJobStore store;
    private final String jobId;
    private final AlternativeJobMode mode;
    private final String sourceId;
    private final String trackId;
    private final boolean analysisEnabled;
    private final Item item;
    private final Seams seams;
    private final LongSupplier nanoClock;

    private final Object lock = new Object();
    private final BooleanSupplier cancelled = this::isCancelRequested;
    private final Runnable onImporting = this::beginWrite;

    /** True from the moment {@link #requestCancel} is honoured. */
    private boolean cancelRequested;
    /** True past the worker's point of no return (the write started). */
    private boolean writeStarted;
    /** The clock is read exactly once per job lifetime, at its beginning. */
    private boolean started;
    private long startNs;
    /** Set while a choice is pending; claimed under the lock by exactly one
     * of choose / expire / cancel. */
    private Paused paused;
    /** Handed to the worker by {@link #choose}; claimed in {@link #run}. */
    private Paused resuming;
    /** The worker thread, so {@link #requestCancel} can break a blocking wait
     * with an interrupt. */
    private volatile Thread runner;

    public AlternativeImportJob(AlternativeJobStore store, String jobId, List<Item> items, Seams seams) {
        this(store, jobId, items, seams, System::nanoTime);
    }

    AlternativeImportJob(AlternativeJobStore store, String jobId, List<Item> items,
                         Seams seams, LongSupplier nanoClock) {
        // The job handles exactly one item. A null list is reported as 0 items rather than failing
        // with a NullPointerException.
        if (items == null || items.size() != 1) {
            throw new IllegalArgumentException(
                    "exactly one item is required, got " + (items == null ? 0 : items.size()));
        }
        // The snapshot must already be in the store. Mode, source, target track and the analysis
        // flag are read from it once and fixed for the job's lifetime.
        AlternativeJobSnapshot snapshot = store.get(jobId)
                .orElseThrow(() -> new IllegalArgumentException("unknown job " + jobId));
        this.store = store;
        this.jobId = jobId;
        this.item = items.getFirst();
        this.mode = snapshot.mode();
        this.sourceId = snapshot.sourceId();
        this.trackId = snapshot.trackId();
        this.analysisEnabled = snapshot.analysisEnabled();
        this.seams = seams;
        this.nanoClock = nanoClock;
    }

    public String id() {
        return jobId;
    }

    /**
     * Cooperative cancellation. An AWAITING_CHOICE job is cancelled right here.
     * {@code false} means there is nothing to cancel: the job is gone, terminal,
     * or past its point of no return (IMPORTING, ANALYZING).
     */
    public boolean requestCancel() {
        synchronized (lock) {
            // A pending choice is claimed here under the lock, so only one of cancel, choose and
            // expire can end it. Clearing paused before the store write makes the others return
            // NOT_AWAITING or false.
            if (paused != null) {
                Fields f = paused.fields();
                paused = null;
                cancelPaused(f);
                return true;
            }
            // Past beginWrite the write cannot be aborted, so the cancel is refused even if the
            // stored phase has not yet moved to IMPORTING.
            if (writeStarted) {
                return false;
            }
            Optional<AlternativeJobSnapshot> current = store.get(jobId);
            if (current.isEmpty()) {
                return false;
            }
            AlternativeJobPhase phase = current.get().phase();
            // IMPORTING and ANALYZING are also checked on the stored phase, which covers a job
            // whose write started on an earlier run.
            if (phase.isTerminal() || phase == AlternativeJobPhase.IMPORTING
                    || phase == AlternativeJobPhase.ANALYZING) {
                return false;
            }
            cancelRequested = true;
            // Only the blocking phases get an interrupt. Any other accepted phase relies on the
            // cancelRequested flag being checked at the next step.
            if (runner != null && (phase == AlternativeJobPhase.QUEUED
                    || phase == AlternativeJobPhase.RESOLVING
                    || phase == AlternativeJobPhase.DOWNLOADING)) {
                // break a blocking wait; the worker then terminates as CANCELLED
                runner.interrupt();
            }
            return true;
        }
    }

    @Override
    public void run() {
        long start;
        Paused resume;
        synchronized (lock) {
            // A resumed job runs again on a new worker, but startNs keeps the first start, so the
            // logged elapsed time covers the whole job, including the pause.
            if (!started) {
                started = true;
                startNs = nanoClock.getAsLong();
            }
            start = startNs;
            runner = Thread.currentThread();
            // The handed-over resume state is claimed and cleared under the lock, so a second
            // run() call starts a fresh pass instead of replaying the same pause.
            resume = resuming;
            resuming = null;
        }
        // A resume continues with the Fields gathered before the pause. A fresh run seeds them
        // from the current snapshot.
        Fields f = resume != null ? resume.fields() : new Fields(current());
        try {
            if (resume != null && resume.isSourcePause()) {
                resumeWithSourcePick(f, resume);
            } else if (resume != null) {
                proceed(f, resume.selected(), null);
            } else {
                process(f);
            }
        } catch (Throwable t) {
            // A cancellation anywhere in the cause chain ends as CANCELLED, not as FAILED. Any
            // other throwable, including an Error, is written as FAILED before it is rethrown.
            if (isCancellation(t)) {
                terminalCancelled(f);
            } else {
                terminalFailed(f, seams.errorMessage(t), seams.isRetryable(t),
                        seams.failureKind(t));
            }
            // never let an Error vanish
            if (t instanceof Error error) {
                throw error;
            }
        } finally {
            boolean cancel;
            synchronized (lock) {
                // Clears runner only if it is still this thread, so a later run that registered
                // itself is not overwritten.
                if (runner == Thread.currentThread()) {
                    runner = null;
                }
                cancel = cancelRequested;
            }
            // A cancel may have interrupted this thread after the last check. The flag is cleared
            // so the pooled thread does not carry it into its next task.
            if (cancel) {
                Thread.interrupted(); // the pool thread must not inherit the flag
            }
            // logOutcome logs only when the job is terminal, so a run that paused for a choice
            // logs nothing here.
            logOutcome(start);
        }
    }

    /**
     * React to the user's choice. Claims the paused state under the lock (first
     * caller wins against a timeout or a cancel) and writes the decision onto the
     * snapshot before the worker is handed the job again.
     */
    public ChooseOutcome choose(AlternativeJobChoice choice) {
        synchronized (lock) {
            if (paused == null) {
                return ChooseOutcome.NOT_AWAITING;
            }
            boolean sourceChoice = choice.kind() == AlternativeJobChoice.Kind.SOURCE;
            // A source answer to a duplicate pause, or the reverse, is rejected without claiming
            // the pause, so the real choice can still arrive.
            if (sourceChoice != paused.isSourcePause()) {
                // a choice for the wrong kind of pause: leave the awaited choice untouched
                return ChooseOutcome.UNKNOWN_CANDIDATE;
            }
            if (sourceChoice) {
                return chooseSource(choice.sourceKey());
            }
            if (choice.kind() == AlternativeJobChoice.Kind.SAME) {
                // Only ids offered in this pause are accepted, which keeps a stale page from
                // pointing the job at an arbitrary track.
                if (!paused.candidateIds().contains(choice.trackId())) {
                    return ChooseOutcome.UNKNOWN_CANDIDATE; // stale UI: leave it waiting
                }
                Fields f = paused.fields();
                paused = null;
                f.newTrackId = choice.trackId();
                f.completeUrl = completeUrl(f.newTrackId);
                f.warnings.add(WARN_ALREADY_IN_LIBRARY);
                // The keep path finishes the job right here under the lock, without a worker run.
                // That is why it logs the outcome itself.
                store.update(jobId, s -> f.applyTo(s)
                        .withCandidates(List.of())
                        .withPhase(AlternativeJobPhase.DONE));
                log.debug("Alternative job {} from {}: the user kept a library track", jobId, sourceId);
                logOutcome(startNs);
                return ChooseOutcome.DONE_REUSE;
            }
            // import anyway: hand the paused state over to the next run
            resuming = paused;
            paused = null;
            Fields f = resuming.fields();
            // The phase is set to DOWNLOADING before the caller reruns the job. A cancel in the
            // gap is then accepted through the phase check and seen by proceed().
            store.update(jobId, s -> f.applyTo(s)
                    .withCandidates(List.of())
                    .withPhase(AlternativeJobPhase.DOWNLOADING));
            log.debug("Alternative job {} from {}: the user chose to import anyway", jobId, sourceId);
            return ChooseOutcome.RESUME;
        }
    }

    /**
     * The source-pick answer: clears the offered sources and hands the source plan
     * with the pick over to the next run for the re-resolution.
     */
    private ChooseOutcome chooseSource(String key) {
        // The key must be one of the offered provider:externalId pairs built in pauseSource.
        if (!paused.sourceKeys().contains(key)) {
            return ChooseOutcome.UNKNOWN_CANDIDATE; // stale or tampered tab: keep waiting
        }
        Paused p = paused;
        paused = null;
        // The pick travels in sourceBest. The source plan and entry index are carried over so the
        // next run can call applySourcePick on them.
        resuming = new Paused(p.fields(), null, Set.of(),
                p.sourcePlan(), p.sourceIndex(), p.sourceKeys(), key);
        Fields f = p.fields();
        // Both candidate lists are cleared and the phase goes back to RESOLVING, because the next
        // run re-resolves with the pick.
        store.update(jobId, s -> f.applyTo(s)
                .withCandidates(List.of())
                .withSourceCandidates(List.of())
                .withPhase(AlternativeJobPhase.RESOLVING));
        log.debug("Alternative job {} from {}: the user picked a source", jobId, sourceId);
        return ChooseOutcome.RESUME;
    }

    /** Whether a choice is pending. */
    public boolean isAwaitingChoice() {
        synchronized (lock) {
            return paused != null;
        }
    }

    /**
     * Timeout path: a pending choice was never made. Treated like a cancel (same
     * claim semantics). {@code false} means the job was no longer awaiting a choice.
     */
    public boolean expireAwaiting() {
        synchronized (lock) {
            if (paused == null) {
                return false;
            }
            Fields f = paused.fields();
            paused = null;
            log.debug("Alternative job {} from {}: the choice expired", jobId, sourceId);
            cancelPaused(f);
            return true;
        }
    }

    // --- the passes -----------------------------------------------------------

    /** Cancel while a choice is pending. */
    private void cancelPaused(Fields f) {
        // The store write happens inside the caller's synchronized block, so the cancel and the
        // terminal phase happen together.
        store.update(jobId, s -> f.applyTo(s)
                .withCandidates(List.of())
                .withPhase(AlternativeJobPhase.CANCELLED));
        logOutcome(startNs);
    }

    private void process(Fields f) {
        setPhase(AlternativeJobPhase.RESOLVING);
        ImportPlan selected = null;
        Track track = null;
        if (mode == AlternativeJobMode.ALONGSIDE) {
            selected = planStage(f, seams.resolve(item.url()));
            if (selected == null) {
                // A null plan means planStage already paused or wrote a terminal phase, so nothing
                // else may be written.
                return; // paused or already terminal
            }
        } else { // REPLACE
            // In REPLACE mode a missing target track is a permanent failure, not a retryable one.
            track = seams.trackById(trackId).orElse(null);
            if (track == null) {
                terminalFailed(f, seams.text("error.track_not_found", trackId), false);
                return;
            }
            // The old duration is kept from the library track. A non-null value from replace()
            // later takes precedence over it.
            f.oldDurationSec = seconds(track.length());
        }
        proceed(f, selected, track);
    }

    /**
     * The resume pass after a source pick: re-resolve the entry with the pick, then
     * feed the plan through the same {@link #planStage}.
     */
    private void resumeWithSourcePick(Fields f, Paused resume) {
        if (isCancelRequested()) {
            terminalCancelled(f);
            return;
        }
        setPhase(AlternativeJobPhase.RESOLVING);
        ImportPlan advanced = seams.applySourcePick(
                resume.sourcePlan(), resume.sourceIndex(), resume.sourceBest());
        ImportPlan selected = planStage(f, advanced);
        if (selected != null) {
            proceed(f, selected, null);
        }
    }

    /**
     * Selects the single entry to write from a resolved plan. Returns {@code null}
     * when the job paused for a choice or terminated during planning.
     */
    private ImportPlan planStage(Fields f, ImportPlan plan) {
        if (plan.entries().isEmpty()) {
            terminalFailed(f, seams.text("alternatives.download.nothing"), false);
            return null;
        }
        // the first entry whose source needs confirming triggers a source pause
        int offered = -1;
        // The loop stops at the first entry that needs source confirmation, so only that entry is
        // offered even when several need it.
        for (int i = 0; i < plan.entries().size() && offered < 0; i++) {
            if (plan.entries().get(i).action() == ImportAction.NEEDS_SOURCE_CONFIRMATION) {
                offered = i;
            }
        }
        if (offered >= 0) {
            pauseSource(f, plan, offered);
            return null;
        }
        ImportPlan selected = DownloadImportService.selectEntries(
                plan, DownloadImportService.defaultSelection(plan));
        // An empty default selection is read as already in library. If the first entry has no
        // reuse id, the job still ends DONE, with no link.
        if (selected.entries().isEmpty()) {
            // nothing selected: the track is already in the library
            ImportEntry first = plan.entries().getFirst();
            f.newTrackId = first.reuseTrackId();
            f.warnings.add(WARN_ALREADY_IN_LIBRARY);
            if (f.newTrackId != null) {
                f.completeUrl = completeUrl(f.newTrackId);
            }
            terminalDone(f);
            return null;
        }
        ImportEntry selectedEntry = selected.entries().getFirst();
        if (selectedEntry.action() == ImportAction.UNRESOLVED) {
            terminalFailed(f, seams.text("alternatives.job.not_found"), false);
            return null;
        }
        // Title, artist and duration only fill fields that are still empty, so values from the
        // snapshot or an earlier pass win.
        if (f.title == null) {
            f.title = selectedEntry.title();
        }
        if (f.artist == null) {
            f.artist = selectedEntry.artist();
        }
        if (f.durationSec == null && selectedEntry.enrichment() != null) {
            f.durationSec = selectedEntry.enrichment().durationSeconds();
        }
        // The plan is narrowed to the one selected entry, so applyOne can never import more than
        // one track.
        selected = new ImportPlan(selected.sourceUrl(), selected.kind(), null, List.of(selectedEntry), false);
        // close titles already in the library: let the user choose before writing
        if (selectedEntry.action() == ImportAction.NEEDS_CONFIRMATION
                && !selectedEntry.candidates().isEmpty()) {
            pause(f, selectedEntry, selected);
            return null;
        }
        return selected;
    }

    /**
     * The source pause: offers the entry's source candidates and waits in
     * AWAITING_CHOICE. Without candidates the job fails as not found.
     */
    private void pauseSource(Fields f, ImportPlan plan, int entryIndex) {
        ImportEntry entry = plan.entries().get(entryIndex);
        List<SourceCandidate> sources = entry.sourceCandidates();
        // A source pause with nothing to offer could never be answered, so it fails as not found
        // instead.
        if (sources == null || sources.isEmpty()) {
            terminalFailed(f, seams.text("alternatives.job.not_found"), false);
            return;
        }
        if (f.title == null) {
            f.title = entry.title();
        }
        if (f.artist == null) {
            f.artist = entry.artist();
        }
        if (f.durationSec == null && entry.origin() != null) {
            f.durationSec = entry.origin().durationSeconds();
        }
        // Each key has the form provider:externalId, for example "p:42". The same form is what
        // chooseSource expects back.
        Set<String> keys = sources.stream()
                .map(c -> c.provider() + ":" + c.externalId())
                .collect(Collectors.toUnmodifiableSet());
        // The cancel check and setting paused happen under the lock. A cancel is therefore either
        // seen here, or arrives later and claims the pause.
        synchronized (lock) {
            if (cancelRequested) {
                terminalCancelled(f);
                return;
            }
            paused = new Paused(f, null, Set.of(), plan, entryIndex, keys, null);
            store.update(jobId, s -> f.applyTo(s)
                    .withCandidates(List.of())
                    .withSourceCandidates(List.copyOf(sources))
                    .withSourcesProbable(entry.sourceResolution() == SourceResolution.PROBABLE)
                    .withPhase(AlternativeJobPhase.AWAITING_CHOICE));
        }
        log.debug("Alternative job {} from {}: awaiting the source choice among {} sources",
                jobId, sourceId, sources.size());
    }

    /** Duplicate-title pause: one candidate per library track with a close title. */
    private void pause(Fields f, ImportEntry selectedEntry, ImportPlan selected) {
        List<DuplicateCandidate> candidates = selectedEntry.candidates().stream()
                .map(t -> toCandidate(t, selectedEntry.title()))
                .toList();
        Set<String> ids = candidates.stream()
                .map(DuplicateCandidate::trackId)
                .collect(Collectors.toUnmodifiableSet());
        synchronized (lock) {
            // A cancel that arrived while planning was accepted by requestCancel without a pause
            // to claim, so the job must end as cancelled here rather than pause.
            if (cancelRequested) {
                // a cancel arrived while planning: no need to pause
                terminalCancelled(f);
                return;
            }
            paused = new Paused(f, selected, ids);
            store.update(jobId, s -> f.applyTo(s)
                    .withCandidates(candidates)
                    .withPhase(AlternativeJobPhase.AWAITING_CHOICE));
        }
        log.debug("Alternative job {} from {}: awaiting choice among {} close titles",
                jobId, sourceId, candidates.size());
    }

    private void proceed(Fields f, ImportPlan selected, Track track) {
        // This is the last cancel check before any store write of bytes or phase. Later cancels
        // are caught by the write's onImporting hook.
        if (isCancelRequested()) { // cancelled before anything was written
            terminalCancelled(f);
            return;
        }
        long total = probeTotal();
        // The bytes are reset to 0 with the probed total, -1 when unknown, so a resumed run does
        // not show the progress of a previous run.
        store.update(jobId, s -> s.withBytes(0, total));
        setPhase(AlternativeJobPhase.DOWNLOADING);
        Consumer<ByteProgress> bytes = new ByteThrottle();

        boolean analysed = false;
        if (selected != null) {
            ImportApplyReport report = seams.applyOne(selected, bytes, onImporting, cancelled);
            // An empty report can come from a write that stopped on cancel. That case is told
            // apart from a real no-op by checking the cancel flag.
            if (report.imported().isEmpty()) {
                if (report.failed().isEmpty()) {
                    if (isCancelRequested()) {
                        terminalCancelled(f);
                        return;
                    }
                    // nothing imported, nothing failed: report it as a failure
                    terminalFailed(f, seams.errorMessage(
                            new IllegalStateException("nothing imported")), true);
                    return;
                }
                terminalFailed(f, report.failed().getFirst().message(), true);
                return;
            }
            f.newTrackId = report.imported().getFirst().trackId();
            // the analysis already ran inside the write: take its result
            if (!report.mirSummaries().isEmpty()) {
                ImportApplyReport.MirSummary summary = report.mirSummaries().getFirst();
                f.bpm = summary.bpm();
                f.key = summary.camelotKey();
                analysed = true;
            }
        } else {
            TrackAudioReplaceResult result = seams.replace(track, item, bytes, onImporting, cancelled);
            f.newTrackId = trackId;
            if (result.oldDurationSec() != null) {
                f.oldDurationSec = result.oldDurationSec();
            }
            f.newDurationSec = result.newDurationSec();
            f.durationGapSec = result.durationGapSec();
            // In REPLACE mode the warnings from the write replace the list collected so far; they
            // are not appended to it.
            f.warnings = new ArrayList<>(
                    result.warnings() == null ? List.<String>of() : result.warnings());
        }
        try {
            seams.afterWrite(f.newTrackId);
        } catch (RuntimeException e) { // bookkeeping must never fail a written track
            log.debug("Cache refresh failed after alternative job {}", jobId, e);
        }

        // Analysis runs only once: it is skipped when the write already returned MIR, or when a
        // bpm is already known.
        if (!analysed && seams.analysisAvailable() && analysisEnabled && f.bpm == null) {
            setPhase(AlternativeJobPhase.ANALYZING);
            try {
                MirOutcome outcome = seams.analyze(f.newTrackId);
                f.bpm = outcome.bpm();
                f.key = outcome.camelotKey();
            } catch (RuntimeException e) { // degrade to a warning
                log.debug("Analysis failed for alternative job {}", jobId, e);
                f.warnings.add(WARN_ANALYSIS_FAILED);
            }
        }
        f.completeUrl = completeUrl(f.newTrackId);
        // a duration gap above one second gets a single warning
        if (f.durationGapSec != null && Math.abs(f.durationGapSec) > 1) {
            f.warnings.removeIf("alternatives.job.warn.duration_gap"::equals);
            f.warnings.add("alternatives.job.warn.duration_gap");
        }
        terminalDone(f);
    }

    /** The write's lifecycle hook, and the point of no return: a cancel requested
     * before it aborts the write, one requested after it is refused. */
    private void beginWrite() {
        synchronized (lock) {
            // A cancel accepted before this point aborts the write by throwing. Once writeStarted
            // is set under the same lock, requestCancel refuses.
            if (cancelRequested) {
                throw new CancelSignal();
            }
            writeStarted = true;
        }
        setPhase(AlternativeJobPhase.IMPORTING);
    }

    private boolean isCancelRequested() {
        synchronized (lock) {
            return cancelRequested;
        }
    }

    // --- store writes ----------------------------------------------------------

    private AlternativeJobSnapshot current() {
        return store.get(jobId)
                .orElseThrow(() -> new IllegalStateException("alternative job " + jobId + " is gone"));
    }

    private void setPhase(AlternativeJobPhase phase) {
        store.update(jobId, s -> s.withPhase(phase));
        log.debug("Alternative job {} from {}: {}", jobId, sourceId, phase);
    }

    private void terminalDone(Fields f) {
        store.update(jobId, s -> f.applyTo(s).withPhase(AlternativeJobPhase.DONE));
    }

    private void terminalCancelled(Fields f) {
        // The interrupt sent by requestCancel is cleared so the store write is not disturbed by
        // it.
        Thread.interrupted(); // clear the interrupt flag before writing to the store
        store.update(jobId, s -> f.applyTo(s).withPhase(AlternativeJobPhase.CANCELLED));
    }

    private void terminalFailed(Fields f, String errorMessage, boolean retryable) {
        store.update(jobId, s -> f.applyTo(s).failed(errorMessage, retryable));
    }

    private void terminalFailed(Fields f, String errorMessage, boolean retryable,
                                DownloadFailureKind kind) {
        String errorKind = kind == null ? null : kind.name();
        String href = kind == null ? null : seams.settingsHref(sourceId, kind);
        store.update(jobId, s -> f.applyTo(s).failed(errorMessage, retryable, errorKind, href));
    }

    // --- small helpers ----------------------------------------------------------

    /** Total size for the progress: -1 (unknown) unless a positive size is known. */
    private long probeTotal() {
        OptionalLong size;
        try {
            size = seams.probeSize(item.url());
        } catch (RuntimeException e) {
            log.debug("Size probe failed for source {}", sourceId, e);
            size = OptionalLong.empty();
        }
        // A null, empty, zero or negative size becomes -1, meaning unknown. For example, a size of
        // 0 yields -1.
        return size != null && size.isPresent() && size.getAsLong() > 0 ? size.getAsLong() : -1L;
    }

    private void logOutcome(long startNs) {
        store.get(jobId)
                .filter(AlternativeJobSnapshot::isTerminal)
                .ifPresent(s -> {
                    long elapsedMs = (nanoClock.getAsLong() - startNs) / 1_000_000L;
                    DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                            "Alternative {} from {} for track {}: {} in {}",
                            mode, sourceId, trackId, s.phase(), DurationFormat.formatElapsed(elapsedMs));
                });
    }

    /** Thrown by the write hook when a cancel was requested before the write started. */
    private static final class CancelSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        CancelSignal() {
            // Suppression and the stack trace are both disabled, because this is a control-flow
            // signal and not an error report.
            super("cancelled before the write", null, false, false);
        }
    }

    private static boolean isCancellation(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof CancelSignal || c instanceof TrackAudioReplaceService.ReplaceCancelledException
                    || c instanceof InterruptedIOException) {
                return true;
            }
            if (c instanceof InterruptedException) {
                // Only InterruptedException has its interrupt flag cleared by the JDK, so the flag
                // is set again here before the job reports a cancel.
                Thread.currentThread().interrupt(); // restore the flag
                return true;
            }
            if (c.getCause() == c) {
                break;
            }
        }
        return false;
    }

    /**
     * A library track as offered in the duplicate-title choice, scored by
     * {@link ArtistTitleMatcher} against the entry's title.
     */
    private static DuplicateCandidate toCandidate(Track t, String entryTitle) {
        String artist = t.artist() == null ? null : t.artist().name();
        // A year or bitrate of zero or less is shown as absent.
        Integer year = t.year() > 0 ? t.year() : null;
        Integer bitrate = t.bitRate() > 0 ? t.bitRate() : null;
        return new DuplicateCandidate(
                t.id(),
                t.title(),
                artist,
                seconds(t.length()),
                year,
                formatOf(t.filePath()),
                bitrate,
                ArtistTitleMatcher.scorePercent(entryTitle, t.title()),
                "/artwork/" + t.id());
    }

    /** Format badge from the file's extension, upper-cased; {@code null} when there is none. */
    private static String formatOf(Path path) {
        if (path == null || path.getFileName() == null) {
            return null;
        }
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // A file with no dot, or with a trailing dot, has no format. For example, "a.flac" gives
        // "FLAC" and "a." gives null.
        return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1).toUpperCase(Locale.ROOT);
    }

    private static String completeUrl(String newTrackId) {
        return "/tracks?edit=" + newTrackId + "&tab=fill";
    }

    private static Integer seconds(Duration length) {
        // A zero or missing length is reported as unknown. Longer values are truncated to whole
        // seconds.
        return length == null || length.isZero() ? null : (int) length.getSeconds();
    }

    /** Byte-progress callback feeding the store at a bounded rate (the final tick —
     * done == total — always goes through). */
    private final class ByteThrottle implements Consumer<ByteProgress> {

        private boolean stored;
        private long lastStoredNanos;

        @Override
        public synchronized void accept(ByteProgress progress) {
            long now = nanoClock.getAsLong();
            // Only a known total can be finished, so with an unknown total every tick is
            // throttled.
            boolean finished = progress.total() > 0 && progress.done() == progress.total();
            // The first tick always goes through. After that, ticks closer than 100 ms apart are
            // dropped unless they finish the download.
            if (stored && !finished && now - lastStoredNanos < THROTTLE_NANOS) {
                return;
            }
            stored = true;
            lastStoredNanos = now;
            store.update(jobId, s -> s.withBytes(
                    progress.done(), progress.total() > 0 ? progress.total() : s.bytesTotal()));
        }
    }
}
