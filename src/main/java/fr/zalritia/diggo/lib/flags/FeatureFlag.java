package fr.zalritia.diggo.lib.flags;

import java.util.Locale;

/**
 * Feature flags, answered through {@link FeatureFlags}. Add a new flag by appending an entry.
 */
public enum FeatureFlag {
    /**
     * The constructor argument is the settings key. Renaming the constant changes messageKey() but
     * not settingsKey().
     */
    MAINTENANCE_MENU("maintenanceMenu");

    private final String settingsKey;

    FeatureFlag(String settingsKey) {
        this.settingsKey = settingsKey;
    }

    /** Settings key backing this flag. */
    public String settingsKey() {
        return settingsKey;
    }

    /** Message-bundle key prefix for this flag's UI fragments ({@code feature.<lowercased name>}). */
    public String messageKey() {
        // Built from the enum constant name, e.g. MAINTENANCE_MENU gives
        // "feature.maintenance_menu".
        return "feature." + name().toLowerCase(java.util.Locale.ROOT);
    }
}
