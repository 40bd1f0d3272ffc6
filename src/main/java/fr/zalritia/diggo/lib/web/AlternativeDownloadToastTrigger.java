/*
 * Turns toast records into one JSON object keyed by the event name and hands it to HxTrigger.add
 * on the request context. Callers build Toast records and pass them to trigger, or use error for a
 * single danger toast; trigger ignores a null context and a null or empty list, so no payload is
 * added for them.
 */
package fr.zalritia.diggo.lib.web;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.json.JsonWriteFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/** HX-Trigger payload owned by the Web adapter. */
final class AlternativeDownloadToastTrigger {

    static final String EVENT = "diggoAlternativeDownload";
    static final String SUCCESS = "success";
    static final String INFO = "info";
    static final String DANGER = "danger";

    private static final ObjectMapper JSON = JsonMapper.builder()
            .enable(JsonWriteFeature.ESCAPE_NON_ASCII)
            .build();

    record Toast(String tone, String message, String href, String actionLabel) {
        Toast(String tone, String message) {
            this(tone, message, null, null);
        }
    }

    private AlternativeDownloadToastTrigger() {
    }

    static void trigger(Context ctx, List<Toast> toasts) {
        if (ctx == null || toasts == null || toasts.isEmpty()) {
            return;
        }
        HxTrigger.add(ctx, payload(toasts));
    }

    static void error(Context ctx, String message) {
        trigger(ctx, List.of(new Toast(DANGER, message)));
    }

    static String payload(List<Toast> toasts) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Toast toast : toasts) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("tone", toast.tone());
            row.put("message", toast.message());
            // The link fields are written only as a pair: a toast with an href but no action
            // label, or the reverse, gets neither key.
            if (toast.href() != null && toast.actionLabel() != null) {
                row.put("href", toast.href());
                row.put("actionLabel", toast.actionLabel());
            }
            rows.add(row);
        }
        try {
            // The result has the shape
            // {"diggoAlternativeDownload":{"toasts":[{"tone":"info","message":"..."}]}}, and each
            // row keeps the insertion order tone, message, href, actionLabel.
            return JSON.writeValueAsString(Map.of(EVENT, Map.of("toasts", rows)));
        } catch (JacksonException e) {
            // If serialisation fails, the same event is still sent with an empty toasts array, so
            // the client receives a well-formed payload.
            return "{\"" + EVENT + "\":{\"toasts\":[]}}";
        }
    }
}
