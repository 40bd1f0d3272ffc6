package fr.zalritia.diggo.lib.web;

import java.util.Optional;

/** Registry of the dev engines the panel can try out. */
final class DevTryEngines {

    private DevTryEngines() {
    }

    /** The engine for {@code pluginId}, or empty for an unknown id. */
    static Optional<DevTryEngine> find(String pluginId) {
        // Compares against the argument, so a null pluginId yields empty rather than throwing.
        if (EffnetDevTry.INSTANCE.pluginId().equals(pluginId)) {
            return Optional.of(EffnetDevTry.INSTANCE);
        }
        if (EssentiaDevTry.INSTANCE.pluginId().equals(pluginId)) {
            return Optional.of(EssentiaDevTry.INSTANCE);
        }
        return Optional.empty();
    }
}
