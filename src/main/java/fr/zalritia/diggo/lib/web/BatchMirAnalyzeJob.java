package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.mir.MirBatchCandidates;
import fr.zalritia.diggo.core.mir.MirBatchRunner;
import fr.zalritia.diggo.core.mir.TrackMirAnalyzeService;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * At most one background job running the Essentia batch analysis: either over the
 * corpus-wide {@link MirBatchCandidates} set (the {@code /cleanup} panel) or over an
 * explicit track set (the {@code /tracks} selection action).
 * The caller only submits; the analysis itself runs on a single daemon thread, and
 * progress is pushed as toasts ({@link ToastTopic#ESSENTIA_ANALYSIS}). Registered in
 * {@link BackgroundTaskRegistry} so it can be stopped like the other background jobs.
 */
public final class BatchMirAnalyzeJob {

	private static final Logger log = LoggerFactory.getLogger(BatchMirAnalyzeJob.class);
	/** Task kind carried by {@link BackgroundTask}. */
	public static final String TASK_KIND = "mir-batch-analyze";
	/** Registry id (same value as the kind). */
	public static final String TASK_ID = TASK_KIND;
	/** The click target of the corpus-wide job. */
	public static final String HREF = "/cleanup";
	/** The single per-job toast key, reused across updates. */
	public static final String TOAST_KEY = "mir-batch-analyze";

	/**
	 * Eager singleton: its executor thread is created lazily by the executor on first submit, so
	 * loading the class starts no thread.
	 */
	private static final BatchMirAnalyzeJob INSTANCE = new BatchMirAnalyzeJob();
	/**
	 * Volatile so a test override installed on one thread is seen by get() on the executor and
	 * handler threads.
	 */
	private static volatile BatchMirAnalyzeJob testOverride;

	private final ExecutorService executor;
	/** The outcome a run produces (also the body of the single summary toast). */
	record Report(int candidates, int analyzed, int updated, int failed) {}

	/** Runs one analysis pass — production wires {@link MirBatchRunner}, tests a fake. */
	@FunctionalInterface
	interface Engine {
		Report run(AtomicBoolean cancel) throws Exception;
	}

	private final AtomicReference<Future<?>> running = new AtomicReference<>();
	/** The latest run's cancel signal, a new one per run; also flipped by the registry stop hook. */
	private volatile AtomicBoolean cancelFlag = new AtomicBoolean(false);
	/** Set as the very first statement of the submitted task (race-free start probe). */
	private final AtomicBoolean started = new AtomicBoolean(false);
	/** Whether the current run is the explicit-set (selection) job. */
	private final AtomicBoolean selectionRun = new AtomicBoolean(false);

	BatchMirAnalyzeJob(ExecutorService executor) {
		this.executor = executor;
	}

	private BatchMirAnalyzeJob() {
		// A single thread serialises runs, and a daemon thread never keeps the JVM alive while an
		// analysis is in progress.
		this(Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "mir-batch-analyze");
			t.setDaemon(true);
			return t;
		}));
	}

	/** The production singleton (or a test override installed via {@link #overrideForTests(BatchMirAnalyzeJob)}). */
	public static BatchMirAnalyzeJob get() {
		// Read the volatile field once so the null check and the return see the same value.
		BatchMirAnalyzeJob override = testOverride;
		return override != null ? override : INSTANCE;
	}

	static BatchMirAnalyzeJob createForTests(ExecutorService executor) {
		return new BatchMirAnalyzeJob(executor);
	}

	static void overrideForTests(BatchMirAnalyzeJob job) {
		testOverride = job;
	}

	static void resetOverrideForTests() {
		if (testOverride != null) {
			// Cancel the overridden job first so a still-running test job cannot report into the
			// next test.
			testOverride.cancel();
		}
		testOverride = null;
	}

	public boolean isRunning() {
		Future<?> f = running.get();
		// A cleared or finished future both count as idle, so a stopped job accepts a new start at
		// once.
		return f != null && !f.isDone();
	}

	/** Best-effort stop (same path as the registry stop hook). */
	public void cancel() {
		userStop();
	}

	/**
	 * Starts the corpus-wide job (the {@code /cleanup} panel): selects the
	 * {@link MirBatchCandidates} from the library when the submitted task runs, writes
	 * back each track's accepted measures through {@code writeCoordinator}, and runs
	 * {@code afterWrites} once when the job ends.
	 *
	 * @param library       pulled when the task runs
	 * @param onWritten     receives the written track ids
	 * @param afterWrites   run once at the end, or {@code null}
	 * @return {@code false} without starting anything when an argument is missing or a job is already running
	 */
	public boolean tryStart(
			Supplier<TrackLibrary> library,
			WriteCoordinator writeCoordinator,
			Function<Track, TrackMirAnalyzeService.Result> prepare,
			int writebackParallelism,
			Consumer<List<String>> onWritten,
			Runnable afterWrites) {
		if (library == null || writeCoordinator == null || prepare == null) {
			return false;
		}
		return tryStart(engine(
				() -> MirBatchCandidates.select(library.get().tracks()),
				library, writeCoordinator, prepare, writebackParallelism, onWritten), afterWrites);
	}

	/**
	 * Starts the explicit-set job (the {@code /tracks} selection action). Identical
	 * plumbing to {@link #tryStart}, but the candidate set is the given {@code candidates};
	 * the caller is responsible for filtering them.
	 *
	 * @return {@code false} without touching anything when an argument is missing or a job is already running
	 */
	public boolean tryStartForTracks(
			Supplier<TrackLibrary> library,
			WriteCoordinator writeCoordinator,
			List<Track> candidates,
			Function<Track, TrackMirAnalyzeService.Result> prepare,
			int writebackParallelism,
			Consumer<List<String>> onWritten,
			Runnable afterWrites) {
		if (library == null || writeCoordinator == null || prepare == null || candidates == null) {
			return false;
		}
		// Snapshot the caller's list now: later edits to it must not change what the queued task
		// analyses.
		List<Track> fixed = List.copyOf(candidates);
		return tryStart(engine(
				() -> fixed, library, writeCoordinator, prepare, writebackParallelism, onWritten),
				afterWrites, Messages.t("tracks.analyze.selection.task_label"), "/tracks", true);
	}

	/** Test seam: a scripted engine plus the after-writes hook. */
	boolean tryStart(Engine engine, Runnable afterWrites) {
		return tryStart(engine, afterWrites, Messages.t("cleanup.mir_analyze.task_label"), "/cleanup", false);
	}

	/** No after-writes hook (tests that only cover the registry lifecycle). */
	boolean tryStart(Engine engine) {
		return tryStart(engine, null);
	}

	/**
	 * Synchronized so two concurrent starts cannot both pass the isRunning check and submit twice.
	 */
	synchronized boolean tryStart(Engine engine, Runnable afterWrites, String label, String href, boolean selection) {
		if (engine == null) {
			return false;
		}
		if (isRunning()) {
			return false;
		}
		// Reset the per-run flags before registering, since the registry stop hook may fire as
		// soon as it is registered.
		AtomicBoolean cancel = new AtomicBoolean(false);
		cancelFlag = cancel;
		started.set(false);
		selectionRun.set(selection);
		BackgroundTaskRegistry.get()
				.register(new BackgroundTask(TASK_ID, TASK_KIND, label, href, Instant.now()),
						this::userStop);
		// started is set first so userStop can tell a task that never ran from one that will reach
		// its own finally.
		Future<?> future = executor.submit(() -> {
			started.set(true);
			runJob(engine, afterWrites, selection, cancel);
		});
		// Stored after submit; a stop arriving in between finds no future yet, so it cannot cancel
		// that task, but cancelFlag still stops the engine cooperatively.
		running.set(future);
		return true;
	}

	/** User-initiated stop (Stop button or chip stop action); toasts the outcome when the task never started. */
	private void userStop() {
		cancelFlag.set(true);
		boolean selection = selectionRun.get();
		// getAndSet clears the future atomically, so isRunning turns false and only one stop call
		// gets the future to cancel.
		Future<?> f = running.getAndSet(null);
		if (f != null) {
			// The interrupt reaches the engine only if it checks for interrupts; the cancel flag
			// is the cooperative path.
			f.cancel(true);
		}
		// If the task never started, no finally will unregister or toast, so this path must do
		// both or the chip stays registered.
		if (!started.get()) {
			// The queued thread will never run to its finally: clean up and report now.
			// (A started run is left alone so its finally reports the partial summary —
			// clearing the running future above already lets a fresh start be accepted.)
			BackgroundTaskRegistry.get().unregister(TASK_ID);
			offerDoneToast(new Report(0, 0, 0, 0), selection);
		}
	}

	private void runJob(Engine engine, Runnable afterWrites, boolean selection, AtomicBoolean cancel) {
		// Stays all zeros when the engine throws or returns null, so the summary toast always has
		// counts to show.
		Report report = new Report(0, 0, 0, 0);
		long t0 = System.nanoTime();
		try {
			Report result = engine.run(cancel);
			if (result != null) {
				report = result;
			}
		} catch (Exception e) {
			log.warn("MIR batch analyze failed: {}", e.toString());
		} finally {
			// Runs even after a failure or cancel so views refresh over whatever writes did land;
			// its own failure is logged and does not skip the rest.
			if (afterWrites != null) {
				try {
					afterWrites.run();
				} catch (Exception e) {
					log.warn("MIR batch analyze after-writes refresh failed: {}", e.toString());
				}
			}
			// Example: a 2_500_000_000 ns run gives 2500 ms.
			long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
			DiggoLog.info(log, DiggoLog.Kind.CLEANUP,
					"MIR batch analyze: {} updated, {} analyzed, {} failed ({} candidates) in {}",
					report.updated(), report.analyzed(), report.failed(), report.candidates(),
					DurationFormat.formatElapsed(elapsedMs));
			// Cleared before unregistering and toasting so a new start is accepted once the
			// summary is visible; only while no newer run has started, which owns both instead.
			synchronized (this) {
				if (cancelFlag == cancel) {
					running.set(null);
					BackgroundTaskRegistry.get().unregister(TASK_ID);
				}
			}
			offerDoneToast(report, selection);
		}
	}

	/** The single summary toast (warn tone when something failed). */
	static void offerDoneToast(Report report) {
		offerDoneToast(report, false);
	}

	static void offerDoneToast(Report report, boolean selection) {
		Map<String, Object> toast = new LinkedHashMap<>();
		toast.put("type", "mir_batch_analyze_done");
		toast.put("key", TOAST_KEY);
		// Any failure, even one out of a hundred, turns the summary toast to the warn tone.
		toast.put("tone", report.failed() > 0 ? "warn" : "success");
		toast.put("sticky", false);
		toast.put("durationMs", 10000);
		// Both message keys take updated, analyzed and failed in that order.
		toast.put("message", Messages.t(selection ? "tracks.analyze.selection.done" : "cleanup.mir_analyze.done",
				report.updated(), report.analyzed(), report.failed()));
		// Only the corpus-wide job links back to its panel; the selection job's toast carries no
		// link.
		if (!selection) {
			toast.put("href", HREF);
			toast.put("actionLabel", Messages.t("cleanup.mir_analyze.open"));
		}
		BackgroundToastQueue.offer(toast);
	}

	/** The per-track line accumulated over the job. */
	static String trackLine(String title, TrackMirAnalyzeService.Result result) {
		StringBuilder found = new StringBuilder();
		if (result.bpm() != null) {
			// Locale.ROOT with %.0f rounds without grouping separators, e.g. 127.6 shows as "128".
			found.append(Messages.t("mir.summary.bpm", String.format(Locale.ROOT, "%.0f", result.bpm())));
		}
		if (result.camelotKey() != null) {
			if (found.length() > 0) {
				found.append(" · ");
			}
			found.append(Messages.t("mir.summary.key", result.camelotKey()));
		}
		if (found.length() == 0) {
			// When neither BPM nor key was found, the line says so instead of ending empty.
			found.append(Messages.t("mir.summary.nothing"));
		}
		return Messages.t("mir.batch.line", title, found.toString());
	}

	/** The per-track failure line accumulated over the job, carrying the failure reason. */
	static String failureLine(String title, String reason) {
		return Messages.t("mir.batch.line_failed", title, reason);
	}

	/** Streams one analysed track: a sticky progress anchor + an accumulating per-track toast. */
	static void offerProgress(MirBatchRunner.Progress progress, AtomicInteger failed) {
		Track t = progress.track();
		// A null or blank title falls back to the track id so every line names its track.
		String title = t.title() != null && !t.title().isBlank() ? t.title() : t.id();
		boolean fail = progress.error() != null;
		// Increment only on failure; the shared counter gives the running failed total across
		// progress callbacks.
		int failedSoFar = fail ? failed.incrementAndGet() : failed.get();

		Map<String, Object> anchor = new LinkedHashMap<>();
		anchor.put("type", "mir_progress");
		// Same key as the summary toast, so the final summary replaces this sticky progress
		// anchor.
		anchor.put("key", TOAST_KEY);
		anchor.put("kind", "progress");
		anchor.put("tone", failedSoFar > 0 ? "warn" : "info");
		anchor.put("sticky", true);
		anchor.put("message", failedSoFar > 0
				? Messages.t("mir.batch.progress_failed", progress.done(), progress.total(), failedSoFar)
				:  Messages.t("mir.batch.progress", progress.done(), progress.total()));
		BackgroundToastQueue.offer(anchor);

		Map<String, Object> event = new LinkedHashMap<>();
		event.put("type", "mir_track");
		event.put("topic", ToastTopic.ESSENTIA_ANALYSIS.id());
		event.put("kind", "event");
		event.put("tone", fail ? "warn" : "info");
		event.put("sticky", false);
		// Falls back to the exception's simple class name when it carries no message.
		event.put("message", fail
				? failureLine(title, progress.error().getMessage() != null
						? progress.error().getMessage()
						: progress.error().getClass().getSimpleName())
				: trackLine(title, progress.result()));
		BackgroundToastQueue.offer(event);
	}

	/**
	 * The production engine: pulls the candidates when the task runs, runs the
	 * {@link MirBatchRunner}, writes each result back through the coordinator, and
	 * streams the progress toasts. Cancellation is cooperative through the cancel flag.
	 */
	private static Engine engine(
			Supplier<List<Track>> candidateSource,
			Supplier<TrackLibrary> library,
			WriteCoordinator writeCoordinator,
			Function<Track, TrackMirAnalyzeService.Result> prepare,
			int parallelism,
			Consumer<List<String>> onWritten) {
		return cancelled -> {
			AtomicInteger failed = new AtomicInteger();
			TrackLibrary lib = library.get();
			List<Track> candidates = candidateSource.get();
			log.debug("MIR batch analyze: {} candidate track(s)", candidates.size());
			BackgroundTaskRegistry.get().updateCount(TASK_ID, candidates.size());
			MirBatchRunner.Report run = MirBatchRunner.run(
					candidates,
					parallelism,
					prepare,
					(track, decisions) -> {
						try {
							// Every write goes through the coordinator so library writes stay
							// serialised with the other writers.
							writeCoordinator.execute(() -> lib.writer().applyMetadata(track.id(), decisions));
						} catch (RuntimeException e) {
							// Runtime exceptions pass through as they are; checked ones are
							// wrapped because this callback cannot throw them.
							throw e;
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					},
					cancelled::get,
					progress -> {
						// Remaining = total - done, never below 1 while the job is still reporting.
						BackgroundTaskRegistry.get().updateCount(TASK_ID,
								Math.max(1, progress.total() - progress.done()));
						offerProgress(progress, failed);
					});
			// onWritten is skipped when nothing changed, so listeners never get an empty id list.
			if (onWritten != null && !run.changedIds().isEmpty()) {
				onWritten.accept(run.changedIds());
			}
			return new Report(run.candidates(), run.analyzed(), run.updated(), run.failed());
		};
	}
}
