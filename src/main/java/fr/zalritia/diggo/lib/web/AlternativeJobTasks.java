package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.download.AlternativeJobSnapshot;
import fr.zalritia.diggo.core.download.AlternativeJobStore;

import java.time.Instant;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Bridges the job store to the {@link BackgroundTaskRegistry}: each non-terminal alternative job
 * shows as an {@code alternative-download} entry, so a running download stays visible and
 * cancellable from the background header. A terminal snapshot unregisters the entry.
 *
 * <p>A header cancel cancels the job itself through the {@code cancel} callback, not only the
 * registry entry.
 */
final class AlternativeJobTasks {

  /** Background task kind of an alternative job. */
  static final String KIND = "alternative-download";

  private final AlternativeJobStore store;
  private final BackgroundTaskRegistry registry;
  private final Predicate<String> cancel;
  /** Job ids currently registered in the registry. */
  private final Set<String> registered = ConcurrentHashMap.newKeySet();

  AlternativeJobTasks(
      AlternativeJobStore store, BackgroundTaskRegistry registry, Predicate<String> cancel) {
    this.store = store;
    this.registry = registry;
    this.cancel = cancel;
  }

  /** The registry id for a job. */
  static String taskId(String jobId) {
    return "alt-job-" + jobId;
  }

  /** Store-listener hook: syncs the registry entry with a snapshot. */
  void onSnapshot(AlternativeJobSnapshot snapshot) {
    if (snapshot == null) {
      return;
    }
    if (snapshot.isTerminal()) {
      // Removed from the local set first, so a later non-terminal snapshot of the same id would
      // register it again.
      registered.remove(snapshot.id());
      registry.unregister(taskId(snapshot.id()));
      return;
    }
    // Register each non-terminal job once.
    if (registered.add(snapshot.id())) {
      register(snapshot);
    }
  }

  private void register(AlternativeJobSnapshot snapshot) {
    String jobId = snapshot.id();
    registry.register(
        new BackgroundTask(
            taskId(jobId),
            KIND,
            Messages.t("alternatives.job.task_label"),
            // A job without a track links to the download page.
            snapshot.trackId() == null
                ? "/discover/download"
                : "/tracks?edit=" + snapshot.trackId() + "&tab=versions",
            Instant.now()),
        () -> onHeaderCancel(jobId));
  }

  /**
   * Header cancel: cancels the job through the callback. When that does not cancel it and the
   * store still holds the job as non-terminal, its entry is registered again.
   */
  private void onHeaderCancel(String jobId) {
    // Cleared before calling cancel so that the re-registration below, or a fresh snapshot, can
    // add the job again.
    registered.remove(jobId);
    if (cancel.test(jobId)) {
      return; // the job's terminal snapshot unregisters the entry
    }
    // A failed cancel of a job that already ended or vanished leaves no entry behind.
    store.get(jobId)
        .filter(s -> !s.isTerminal())
        .ifPresent(
            s -> {
              // Guarded by the set because a concurrent snapshot may have re-registered the job in
              // the meantime.
              if (registered.add(jobId)) {
                register(s);
              }
            });
  }
}
