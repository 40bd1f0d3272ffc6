package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.flags.FeatureFlag;

/**
 * Persisted feature toggles.
 */
public class FeaturesSettings {
    private boolean mcpServer = true;
    public boolean isMcpServer() { return mcpServer; }
    public void setMcpServer(final boolean v) { this.mcpServer = v; }

    private boolean maintenanceMenu = false;
    public boolean isMaintenanceMenu() { return maintenanceMenu; }
    public void setMaintenanceMenu(final boolean v) { this.maintenanceMenu = v; }

    /**
     * Generic read entry point — dispatches to the matching field.
     * A null flag returns {@code false}.
     */
    public boolean isEnabled(final FeatureFlag flag) {
        if (flag == null) {
            return false;
        }
        // The switch covers only MAINTENANCE_MENU; mcpServer has no flag and is read only through
        // its own getter.
        return switch (flag) {
            case MAINTENANCE_MENU -> maintenanceMenu;
        };
    }

    /** Setter twin of {@link #isEnabled}. A null flag is a no-op. */
    public void setEnabled(final FeatureFlag flag, final boolean enabled) {
        if (flag == null) {
            return;
        }
        // A new FeatureFlag constant needs a case here and in isEnabled, or it will not be stored.
        switch (flag) {
            case MAINTENANCE_MENU -> this.maintenanceMenu = enabled;
        }
    }
}
