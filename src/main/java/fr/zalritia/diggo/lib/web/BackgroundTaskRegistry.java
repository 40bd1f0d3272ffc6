/*
 * Keeps running background tasks in a concurrent map keyed by task id, each with its cancel
 * callback, in one process-wide instance. Jobs register when they start and unregister when they
 * end. list and totalCount feed the nav cluster.
 */
package fr.zalritia.diggo.lib.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory registry of running background jobs shown in the nav cluster. */
public final class BackgroundTaskRegistry {

  private static final BackgroundTaskRegistry INSTANCE = new BackgroundTaskRegistry();

  private record Entry(BackgroundTask task, Runnable onCancel) {}

  private final Map<String, Entry> tasks = new ConcurrentHashMap<>();

  private BackgroundTaskRegistry() {}

  public static BackgroundTaskRegistry get() {
    return INSTANCE;
  }

  public static void resetForTests() {
    INSTANCE.tasks.clear();
  }

  public void register(BackgroundTask task, Runnable onCancel) {
    if (task == null) {
      return;
    }
    // A task with the same id replaces the earlier entry and its callback; a null callback becomes
    // a no-op.
    tasks.put(task.id(), new Entry(task, onCancel != null ? onCancel : () -> {}));
  }

  public void unregister(String id) {
    if (id != null) {
      tasks.remove(id);
    }
  }

  public boolean cancel(String id) {
    if (id == null || id.isBlank()) {
      return false;
    }
    // Removing before the callback runs means a second cancel of the same id returns false and
    // never runs the callback twice.
    Entry entry = tasks.remove(id);
    if (entry == null) {
      return false;
    }
    try {
      entry.onCancel().run();
    } catch (RuntimeException ignored) {
      // Best-effort cancel.
    }
    return true;
  }

  public int totalCount() {
    int total = 0;
    for (Entry e : tasks.values()) {
      // Counts below 1 count as 1; tasks with counts 0 and 5 total 6.
      total += Math.max(1, e.task().count());
    }
    return total;
  }

  /** Update the display count for a running task (for jobs with known size). */
  public void updateCount(String id, int count) {
    if (id == null) {
      return;
    }
    // Does nothing when the id is absent, so a late update cannot bring back a finished task.
    tasks.computeIfPresent(
        id,
        (key, entry) -> {
          BackgroundTask t = entry.task();
          return new Entry(
              new BackgroundTask(t.id(), t.kind(), t.label(), t.href(), t.startedAt(), count),
              entry.onCancel());
        });
  }

  public int count() {
    return tasks.size();
  }

  public List<BackgroundTask> list() {
    List<BackgroundTask> out = new ArrayList<>();
    for (Entry e : tasks.values()) {
      out.add(e.task());
    }
    // Oldest task first.
    out.sort((a, b) -> a.startedAt().compareTo(b.startedAt()));
    return List.copyOf(out);
  }
}
