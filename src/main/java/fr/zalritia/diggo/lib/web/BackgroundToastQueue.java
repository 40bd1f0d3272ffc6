package fr.zalritia.diggo.lib.web;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** FIFO queue of toasts emitted by background jobs (cross-page). */
public final class BackgroundToastQueue {

  private static final Logger log = LoggerFactory.getLogger(BackgroundToastQueue.class);

  /** Per-topic cap on queued event toasts. */
  static final int MAX_PER_TOPIC = 3;

  private static final ArrayDeque<Map<String, Object>> QUEUE = new ArrayDeque<>();

  /** Overflow per topic awaiting the next drain: {@code [dropped, dropped-with-failure]}. */
  private static final Map<String, int[]> OVERFLOW = new LinkedHashMap<>();

  /** Suppressed message counts per topic since the last drain (diagnostics). */
  private static final Map<String, Integer> DROPPED = new LinkedHashMap<>();

  private BackgroundToastQueue() {}

  public static synchronized void offer(Map<String, Object> toast) {
    if (toast == null || toast.isEmpty()) {
      return;
    }
    String topic = stringField(toast, "topic");
    String kind = stringField(toast, "kind");
    String tone = stringField(toast, "tone");
    // Only a suppressible toast of a muted topic is dropped; the count goes to the debug log on
    // the next drain.
    if (topic != null
        && ToastPolicy.suppressible(topic, kind, tone)
        && ToastMuting.muted().contains(topic)) {
      DROPPED.merge(topic, 1, Integer::sum);
      return;
    }
    Map<String, Object> copy = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : toast.entrySet()) {
      if (entry.getValue() == null) {
        continue;
      }
      // A `topic`/`kind` that is not a non-blank string counts as absent and stays out of the
      // payload.
      if (("topic".equals(entry.getKey()) && topic == null)
          || ("kind".equals(entry.getKey()) && kind == null)) {
        continue;
      }
      copy.put(entry.getKey(), entry.getValue());
    }
    // One queued toast per toast-id: a newer one replaces the older.
    Object key = copy.get("key");
    if (key != null) {
      // Dedupe runs before the cap check so a replaced toast does not count toward the topic cap.
      QUEUE.removeIf(queued -> key.equals(queued.get("key")));
    }
    // Only known topics are capped; a missing or unknown `topic` message passes through untouched.
    if (topic != null && "event".equals(kind) && ToastTopic.fromId(topic).isPresent()) {
      makeRoomFor(topic);
    }
    // Stored immutably so later changes to the caller's map cannot alter a queued toast.
    QUEUE.addLast(Map.copyOf(copy));
  }

  public static synchronized List<Map<String, Object>> drain() {
    List<Map<String, Object>> out = new ArrayList<>(QUEUE);
    QUEUE.clear();
    // Summarize this cycle's overflow as one toast per topic, placed after that topic's last event.
    for (Map.Entry<String, int[]> entry : OVERFLOW.entrySet()) {
      int[] counters = entry.getValue();
      Map<String, Object> overflow =
          Map.of(
              "type", "toast_overflow",
              "kind", "overflow",
              "topic", entry.getKey(),
              "count", counters[0],
              "failed", counters[1],
              // Own toast-id, and no href.
              "key", "overflow:" + entry.getKey(),
              "tone", counters[1] > 0 ? "warn" : "info");
      // With no event of that topic left in the drained list, the summary goes at the end.
      int at = out.size();
      for (int i = out.size() - 1; i >= 0; i--) {
        if (isEventOf(out.get(i), entry.getKey())) {
          at = i + 1;
          break;
        }
      }
      out.add(at, overflow);
    }
    // Overflow counters restart each drain cycle.
    OVERFLOW.clear();
    if (!DROPPED.isEmpty()) {
        log.debug(
            "Dropped {} muted toasts: {}",
            DROPPED.values().stream().mapToInt(Integer::intValue).sum(),
            new LinkedHashMap<>(DROPPED));
      DROPPED.clear();
    }
    return List.copyOf(out);
  }

  /** Override the muted-topics source (tests). */
  static synchronized void mutedSupplier(Supplier<Set<String>> supplier) {
    ToastMuting.override(supplier);
  }

  static synchronized void resetForTests() {
    QUEUE.clear();
    OVERFLOW.clear();
    DROPPED.clear();
    ToastMuting.resetForTests();
  }

  /** Drops queued {@code kind=event} toasts of {@code topic} until a new one fits under the cap. */
  private static void makeRoomFor(String topic) {
    int queued = 0;
    for (Map<String, Object> entry : QUEUE) {
      if (isEventOf(entry, topic)) {
        queued++;
      }
    }
    Iterator<Map<String, Object>> iterator = QUEUE.iterator();
    // Removes the oldest events of the topic first until at most 2 remain, so the new one makes 3;
    // each removal is counted, and counted as failed too when its tone is a warning or error.
    while (queued >= MAX_PER_TOPIC && iterator.hasNext()) {
      Map<String, Object> entry = iterator.next();
      if (isEventOf(entry, topic)) {
        iterator.remove();
        int[] counters = OVERFLOW.computeIfAbsent(topic, t -> new int[2]);
        counters[0]++;
        if (isFailure(entry.get("tone"))) {
          counters[1]++;
        }
        queued--;
      }
    }
  }

  private static boolean isEventOf(Map<String, Object> entry, String topic) {
    return topic.equals(entry.get("topic")) && "event".equals(entry.get("kind"));
  }

  private static boolean isFailure(Object tone) {
    if (tone instanceof String value) {
      return switch (value.strip().toLowerCase(Locale.ROOT)) {
        case "warn", "warning", "danger", "error" -> true;
        default -> false;
      };
    }
    return false;
  }

  private static String stringField(Map<String, Object> toast, String name) {
    return toast.get(name) instanceof String value && !value.isBlank() ? value : null;
  }
}
