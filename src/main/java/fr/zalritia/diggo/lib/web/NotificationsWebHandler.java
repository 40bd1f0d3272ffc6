package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the {@code /settings/notifications} page and its per-topic mute controls.
 *
 * <p>Mute, unmute and reset all mutate the muted set here. Responses are JSON when the client
 * accepts it, the page partial for an htmx request ({@code HX-Request}), and a redirect otherwise.
 */
public final class NotificationsWebHandler {

  private static final Logger log = LoggerFactory.getLogger(NotificationsWebHandler.class);

  private static final String PAGE = "settings/notifications.jte";

  private final TemplateEngine templates;

  /**
   * Serialises every mutation of the muted set.
   *
   * <p>Mute and unmute are a read-modify-write on {@code notifications.muted} (read the list, change
   * it, store it back), so two requests landing at the same moment could both copy the same
   * snapshot and the later save would erase the earlier change. Holding this lock across the read,
   * the change AND the save means they run one after the other, and each starts from the other's
   * result.
   */
  private final Object lock = new Object();

  public NotificationsWebHandler(TemplateEngine templates) {
    this.templates = templates;
  }

  /** {@code GET /settings/notifications} renders the catalogue. */
  public void handleGet(Context ctx) {
    boolean saved = "1".equals(ctx.queryParam("saved"));
    // An empty string means no error; the template receives "" rather than null.
    JteRenderer.render(templates, ctx, PAGE, pageParams(saved, ""));
  }

  /** Mutes the topic named by the {@code topic} form parameter. */
  public void handleMute(Context ctx) {
    change(ctx, true);
  }

  /** Unmutes the topic named by the {@code topic} form parameter. */
  public void handleUnmute(Context ctx) {
    change(ctx, false);
  }

  /**
   * Empties the muted set.
   *
   * <p>Serialised on the same lock as {@link #change}: a reset might otherwise erase
   * a mute being written at that very moment, by storing the list it had copied before that mute
   * landed.
   */
  public void handleReset(Context ctx) {
    DiggoSettings settings = SettingsHolder.get();
    synchronized (lock) {
      // Snapshot taken inside the lock so a failed save can restore exactly what was stored
      // before.
      List<String> before = List.copyOf(settings.getNotifications().getMuted());
      // Nothing muted means no write; the client still gets the normal success response.
      if (before.isEmpty()) {
        log.debug("Notifications reset skipped: nothing muted");
        respond(ctx);
        return;
      }
      settings.getNotifications().setMuted(List.of());
      // On failure save has already rolled back and sent the error response, so returning skips
      // the success reply.
      if (!save(ctx, settings, before)) {
        return;
      }
    }
    // Logged outside the lock to keep the critical section to the read, change and save.
    DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "All notifications shown again");
    respond(ctx);
  }

  /**
   * Shared mute/unmute: validate the topic, apply it, persist, answer.
   *
   * @param mute {@code true} to add the topic to the muted set, {@code false} to remove it
   */
  private void change(Context ctx, boolean mute) {
    // Unknown topics and non-mutable ones are rejected alike.
    Optional<ToastTopic> topic =
        ToastTopic.fromId(ctx.formParam("topic")).filter(ToastTopic::mutable);
    if (topic.isEmpty()) {
      log.debug("Notifications change rejected: unknown or non-mutable topic");
      // Answered as JSON whatever the Accept header, unlike the other responses.
      ctx.status(400)
          .contentType("application/json")
          .result("{\"error\":" + Messages.jsString(Messages.t("error.generic")) + "}");
      return;
    }
    ToastTopic t = topic.get();
    DiggoSettings settings = SettingsHolder.get();
    int count;
    synchronized (lock) {
      List<String> before = List.copyOf(settings.getNotifications().getMuted());
      List<String> next = new ArrayList<>(before);
      // Matched through isTopic so stored entries that resolve to the same topic count as present.
      boolean present = next.stream().anyMatch(e -> isTopic(e, t));

      // Only a real change is persisted and logged: muting an already-muted topic (or unmuting
      // one that is not muted) changes nothing, so it does not write the settings.
      if (mute == present) {
        log.debug(
            "Notifications {} skipped: {} already in that state",
            mute ? "mute" : "unmute",
            t.id());
        respond(ctx);
        return;
      }
      if (mute) {
        next.add(t.id());
      } else {
        // Removes every stored entry resolving to the topic, so duplicates are all cleared.
        next.removeIf(e -> isTopic(e, t));
      }
      settings.getNotifications().setMuted(next);
      if (!save(ctx, settings, before)) {
        return;
      }
      // Measured inside the lock so a concurrent change cannot alter the reported count.
      count = ToastPolicy.effectiveMuted(next).size();
    }
    DiggoLog.info(
        log,
        DiggoLog.Kind.SETTINGS,
        mute ? "Notifications muted: {} ({} muted)" : "Notifications unmuted: {} ({} muted)",
        t.id(),
        count);
    respond(ctx);
  }

  /**
   * Whether {@code stored} names {@code topic}, matched on the resolved topic rather than the raw
   * string.
   */
  private static boolean isTopic(String stored, ToastTopic topic) {
    // A stored id that resolves to no topic never matches.
    return ToastTopic.fromId(stored).filter(x -> x == topic).isPresent();
  }

  /**
   * Persists the settings and reports whether that succeeded.
   *
   * <p>The in-memory set is rolled back to {@code before} on failure, so it does not disagree with
   * what is on disk, and an error response is sent.
   */
  private boolean save(Context ctx, DiggoSettings settings, List<String> before) {
    try {
      DiggoSettingsWriter.save(settings);
      return true;
    } catch (IOException e) {
      log.warn("Could not save notification settings: {}", e.toString());
      // Rollback runs inside the caller's lock, so no other change can interleave before it.
      settings.getNotifications().setMuted(before);
      ctx.status(500);
      // The exception message fills the {0} argument of the catalogue entry.
      String errorText = Messages.t("error.save_settings", e.getMessage());
      if (prefersJson(ctx)) {
        ctx.contentType("application/json")
            .result("{\"error\":" + Messages.jsString(errorText) + "}");
      } else {
        JteRenderer.render(templates, ctx, PAGE, pageParams(false, errorText));
      }
      return false;
    }
  }

  /**
   * Answers a successful (or no-op) change.
   *
   * <p>A JSON client gets the muted topic ids; an {@code htmx} request is answered with the page
   * partial; a plain browser POST gets a redirect back to the page.
   */
  private void respond(Context ctx) {
    if (prefersJson(ctx)) {
      ctx.contentType("application/json")
          .result("{\"muted\":" + ToastPolicy.mutedTopicIdsJson() + "}");
      return;
    }
    String hx = ctx.header("HX-Request");
    if (hx != null && !hx.isBlank()) {
      // The htmx partial is rendered with the saved flag set, also for no-op changes.
      JteRenderer.render(templates, ctx, PAGE, pageParams(true, ""));
      return;
    }
    // 303 makes the browser follow with a GET, so reloading does not resubmit the POST.
    ctx.status(303).header("Location", "/settings/notifications?saved=1");
  }

  private static boolean prefersJson(Context ctx) {
    String accept = ctx.header("Accept");
    // A substring test: any Accept header naming application/json, even among others, selects
    // JSON.
    return accept != null && accept.contains("application/json");
  }

  private Map<String, Object> pageParams(boolean saved, String error) {
    Map<String, Object> params = new HashMap<>();
    params.put("topics", Arrays.stream(ToastTopic.values()).filter(ToastTopic::mutable).toList());
    // Displayed mutes come from ToastMuting, while hasStored reads the raw settings list; the two
    // can differ.
    params.put("muted", ToastMuting.muted());
    // Computed on the raw stored set rather than the effective one: any stored entry leaves a list
    // to clear.
    params.put("hasStored", !SettingsHolder.get().getNotifications().getMuted().isEmpty());
    params.put("saved", saved);
    params.put("error", error != null ? error : "");
    return params;
  }
}
