package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.mir.StyleBatchCandidates;
import fr.zalritia.diggo.core.mir.StyleBatchRunner;
import fr.zalritia.diggo.lib.genre.GenreResolvers;
import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.genre.StyleGenres;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.mir.AudioStyleAnalyzer;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.mir.StyleAnalysisCache;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton executor for the "Analyze library" cleanup batch: analyse the style of every track missing a
 * cached style analysis, in the background, on a single-thread {@code ExecutorService}. The engine is the
 * core {@link StyleBatchRunner}, fed through the cache-backed {@code StyleAnalysisCache}.
 *
 * <p>While running it drives a live toast (key {@code style-batch-analyze}) with "{done}/{total}" plus the
 * most recent track lines, then one completion toast.
 */
public final class BatchStyleAnalyzeJob {

    private static final Logger log = LoggerFactory.getLogger(BatchStyleAnalyzeJob.class);

    public static final String TASK_KIND = "style-batch-analyze";
    public static final String TASK_ID = TASK_KIND;
    public static final String HREF = "/cleanup";

    /** Toast key for the live progress toast AND the completion toast (one slot, one card). */
    public static final String TOAST_KEY = TASK_KIND;

    /** Only the most recent N tracks are shown in the live progress message. */
    static final int RECENT_TRACKS = 5;

    private static final BatchStyleAnalyzeJob INSTANCE = new BatchStyleAnalyzeJob();
    /**
     * Volatile so a test override set on one thread is seen by the job thread and request threads
     * calling get().
     */
    private static volatile BatchStyleAnalyzeJob testOverride;

    public static BatchStyleAnalyzeJob get() {
        BatchStyleAnalyzeJob override = testOverride;
        return override != null ? override : INSTANCE;
    }

    static BatchStyleAnalyzeJob createForTests(ExecutorService executor) {
        return new BatchStyleAnalyzeJob(executor);
    }

    static void overrideForTests(BatchStyleAnalyzeJob job) {
        testOverride = job;
    }

    /** Cancel a running batch (if any) and drop the override — test tear-down. */
    static void resetOverrideForTests() {
        if (testOverride != null) {
            testOverride.cancel();
        }
        testOverride = null;
    }

    /** One engine pass's tallies. */
    record Report(int candidates, int analysed, int withGenre, int failed) {}

    /** The decoupled unit of work — prod wires {@link StyleBatchRunner} through; tests pass a fake. */
    @FunctionalInterface
    interface Engine {
        Report run(AtomicBoolean cancelled) throws Exception;
    }

    private final ExecutorService executor;
    private final AtomicReference<Future<?>> running = new AtomicReference<>();
    /** Replaced by a fresh flag for each batch, so a batch only ever sees its own cancel. */
    private volatile AtomicBoolean cancelFlag = new AtomicBoolean(false);
    /**
     * Set only once the executor actually begins the task, so userStop can tell a queued batch
     * from a running one.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    BatchStyleAnalyzeJob(ExecutorService executor) {
        this.executor = executor;
    }

    private BatchStyleAnalyzeJob() {
        this(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, TASK_KIND);
            t.setDaemon(true);
            return t;
        }));
    }

    public boolean isRunning() {
        Future<?> f = running.get();
        return f != null && !f.isDone();
    }

    /** Stop the running batch. Same effect as the registry cancel. */
    public void cancel() {
        userStop();
    }

    /**
     * Kick off the production batch. Returns {@code false} when a batch is already running or the
     * collaborators are missing. When {@code afterRun} is non-null it runs once on the job thread after the
     * batch settles, whether it succeeded or failed.
     */
    public boolean tryStart(
            Supplier<TrackLibrary> library,
            AudioStyleAnalyzer analyzer,
            MirSidecarStore store,
            int parallelism,
            Runnable afterRun) {
        if (library == null || analyzer == null || store == null) {
            return false;
        }
        return tryStart(engine(library, analyzer, store, parallelism), afterRun);
    }

    boolean tryStart(Engine engine) {
        return tryStart(engine, null);
    }

    boolean tryStart(Engine engine, Runnable afterRun) {
        if (engine == null) {
            return false;
        }
        // isRunning and the later running.set are not atomic together, so two concurrent callers
        // could both pass this check.
        if (isRunning()) { // re-entry guard: one batch at a time
            return false;
        }
        // Both flags are reset before submission so a cancel from a previous batch cannot stop
        // this one; the cancel flag is a new object so the previous batch stays cancelled.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        synchronized (this) {
            cancelFlag = cancelled;
        }
        started.set(false);
        String label = Messages.t("cleanup.style_analyze.task_label");
        BackgroundTaskRegistry.get()
                .register(new BackgroundTask(TASK_ID, TASK_KIND, label, HREF, Instant.now()), this::userStop);
        // started is set inside the task itself, as the first step on the job thread.
        Future<?> future = executor.submit(() -> {
            started.set(true);
            runJob(engine, afterRun, cancelled);
        });
        // The future is stored only after submission; a very short engine run may already have
        // finished and set running to null, which this overwrites with a done future.
        running.set(future);
        return true;
    }

    /** Registry cancel closure: stop and forget now; if the job never started, settle it here. */
    private void userStop() {
        cancelFlag.set(true);
        // getAndSet(null) makes isRunning return false at once, even while the cancelled task is
        // still winding down.
        Future<?> f = running.getAndSet(null);
        if (f != null) {
            f.cancel(true);
        }
        // A task that never started will never reach runJob's finally, so the registry entry and
        // completion toast are settled here instead; a started task settles them itself.
        if (!started.get()) {
            BackgroundTaskRegistry.get().unregister(TASK_ID);
            offerDoneToast(new Report(0, 0, 0, 0));
        }
    }

    private void runJob(Engine engine, Runnable afterRun, AtomicBoolean cancelled) {
        // Starts from all zeros so a failed or null-returning engine still produces a completion
        // toast and log line.
        Report report = new Report(0, 0, 0, 0);
        long t0 = System.nanoTime();
        try {
            Report result = engine.run(cancelled);
            if (result != null) {
                report = result;
            }
        } catch (Exception e) {
            // Catching every exception keeps the single job thread alive for the next batch.
            log.warn("Style batch analyze failed: {}", e.toString()); // never take the host down
        } finally {
            if (afterRun != null) {
                try {
                    afterRun.run(); // before unregistering: caches must predate the completion toast
                } catch (Exception e) {
                    log.warn("Style batch analyze refresh failed: {}", e.toString());
                }
            }
            long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
            DiggoLog.info(
                    log,
                    DiggoLog.Kind.CLEANUP,
                    "Style batch analyze: {} with a genre suggestion, {} analyzed, {} failed ({} candidates) in {}",
                    report.withGenre(),
                    report.analysed(),
                    report.failed(),
                    report.candidates(),
                    DurationFormat.formatElapsed(elapsedMs));
            // Cleared before unregistering so, once the task disappears from the registry,
            // isRunning already reports false.
            // Only while no newer batch has been started, which would own both instead.
            synchronized (this) {
                if (cancelFlag == cancelled) {
                    running.set(null);
                    BackgroundTaskRegistry.get().unregister(TASK_ID);
                }
            }
            offerDoneToast(report);
        }
    }

    /** Completion toast: ONE store write, overwriting the live {@code {done}/{total}} status in its slot. */
    static void offerDoneToast(Report report) {
        // With no analysed tracks there are no genre suggestions to review, so the toast links
        // back to the cleanup page instead.
        boolean reviewable = report.analysed() > 0;
        Map<String, Object> toast = new LinkedHashMap<>();
        toast.put("type", "style_batch_analyze_done");
        toast.put("key", TOAST_KEY);
        toast.put("tone", report.failed() > 0 ? "warn" : "success");
        toast.put("sticky", false);
        toast.put("durationMs", 10_000);
        toast.put("message", Messages.t("cleanup.style_analyze.done", report.withGenre(), report.analysed(), report.failed()));
        // Link to the genre suggestions only when something was analysed.
        toast.put("href", reviewable ? "/cleanup/genre-suggestions" : HREF);
        toast.put(
                "actionLabel",
                Messages.t(reviewable ? "cleanup.style_analyze.open" : "cleanup.mir_analyze.open"));
        BackgroundToastQueue.offer(toast);
    }

    /** Keeps the last {@link #RECENT_TRACKS} detected tracks for the live progress message. */
    static final class RecentWindow {
        private final ArrayDeque<String> lines = new ArrayDeque<>();

        void add(String line) {
            lines.addLast(line);
            // A loop rather than a single removal keeps the bound even if RECENT_TRACKS is
            // lowered; the oldest line is dropped first.
            while (lines.size() > RECENT_TRACKS) {
                lines.removeFirst();
            }
        }

        List<String> lines() {
            // A copy, so the toast message is built from a snapshot that later adds cannot change.
            return List.copyOf(lines);
        }
    }

    /** One recent-window line, "{title} — {genre a, genre b}" or the bare-title fallback when zero. */
    static String trackLine(String title, List<String> genres) {
        if (genres == null || genres.isEmpty()) {
            return Messages.t("style.batch.line_none", title);
        }
        return Messages.t("style.batch.line", title, String.join(", ", genres));
    }

    /** One recent-window line for a failed track — same slice, with the error detail instead of genres. */
    static String failureLine(String title, String reason) {
        return Messages.t("style.batch.line_failed", title, reason);
    }

    /** Live status message: "{done}/{total}" + the recent-tracks window (newest last). */
    static String windowMessage(int done, int total, List<String> recent) {
        StringBuilder out = new StringBuilder(Messages.t("style.batch.progress", done, total));
        for (String line : recent) {
            out.append('\n').append(line);
        }
        return out.toString();
    }

    private static void offerProgress(StyleBatchRunner.Progress progress, RecentWindow window) {
        try {
            Track track = progress.track();
            // A blank or missing title falls back to the track id so every line names something.
            String title = track.title() != null && !track.title().isBlank() ? track.title() : track.id();
            // A failed track shows its error detail in place of the genres (warn tone).
            boolean failed = progress.error() != null;
            window.add(failed
                    ? failureLine(title, progress.error().getMessage() != null
                            ? progress.error().getMessage()
                            : progress.error().getClass().getSimpleName())
                    : trackLine(title, progress.genres()));
            Map<String, Object> toast = new LinkedHashMap<>();
            toast.put("type", "style_progress");
            toast.put("key", TOAST_KEY);
            toast.put("tone", failed ? "warn" : "info");
            toast.put("sticky", true); // slot stays until the completion toast overwrites it
            toast.put("message", windowMessage(progress.done(), progress.total(), window.lines()));
            BackgroundToastQueue.offer(toast);
        } catch (RuntimeException e) {
            log.debug("Style batch progress toast skipped: {}", e.toString());
        }
    }

    /**
     * Production engine: the library's tracks without a cached analysis (via {@link StyleAnalysisCache}) are
     * handed to the core {@link StyleBatchRunner} with the given parallelism.
     */
    private static Engine engine(
            Supplier<TrackLibrary> library, AudioStyleAnalyzer analyzer, MirSidecarStore store, int parallelism) {
        return cancelled -> {
            RecentWindow window = new RecentWindow();
            StyleAnalysisCache cache = new StyleAnalysisCache(analyzer, store);
            List<Track> candidates = StyleBatchCandidates.select(
                    library.get().tracks(), id -> cache.cached(id).isPresent());
            log.debug("Style batch analyze: {} candidate track(s)", candidates.size());
            // The registry task's live count becomes what is actually still to do — not the whole library.
            BackgroundTaskRegistry.get().updateCount(TASK_ID, candidates.size());
            StyleBatchRunner.Report run = StyleBatchRunner.run(
                    candidates,
                    parallelism,
                    track -> StyleGenres.chips(cache.stylesOf(track.id(), track.filePath()).styles(), GenreResolvers.current())
                            .stream()
                            .map(MirGenreChip::label)
                            .toList(),
                    cancelled::get,
                    progress -> {
                        BackgroundTaskRegistry.get()
                                .updateCount(TASK_ID, Math.max(1, progress.total() - progress.done()));
                        offerProgress(progress, window);
                    });
            return new Report(run.candidates(), run.analysed(), run.withGenre(), run.failed());
        };
    }
}
