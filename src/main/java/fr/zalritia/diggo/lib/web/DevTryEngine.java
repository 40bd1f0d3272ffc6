package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;

import java.util.function.Function;

/**
 * A dev engine that the dev-panel try-out can run: a plugin id paired with a per-track analyzer
 * returning the engine-agnostic {@link DevTryJob.Payload}.
 */
interface DevTryEngine {

    /** The plugin id this engine is gated on. */
    String pluginId();

    /** {@code true} when this engine may run with the given settings. */
    boolean available(DiggoSettings settings);

    /** Builds the per-track analyzer. */
    Function<Track, DevTryJob.Payload> analyzer(DiggoSettings settings);
}
