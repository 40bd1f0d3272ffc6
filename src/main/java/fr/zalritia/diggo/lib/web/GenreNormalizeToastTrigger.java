package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.GenreNormalizeApplyService;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Arms the HTMX toast trigger after the Genre Normalize apply.
 *
 * Unlike the other toasts, the messages are COMPOSED SERVER-SIDE from the apply results.
 */
public final class GenreNormalizeToastTrigger {

    public static final String EVENT = "diggoGenreNormalized";

    private static final ObjectMapper JSON = JsonMapper.builder().build();

    private GenreNormalizeToastTrigger() {
    }

    /**
     * Merges the event into any existing HX-Trigger header. A null context, no result, no
     * applied pair or a muted genre normalize topic leaves the existing header untouched.
     */
    public static void trigger(Context ctx, List<GenreNormalizeApplyService.PairResult> pairResults) {
        // Each early return below leaves any HX-Trigger header set by other code as it is.
        if (ctx == null || pairResults == null || pairResults.isEmpty()) {
            return;
        }
        if (pairResults.stream().noneMatch(p -> p != null && p.appliedTracks() > 0)) {
            return;
        }
        // A muted topic arms nothing.
        if (ToastMuting.isMuted(ToastTopic.GENRE_NORMALIZE.id())) {
            return;
        }
        String existing = ctx.res().getHeader("HX-Trigger");
        String ours = payload(pairResults);
        if (existing == null || existing.isBlank()) {
            ctx.header("HX-Trigger", ours);
            return;
        }
        // Merging two JSON objects by splicing: for {"a":1} and {"b":2} the result is
        // {"a":1,"b":2}. If either value is not an object, ours replaces it.
        if (existing.startsWith("{") && ours.startsWith("{")) {
            ctx.header("HX-Trigger",
                    existing.substring(0, existing.length() - 1) + "," + ours.substring(1));
        } else {
            ctx.header("HX-Trigger", ours);
        }
    }

    /**
     * Builds the event payload. Each APPLIED pair yields one message; a run with no applied
     * pair yields an empty messages array.
     */
    static String payload(List<GenreNormalizeApplyService.PairResult> pairResults) {
        try {
            List<Map<String, String>> messages = new ArrayList<>();
            for (GenreNormalizeApplyService.PairResult pair : pairResults) {
                if (pair == null || pair.appliedTracks() <= 0) {
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<>();
                row.put("message", messageFor(pair));
                messages.add(row);
            }
            if (messages.isEmpty()) {
                // Written by hand so this fallback is produced without calling the mapper, and it
                // has no topic field.
                return "{\"" + EVENT + "\":{\"messages\":[]}}";
            }
            Map<String, Object> body = new LinkedHashMap<>();
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("topic", ToastTopic.GENRE_NORMALIZE.id());
            event.put("messages", messages);
            body.put(EVENT, event);
            return JSON.writeValueAsString(body);
        } catch (JacksonException e) {
            // An empty messages array is an inert event.
            return "{\"" + EVENT + "\":{\"messages\":[]}}";
        }
    }

    /** The per-pair summary message, with both genre names HTML-escaped. */
    static String messageFor(GenreNormalizeApplyService.PairResult pair) {
        // The names are escaped because the message is composed here on the server and passed in
        // the event payload.
        String from = WebHtmlEscape.text(pair.from() != null ? pair.from() : "");
        String to = WebHtmlEscape.text(pair.to() != null ? pair.to() : "");
        return Messages.t("cleanup.genre_normalize.toast", from, to, pair.appliedTracks());
    }
}
