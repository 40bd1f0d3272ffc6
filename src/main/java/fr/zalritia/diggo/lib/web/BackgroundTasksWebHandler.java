/*
 * Answers the nav cluster's list and cancel requests with JSON holding task rows, a total count
 * and pending toasts. Both handlers drain the background toast queue, so each queued toast goes
 * out in only one response.
 */
package fr.zalritia.diggo.lib.web;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Lists running background tasks with pending toasts, and cancels a task by id. */
public final class BackgroundTasksWebHandler {

  public void handleList(Context ctx) {
    ctx.json(tasksPayload(BackgroundToastQueue.drain()));
  }

  public void handleCancel(Context ctx) {
    String id = ctx.pathParam("id");
    // An unknown or blank id is ignored, and the current list is still returned.
    BackgroundTaskRegistry.get().cancel(id);
    ctx.json(tasksPayload(BackgroundToastQueue.drain()));
  }

  private static Map<String, Object> tasksPayload(List<Map<String, Object>> toasts) {
    List<Map<String, Object>> tasks = new ArrayList<>();
    for (BackgroundTask task : BackgroundTaskRegistry.get().list()) {
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("id", task.id());
      row.put("kind", task.kind());
      row.put("label", task.label());
      // Same floor of 1 that totalCount applies.
      row.put("count", Math.max(1, task.count()));
      // Tasks without a link carry no href key.
      if (task.href() != null) {
        row.put("href", task.href());
      }
      tasks.add(row);
    }
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("tasks", tasks);
    payload.put("count", BackgroundTaskRegistry.get().totalCount());
    payload.put("toasts", toasts != null ? toasts : List.of());
    return payload;
  }
}
