package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.flags.FeatureFlag;
import fr.zalritia.diggo.lib.flags.FeatureFlags;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the one {@link DiggoSettings} of the current JVM and wires it as the source of the
 * feature flags.
 *
 * <p>Lazy loading: the first {@link #get()} loads {@code diggo.yml} and installs it as the source
 * of the flags; until then no source is installed for {@link FeatureFlag}s. {@link #set} replaces
 * the held settings, and {@link #reset} forgets them.</p>
 */
public final class SettingsHolder {

    private static final Object LOCK = new Object();

    /**
     * Volatile so the lock-free first read in get sees a fully published instance.
     */
    private static volatile DiggoSettings current;

    private static final List<Runnable> resetHooks = new CopyOnWriteArrayList<>();

    private SettingsHolder() {
    }

    /**
     * @return the settings held, loading {@code diggo.yml} on the first call (thus also wiring the
     * feature flags).
     */
    public static DiggoSettings get() {
        DiggoSettings loaded = current;
        // This fast path skips the lock once settings are held.
        if (loaded != null) {
            return loaded;
        }
        synchronized (LOCK) {
            // Checked again under the lock so that two first callers load diggo.yml only once.
            if (current == null) {
                current = DiggoSettingsLoader.load(null);
                installSource();
            }

            return current;
        }
    }

    /**
     * Replaces the held settings and reinstalls them as the source of the feature flags.
     */
    public static void set(DiggoSettings settings) {
        synchronized (LOCK) {
            current = settings;
            // Reinstalled on every set, although the source reads current at each lookup anyway.
            installSource();
        }
    }

    /** Forgets the settings, resets the feature flags and runs the registered reset hooks. */
    public static void reset() {
        synchronized (LOCK) {
            current = null;
        }
        // Flags and hooks run outside the lock, so a hook may call get or set without
        // self-deadlock.
        FeatureFlags.reset();
        // A hook that throws stops the remaining hooks. The copy-on-write list lets hooks be added
        // during iteration without failing it.
        for (var hook : resetHooks) {
            hook.run();
        }
    }

    /**
     * Registers a reset to run on {@link #reset}.
     */
    public static void addResetHook(Runnable hook) {
        resetHooks.add(Objects.requireNonNull(hook, "hook"));
    }

    /**
     * Drops the registered reset hooks.
     */
    public static void clearResetHooks() {
        resetHooks.clear();
    }

    private static void installSource() {
        FeatureFlags.setSource(flag -> {
            // Reads the field at each lookup rather than capturing it, so after reset every flag
            // reads false until settings are loaded again.
            DiggoSettings loaded = SettingsHolder.current;
            return loaded != null && loaded.getFeatures().isEnabled(flag);
        });
    }
}
