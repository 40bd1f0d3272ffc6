package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.settings.SettingsHolder;

import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The muted toast topics. Gates check {@link #isMuted(String)} and drop a muted
 * toast. Defaults to the persisted {@code notifications.muted} setting; tests
 * substitute an in-memory set via {@link #override(Supplier)}.
 */
final class ToastMuting {
    private static final Logger log = LoggerFactory.getLogger(ToastMuting.class);

    private static volatile Supplier<Set<String>> supplier = ToastMuting::defaultMuted;

    private ToastMuting() {}

    /** The currently muted topic ids. */
    static Set<String> muted() {
        return supplier.get();
    }

    /** True when {@code topicId} is muted and is on the mutable allowlist. */
    static boolean isMuted(String topicId) {
        // The allowlist check uses a fixed event kind and info tone, so only the topic's mutable
        // flag can make it fail here.
        return topicId != null
                && ToastPolicy.suppressible(topicId, "event", "info")
                && muted().contains(topicId);
    }

    /** Test seam: swap in an in-memory muted-set supplier; {@code null} restores the default. */
    static void override(Supplier<Set<String>> s) {
        // A null supplier restores the settings-backed default, so the field is never null.
        supplier = s != null ? s : ToastMuting::defaultMuted;
    }

    static void resetForTests() {
        supplier = ToastMuting::defaultMuted;
    }

    /** Production source: the settings. Fail-open on any read error → nothing muted. */
    private static Set<String> defaultMuted() {
        try {
            return ToastPolicy.effectiveMuted(
                    SettingsHolder.get().getNotifications().getMuted());
        } catch (RuntimeException e) {
            log.debug("Muted toast topics unavailable, nothing is muted: {}", e.getMessage());
            return Set.of();
        }
    }
}
