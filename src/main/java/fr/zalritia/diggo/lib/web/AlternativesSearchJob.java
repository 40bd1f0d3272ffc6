package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.alternatives.AlternativesSearchService;
import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.PluginsSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Runs the alternatives searches of tracks in the background: one run per track, one searching
/// task per source, on a bounded executor. The search itself is [AlternativesSearchService]'s; this
/// adds the tasks, their stop controls, the executor and the set of live runs per track.
///
/// All of this is in-memory: [shutdown] stops every live run and shuts the pool down.
public final class AlternativesSearchJob {

    /// The task kind of the searching tasks.
    public static final String TASK_KIND = "alternatives-search";
    private static final Logger log = LoggerFactory.getLogger(AlternativesSearchJob.class);
    /// How long idle pool workers live before they are reaped.
    private static final long POOL_KEEP_ALIVE_SECONDS = 30L;
    /**
     * Guarded by the class lock: get, sharedCreatedForTests and shutdown read and swap it only
     * inside synchronized code.
     */
    private static AlternativesSearchJob shared;
    /// Test substitute returned by [get] while set.
    private static volatile AlternativesSearchJob override;

    /**
     * Where the searching tasks are submitted; for the process-wide job this is the same object as
     * pool.
     */
    private final Executor executor;
    /// The bounded pool behind [get]; null for a test executor.
    private final ThreadPoolExecutor pool;
    /**
     * One entry per track with a live run. putIfAbsent on it keeps a second start of the same
     * track from running, and a run removes only its own entry.
     */
    private final Map<String, Run> runs = new ConcurrentHashMap<>();

    /// Where a source stands within one run.
    enum SourceStatus { RUNNING, DONE, STOPPED }

    /// One source of a run and where its search stands.
    record RunSource(String sourceId, SourceStatus status) {}

    private AlternativesSearchJob(Executor executor, ThreadPoolExecutor pool) {
        this.executor = executor;
        this.pool = pool;
    }

    /// The task id of one source of a search.
    public static String taskId(String trackId, String sourceId) {
        return TASK_KIND + ":" + trackId + ":" + sourceId;
    }

    /// The process-wide job, or the test substitute when one is set. The pool is created with the
    /// first job.
    public static synchronized AlternativesSearchJob get() {
        // Read once, so a concurrent resetOverrideForTests cannot turn the check and the return
        // into two different values.
        AlternativesSearchJob injected = override;
        if (injected != null) {
            return injected;
        }
        if (shared == null) {
            ThreadPoolExecutor pool = newPool(effectiveParallelism());
            shared = new AlternativesSearchJob(pool, pool);
        }
        return shared;
    }

    /// Tests: searches run on the given executor instead of the process pool.
    static AlternativesSearchJob createForTests(Executor executor) {
        AlternativesSearchJob job = new AlternativesSearchJob(executor, null);
        override = job;
        return job;
    }

    /// Tests: drops the substitute set by [createForTests].
    static void resetOverrideForTests() {
        override = null;
    }

    /// Tests: whether the process-wide job has been created.
    static synchronized boolean sharedCreatedForTests() {
        return shared != null;
    }

    /// Whether a search of this track is live in this process.
    public boolean isRunning(String trackId) {
        return runs.containsKey(trackId);
    }

    /// The per-source states of the track's live run — empty when no run is live.
    public List<RunSource> snapshot(String trackId) {
        Run run = runs.get(trackId);
        return run == null ? List.of() : run.snapshot();
    }

    /// Start one search run for the track, with one searching task per planned source. Returns
    /// false when a run is already live for this track, the plan is empty or the setup fails.
    /// Registration is synchronous, so the tasks exist once this returns.
    public boolean tryStart(Track track, AlternativesSearchService service) {
        String trackId = track.id();
        Run run = new Run(track, service, System.nanoTime());
        // The run is claimed before any setup, so two concurrent starts of one track cannot both
        // pass; every later failure path removes this exact run.
        if (runs.putIfAbsent(trackId, run) != null) {
            return false;
        }
        List<Planned> planned;
        try {
            // Earlier results of the track are cleared before the new plan, while the run already
            // blocks another start.
            service.clear(trackId);
            List<AlternativesSource> plan = service.plan();
            if (plan.isEmpty()) {
                runs.remove(trackId, run);
                return false;
            }
            // A blank or null title falls back to the track id for the task labels.
            String title = track.title() != null && !track.title().isBlank()
                    ? track.title() : trackId;
            planned = new ArrayList<>();
            for (AlternativesSource source : plan) {
                // Every source is added before any task is registered or submitted, so a source
                // that finishes early cannot find the run with no RUNNING source and end it too
                // soon.
                planned.add(new Planned(source, run.addSource(source.id())));
            }
            // One searching task per source, each of which can be stopped on its own.
            for (Planned p : planned) {
                String sourceId = p.source().id();
                BackgroundTaskRegistry.get().register(
                        new BackgroundTask(taskId(trackId, sourceId), TASK_KIND,
                                Messages.t("alternatives.web.source_task_label", title,
                                WebAlternativesView.displayName(sourceId)),
                                "/tracks/" + trackId + "?tab=versions", Instant.now()),
                        () -> {
                            // The stop flag goes up first, so the source's search sees it.
                            run.stop(sourceId);
                            // The run must end even if the worker never reaches its own pass.
                            run.endIfDone();
                        });
            }
            // The pool's size follows the current parallelism setting on every start.
            if (pool != null) {
                // Done only after setup succeeded and before the tasks are submitted, so they
                // queue against the new size.
                applyParallelism(pool, effectiveParallelism());
            }
        } catch (RuntimeException e) {
            // The run never started: drop it and any task already registered for it.
            runs.remove(trackId, run);
            // Covers the case where registration failed midway: unregistering an id that was never
            // registered is treated like the rest.
            for (String sourceId : run.sourceIds()) {
                BackgroundTaskRegistry.get().unregister(taskId(trackId, sourceId));
            }
            log.warn("Alternatives search of track {} could not start: {}", trackId, e.toString());
            return false;
        }
        log.debug("Alternatives search of track {} started: {} sources", trackId, planned.size());
        for (Planned p : planned) {
            String sourceId = p.source().id();
            try {
                // Submission happens outside the setup try block, so a rejected source stops only
                // itself while the others keep running.
                executor.execute(() -> searchOne(run, p.source(), p.cancelled()));
            } catch (RuntimeException e) {
                // This source will never run, so nothing else would end its task or its slot.
                run.stop(sourceId);
                // The worker never runs, so its finally block cannot remove this task.
                BackgroundTaskRegistry.get().unregister(taskId(trackId, sourceId));
                log.warn("Alternatives search of {} could not start for track {}: {}",
                        sourceId, trackId, e.getClass().getSimpleName());
            }
        }
        // Ends the run when no source could be submitted.
        run.endIfDone();
        return true;
    }

    /// One source's search, on a worker thread. Whatever its outcome, the source is completed, its
    /// task removed and the run ended if it was the last one standing.
    private void searchOne(Run run, AlternativesSource source, AtomicBoolean cancelled) {
        String trackId = run.track().id();
        String sourceId = source.id();
        DiggoLog.enter(log, "alternativesSearch", "track", trackId, "source", sourceId);
        boolean written = false;
        try {
            // The source's search polls the flag through this supplier; a stop from the task or
            // from shutdown sets it. An empty result counts as not written.
            written = run.service().searchSource(run.track(), source, cancelled::get).isPresent();
        } catch (Throwable t) {
            // Errors too, not only runtime failures: a failing source must not skip the cleanup.
            log.warn("Alternatives search of {} failed for track {}: {}", sourceId, trackId,
                    t.getClass().getSimpleName());
        } finally {
            // Overwrites a STOPPED status set by the task's stop: a source that still wrote a
            // result ends DONE.
            run.complete(sourceId, written);
            // Checked and removed under the track's map entry, so a newer run of the same track,
            // which now owns this task id, keeps its task.
            runs.compute(trackId, (id, current) -> {
                if (current == null || current == run) {
                    BackgroundTaskRegistry.get().unregister(taskId(trackId, sourceId));
                }
                return current;
            });
            // Reached on every worker path, so the last source to finish ends the run.
            run.endIfDone();
            DiggoLog.exit(log, "alternativesSearch", written ? "done" : "stopped");
        }
    }

    /// Application stop: stops every live run of the process-wide job and shuts its pool down.
    public static void shutdown() {
        AlternativesSearchJob job;
        // The shared job is detached under the lock, so a later get builds a fresh job and pool
        // rather than returning this one.
        synchronized (AlternativesSearchJob.class) {
            job = shared;
            shared = null;
        }
        if (job != null) {
            job.shutdownRuns();
        }
    }

    /// Stops every run, unregisters their tasks and interrupts the pool's workers.
    void shutdownRuns() {
        // A copy, since endIfDone of running workers may remove entries while this loops.
        for (Run run : List.copyOf(runs.values())) {
            run.stopAll();
        }
        runs.clear();
        if (pool != null) {
            // Interrupts running workers and drops queued searches; their flags are already set by
            // stopAll.
            pool.shutdownNow();
        }
    }

    /// The configured search parallelism, or the default one when the settings cannot be read.
    static int effectiveParallelism() {
        int cores = Runtime.getRuntime().availableProcessors();
        try {
            return SettingsHolder.get().getAlternatives().effectiveParallelism(cores);
        } catch (RuntimeException e) {
            // Any failure to read the settings falls back to the default parallelism for the core
            // count.
            return PluginsSettings.defaultAnalysisParallelism(cores);
        }
    }

    /// Resizes the pool, in the order that keeps the core size within the maximum.
    static void applyParallelism(ThreadPoolExecutor pool, int n) {
        // Never below one thread, so a zero or negative setting still runs searches.
        int size = Math.max(1, n);
        // ThreadPoolExecutor rejects a core size above the maximum or a maximum below the core
        // size. Growing from 2 to 4 raises the maximum first; shrinking from 4 to 2 lowers the
        // core first.
        if (size > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(size);
            pool.setCorePoolSize(size);
        } else {
            pool.setCorePoolSize(size);
            pool.setMaximumPoolSize(size);
        }
    }

    private static ThreadPoolExecutor newPool(int size) {
        AtomicInteger threads = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "alternatives-search-" + threads.incrementAndGet());
            // Daemon threads, so idle or running workers do not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        };
        // An unbounded queue: extra sources wait instead of being rejected, so the pool never
        // grows past its core size.
        ThreadPoolExecutor created = new ThreadPoolExecutor(size, size, POOL_KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory);
        // Lets even core workers end after 30 idle seconds, so an idle app holds no search
        // threads.
        created.allowCoreThreadTimeOut(true);
        return created;
    }

    /// A planned source and the cancellation flag its task's stop flips.
    private record Planned(AlternativesSource source, AtomicBoolean cancelled) {}

    /// One source's live state within a run.
    private static final class SourceState {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private SourceStatus status = SourceStatus.RUNNING;
    }

    /// One live search run: the track it serves, its service, and the per-source state. The end
    /// condition (no source still running) lives in here: the worker and the task's stop callback
    /// may both reach it, and the run ends only once.
    private final class Run {
        private final Track track;
        private final AlternativesSearchService service;
        private final long startedNanos;
        private final AtomicBoolean ended = new AtomicBoolean();
        /**
         * Insertion-ordered, so snapshots list sources in plan order; every access holds the run's
         * lock.
         */
        private final Map<String, SourceState> sources = new LinkedHashMap<>();

        Run(Track track, AlternativesSearchService service, long startedNanos) {
            this.track = track;
            this.service = service;
            this.startedNanos = startedNanos;
        }

        Track track() {
            return track;
        }

        AlternativesSearchService service() {
            return service;
        }

        synchronized AtomicBoolean addSource(String sourceId) {
            SourceState state = new SourceState();
            sources.put(sourceId, state);
            return state.cancelled;
        }

        synchronized List<String> sourceIds() {
            return List.copyOf(sources.keySet());
        }

        synchronized List<RunSource> snapshot() {
            List<RunSource> out = new ArrayList<>();
            for (Map.Entry<String, SourceState> e : sources.entrySet()) {
                out.add(new RunSource(e.getKey(), e.getValue().status));
            }
            return List.copyOf(out);
        }

        synchronized void stop(String sourceId) {
            SourceState state = sources.get(sourceId);
            if (state == null) {
                return;
            }
            state.cancelled.set(true);
            // A source already DONE stays DONE when its task is stopped later.
            if (state.status == SourceStatus.RUNNING) {
                state.status = SourceStatus.STOPPED;
            }
        }

        synchronized void complete(String sourceId, boolean written) {
            SourceState state = sources.get(sourceId);
            if (state != null) {
                state.status = written ? SourceStatus.DONE : SourceStatus.STOPPED;
            }
        }

        synchronized void stopAll() {
            for (Map.Entry<String, SourceState> e : sources.entrySet()) {
                e.getValue().cancelled.set(true);
                if (e.getValue().status == SourceStatus.RUNNING) {
                    e.getValue().status = SourceStatus.STOPPED;
                }
                BackgroundTaskRegistry.get().unregister(taskId(track.id(), e.getKey()));
            }
        }

        void endIfDone() {
            boolean anyStopped;
            // Statuses are read under the lock, but finishRun is called outside it so a slow
            // summary does not block stop or complete.
            synchronized (this) {
                for (SourceState state : sources.values()) {
                    if (state.status == SourceStatus.RUNNING) {
                        return; // at least one source still running: the run is alive
                    }
                }
                anyStopped = sources.values().stream().anyMatch(s -> s.status == SourceStatus.STOPPED);
            }
            // The worker and the stop callback may both see no RUNNING source; only the first to
            // flip the flag reports the run.
            if (!ended.compareAndSet(false, true)) {
                return; // the run ends only once
            }
            long elapsedMillis = (System.nanoTime() - startedNanos) / 1_000_000L;
            try {
                // A failing summary is logged only: the run must still be removed below, or the
                // track could never start again.
                service.finishRun(track, elapsedMillis, anyStopped);
            } catch (RuntimeException e) {
                log.warn("Alternatives run summary failed for track {}: {}", track.id(), e.toString());
            }
            // Removes only this run, never a newer one registered for the same track.
            runs.remove(track.id(), this);
        }
    }
}
