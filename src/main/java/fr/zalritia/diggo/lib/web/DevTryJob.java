package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The in-memory dev-panel <em>try-out</em> run. It analyses a number of the most recently
 * imported tracks still present on disk and keeps the results <strong>in memory</strong> only.
 *
 * <p>There is <strong>one instance per dev engine</strong> ({@link #get(String)} keyed by plugin
 * id): different engines may run concurrently, but a second run of the same engine is refused
 * while one is running. The run is <strong>cancellable</strong> ({@link #cancel()}; it stops
 * before the next track and keeps the partial entries) and registers a live
 * {@link BackgroundTaskRegistry} entry (kind {@value #TASK_KIND}). The per-track analysers live
 * in their own bridges ({@link EffnetDevTry} / {@link EssentiaDevTry}); this class only orchestrates.
 */
public final class DevTryJob {

    private static final Logger log = LoggerFactory.getLogger(DevTryJob.class);

    public static final int MIN_TRACKS = 1;
    public static final int MAX_TRACKS = 20;
    public static final int DEFAULT_TRACKS = 5;
    public static final String TASK_KIND = "dev-try";

    /** One running instance per engine plugin id. */
    private static final Map<String, DevTryJob> INSTANCES = new ConcurrentHashMap<>();
    /** Test-only instance overrides keyed by plugin id (see {@link #createForTests}). */
    private static final Map<String, DevTryJob> OVERRIDES = new ConcurrentHashMap<>();

    private final String pluginId;
    private final Executor executor;
    private final AtomicReference<Snapshot> snapshot =
            new AtomicReference<>(new Snapshot(State.IDLE, 0, 0, "", false, List.of()));
    private final AtomicBoolean running = new AtomicBoolean();
    private final AtomicBoolean cancelRequested = new AtomicBoolean();

    private DevTryJob(String pluginId, Executor executor) {
        this.pluginId = pluginId;
        this.executor = executor;
    }

    /** Stable registry id for {@code pluginId}'s run. */
    public static String taskId(String pluginId) {
        return "dev-try-" + pluginId;
    }

    /** The process-wide instance for {@code pluginId} (one single-thread executor per engine). */
    public static DevTryJob get(String pluginId) {
        // A test override wins over the shared instance; shared instances are created once per id
        // and never removed.
        DevTryJob override = OVERRIDES.get(pluginId);
        return override != null ? override : INSTANCES.computeIfAbsent(pluginId,
                id -> new DevTryJob(id, defaultExecutor(id)));
    }

    /** Tests only: a job with an injected executor (e.g. an inline one), registered as the override. */
    static DevTryJob createForTests(String pluginId, Executor executor) {
        DevTryJob job = new DevTryJob(pluginId, executor);
        OVERRIDES.put(pluginId, job);
        return job;
    }

    /** Tests only: drops the per-plugin test instances so each test starts clean. */
    static void resetOverridesForTests() {
        OVERRIDES.clear();
    }

    private static Executor defaultExecutor(String pluginId) {
        // Daemon threads, so a stuck analysis never blocks JVM shutdown; one thread per engine
        // keeps runs of an engine in order.
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "dev-try-" + pluginId);
            t.setDaemon(true);
            return t;
        });
    }

    public enum State {IDLE, RUNNING, DONE}

    /** A generic label/value pair. */
    public record Fact(String label, String value) {
    }

    /** A collapsible details block. */
    public record Block(String title, String text, boolean open) {
    }

    /**
     * One track's result, <strong>in memory only</strong> — an engine-agnostic shape of facts,
     * ranking rows, genre chips and collapsible blocks. Null lists become empty.
     */
    public record Payload(List<Fact> facts, List<Fact> ranking, List<MirGenreChip> chips,
                          List<Block> blocks) {
        public Payload {
            facts = facts == null ? List.of() : List.copyOf(facts);
            ranking = ranking == null ? List.of() : List.copyOf(ranking);
            chips = chips == null ? List.of() : List.copyOf(chips);
            blocks = blocks == null ? List.of() : List.copyOf(blocks);
        }
    }

    /** One analysed track: its id, title and artist, a failure reason (empty on success), and payload. */
    public record Entry(String trackId, String title, String artist, String error, Payload payload) {
        public Entry {
            error = error == null ? "" : error;
            payload = payload == null ? new Payload(null, null, null, null) : payload;
        }
    }

    /** An immutable snapshot of the run. */
    public record Snapshot(State state, int done, int total, String current, boolean cancelled,
                           List<Entry> entries) {
        public Snapshot {
            entries = List.copyOf(entries);
        }
    }

    public Snapshot snapshot() {
        return snapshot.get();
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * The up-to-{@code n} most recently added tracks whose file exists on disk, newest first.
     * {@code n} is clamped to {@code [MIN_TRACKS, MAX_TRACKS]}. Tracks with no added date sort last.
     */
    public static List<Track> latestImported(List<Track> all, int n) {
        // Clamps n: 0 or negatives give 1 track, 50 gives 20.
        int limit = Math.max(MIN_TRACKS, Math.min(n, MAX_TRACKS));
        return all.stream()
                .filter(t -> t.filePath() != null && Files.isRegularFile(t.filePath()))
                .sorted(Comparator.comparing(Track::dateAdded,
                        Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
                .limit(limit)
                .toList();
    }

    /**
     * Starts the run on the engine's executor, but only if not already running and {@code tracks}
     * is non-empty. Returns whether the run was accepted. {@code taskLabel} is the task label;
     * {@code analyze} turns one track into its {@link Payload}. A failing track (exception or
     * linkage error) becomes that entry's error and the run continues.
     */
    public synchronized boolean tryStart(String taskLabel, List<Track> tracks,
                                         Function<Track, Payload> analyze) {
        if (running.get() || tracks == null || tracks.isEmpty()) {
            // A refused start on an idle job resets the snapshot to an empty DONE state; while a
            // run is active the snapshot is left alone.
            if (!running.get()) {
                snapshot.set(new Snapshot(State.DONE, 0, 0, "", false, List.of()));
            }
            return false;
        }
        // Copied so later changes to the caller's list cannot affect the run.
        List<Track> work = List.copyOf(tracks);
        running.set(true);
        cancelRequested.set(false);
        snapshot.set(new Snapshot(State.RUNNING, 0, work.size(), title(work.get(0)), false, List.of()));
        // Registered before execution starts; registry cancellation only sets the flag that the
        // loop checks between tracks.
        BackgroundTaskRegistry.get().register(
                new BackgroundTask(taskId(pluginId), TASK_KIND, taskLabel,
                        "/settings/plugins/" + pluginId, Instant.now()),
                () -> cancelRequested.set(true));
        try {
            executor.execute(() -> run(work, analyze));
        } catch (RuntimeException e) {
            BackgroundTaskRegistry.get().unregister(taskId(pluginId));
            snapshot.set(new Snapshot(State.DONE, 0, work.size(), "", false, List.of()));
            running.set(false);
            throw e;
        }
        return true;
    }

    /** Requests cancellation: the run stops before the next track and the partial entries stay. */
    public void cancel() {
        BackgroundTaskRegistry.get().cancel(taskId(pluginId));
    }

    private void run(List<Track> tracks, Function<Track, Payload> analyze) {
        int total = tracks.size();
        List<Entry> entries = new ArrayList<>();
        long started = System.nanoTime();
        log.debug("Dev try-out {} started on {} track(s)", pluginId, total);
        try {
            for (Track t : tracks) {
                // Cancellation is checked only between tracks; a track already being analysed
                // finishes first.
                if (cancelRequested.get()) return;
                String title = title(t);
                String artist = t.artist() == null ? "" : t.artist().name();
                snapshot.set(new Snapshot(State.RUNNING, entries.size(), total, title, false, List.copyOf(entries)));
                Entry entry;
                try {
                    entry = new Entry(t.id(), title, artist, "", analyze.apply(t));
                } catch (Exception | LinkageError e) {
                    log.debug("Dev try-out {} failed on track {}: {}", pluginId, t.id(), e.toString());
                    entry = new Entry(t.id(), title, artist, message(e), null);
                }
                entries.add(entry);
                snapshot.set(new Snapshot(State.RUNNING, entries.size(), total, "", false, List.copyOf(entries)));
                // Reports the remaining count, never below 1, while the task is still registered.
                BackgroundTaskRegistry.get().updateCount(taskId(pluginId), Math.max(1, total - entries.size()));
            }
        } finally {
            // Single cleanup path: always clear the live entry, the final state and the running flag.
            BackgroundTaskRegistry.get().unregister(taskId(pluginId));
            int done = entries.size();
            // Counts as cancelled only if tracks were actually skipped; a cancel after the last
            // track leaves a normal completion.
            boolean cancelled = cancelRequested.get() && done < total;
            snapshot.set(new Snapshot(State.DONE, done, total, "", cancelled, List.copyOf(entries)));
            running.set(false);
            long failed = entries.stream().filter(e -> !e.error().isEmpty()).count();
            log.debug("Dev try-out {} done in {} ({} failed)", pluginId,
                    DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000), failed);
        }
    }

    private static String title(Track t) {
        // Falls back to the track id when the title is missing or blank.
        return t.title() != null && !t.title().isBlank() ? t.title() : t.id();
    }

    private static String message(Throwable e) {
        // Falls back to the exception's class name when it carries no message, so a failed entry
        // never has an empty error, which would read as success.
        return e.getMessage() != null && !e.getMessage().isBlank() ? e.getMessage() : e.getClass().getSimpleName();
    }
}
