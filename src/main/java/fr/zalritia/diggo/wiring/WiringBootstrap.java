/*
 * Hooks SpotifyTokenProvider.clearShared into the SettingsHolder reset hooks behind a
 * double-checked flag, so repeated install calls register it once; reinstallAfterClear clears the
 * flag under the same lock so the hook is registered again.
 */
package fr.zalritia.diggo.wiring;

import fr.zalritia.diggo.lib.enrich.source.SpotifyTokenProvider;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

/**
 * Registers orchestration-layer {@link fr.zalritia.diggo.lib.settings.SettingsHolder#addResetHook} callbacks, once
 * per class loader.
 */
public final class WiringBootstrap {

    private static final Runnable SPOTIFY_CLEAR = SpotifyTokenProvider::clearShared;

    /**
     * Volatile so the unlocked fast-path check sees a true written by another thread inside the
     * lock.
     */
    private static volatile boolean installed;

    static {
        install();
    }

    private WiringBootstrap() {
    }

    public static void install() {
        if (installed) {
            return;
        }
        synchronized (WiringBootstrap.class) {
            if (installed) {
                return;
            }
            SettingsHolder.addResetHook(SPOTIFY_CLEAR);
            installed = true;
        }
    }

    /** Registers the hooks again, even if they were installed before. */
    static void reinstallAfterClear() {
        synchronized (WiringBootstrap.class) {
            installed = false;
            install();
        }
    }
}
