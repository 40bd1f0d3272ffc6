package fr.zalritia.diggo.core.download.batch;

import fr.zalritia.diggo.lib.download.DownloadException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The batch pipeline: downloads run concurrently, each waiting for its source's
 * budget and retrying rate limits and network failures a bounded number of
 * times; imports run one track at a time as soon as files are ready; in
 * {@link BatchMode#AUTO_ANALYZE} the imported tracks are then analysed. A
 * failure at any stage marks only its own track as failed.
 *
 * <p>Two bounded queues link the stages. Termination uses a pill: once every
 * download has settled, the pill is queued for the importer, which puts one
 * pill per analyser on the analysis queue after draining its own.
 *
 * <p>A download attempt writes to {@code <trackId>.part} in the downloads
 * directory; that file is deleted after every failed or interrupted attempt.
 */
public final class BatchPipeline {

    private static final Logger log = LoggerFactory.getLogger(BatchPipeline.class);

    /** Attempts allowed for a rate-limited or network failure before the track fails. */
    private static final int MAX_ATTEMPTS = 3;

    /** URLs in an exception's message, replaced before the detail is stored and logged. */
    private static final Pattern URL = Pattern.compile("https?://\\S+");

    /** The shutdown pill, recognised by identity. */
    private static final BatchItem POISON =
            new BatchItem("poison", "poison", "", "poison", LibraryStatus.ABSENT, BatchChoice.SKIP, false);

    private final BatchStore store;

    private final String batchId;

    private final BatchStageSeams seams;

    private final SourceThrottle throttle;

    private final Path downloadsDir;

    private final int downloadWorkers;

    private final int analyseWorkers;

    private final BatchMode effectiveMode;

    /** Downloaded tracks awaiting their import. */
    private final ArrayBlockingQueue<BatchItem> importQueue;

    /** Imported tracks awaiting their analysis. */
    private final ArrayBlockingQueue<BatchItem> analyseQueue;

    /** Where each ready track's file lies. */
    private final ConcurrentHashMap<String, Path> files = new ConcurrentHashMap<>();

    private volatile boolean cancelled;

    /**
     * @param store store under which the progression is published
     * @param batchId id returned by {@link BatchStore#create}
     * @param seams the stage actions; an unavailable analyser downgrades
     *              {@link BatchMode#AUTO_ANALYZE} to {@link BatchMode#AUTO}
     * @param throttle the per-source download budget
     * @param downloadsDir download directory of the batch
     * @param downloadWorkers download parallelism (>= 1)
     * @param analyseWorkers analysis parallelism (>= 1)
     * @param queueCapacity capacity of each hand-off queue (>= 1)
     * @param mode processing mode chosen in the preview
     */
    public BatchPipeline(BatchStore store, String batchId, BatchStageSeams seams, SourceThrottle throttle,
                         Path downloadsDir, int downloadWorkers, int analyseWorkers, int queueCapacity,
                         BatchMode mode) {
        this.store = Objects.requireNonNull(store, "store");
        this.batchId = Objects.requireNonNull(batchId, "batchId");
        this.seams = Objects.requireNonNull(seams, "seams");
        this.throttle = Objects.requireNonNull(throttle, "throttle");
        this.downloadsDir = Objects.requireNonNull(downloadsDir, "downloadsDir");
        BatchMode requested = Objects.requireNonNull(mode, "mode");
        // Decided once at construction, so a batch never switches mode mid-run; run and
        // importStage both read this value.
        this.effectiveMode = requested == BatchMode.AUTO_ANALYZE && !seams.analyserAvailable()
                ? BatchMode.AUTO : requested;
        requireAtLeastOne(downloadWorkers, "downloadWorkers");
        requireAtLeastOne(analyseWorkers, "analyseWorkers");
        requireAtLeastOne(queueCapacity, "queueCapacity");
        this.downloadWorkers = downloadWorkers;
        this.analyseWorkers = analyseWorkers;
        // Bounded queues make downloaders block on put when the importer lags, capping ready files
        // held at once.
        this.importQueue = new ArrayBlockingQueue<>(queueCapacity);
        this.analyseQueue = new ArrayBlockingQueue<>(queueCapacity);
    }

    /**
     * Runs the batch and returns once every stage has drained, or as soon as the
     * calling thread is interrupted. Skipped items are recorded up front.
     * {@link BatchMode#ONE_BY_ONE} is processed like {@link BatchMode#AUTO}.
     *
     * @param items the selected items, in confirmation order
     */
    public void run(List<BatchItem> items) {
        ExecutorService downloadPool = Executors.newFixedThreadPool(downloadWorkers);
        // A single importer: imports run one at a time.
        ExecutorService importPool = Executors.newSingleThreadExecutor();
        ExecutorService analysePool = Executors.newFixedThreadPool(analyseWorkers);
        try {
            List<BatchItem> toDownload = new ArrayList<>();
            for (BatchItem item : items) {
                // Skipped items are recorded before any task starts, so the first snapshot already
                // counts them as settled.
                if (item.choice() == BatchChoice.SKIP) {
                    store.recordSkipped(batchId, item.trackId());
                } else {
                    toDownload.add(item);
                }
            }
            // Consumers start before producers so bounded queue puts from downloads always have a
            // taker.
            Future<?> importDone = importPool.submit(this::importStage);
            List<Future<?>> analyseDone = new ArrayList<>();
            if (effectiveMode == BatchMode.AUTO_ANALYZE) {
                for (int i = 0; i < analyseWorkers; i++) {
                    analyseDone.add(analysePool.submit(this::analyseStage));
                }
            }
            List<Future<?>> downloads = new ArrayList<>();
            for (BatchItem item : toDownload) {
                downloads.add(downloadPool.submit(() -> download(item)));
            }
            // Once every download has settled, the pill closes the import queue;
            // the importer forwards it to the analysers after draining.
            for (Future<?> future : downloads) {
                await(future);
            }
            // The pill goes only after every download future settled; queuing it earlier would let
            // the importer stop while downloads still put items.
            importQueue.put(POISON);
            // Analysers receive their pills from the importer, so they are awaited only after it
            // has finished.
            await(importDone);
            for (Future<?> future : analyseDone) {
                await(future);
            }
        } catch (InterruptedException e) {
            // Interruption restores the flag and returns at once; the finally block then
            // interrupts every pool.
            Thread.currentThread().interrupt();
            return;
        } finally {
            downloadPool.shutdownNow();
            importPool.shutdownNow();
            analysePool.shutdownNow();
        }
    }

    /**
     * Stops starting downloads: downloads not yet begun are dropped, and a
     * download between two attempts stops and deletes its partial file. Tracks
     * already queued are still imported and analysed.
     */
    public void cancel() {
        // Volatile flag read by download workers; tasks already past their check keep running.
        cancelled = true;
    }

    /**
     * Processing mode actually run.
     *
     * @return requested mode adjusted to the analyser availability of the batch
     */
    public BatchMode effectiveMode() {
        return effectiveMode;
    }

    /** Producer: takes a track from the cache or its source, then queues it for import. */
    private void download(BatchItem item) {
        if (cancelled) {
            return;
        }
        String trackId = item.trackId();
        try {
            // When the cache reports a hit but yields no file, the item falls through to a normal
            // download.
            if (item.inCache()) {
                // Cache hit: the file goes straight to the import queue, without
                // downloading nor waiting for the source budget.
                Optional<Path> cached = seams.cachedFile(item);
                if (cached.isPresent()) {
                    store.recordCached(batchId, trackId);
                    files.put(trackId, cached.get());
                    importQueue.put(item);
                    return;
                }
            }
            downloadWithRetries(item);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            // Anything else is recorded as an unknown failure so the track still
            // reaches a terminal state.
            fail(item, BatchStage.DOWNLOAD, FailureReason.UNKNOWN, e);
        }
    }

    /** Up to {@link #MAX_ATTEMPTS} attempts for retryable failures, then decides the track's fate. */
    private void downloadWithRetries(BatchItem item) throws InterruptedException {
        String trackId = item.trackId();
        String sourceId = item.sourceId();
        for (int attempt = 1; ; attempt++) {
            // Checked only from the second attempt, so a started download always makes its first
            // attempt.
            if (attempt > 1 && cancelled) {
                // Cancelled between attempts: drop the partial file and stop.
                deletePart(trackId);
                return;
            }
            // Waits for the source's budget before each attempt.
            throttle.beforeTitle(sourceId);
            try {
                // Every attempt reuses the same part path, which deletePart removes after each
                // failed attempt.
                Path artifact = seams.download(item, downloadsDir.resolve(trackId + ".part"));
                // A success clears any penalty the source accumulated from earlier rate limits.
                throttle.reset(sourceId);
                store.recordDownloaded(batchId, trackId);
                files.put(trackId, artifact);
                importQueue.put(item);
                return;
            } catch (InterruptedException e) {
                deletePart(trackId);
                throw e;
            } catch (DownloadException e) {
                deletePart(trackId);
                if (shouldRetry(item, attempt, e)) {
                    continue;
                }
                // shouldRetry has already recorded the failure when it returns false.
                return;
            } catch (Throwable e) {
                // Any other error is a permanent failure of this track only.
                deletePart(trackId);
                fail(item, BatchStage.DOWNLOAD, FailureReason.UNKNOWN, e);
                return;
            }
        }
    }

    /** Deletes the attempt's partial file. */
    private void deletePart(String trackId) {
        try {
            Files.deleteIfExists(downloadsDir.resolve(trackId + ".part"));
        } catch (IOException ignored) {
            // Best effort: a file that cannot be deleted is left behind.
        }
    }

    /**
     * Answers one failed attempt: rate limits (which also penalize the source)
     * and network failures are retried until {@link #MAX_ATTEMPTS}; permanent
     * blocks and anything else fail the track at once.
     *
     * @param item the failing item
     * @param attempt the attempt having just failed
     * @param failure the downloader's diagnosis
     * @return whether to attempt once more
     */
    private boolean shouldRetry(BatchItem item, int attempt, DownloadException failure) {
        return switch (failure.kind()) {
            case RATE_LIMITED -> {
                // The penalty is applied on every rate-limited attempt, including the last one
                // that fails the track.
                throttle.penalize(item.sourceId(), failure.retryAfter());
                yield retryOrRecord(item, attempt, FailureReason.RATE_LIMITED, failure);
            }
            case NETWORK -> retryOrRecord(item, attempt, FailureReason.NETWORK, failure);
            case AUTH_REQUIRED, PRIVATE, GEO_BLOCKED, PAID_ONLY,
                    UNAVAILABLE, SOURCE_BLOCKED -> {
                // Blocking deemed permanent: never retried.
                fail(item, BatchStage.DOWNLOAD, FailureReason.PERMANENT, failure);
                yield false;
            }
            // Outside the taxonomy: no retry.
            default -> {
                fail(item, BatchStage.DOWNLOAD, FailureReason.UNKNOWN, failure);
                yield false;
            }
        };
    }

    /** Retry families share their {@link #MAX_ATTEMPTS} cap; once exhausted the track fails. */
    private boolean retryOrRecord(BatchItem item, int attempt, FailureReason reason, Throwable failure) {
        // With MAX_ATTEMPTS 3, attempts 1 and 2 retry and attempt 3 records the failure.
        if (attempt < MAX_ATTEMPTS) {
            return true;
        }
        fail(item, BatchStage.DOWNLOAD, reason, failure);
        return false;
    }

    /** Stores a track's failure and logs it with the track's identity. */
    private void fail(BatchItem item, BatchStage stage, FailureReason reason, Throwable error) {
        String detail = detailOf(error);
        store.recordFailed(batchId, item.trackId(), reason, detail);
        log.warn("Batch {} track failed: stage={} reason={} trackId={} sourceId={} title=\"{}\" artist=\"{}\" detail={}",
                batchId, stage, reason, item.trackId(), item.sourceId(), item.title(), item.artist(), detail);
    }

    /**
     * Short diagnosis of a failure: the cause's message when it has one, else the
     * error's own message, else its class name, with URLs replaced by
     * {@code <url>}.
     */
    static String detailOf(Throwable error) {
        Throwable cause = error.getCause();
        // A wrapper's cause is preferred when it has text, e.g. an exception wrapping an
        // IOException reports the IOException's message.
        String message = cause != null && hasText(cause.getMessage())
                ? cause.getMessage() : error.getMessage();
        if (!hasText(message)) {
            message = error.getClass().getSimpleName();
        }
        // URLs are masked before the detail reaches the store and the log.
        return URL.matcher(message).replaceAll("<url>");
    }

    private static boolean hasText(String message) {
        return message != null && !message.isBlank();
    }

    /** Consumer: imports files in arrival order, then closes the queue to the analysers. */
    private void importStage() {
        try {
            while (true) {
                BatchItem item = importQueue.take();
                if (item == POISON) {
                    break;
                }
                String trackId = item.trackId();
                try {
                    // files always holds this track's path here, since every producer puts the
                    // file before queuing the item.
                    seams.importTrack(item, files.get(trackId));
                } catch (InterruptedException e) {
                    throw e;
                } catch (Throwable e) {
                    // An import failure only fails this track; previous imports stay.
                    fail(item, BatchStage.IMPORT, FailureReason.UNKNOWN, e);
                    // A failed import never reaches the analysis queue.
                    continue;
                }
                store.recordImported(batchId, trackId);
                if (effectiveMode == BatchMode.AUTO_ANALYZE) {
                    analyseQueue.put(item);
                }
            }
            // One pill per analyser, after every imported track was queued.
            if (effectiveMode == BatchMode.AUTO_ANALYZE) {
                // One pill per analyser, since each analyser returns on the first pill it takes.
                for (int i = 0; i < analyseWorkers; i++) {
                    analyseQueue.put(POISON);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Consumer: analyses imported tracks until its pill arrives. */
    private void analyseStage() {
        try {
            while (true) {
                BatchItem item = analyseQueue.take();
                if (item == POISON) {
                    return;
                }
                try {
                    seams.analyse(item);
                } catch (InterruptedException e) {
                    throw e;
                } catch (Throwable e) {
                    // An analysis failure costs the track nothing: it simply is not counted as analysed.
                    continue;
                }
                store.recordAnalysed(batchId, item.trackId());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits for a task; a task's own failure is ignored here. */
    private static void await(Future<?> future) throws InterruptedException {
        try {
            // Blocks until the task ends; interruption propagates to run, which aborts the batch.
            future.get();
        } catch (ExecutionException ignored) {
            // The stages record their failures themselves.
        }
    }

    private static void requireAtLeastOne(int value, String name) {
        if (value < 1) {
            throw new IllegalArgumentException(name + " must be at least 1");
        }
    }
}
