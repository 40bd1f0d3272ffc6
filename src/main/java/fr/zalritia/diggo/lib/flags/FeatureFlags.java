package fr.zalritia.diggo.lib.flags;

/**
 * Static accessor for {@link FeatureFlag}. A {@link FeatureFlagSource} can be installed at
 * start-up; the default always returns {@code false}, so a consumer that never installs a
 * source ends up with flags off.
 */
public final class FeatureFlags {

    /**
     * Volatile so that a source installed on one thread is seen by readers on other threads.
     */
    private static volatile FeatureFlagSource source = flag -> false;

    private FeatureFlags() {}

    public static boolean isEnabled(FeatureFlag flag) {
        // A null flag is reported as off without consulting the source.
        return flag != null && source.isEnabled(flag);
    }

    /** Install the source backing the flags; passing {@code null} resets to "flags off". */
    public static void setSource(FeatureFlagSource next) {
        // A null source is never stored, so isEnabled can call source without a null check.
        source = next != null ? next : (f -> false);
    }

    /** Reset to the safe "flags off" default. */
    public static void reset() {
        source = flag -> false;
    }
}
