package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.provider.effnet.EffnetModelsInstaller;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background owner of the EffNet model downloads: runs one install at a time on a single
 * worker thread, exposes a live progress {@link Snapshot}, registers in the
 * {@link BackgroundTaskRegistry} while running (with a cancel action), and posts a toast
 * through {@link BackgroundToastQueue} on completion, cancellation or failure.
 *
 * <p>{@link #createForTests} installs a dedicated instance that {@link #get()} returns
 * instead of the process-wide singleton.</p>
 */
public final class EffnetModelsDownloadJob {

    /**
     * Used only for the cancellation message; failures reach the user through the snapshot and the
     * toast.
     */
    private static final Logger log = LoggerFactory.getLogger(EffnetModelsDownloadJob.class);

    /** The task id: registry entry and worker thread name. */
    public static final String TASK_ID = "effnet-models-download";

    /** The download's {@link BackgroundTask} kind. */
    public static final String TASK_KIND = "effnet-models-download";

    /** Where the task and the toasts link: the EffNet settings page. */
    public static final String HREF = "/settings/plugins/effnet";

    /** The singleton, with its own daemon worker thread. */
    private static final EffnetModelsDownloadJob INSTANCE =
            new EffnetModelsDownloadJob(Executors.newSingleThreadExecutor(runnable -> {
                // Named after the task id so the worker is easy to spot in a thread dump.
                Thread t = new Thread(runnable, TASK_ID);
                // Daemon, so an unfinished download never keeps the JVM alive on shutdown.
                t.setDaemon(true);
                return t;
            }));

    /**
     * Volatile, so get() on any thread sees an override installed by a test.
     */
    private static volatile EffnetModelsDownloadJob testOverride;

    public enum State { IDLE, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * The live snapshot of the download. {@code total} is {@code -1} when unknown, in which
     * case {@link #percent()} is {@code -1} too; {@code message} carries the failure reason.
     */
    public record Snapshot(State state, String fileName, long done, long total,
                           String message) {

        public int percent() {
            if (total <= 0) {
                return -1;
            }
            // Capped at 100 in case done exceeds total. 50 of 200 gives 25.
            return (int) Math.min(100L, done * 100L / total);
        }
    }

    private static Snapshot idle() {
        return new Snapshot(State.IDLE, "", 0L, -1L, "");
    }

    private final Executor executor;
    /**
     * Replaced whole on every update; readers never see a half-written snapshot.
     */
    private final AtomicReference<Snapshot> snapshot = new AtomicReference<>(idle());
    private final AtomicReference<CompletableFuture<Void>> running = new AtomicReference<>();
    // Set by the cancel action on another thread, read by the installer's cancellation probe.
    private final AtomicBoolean cancelFlag = new AtomicBoolean();

    private EffnetModelsDownloadJob(Executor executor) {
        this.executor = executor;
    }

    public static EffnetModelsDownloadJob get() {
        EffnetModelsDownloadJob override = testOverride;
        return override != null ? override : INSTANCE;
    }

    /** Test hook: a fresh instance on the given executor, returned by {@link #get()} from now on. */
    static EffnetModelsDownloadJob createForTests(Executor executor) {
        EffnetModelsDownloadJob job = new EffnetModelsDownloadJob(executor);
        testOverride = job;
        return job;
    }

    static void resetOverrideForTests() {
        if (testOverride != null) {
            // The old instance's worker polls this flag, so it stops instead of writing to a job
            // nobody reads.
            testOverride.cancelFlag.set(true); // stop a download that may still be running
        }
        testOverride = null;
    }

    public Snapshot snapshot() {
        return snapshot.get();
    }

    public boolean isRunning() {
        CompletableFuture<Void> f = running.get();
        // A finished future counts as idle, so a new start is allowed after completion.
        return f != null && !f.isDone();
    }

    /**
     * Starts a download — {@code false} when one is already running. Registers in the
     * {@link BackgroundTaskRegistry}, runs {@code installer} on the worker, runs
     * {@code afterInstall} on success, posts a toast, then unregisters.
     */
    public synchronized boolean tryStart(Installer installer, Runnable afterInstall) {
        // Synchronized with the check so that two concurrent starts cannot both launch a download.
        if (isRunning()) {
            return false;
        }
        // The flag is reset before registering the cancel action, so a cancel from an earlier run
        // cannot end this one at once.
        cancelFlag.set(false);
        snapshot.set(new Snapshot(State.RUNNING, "", 0L, -1L, ""));
        BackgroundTaskRegistry.get().register(
                new BackgroundTask(TASK_ID, TASK_KIND,
                        Messages.t("settings.plugins.effnet.models.task_label"),
                        HREF, Instant.now()),
                () -> cancelFlag.set(true));
        // The future is stored after registration, so the task appears in the registry before any
        // progress comes in.
        running.set(CompletableFuture.runAsync(() -> run(installer, afterInstall), executor));
        return true;
    }

    private void run(Installer installer, Runnable afterInstall) {
        try {
            installer.install((fileName, done, total) ->
                    snapshot.set(new Snapshot(State.RUNNING, fileName, done, total, "")), cancelFlag::get);
            // 1 of 1 makes percent() read 100 once the install is done.
            snapshot.set(new Snapshot(State.DONE, "", 1L, 1L, ""));
            if (afterInstall != null) {
                // A throw from afterInstall is caught below and reported as a failure, even though
                // the files were installed.
                afterInstall.run();
            }
            offerToast("effnet_models_done", "success",
                    Messages.t("settings.plugins.effnet.models.done_toast"));
        } catch (CancellationException e) {
            // Cancelled by the user: reported as cancelled, not as a failure.
            log.debug("EffNet models download stopped by the user");
            snapshot.set(new Snapshot(State.CANCELLED, "", 0L, -1L, ""));
            offerToast("effnet_models_cancelled", "info",
                    Messages.t("settings.plugins.effnet.models.cancelled_toast"));
            // The finally block still runs after this return, so the task is unregistered on every
            // outcome.
            return;
        } catch (Exception e) {
            // An exception without a message falls back to its class name, so the toast never
            // shows "null".
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            snapshot.set(new Snapshot(State.FAILED, "", 0L, -1L, reason));
            offerToast("effnet_models_failed", "warn",
                    Messages.t("settings.plugins.effnet.models.failed_toast", reason));
        } finally {
            // Unregistered on success, failure and cancel alike; otherwise the task would stay
            // listed forever.
            BackgroundTaskRegistry.get().unregister(TASK_ID);
        }
    }

    /** The install run by the download, reporting progress and polling for cancellation. */
    @FunctionalInterface
    public interface Installer {

        EffnetModelsInstaller.Result install(EffnetModelsInstaller.Progress progress,
                                             BooleanSupplier cancelled) throws Exception;
    }

    private static void offerToast(String type, String tone, String message) {
        // Insertion order keeps the toast fields in a stable order for the queue consumer.
        Map<String, Object> toast = new LinkedHashMap<>();
        toast.put("type", type);
        toast.put("tone", tone);
        toast.put("message", message);
        toast.put("href", HREF);
        toast.put("actionLabel", Messages.t("settings.plugins.effnet.models.open"));
        BackgroundToastQueue.offer(toast);
    }
}
