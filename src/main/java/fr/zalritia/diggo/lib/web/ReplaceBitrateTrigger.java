/*
 * Builds the value of an HTMX HX-Trigger header announcing that a low-bitrate track was replaced,
 * with track id, label, old and new bitrate and a message nested under the event name. Jackson
 * quotes the strings, and the integers are written by hand.
 */
package fr.zalritia.diggo.lib.web;

import io.javalin.http.Context;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Emits HTMX {@code HX-Trigger} events after replace-bitrate actions.
 */
public final class ReplaceBitrateTrigger {

    public static final String EVENT = "diggoLowBitrateReplaced";

    /**
     * Used only to turn single strings into JSON string literals.
     */
    private static final ObjectMapper JSON = JsonMapper.builder().build();

    private ReplaceBitrateTrigger() {
    }

    /**
     * Adds {@code HX-Trigger: diggoLowBitrateReplaced} with track and bitrate
     * details.
     */
    public static void trigger(Context ctx,
                               String trackId,
                               String label,
                               Integer oldBitRate,
                               Integer newBitRate,
                               String message) {
        ctx.header("HX-Trigger", payload(trackId, label, oldBitRate, newBitRate, message));
    }

    static String payload(String trackId,
                          String label,
                          Integer oldBitRate,
                          Integer newBitRate,
                          String message) {
        try {
            // For example ("a", "b", 128, 320, null) gives
            // {"diggoLowBitrateReplaced":{"trackId":"a","label":"b","oldBitRate":128,"newBitRate":320,"message":null}}.
            return "{\"" + EVENT + "\":{"
                    + "\"trackId\":" + JSON.writeValueAsString(trackId) + ","
                    + "\"label\":" + JSON.writeValueAsString(label) + ","
                    + "\"oldBitRate\":" + jsonInt(oldBitRate) + ","
                    + "\"newBitRate\":" + jsonInt(newBitRate) + ","
                    + "\"message\":" + JSON.writeValueAsString(message)
                    + "}}";
        } catch (JacksonException e) {
            // If serialization fails, the string fields become null while both bitrates are kept.
            return "{\"" + EVENT + "\":{\"trackId\":null,\"label\":null,"
                    + "\"oldBitRate\":" + jsonInt(oldBitRate) + ","
                    + "\"newBitRate\":" + jsonInt(newBitRate) + ","
                    + "\"message\":null}}";
        }
    }

    private static String jsonInt(Integer value) {
        // A null bitrate becomes the JSON null literal.
        return value == null ? "null" : Integer.toString(value);
    }
}
