package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.download.batch.BatchCompletion;
import fr.zalritia.diggo.core.download.batch.BatchFailure;
import fr.zalritia.diggo.core.download.batch.BatchItem;
import fr.zalritia.diggo.core.download.batch.BatchMode;
import fr.zalritia.diggo.core.download.batch.BatchPipeline;
import fr.zalritia.diggo.core.download.batch.BatchSnapshot;
import fr.zalritia.diggo.core.download.batch.BatchStageSeams;
import fr.zalritia.diggo.core.download.batch.BatchStore;
import fr.zalritia.diggo.core.download.batch.SourceThrottle;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs import batches on per-batch background executors, off the HTTP handler
 * thread.
 *
 * <p>{@link #start} creates the batch in the {@link BatchStore}, wires a
 * {@link BatchPipeline} on its own executor and returns the new batch id
 * immediately; the HTTP threads only ever mutate the store and read snapshots.
 *
 * <p>The pipeline is fed through a {@link BatchStageSeams} set built per batch by
 * the injected factory; the constructor takes <em>factories</em> ({@link Supplier}
 * for the pipeline executor, {@link BiFunction} for the seams) so each batch gets a
 * fresh executor and its own stage adapters, while tests can inject stub seams instead.
 */
final class BatchRunner {

	private static final Logger log = LoggerFactory.getLogger(BatchRunner.class);

	/** Task kind on the background registry. */
	static final String KIND = "batch-download";

	/**
	 * Shared by every batch: two parallel downloads, one analysis worker, and a bounded queue of
	 * eight between stages.
	 */
	private static final int DOWNLOAD_WORKERS = 2;
	private static final int ANALYSE_WORKERS = 1;
	private static final int QUEUE_CAPACITY = 8;

	/** Builds a fresh pipeline executor for each batch. */
	private final Supplier<ExecutorService> executorFactory;
	/** Builds the stage seams for a (planId, items) batch. */
	private final BiFunction<String, List<BatchItem>, BatchStageSeams> seamsFactory;
	private final Clock clock;
	private final BatchStore store;
	/** Surfaces the batch as a running background task. */
	private final BackgroundTaskRegistry registry;
	/** Scratch root handed to every pipeline. */
	private final Path downloadsDir;
	/** Running pipelines by batch id, so a cancel can reach the right run. */
	private final Map<String, BatchPipeline> pipelines = new ConcurrentHashMap<>();
	/** Each batch's origin (plan id + label), so a retry can re-start it. */
	private final Map<String, Origin> origins = new ConcurrentHashMap<>();
	/** Each batch's seams, retained so completed items can be mapped to library tracks. */
	private final Map<String, BatchStageSeams> seamsByBatch = new ConcurrentHashMap<>();

	/** A batch's origin; lets a retry re-start the whole flow. */
	private record Origin(String planId, String label, List<BatchItem> items, BatchMode mode) {}

	BatchRunner(
			Supplier<ExecutorService> executorFactory,
			BiFunction<String, List<BatchItem>, BatchStageSeams> seamsFactory,
			Clock clock,
			BatchStore store,
			BackgroundTaskRegistry registry) {
		this(executorFactory, seamsFactory, clock, store, registry, defaultDownloadsDir());
	}

	static Path defaultDownloadsDir() {
		return DiggoPaths.batchDownloadsDir();
	}

	/** Constructor with an explicit scratch root. */
	BatchRunner(
			Supplier<ExecutorService> executorFactory,
			BiFunction<String, List<BatchItem>, BatchStageSeams> seamsFactory,
			Clock clock,
			BatchStore store,
			BackgroundTaskRegistry registry,
			Path downloadsDir) {
		this.executorFactory = executorFactory;
		this.seamsFactory = seamsFactory;
		this.clock = clock;
		this.store = store;
		this.registry = registry;
		this.downloadsDir = downloadsDir;
	}

	/**
	 * Starts a batch over {@code items} with {@code planId}'s seams and the requested
	 * {@code mode}, on its own background executor. Returns the new batch id without
	 * waiting for any item to finish.
	 */
	String start(String planId, String label, List<BatchItem> items, BatchMode mode) {
		// The store allocates the id; every per-batch map below is keyed by it.
		String batchId = store.create(items, mode);
		// Remember the origin so a retry can re-start the flow with the same mode.
		origins.put(batchId, new Origin(planId, label, List.copyOf(items), mode));
		BatchStageSeams seams = seamsFactory.apply(planId, items);
		// Retained so completionIds can map done items to their library track.
		seamsByBatch.put(batchId, seams);
		BatchPipeline pipeline =
				new BatchPipeline(
						store,
						batchId,
						seams,
						SourceThrottle.system(),
						downloadsDir,
						DOWNLOAD_WORKERS,
						ANALYSE_WORKERS,
						QUEUE_CAPACITY,
						mode);
		// Put before the task is registered or run, so a stop hook firing right away finds the
		// pipeline to cancel.
		pipelines.put(batchId, pipeline);
		String taskId = taskId(batchId);
		// The stop hook is the pipeline's cooperative cancel.
		registry.register(
				new BackgroundTask(
						taskId, KIND, label, "/tracks?batch=" + batchId, Instant.now(), items.size()),
				() -> cancel(batchId));
		DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD, "batch started: {} titles, mode {}", items.size(), mode);
		long startedAt = clock.millis();
		// A fresh executor per batch lets each run shut its own down at the end without touching
		// other batches.
		ExecutorService executor = executorFactory.get();
		executor.execute(
				() -> {
					try {
						// A directory that cannot be created is not reported here; the pipeline
						// meets it when it writes.
						ensureDownloadsDir();
						pipeline.run(items);
					} finally {
						// Runs even if the pipeline throws, so the batch always leaves the running
						// set, the registry and its executor. origins and seamsByBatch stay, so
						// retry and completion lookups still work after the run.
						pipelines.remove(batchId);
						registry.unregister(taskId);
						// Shutdown from inside its own task is allowed: the running task finishes,
						// then the thread ends.
						executor.shutdown();
						logFinished(batchId, mode, startedAt);
					}
				});
		return batchId;
	}

	/**
	 * Creates the downloads root before the pipeline runs. Failures are ignored here.
	 */
	private void ensureDownloadsDir() {
		try {
			Files.createDirectories(downloadsDir);
		} catch (IOException ignored) {
			// ignored
		}
	}

	/** Emits the batch's start-to-finish INFO line once the pipeline has run. */
	private void logFinished(String batchId, BatchMode mode, long startedAt) {
		long durationMillis = clock.millis() - startedAt;
		Optional<BatchSnapshot> snapshot = store.snapshot(batchId);
		// A missing snapshot logs 0 imported and 0 failed instead of failing the finally block.
		int imported = snapshot.map(s -> s.counters().imported()).orElse(0);
		int failed = snapshot.map(s -> s.counters().failed()).orElse(0);
		DiggoLog.info(
				log,
				DiggoLog.Kind.DOWNLOAD,
				"batch finished: {} imported, {} failed, mode {}, in {} ms",
				imported,
				failed,
				mode,
				durationMillis);
	}

	private static String taskId(String batchId) {
		return "batch-" + batchId;
	}

	/** Reads a snapshot and updates the registry's remaining count from it. */
	Optional<BatchSnapshot> snapshot(String batchId) {
		Optional<BatchSnapshot> snapshot = store.snapshot(batchId);
		// Each read also refreshes the chip's remaining count, so polling keeps the registry
		// current.
		snapshot.ifPresent(s -> registry.updateCount(taskId(batchId), s.remainingCount()));
		return snapshot;
	}

	/**
	 * Retries a batch's failures: starts a fresh batch over the failed items, or
	 * {@link Optional#empty()} when nothing failed or the batch never ran in this process.
	 * The failed track ids are matched back to their {@link BatchItem}.
	 */
	Optional<String> retryFailures(String batchId) {
		Origin origin = origins.get(batchId);
		Optional<BatchSnapshot> snapshot = store.snapshot(batchId);
		if (origin == null || snapshot.isEmpty()) {
			return Optional.empty();
		}
		List<String> failed =
				snapshot.get().failures().stream().map(BatchFailure::trackId).toList();
		// Failures are matched to the original items by track id; an empty match means there is
		// nothing to retry.
		List<BatchItem> items = BatchDownloadWebHandler.retryItems(origin.items(), failed);
		if (items.isEmpty()) {
			return Optional.empty();
		}
		// A retry is a new batch with a new id and the same plan, label and mode.
		return Optional.of(start(origin.planId(), origin.label(), items, origin.mode()));
	}

	/** The label a batch was started with, or empty when it never ran in this process. */
	Optional<String> labelOf(String batchId) {
		return Optional.ofNullable(origins.get(batchId)).map(Origin::label);
	}

	/** Cooperatively cancels a running batch; {@code false} when it is not running. */
	boolean cancel(String batchId) {
		BatchPipeline pipeline = pipelines.get(batchId);
		if (pipeline == null) {
			return false;
		}
		// Cooperative: returns true once the cancel is requested, before the pipeline has actually
		// stopped.
		pipeline.cancel();
		return true;
	}

	/** The mode a batch ran with, or empty when it never ran in this process. */
	Optional<BatchMode> modeOf(String batchId) {
		return Optional.ofNullable(origins.get(batchId)).map(Origin::mode);
	}

	/**
	 * The library ids of a batch's completed items, resolved through the batch's seams.
	 * Empty when the batch never ran in this process or has no snapshot.
	 */
	Optional<List<String>> completionIds(String batchId) {
		BatchStageSeams seams = seamsByBatch.get(batchId);
		Optional<BatchSnapshot> snapshot = store.snapshot(batchId);
		if (seams == null || snapshot.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(BatchCompletion.completionIds(snapshot.get(), seams::libraryTrackId));
	}
}
