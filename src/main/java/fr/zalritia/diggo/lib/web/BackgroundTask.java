package fr.zalritia.diggo.lib.web;

import java.time.Instant;

/**
 * One long-running operation shown in the nav task-list cluster. {@link #count} is a display hint
 * for bulk jobs.
 */
public record BackgroundTask(String id, String kind, String label, String href, Instant startedAt, int count) {

  public BackgroundTask(String id, String kind, String label, String href, Instant startedAt) {
    this(id, kind, label, href, startedAt, 1);
  }

  public BackgroundTask {
    if (id == null || id.isBlank()) {
      throw new IllegalArgumentException("id");
    }
    if (kind == null || kind.isBlank()) {
      throw new IllegalArgumentException("kind");
    }
    // A null label falls back to the kind, and a null start time to now, so list sorting never
    // meets a null.
    label = label != null ? label : kind;
    startedAt = startedAt != null ? startedAt : Instant.now();
  }
}
