package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.download.AlternativeImportJob;
import fr.zalritia.diggo.core.download.AlternativeJobChoice;
import fr.zalritia.diggo.core.download.AlternativeJobMode;
import fr.zalritia.diggo.core.download.AlternativeJobPhase;
import fr.zalritia.diggo.core.download.AlternativeJobSnapshot;
import fr.zalritia.diggo.core.download.AlternativeJobStore;
import fr.zalritia.diggo.lib.audio.EssentiaDetector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the running alternative-download jobs of one server instance: the worker pool
 * ({@link #runLimit} threads by default), the task-registry bridge and the cancel routing.
 * An {@code awaiting-choice} job waits up to {@code awaitingTtlMillis} for the user; expiry
 * cancels it. Jobs are kept in memory only.
 */
final class AlternativeJobRunner {

    private static final Logger log = LoggerFactory.getLogger(AlternativeJobRunner.class);

    private final AlternativeJobStore store;
    private final Executor executor;
    private final Supplier<AlternativeImportJob.Seams> seams;
    private final AlternativeJobTasks tasks;
    private final ScheduledExecutorService scheduler;
    private final long awaitingTtlMillis;

    /** Every job still tracked: queued, running or awaiting a choice. */
    private final Map<String, AlternativeImportJob> running = new ConcurrentHashMap<>();

    /** The armed choice-expiry of every awaiting job. */
    private final Map<String, ScheduledFuture<?>> expiries = new ConcurrentHashMap<>();

    AlternativeJobRunner(AlternativeJobStore store, Executor executor,
                         Supplier<AlternativeImportJob.Seams> seams, BackgroundTaskRegistry registry) {
        // 1800000 ms is 30 minutes for the choice expiry.
        this(store, executor, seams, registry, TtlScheduler.SHARED, 1800000L);
    }

    /** Lets the caller supply the expiry scheduler and the choice TTL. */
    AlternativeJobRunner(AlternativeJobStore store, Executor executor,
                         Supplier<AlternativeImportJob.Seams> seams, BackgroundTaskRegistry registry,
                         ScheduledExecutorService scheduler, long awaitingTtlMillis) {
        this.store = store;
        this.executor = executor;
        this.seams = seams;
        this.scheduler = scheduler;
        this.awaitingTtlMillis = awaitingTtlMillis;
        this.tasks = new AlternativeJobTasks(store, registry, this::cancel);
        // The task bridge is registered before the TTL listener, so each snapshot reaches the
        // registry first.
        store.addListener(tasks::onSnapshot);
        store.addListener(this::onTtlSnapshot);
    }

    /** Number of worker threads in the default pool. */
    private static final int runLimit = 2;

    private static final class TtlScheduler {
        static final ScheduledExecutorService SHARED =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread thread = new Thread(r, "alternative-download-ttl");
                    // Daemon threads keep the shared timer and the worker pool from holding the
                    // JVM open at shutdown.
                    thread.setDaemon(true);
                    return thread;
                });
    }

    /** The dedicated pool: {@link #runLimit} daemon threads. */
    static ExecutorService defaultExecutor() {
        AtomicInteger counter = new AtomicInteger();
        return Executors.newFixedThreadPool(runLimit, r -> {
            Thread thread = new Thread(r, "alternative-download-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Queues one job and returns its id. */
    String start(String trackId, AlternativeJobMode mode, String sourceId, String url,
                 String title, String artist) {
        String jobId = AlternativeJobStore.newId();
        AlternativeJobSnapshot queued = store.create(AlternativeJobSnapshot.queued(
                jobId, mode, trackId, sourceId, url, title, artist, null, EssentiaDetector.isAvailable()));
        // The queued snapshot is fed to the tasks bridge directly, so the task is registered
        // before the worker can publish later phases.
        tasks.onSnapshot(queued);
        AlternativeImportJob job = new AlternativeImportJob(store, jobId,
                List.of(new AlternativeImportJob.Item(url, sourceId, title, artist, null)),
                seams.get());
        // The job is tracked before submit, so a worker that finishes at once can still remove its
        // own entry.
        running.put(jobId, job);
        submit(jobId, job);
        return jobId;
    }

    /** Feeds the user's decision into a waiting job; a resolved pause re-queues the worker. */
    AlternativeImportJob.ChooseOutcome choose(String jobId, AlternativeJobChoice choice) {
        AlternativeImportJob job = running.get(jobId);
        if (job == null) {
            return AlternativeImportJob.ChooseOutcome.NOT_AWAITING;
        }
        AlternativeImportJob.ChooseOutcome outcome = job.choose(choice);
        // RESUME puts the same job back on the executor; DONE_REUSE has finished without a worker,
        // so it is untracked here. Other outcomes leave the tracking as it is.
        if (outcome == AlternativeImportJob.ChooseOutcome.RESUME) {
            submit(jobId, job);
        } else if (outcome == AlternativeImportJob.ChooseOutcome.DONE_REUSE) {
            running.remove(jobId);
        }
        return outcome;
    }

    /** Runs the job on the executor; a rejected submission fails the job. */
    private void submit(String jobId, AlternativeImportJob job) {
        try {
            executor.execute(() -> {
                try {
                    job.run();
                } finally {
                    // A job that paused for a choice stays tracked, so choose, cancel and expire
                    // can still find it after the worker returns.
                    if (!job.isAwaitingChoice()) {
                        running.remove(jobId);
                    }
                }
            });
        } catch (RuntimeException e) {
            // If the executor rejects the job, it is untracked and marked failed, so it cannot
            // stay queued forever.
            running.remove(jobId);
            store.update(jobId, s -> s.failed(Messages.t("error.generic"), true));
        }
    }

    /** Requests cancellation of a tracked job; false when it is unknown or the request is refused. */
    boolean cancel(String jobId) {
        AlternativeImportJob job = running.get(jobId);
        if (job != null && job.requestCancel()) {
            // A job already terminal (or with no snapshot) is dropped here; a running job is
            // dropped by its worker once run() returns.
            if (store.get(jobId).map(AlternativeJobSnapshot::isTerminal).orElse(true)) {
                running.remove(jobId);
            }
            return true;
        }
        return false;
    }

    private void onTtlSnapshot(AlternativeJobSnapshot s) {
        if (s.phase() == AlternativeJobPhase.AWAITING_CHOICE) {
            // Repeated awaiting snapshots must not arm a second timer; only the first arms one.
            if (!expiries.containsKey(s.id())) {
                scheduleExpiry(s.id());
            }
            return;
        }
        // Any phase other than awaiting disarms the pending expiry; cancel(false) does not
        // interrupt an expiry that is already running.
        ScheduledFuture<?> expiry = expiries.remove(s.id());
        if (expiry != null) {
            expiry.cancel(false);
        }
    }

    private void scheduleExpiry(String jobId) {
        try {
            expiries.put(jobId, scheduler.schedule(() -> expire(jobId),
                    awaitingTtlMillis, TimeUnit.MILLISECONDS));
        } catch (RuntimeException e) {
            // A refused timer leaves the choice without an expiry.
            log.debug("Alternative job {}: the choice expiry is not scheduled", jobId, e);
        }
    }

    private void expire(String jobId) {
        // The expiry is removed first, so a later awaiting phase for this job can arm a fresh
        // timer.
        expiries.remove(jobId);
        AlternativeImportJob job = running.get(jobId);
        // The job is untracked only if it was still awaiting; one that was resumed or cancelled
        // meanwhile is left alone.
        if (job != null && job.expireAwaiting()) {
            running.remove(jobId);
            log.debug("Alternative job {}: no choice in time, the job is cancelled", jobId);
        }
    }
}
