package fr.zalritia.diggo.lib.metadata;

import java.util.function.Consumer;

/** Hooks déclenchés après que les métadonnées d'un {@code Track} ont changé. */
public final class TrackMetadataWriteHooks {

    /**
     * volatile makes a hook installed in one thread visible to the thread that fires it. The no-op
     * default means fireUpdated never needs a null check.
     */
    private static volatile Consumer<String> onUpdated = id -> {};

    private TrackMetadataWriteHooks() {
    }

    public static void setOnUpdated(Consumer<String> hook) {
        // A null hook falls back to the no-op hook rather than failing later in fireUpdated.
        onUpdated = hook != null ? hook : id -> {};
    }

    public static void clear() {
        onUpdated = id -> {};
    }

    /** Notifie le hook pour ce morceau (ignoré si l'id est vide). */
    public static void fireUpdated(String trackId) {
        // A null or blank id never reaches the hook.
        if (trackId == null || trackId.isBlank()) {
            return;
        }
        onUpdated.accept(trackId);
    }
}
