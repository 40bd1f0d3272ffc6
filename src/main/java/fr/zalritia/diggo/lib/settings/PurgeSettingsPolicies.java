package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.metadata.OrphanPurgePolicy;
import fr.zalritia.diggo.lib.metadata.OrphanPurgePolicyHolder;

/**
 * Turns the {@code purge} block of {@code diggo.yml} into an {@link OrphanPurgePolicy} and
 * publishes it through {@link OrphanPurgePolicyHolder}.
 */
public final class PurgeSettingsPolicies {

    private PurgeSettingsPolicies() {
    }

    /**
     * Maps a {@code purge} block onto a policy.
     *
     * @param settings the {@code purge} block, or {@code null} for the defaults (every purge enabled)
     * @return the policy
     */
    public static OrphanPurgePolicy toPolicy(PurgeSettings settings) {
        // Null falls back to a fresh instance, so a missing block purges everything.
        var configured = settings != null ? settings : new PurgeSettings();
        // Captures the settings object itself, so later setter calls on it change what the
        // published policy answers.
        return kind -> switch (kind) {
            case ARTIST -> configured.isOrphanArtists();
            case GENRE -> configured.isOrphanGenres();
            case ALBUM -> configured.isOrphanAlbums();
            case LABEL -> configured.isOrphanLabels();
        };
    }

    /**
     * Builds and publishes the policy (see {@link OrphanPurgePolicyHolder}).
     */
    public static void install(PurgeSettings settings) {
        OrphanPurgePolicyHolder.set(toPolicy(settings));
    }

    /**
     * {@link #install Installs} the policy read from {@link SettingsHolder}.
     */
    public static void installFromHolder() {
        // Calls get, which loads diggo.yml on first use if nothing is held yet.
        install(SettingsHolder.get().getPurge());
    }
}
