package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.metadata.AutoPurgeReport;
import fr.zalritia.diggo.lib.metadata.EntityKind;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Adds the {@code HX-Trigger} event that asks the client to show one auto-purge toast per purged
 * entity.
 */
public final class AutoPurgeToastTrigger {

  /** HX-Trigger event name. */
  public static final String EVENT = "diggoAutoPurge";

  private static final ObjectMapper JSON = JsonMapper.builder().build();

  private AutoPurgeToastTrigger() {}

  /**
   * Ask the next HTMX swap to surface one toast per purged entity in {@code report}. A no-op when
   * nothing was removed or no context/report is supplied.
   */
  public static void trigger(Context ctx, AutoPurgeReport report) {
    // A null context or report, or an empty report, adds no header at all rather than an empty
    // event.
    if (ctx == null || report == null || report.isEmpty()) {
      return;
    }
    // Stay silent when the user muted this topic.
    if (ToastMuting.isMuted(ToastTopic.AUTO_PURGE.id())) {
      return;
    }
    HxTrigger.add(ctx, payload(report));
  }

  /** The {@code HX-Trigger} payload for {@code report}. */
  static String payload(AutoPurgeReport report) {
    try {
      List<Map<String, String>> messages = new ArrayList<>();
      for (AutoPurgeReport.Purged purged : report.purged()) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("message", messageFor(purged));
        messages.add(row);
      }
      Map<String, Object> detail = new LinkedHashMap<>();
      detail.put("topic", ToastTopic.AUTO_PURGE.id());
      detail.put("messages", messages);
      Map<String, Object> body = Map.of(EVENT, detail);
      return JSON.writeValueAsString(body);
    } catch (JacksonException e) {
      // Fallback keeps the header valid JSON with the same event and topic but no messages, so the
      // client shows nothing instead of failing to parse.
      return "{\"" + EVENT + "\":{\"topic\":\"auto.purge\",\"messages\":[]}}";
    }
  }

  /** Localized toast text for one purged entity. The name is HTML-escaped before it is interpolated. */
  static String messageFor(AutoPurgeReport.Purged purged) {
    // A null name becomes an empty string so the escaped text is never null inside the message.
    String name = WebHtmlEscape.text(purged.name() != null ? purged.name() : "");
    // The switch has no default, so adding an EntityKind constant fails compilation here until it
    // gets a message key.
    return switch (purged.kind()) {
      case ARTIST -> Messages.t("purge.toast.artist", name);
      case GENRE -> Messages.t("purge.toast.genre", name);
      case ALBUM -> Messages.t("purge.toast.album", name);
      case LABEL -> Messages.t("purge.toast.label", name);
    };
  }

  /** The {@code messages} key for {@code kind}. */
  static String messageKey(EntityKind kind) {
    // Mirrors the keys used by messageFor; the two switches must stay in step.
    return switch (kind) {
      case ARTIST -> "purge.toast.artist";
      case GENRE -> "purge.toast.genre";
      case ALBUM -> "purge.toast.album";
      case LABEL -> "purge.toast.label";
    };
  }
}
