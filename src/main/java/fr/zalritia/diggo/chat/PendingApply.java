package fr.zalritia.diggo.chat;

import fr.zalritia.diggo.core.tools.ApplyKind;

import java.time.Instant;
import java.util.Map;

/**
 * Server-held continuation for a UI Confirm. The {@link #applyToken} is kept
 * out of LLM-visible tool results.
 *
 * @param context optional non-secret UI labels (e.g. {@code playlistName},
 *                {@code playlistId}, {@code playlistUrl})
 */
public record PendingApply(String pendingId, ApplyKind kind, String applyToken, String summary,
                           Instant expiresAt, Map<String, String> context) {
    public PendingApply {
        // Null context becomes an empty map; Map.copyOf makes it immutable and rejects null keys
        // or values.
        context = context == null ? Map.of() : Map.copyOf(context);
    }

    /** @return context value or null when absent */
    public String contextValue(String key) {
        return context.get(key);
    }
}
