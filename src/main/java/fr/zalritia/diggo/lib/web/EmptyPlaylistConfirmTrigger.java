package fr.zalritia.diggo.lib.web;

import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Fires the {@code diggoEmptyPlaylist} HTMX event asking the user to confirm
 * an action on an empty playlist.
 *
 * <p>The payload is built with Jackson rather than hand-concatenated JSON, so
 * a playlist name containing quotes/backslashes stays valid JSON.
 */
public final class EmptyPlaylistConfirmTrigger {

    public static final String EVENT = "diggoEmptyPlaylist";

    /**
     * A single shared mapper; an ObjectMapper can be reused across threads once it has been
     * configured.
     */
    private static final ObjectMapper JSON = JsonMapper.builder().build();

    private EmptyPlaylistConfirmTrigger() {}

    /**
     * Fires the event. Silently no-ops when {@code ctx} is null or
     * {@code playlistId} is empty.
     */
    public static void trigger(Context ctx, String playlistId, String playlistName) {
        // A blank id means there is nothing to confirm, so no header is set.
        if (ctx == null || playlistId == null || playlistId.isBlank()) return;
        String safeName = playlistName != null ? playlistName : "";
        String ourPayload = payload(playlistId, safeName);
        // When an existing HX-Trigger value is a JSON object, merge ours into
        // it instead of overwriting it.
        String existing = ctx.res().getHeader("HX-Trigger");
        if (existing == null || existing.isBlank()) {
            ctx.header("HX-Trigger", ourPayload);
        } else if (existing.startsWith("{") && ourPayload.startsWith("{")) {
            ctx.header("HX-Trigger", existing.substring(0, existing.length() - 1)
                    + "," + ourPayload.substring(1));
        } else {
            // An existing non-JSON value, such as a bare event name, cannot be merged and is
            // replaced.
            ctx.header("HX-Trigger", ourPayload);
        }
    }

    static String payload(String playlistId, String playlistName) {
        try {
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("id", playlistId);
            detail.put("name", playlistName);
            detail.put("message", Messages.t("purge.empty_playlist.confirm", playlistName));
            return JSON.writeValueAsString(Map.of(EVENT, detail));
        } catch (JacksonException e) {
            // Fallback payload still fires the event, but with empty details.
            return "{\"" + EVENT + "\":{}}";
        }
    }
}
