package fr.zalritia.diggo.lib.flags;

/**
 * Contract used by {@link FeatureFlags}: anything that can answer "is this flag on?".
 */
@FunctionalInterface
public interface FeatureFlagSource {

    /**
     * Never called with null, because FeatureFlags.isEnabled filters null out first.
     */
    boolean isEnabled(FeatureFlag flag);
}
